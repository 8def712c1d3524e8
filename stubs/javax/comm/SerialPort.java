// Stand-in for the Java Communications API (javax.comm), which no registry serves: a serial line
// opened by jSerialComm. The constants are jSerialComm's own values, so the settings go to it as
// they are.
package javax.comm;

import java.io.OutputStream;

/**
 * In javax.comm, SerialPort and CommPort are abstract and come from the port's driver. This one is
 * concrete, built by CommPortIdentifier.open over a jSerialComm line, and its getOutputStream
 * declares no IOException.
 */
public class SerialPort extends CommPort {
    public static final int DATABITS_5 = 5;
    public static final int DATABITS_6 = 6;
    public static final int DATABITS_7 = 7;
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
    public static final int STOPBITS_1_5 = com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS;
    public static final int STOPBITS_2 = com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS;
    public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;
    public static final int PARITY_ODD = com.fazecast.jSerialComm.SerialPort.ODD_PARITY;
    public static final int PARITY_EVEN = com.fazecast.jSerialComm.SerialPort.EVEN_PARITY;
    public static final int PARITY_MARK = com.fazecast.jSerialComm.SerialPort.MARK_PARITY;
    public static final int PARITY_SPACE = com.fazecast.jSerialComm.SerialPort.SPACE_PARITY;
    public static final int FLOWCONTROL_NONE = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
    public static final int FLOWCONTROL_RTSCTS_IN = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
    public static final int FLOWCONTROL_RTSCTS_OUT = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
    public static final int FLOWCONTROL_XONXOFF_IN = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
    public static final int FLOWCONTROL_XONXOFF_OUT = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;

    private final com.fazecast.jSerialComm.SerialPort line;

    SerialPort(String name, com.fazecast.jSerialComm.SerialPort line)
    {
        super(name);
        this.line = line;
    }

    public OutputStream getOutputStream()
    {
        return line.getOutputStream();
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException
    {
        if(!line.setComPortParameters(baudRate, dataBits, stopBits, parity))
            throw new UnsupportedCommOperationException(name + " refused " + baudRate + " baud, " + dataBits + " data bits");
    }

    public void setFlowControlMode(int flowControl) throws UnsupportedCommOperationException
    {
        if(!line.setFlowControl(flowControl))
            throw new UnsupportedCommOperationException(name + " refused flow control " + flowControl);
    }

    public void close()
    {
        line.closePort();
        super.close();
    }
}
