/*
 * Holds the JavaPOS common properties that the device services share: the state, claim, enable and
 * freeze flags sit in protected fields, and the getters here only report them. open records the
 * logical name, which also serves as the physical device name. The description comes from the
 * subclass's getDeviceServiceDescription. checkHealth and directIO refuse every call.
 */
package com.selmemex.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

//dd Base class of the device services: holds the state, claim and enable
//dd flags and what every service answers the same way.
public abstract class DeviceService implements BaseService, JposServiceInstance {
    /**
     * Starts as JPOS_S_CLOSED, and nothing in this class assigns it again, so getState reports
     * whatever a subclass last stored.
     */
    protected int state = JposConst.JPOS_S_CLOSED;
    protected boolean claimed = false;
    protected boolean deviceEnabled = false;
    protected boolean freezeEvents = false;
    protected String logicalName;

    public void open (String logicalName, EventCallbacks ecb) throws JposException
    {
        this.logicalName = logicalName;
    }

    public int getState() throws JposException { return(state); }
    public boolean getClaimed() throws JposException { return(claimed); }
    public boolean getDeviceEnabled() throws JposException { return(deviceEnabled); }

    // Disabling always works; enabling needs the claim first.
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException
    {
        // Error 103 is JPOS_E_NOTCLAIMED. This class only ever holds claimed false, so enabling
        // succeeds only after a subclass has set it.
        if(deviceEnabled && !claimed)
            throw new JposException(103, "The device must be claimed before it is enabled");
        this.deviceEnabled = deviceEnabled;
    }

    public boolean getFreezeEvents() throws JposException { return(freezeEvents); }
    public void setFreezeEvents(boolean freezeEvents) throws JposException { this.freezeEvents = freezeEvents; }
    public String getCheckHealthText() throws JposException { return(""); }
    public String getPhysicalDeviceName() throws JposException { return(logicalName); }
    public String getPhysicalDeviceDescription() throws JposException { return(getDeviceServiceDescription()); }

    public void checkHealth(int level) throws JposException
    {
        // Error 106 is JPOS_E_ILLEGAL, the same code directIO gives.
        throw new JposException(106, "checkHealth is not supported");
    }

    public void directIO(int command, int[] data, Object object) throws JposException
    {
        throw new JposException(106, "directIO is not supported");
    }

    public void deleteInstance() throws JposException
    {
    }
}
