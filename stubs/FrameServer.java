/*
 * Stand-in for the frame server that iViewer dials on port 6600 (the real one can't be had here).
 * Written from what CommThread reads and writes: each request byte ('B' slow poll, 'A' fast poll)
 * is answered with one frame, 'X', a 4-byte big-endian length, the bytes of an image file and 'L'.
 * The image files named on the command line are served in turn. With --end N, the request after
 * N frames is answered with 'E', which tells the client to close and quit.
 *
 *   java stubs/FrameServer.java [--end N] ADDRESS FILE...
 *
 * ADDRESS is where it listens, such as 127.0.0.1 or 127.0.0.2, so that several can run on one
 * machine.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class FrameServer extends Thread {

    static final int PORT = 6600;

    private final ServerSocket server;
    private final List<byte[]> images;
    private final int end;

    public FrameServer(String address, int end, List<byte[]> images) throws IOException {
        this.server = new ServerSocket(PORT, 50, InetAddress.getByName(address));
        this.images = images;
        this.end = end;
    }

    public static void main(String[] args) throws IOException {
        int end = -1;
        int i = 0;
        if (args[0].equals("--end")) {
            end = Integer.parseInt(args[1]);
            i = 2;
        }
        String address = args[i++];
        List<byte[]> images = new ArrayList<>();
        for (; i < args.length; i++) {
            images.add(Files.readAllBytes(Paths.get(args[i])));
        }
        System.out.println("Serving " + images.size() + " image(s) on " + address + ":" + PORT);
        new FrameServer(address, end, images).start();
    }

    /** Accepts clients until closed; each is served on a thread of its own. */
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            for (int n = 0; in.read() != -1; n++) {
                answer(out, n);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Answers the n-th request of a client (counting from 0). */
    protected void answer(DataOutputStream out, int n) throws IOException {
        if (n == end) {
            out.writeByte('E');
            return;
        }
        byte[] image = images.get(n % images.size());
        out.writeByte('X');
        out.writeInt(image.length);
        out.write(image);
        out.writeByte('L');
    }

    public void close() throws IOException {
        server.close();
    }
}
