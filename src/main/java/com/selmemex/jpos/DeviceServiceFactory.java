/*
 * Creates a service by reflection from the serviceClass property of the jpos.xml entry. Any
 * failure, such as a missing class, a class of the wrong type or a null name, becomes error 109,
 * JPOS_E_NOEXIST.
 */
package com.selmemex.jpos;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

//dd The factory named in jpos.xml: JCL calls it to create the entry's serviceClass.
public class DeviceServiceFactory implements JposServiceInstanceFactory {
    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException
    {
        String serviceClass = (String)entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
        try {
            // newInstance needs a no-argument constructor it can reach.
            return((JposServiceInstance)Class.forName(serviceClass).newInstance());
        }
        catch (Exception e) {
            throw new JposException(109, "Could not create " + serviceClass + " for " + logicalName + ": " + e);
        }
    }
}
