// Stand-in for the Star Micronics StarIO SDK StarIOPort (not served here): only the members this
// app calls. No printer is driven: the bytes written to a port are kept in memory per port name
// (getWrittenBytes(portName), kept after the port is released) and the printer always reports
// ready (online, cover closed, paper present).
package com.starmicronics.stario;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class StarIOPort {

    private static final Map<String, ByteArrayOutputStream> WRITTEN = new HashMap<>();

    private final String portName;
    private boolean released = false;

    private StarIOPort(String portName) {
        this.portName = portName;
    }

    public static synchronized StarIOPort getPort(String portName, String portSettings, int timeout, Context context)
            throws StarIOPortException {
        if (portName == null || portName.isEmpty()) {
            throw new StarIOPortException("Failed to open port");
        }
        if (!WRITTEN.containsKey(portName)) {
            WRITTEN.put(portName, new ByteArrayOutputStream());
        }
        return new StarIOPort(portName);
    }

    public static synchronized void releasePort(StarIOPort port) throws StarIOPortException {
        if (port != null) {
            port.released = true;
        }
    }

    public void writePort(byte[] writeBuffer, int offset, int size) throws StarIOPortException {
        synchronized (StarIOPort.class) {
            checkOpen();
            WRITTEN.get(portName).write(writeBuffer, offset, size);
        }
    }

    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        synchronized (StarIOPort.class) {
            checkOpen();
        }
        return new StarPrinterStatus();
    }

    /** Everything written to ports of this name so far; empty if none. */
    public static synchronized byte[] getWrittenBytes(String portName) {
        ByteArrayOutputStream written = WRITTEN.get(portName);
        return written == null ? new byte[0] : written.toByteArray();
    }

    private void checkOpen() throws StarIOPortException {
        if (released) {
            throw new StarIOPortException("Port is released");
        }
    }
}
