package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a network weighing scale: a plain TCP listener on loopback that answers, on each
 * connection, every request line (the app's ping, "W" by default) with the weight it holds, e.g.
 * "0.250kg", after a short settle time as a real scale would.
 */
public class WeighingScale {
    private ServerSocket server;
    /** The reading sent back for each request, e.g. "0.250kg" or "250g". */
    public volatile String weight;
    private final ExecutorService connections = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });

    public WeighingScale(String weight) {
        this.weight = weight;
    }

    /** Listens on 127.0.0.1; port 0 picks a free port. Returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        connections.execute(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    connections.execute(() -> answer(client));
                }
            } catch (IOException stopped) {
                // the scale was stopped
            }
        });
        return server.getLocalPort();
    }

    private void answer(Socket client) {
        try (Socket s = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII))) {
            OutputStream out = s.getOutputStream();
            while (in.readLine() != null) {
                Thread.sleep(100);
                out.write((weight + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException | InterruptedException ended) {
            // the app closed the connection
        }
    }

    public void stop() throws IOException {
        if (server != null)
            server.close();
    }
}
