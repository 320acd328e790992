package cyvitix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** writes Bio-Rad .PIC files for the tests: a 76-byte header, the pixels, then the notes */
class PicMaker {
	interface Pixels { int at(int x, int y, int z); }

	static File dir() throws IOException {
		File d = File.createTempFile("stax", "");
		d.delete();
		d.mkdirs();
		return d;
	}

	static String write(File dir, String name, int w, int h, int n, int bits, Pixels px, String notes) throws IOException {
		int bpp = bits/8;
		byte[] b = new byte[76+w*h*n*bpp];
		put16(b, 0, w); put16(b, 2, h); put16(b, 4, n);
		put16(b, 14, bits == 8 ? 1 : 0);
		put16(b, 54, 12345);
		int k = 76;
		for (int z=0; z<n; z++) for (int y=0; y<h; y++) for (int x=0; x<w; x++) {
			int v = px.at(x, y, z);
			b[k++] = (byte) v;
			if (bpp == 2) b[k++] = (byte)(v >> 8);
		}
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		if (notes != null) out.write(notes.getBytes("ISO-8859-1"));
		out.close();
		return f.getPath();
	}

	/** writes r.pic and g.pic of one size in dir and starts the program on them */
	static ZseriesMainWindow start(File dir, int w, int h, int n, Pixels red, Pixels green) throws IOException {
		Stax.main(new String[] {write(dir, "r.pic", w, h, n, 8, red, null), write(dir, "g.pic", w, h, n, 8, green, null), null});
		return Stax.hub;
	}

	static void put16(byte[] b, int at, int v) { b[at] = (byte) v; b[at+1] = (byte)(v >> 8); }
}
