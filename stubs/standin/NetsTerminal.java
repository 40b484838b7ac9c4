package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a NETS card terminal on 127.0.0.1 (TCP, the ECR protocol NetsPos speaks): each
 * request frame is [2-byte BCD length][ECN(12) function(2) version(2) '0' FS][fields][XOR]; the
 * reply echoes the ECN and function code with the response code {@link #responseCode} ("00"
 * approves) and the approval fields. Keeps the function codes it was asked for.
 */
public class NetsTerminal {
    private static final byte FS = 0x1C;
    private final ServerSocket server;
    /** Response code of the next replies: "00" approves, any other declines. */
    public volatile String responseCode = "00";
    public final List<String> functions = new ArrayList<>();

    public NetsTerminal() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (IOException ignored) {
                }
            }
        }, "nets-terminal");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void answer(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[2];
        in.readFully(head);
        byte[] body = new byte[bcd(head)];
        in.readFully(body);
        String ecn = new String(body, 0, 12, StandardCharsets.US_ASCII);
        String function = new String(body, 12, 2, StandardCharsets.US_ASCII);
        synchronized (functions) {
            functions.add(function);
        }
        boolean approved = "00".equals(responseCode);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((ecn + function + responseCode + "0").getBytes(StandardCharsets.US_ASCII));
        out.write(FS);
        field(out, "02", approved ? "APPROVED" : "DECLINED");
        if (approved) {
            field(out, "01", "123456");
            field(out, "16", "10000001");
            field(out, "D1", "MID000000000001");
            field(out, "D3", "REF000000001");
            field(out, "30", "4111XXXXXXXX1111");
        }
        byte xor = 0;
        for (byte b : out.toByteArray()) {
            xor ^= b;
        }
        out.write(xor);
        byte[] reply = out.toByteArray();
        OutputStream o = socket.getOutputStream();
        int len = reply.length;
        o.write(new byte[]{(byte) ((len / 1000 % 10) << 4 | len / 100 % 10), (byte) ((len / 10 % 10) << 4 | len % 10)});
        o.write(reply);
        o.flush();
    }

    private static void field(ByteArrayOutputStream out, String code, String value) throws IOException {
        int len = value.length();
        out.write(code.getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[]{(byte) ((len / 1000 % 10) << 4 | len / 100 % 10), (byte) ((len / 10 % 10) << 4 | len % 10)});
        out.write(value.getBytes(StandardCharsets.US_ASCII));
        out.write(FS);
    }

    private static int bcd(byte[] b) {
        return ((b[0] >> 4) & 0xF) * 1000 + (b[0] & 0xF) * 100 + ((b[1] >> 4) & 0xF) * 10 + (b[1] & 0xF);
    }
}
