// Stand-in for the section server that sectionConsumerClient reads web stacks from; that server is
// not part of this program. It serves the sections of one 8-bit Bio-Rad .PIC file per channel, on
// 127.0.0.1 only: port 7601 red, 7602 green, 7603 blue. XY sections are the file's own; XZ and ZY
// sections are cut from the stack. Integers travel as 5 bytes: a sign byte (1, or 0xFF when
// negative) and the magnitude, 4 bytes big-endian.
//
//     java stubs/SectionServer.java red.pic green.pic blue.pic     ("" leaves a channel out)
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class SectionServer {
    final int ncols, nrows, nsects, merged, magic;
    final byte[] pix;

    SectionServer(String picFile) throws IOException {
        byte[] f = Files.readAllBytes(Path.of(picFile));
        ncols = le(f, 0); nrows = le(f, 2); nsects = le(f, 4); merged = le(f, 50); magic = le(f, 54);
        pix = Arrays.copyOfRange(f, 76, 76 + ncols*nrows*nsects);
    }

    static int le(byte[] b, int i) { return (b[i] & 255) | (b[i+1] & 255) << 8; }

    public static void main(String[] args) throws IOException {
        for (int chan = 0; chan < Math.min(3, args.length); chan++) {
            if (args[chan].isEmpty()) continue;
            SectionServer stack = new SectionServer(args[chan]);
            ServerSocket server = new ServerSocket(7601 + chan, 50, InetAddress.getByName("127.0.0.1"));
            System.out.println("serving " + args[chan] + " on port " + (7601 + chan));
            new Thread(() -> {
                while (true) {
                    try { Socket s = server.accept(); new Thread(() -> stack.serve(s)).start(); }
                    catch (IOException e) { return; }
                }
            }).start();
        }
    }

    void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int op = readInt(in);
                if (op == 7) writeInts(out, 7);                       // restart handshake
                else if (op == 3) writeInts(out, ncols, nrows, nsects, merged, magic);
                else if (op == 2) {
                    int type = readInt(in), n = readInt(in);
                    byte[] sect = section(type, n);
                    if (sect == null) writeInts(out, -1, 0);
                    else { writeInts(out, type == 9 ? nrows : ncols, type == 110 ? nrows : nsects); out.write(sect); }
                }
                else if (op == 1) { readInt(in); in.skipNBytes((long) readInt(in) * readInt(in)); }
                else return;                                          // 10 or an unknown code
                out.flush();
            }
        } catch (IOException e) { }                                   // the client went away
    }

    /** 110 XY: ncols x nrows of section n; 101 XZ: ncols x nsects at row n; 9 ZY: nrows x nsects at column n. */
    byte[] section(int type, int n) {
        int plane = ncols*nrows;
        if (type == 110 && n >= 0 && n < nsects) return Arrays.copyOfRange(pix, n*plane, (n+1)*plane);
        byte[] sect;
        if (type == 101 && n >= 0 && n < nrows) {
            sect = new byte[ncols*nsects];
            for (int z = 0; z < nsects; z++) System.arraycopy(pix, z*plane + n*ncols, sect, z*ncols, ncols);
            return sect;
        }
        if (type == 9 && n >= 0 && n < ncols) {
            sect = new byte[nrows*nsects];
            for (int z = 0; z < nsects; z++)
                for (int y = 0; y < nrows; y++) sect[z*nrows + y] = pix[z*plane + y*ncols + n];
            return sect;
        }
        return null;
    }

    static int readInt(DataInputStream in) throws IOException {
        byte[] b = new byte[5];
        in.readFully(b);
        int v = ((b[1] & 255) << 24) | ((b[2] & 255) << 16) | ((b[3] & 255) << 8) | (b[4] & 255);
        return b[0] < 0 ? -v : v;
    }

    static void writeInts(OutputStream out, int... values) throws IOException {
        for (int v : values) {
            int m = Math.abs(v);
            out.write(new byte[] {(byte) (v < 0 ? 0xFF : 1), (byte) (m >> 24), (byte) (m >> 16), (byte) (m >> 8), (byte) m});
        }
    }
}
