package cyvitix;

/** a section as the best-segmentation view shows it: opaque ARGB pixels and the glow of each */
class SegPic
{
	int wholeCols, wholeRows, sectionNumber;
	int[] wholePic;
	int[] glow;

	SegPic(int cols, int rows, int section, int[] glow) {
		wholeCols = cols; wholeRows = rows; sectionNumber = section;
		this.glow = glow;
		wholePic = new int[glow.length];
		for (int i = 0; i < glow.length; i++) wholePic[i] = 0xFF000000 | (glow[i] << 16) | (glow[i] << 8) | glow[i];
	}

	int getGlow(int x, int y) {
		if (x < 0 || y < 0 || x >= wholeCols || y >= wholeRows) return 0;
		return glow[y*wholeCols+x];
	}

	/** the mean glow of the 5 by 5 pixels around (x,y) that lie in the picture */
	int getNbhdGlow(int x, int y) {
		int sum = 0, n = 0;
		for (int yy = y-2; yy <= y+2; yy++)
			for (int xx = x-2; xx <= x+2; xx++)
				if (xx >= 0 && yy >= 0 && xx < wholeCols && yy < wholeRows) { sum += glow[yy*wholeCols+xx]; n++; }
		return (n == 0) ? 0 : sum/n;
	}
}
