/*
 * Applies a table-driven rule to each interior pixel. The on/off states (above 127) of its eight
 * neighbours form an 8-bit pattern, and a caller-supplied 256-entry table says whether the centre
 * is kept, erased or filled. getStatesFromInt and drawpats turn pattern numbers back into 3x3
 * pictures, so typePats can print which patterns fill and which erase.
 */
package cyvitix;

class EightPtFilter {
    /**
     * Bit weight for each neighbour index, so the top-left neighbour (index 0) is the high bit and
     * the bottom-right neighbour (index 7) is the low bit.
     */
    static final int[] pows2 = new int[] {128, 64, 32, 16, 8, 4, 2, 1};

    int rasColDim = -1;
    int[] neighOffs = new int[8];

    static final short initOff = 0;
    static final short erasedOff = 0;
    static final short filledOn = 255;
    static final short initOn = 255;


    //**************************************************************************************************
    /** 
     * 
     * public int applyEightPointPatternFilter() returns the number of pixels 
     * erased or filled, i.e., the number of pixels that changed brightness.
     * 
     **/
    public int applyEightPointPatternFilter(short[] fromras, short[] toras,
            int ncols, int nrows, int[] doWhat) {
        int patrn, pixoff;
        int numChanged = 0;
        // neighOffs depends only on the column count, so it is rebuilt only when ncols differs
        // from the previous call. The row count plays no part.
        if (rasColDim != ncols) {
            talk("new GapFill raster size with "+ncols+" columns and "+nrows+" rows.");
            rasColDim = ncols;
            neighOffs[0] = -ncols-1;
            neighOffs[1] = -ncols;
            neighOffs[2] = -ncols+1;
            neighOffs[3] = -1;
            neighOffs[4] = 1;
            neighOffs[5] = ncols-1;
            neighOffs[6] = ncols;
            neighOffs[7] = ncols+1;
        }

        for (int row=1; row<nrows-1; row++) {
            for (int col=1; col<ncols-1; col++) {
                pixoff = row*ncols + col;
                // we have the central pixel. First find its pattern
                patrn = 0;
                // For instance, with only the top neighbour (index 1) and the right neighbour
                // (index 4) above 127, patrn = 64 + 8 = 72.
                for (int j=0; j<8; j++) if (fromras[pixoff+neighOffs[j]]>127) patrn |= pows2[j];

                // next, look up what to do with the central pixel for this pattern
                int act;
                // Actions 0 and 2 copy the pixel, 1 turns an on pixel off, and 3 turns an off
                // pixel on. Any other table value leaves toras unwritten here, as are the border
                // pixels, which the loops never visit.
                if ((act=doWhat[patrn])==2 || act==0) toras[pixoff] = fromras[pixoff];
                else if (act==1) { // we're ERASING this pixel
                    if (fromras[pixoff] > 127) { // Was that pixel on?
                        toras[pixoff]=erasedOff; // yes, so make it off
                        numChanged++;
                    } else toras[pixoff] = fromras[pixoff];
                } else if (act==3) { // we're FILLING this pixel
                    if (fromras[pixoff] > 127) toras[pixoff] = fromras[pixoff];
                    else {
                        toras[pixoff] = filledOn;
                        numChanged++;
                    }
                }
            }
        }

        return numChanged;
    }

    /**
     * Unpacks a pattern number into a 3x3 grid in row-major order, with index 4 as the centre,
     * using the same bit order as pows2 and neighOffs. For example, 72 sets indices 1 and 5.
     */
    public boolean[] getStatesFromInt(int ipt, boolean isCenterCellOn) {
        int k = 128;
        boolean[] onoff = new boolean[9];
        for (int i=0; i<9; i++) {
            if (i == 4) onoff[i] = isCenterCellOn;
            else {
                onoff[i] = (ipt & k) != 0;
                k /= 2;
            }
        }
        return onoff;
    }

    public void typePats(int[] thePats) {
        int fillpatrow = 0; int fillpatcol = 0;
        int erasepatrow = 0; int erasepatcol = 0;
        // Twelve rows of 25 hold 300 entries, enough for all 256 pattern numbers.
        int[][] fillpats = new int[12][25];
        int[][] erasepats = new int[12][25];


        int i;
        for (int index=0; index<256; index++) {
            i = thePats[index];
            if (i==1) {
                erasepats[erasepatrow][erasepatcol] = index;
                if (++erasepatcol> 24) {
                    erasepatcol = 0;
                    erasepatrow++;
                }
            }
            if (i==3) {
                fillpats[fillpatrow][fillpatcol] = index;
                if (++fillpatcol> 24) {
                    fillpatcol = 0;
                    fillpatrow++;
                }
            }
        }

        if (fillpatrow>0 || fillpatcol>0) {
            talk("Patterns for which central pixel is filled...");
            for (i=0; i<=fillpatrow; i++) {
                // Rows before the last are full at 25 patterns, and the last row holds only as
                // many patterns as were counted into it.
                int j = i==fillpatrow ? fillpatcol : 25;
                drawpats(fillpats[i], j, "#");
            }
        }

        if (erasepatrow>0 || erasepatcol>0) {
            talk("Patterns for which central pixel is erased...");
            for (i=0; i<=erasepatrow; i++) {
                int j = i==erasepatrow ? erasepatcol : 25;
                drawpats(erasepats[i], j, "-");
            }
            return;
        }
    }

    /**
     * Lays out ncols patterns side by side. Each is a 3x3 block of '*' for on and an apostrophe
     * for off, with centr in the middle. Blocks are separated by two spaces, and a spacer line is
     * printed after the three rows.
     */
    private void drawpats(int[] pats, int ncols, String centr) {
        String top = "";
        String mid = "";
        String bot = "";
        for (int i=0; i<ncols; i++) {
            boolean[] states = getStatesFromInt(pats[i], false);
            top += states[0] ? "*" : "'";
            top += states[1] ? "*" : "'";
            top += states[2] ? "*" : "'";
            top += "  ";
            mid += states[3] ? "*" : "'";
            mid += centr;
            mid += states[5] ? "*" : "'";
            mid += "  ";
            bot += states[6] ? "*" : "'";
            bot += states[7] ? "*" : "'";
            bot += states[8] ? "*" : "'";
            bot += "  ";
        }
        talk(top);
        talk(mid);
        talk(bot);
        talk("  ");
    }

    static void talk(String stg) { System.out.println(stg); }
}
