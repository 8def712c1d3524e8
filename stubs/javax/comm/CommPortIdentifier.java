// Stand-in for the Java Communications API (javax.comm), which no registry serves: only what
// LineDisplayService calls. A port that jSerialComm opens as a serial line comes back as a
// SerialPort; any other device (a parallel port such as /dev/lp0) is written as a file.
package javax.comm;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class CommPortIdentifier {
    //dd Names of the ports that are open now, in this program.
    static final Set<String> openPorts = new HashSet<String>();
    private final String name;

    private CommPortIdentifier(String name)
    {
        this.name = name;
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException
    {
        if(!new File(name).exists())
            throw new NoSuchPortException("No port " + name);
        return new CommPortIdentifier(name);
    }

    // The timeout is not used: a port that is in use is refused at once.
    public CommPort open(String owner, int timeout) throws PortInUseException
    {
        // The owner is ignored here, while javax.comm records it as the port's current owner.
        synchronized(openPorts) {
            if(!openPorts.add(name))
                throw new PortInUseException(name + " is in use");
        }
        com.fazecast.jSerialComm.SerialPort line = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
        if(line.openPort()) {
            line.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
            return new SerialPort(name, line);
        }
        return new CommPort(name);
    }
}
