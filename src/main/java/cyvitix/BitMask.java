package cyvitix;

/**
 * A segmentation mask of a stack, one bit a voxel (bit j of byte k is voxel 8k+j, voxels ordered
 * x, then y, then section), with a flag for each XY, XZ and ZY section that is still to do.
 */
class BitMask
{
	int NCOLS, NROWS, NSECTS, nbytes;
	byte[] bytes;
	boolean[] toDoXYsects, toDoXZsects, toDoZYsects;

	BitMask() { }

	BitMask(int ncols, int nrows, int nsects) {
		NCOLS = ncols; NROWS = nrows; NSECTS = nsects;
		nbytes = (int)(((long) ncols*nrows*nsects+7)/8);
		bytes = new byte[nbytes];
		toDoXYsects = new boolean[nsects]; toDoXZsects = new boolean[nrows]; toDoZYsects = new boolean[ncols];
		java.util.Arrays.fill(toDoXYsects, true); java.util.Arrays.fill(toDoXZsects, true); java.util.Arrays.fill(toDoZYsects, true);
	}

	long voxel(int x, int y, int z) { return ((long) z*NROWS+y)*NCOLS+x; }

	boolean isOn(int x, int y, int z) {
		long v = voxel(x, y, z);
		return (bytes[(int)(v >> 3)] & (1 << (v & 7))) != 0;
	}

	void set(int x, int y, int z, boolean on) {
		long v = voxel(x, y, z);
		if (on) bytes[(int)(v >> 3)] |= (byte)(1 << (v & 7));
		else bytes[(int)(v >> 3)] &= (byte) ~(1 << (v & 7));
	}

	/** how many sections of a kind (1 XY, 2 XZ, 3 ZY) are still to do */
	int tellHowManyRemainToDo(int kind) {
		boolean[] todo = (kind == 1) ? toDoXYsects : ((kind == 2) ? toDoXZsects : toDoZYsects);
		int n = 0;
		for (int i = 0; i < todo.length; i++) if (todo[i]) n++;
		System.out.println(n+" of "+todo.length+" "+(kind == 1 ? "XY" : (kind == 2 ? "XZ" : "ZY"))+" sections remain to do");
		return n;
	}
}
