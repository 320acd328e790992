// Stand-in for the web file server that WebFileClient uploads movie frames to; that server is not
// part of this program. It listens on 127.0.0.1 port 7600 and stores each uploaded file, under the
// name the client sends, in the folder given (the current one by default). Integers travel as 5
// bytes: a sign byte (1, or 0xFF when negative) and the magnitude, 4 bytes big-endian.
//
//     java stubs/WebFileServer.java [folder]
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class WebFileServer {
    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args.length > 0 ? args[0] : ".");
        Files.createDirectories(folder);
        ServerSocket server = new ServerSocket(7600, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("storing uploads in " + folder.toAbsolutePath() + ", port 7600");
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s, folder)).start();
        }
    }

    static void serve(Socket s, Path folder) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int op = readInt(in);
                if (op == 7) writeInt(out, 7);                        // restart handshake
                else if (op == 6) {
                    int nbytes = readInt(in);
                    String name = new String(in.readNBytes(readInt(in)), "ISO-8859-1");
                    Path file = folder.resolve(Path.of(name).getFileName());
                    Files.write(file, in.readNBytes(nbytes));
                    System.out.println("stored " + nbytes + " bytes in " + file);
                    writeInt(out, 6);
                }
                else return;                                          // 10 or an unknown code
            }
        } catch (IOException e) { }                                   // the client went away
    }

    static int readInt(DataInputStream in) throws IOException {
        byte[] b = new byte[5];
        in.readFully(b);
        int v = ((b[1] & 255) << 24) | ((b[2] & 255) << 16) | ((b[3] & 255) << 8) | (b[4] & 255);
        return b[0] < 0 ? -v : v;
    }

    static void writeInt(OutputStream out, int v) throws IOException {
        int m = Math.abs(v);
        out.write(new byte[] {(byte) (v < 0 ? 0xFF : 1), (byte) (m >> 24), (byte) (m >> 16), (byte) (m >> 8), (byte) m});
    }
}
