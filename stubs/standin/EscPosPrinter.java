package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network receipt/kitchen printer: a plain TCP listener on loopback that keeps
 * every byte (ESC/POS) it receives. A real-time status request (DLE EOT n) is answered with
 * 0x12, the byte of a ready printer (paper in, cover closed); a label printer's status request
 * (ESC ! ?) is answered with labelStatus.
 */
public class EscPosPrinter {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private ServerSocket server;
    /** The label printer's status byte: 0 ready, bit 1 cover open, 2 paper jam, 4 out of paper. */
    public volatile int labelStatus;

    /** Listens on 127.0.0.1; port 0 picks a free port. Returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread reader = new Thread(() -> read(client));
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    private void read(Socket client) {
        try (Socket s = client; InputStream in = s.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            int last = -1;
            int beforeLast = -1;
            while ((n = in.read(buf)) > 0) {
                synchronized (received) {
                    received.write(buf, 0, n);
                }
                for (int i = 0; i < n; i++) {
                    if (beforeLast == 0x10 && last == 0x04) {
                        s.getOutputStream().write(0x12);
                        s.getOutputStream().flush();
                    }
                    if (beforeLast == 0x1b && last == 0x21 && buf[i] == 0x3f) {
                        s.getOutputStream().write(labelStatus);
                        s.getOutputStream().flush();
                    }
                    beforeLast = last;
                    last = buf[i];
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** Everything received so far, over all connections. */
    public byte[] bytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void stop() throws IOException {
        if (server != null)
            server.close();
    }
}
