// Stand-in for the Java Communications API (javax.comm), which no registry serves: a port that
// is not a serial line, written as a file.
package javax.comm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CommPort {
    protected final String name;
    private OutputStream outputStream;

    CommPort(String name)
    {
        this.name = name;
    }

    public OutputStream getOutputStream() throws IOException
    {
        if(outputStream == null)
            outputStream = new FileOutputStream(name);
        return outputStream;
    }

    public void close()
    {
        try { if(outputStream != null) outputStream.close(); } catch (IOException e) {}
        synchronized(CommPortIdentifier.openPorts) {
            CommPortIdentifier.openPorts.remove(name);
        }
    }
}
