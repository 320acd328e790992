/*
 * Turns a grayscale raster into one whose bright interior pixels are dimmed by how few of their
 * eight neighbours are also bright. doit copies the input into a work buffer that is kept between
 * calls, computes each pass from work into outras, and copies outras back into work while more
 * passes remain.
 */
package cyvitix;

class DimEdgesFltr {
    SegmenterNode nd = null;
    short[] work = null;
    int workrows = -1;
    int workcols = -1;

    public DimEdgesFltr(SegmenterNode nd) {
        this.nd = nd;
    }

    private void makeWork(int incols, int inrows) {
        if (work==null || incols!=workcols || inrows!=workrows) {
            workrows = inrows;
            workcols = incols;
            work = new short[inrows*incols];
        }
    }

    public void tellWhatYouDo() {
        SegmenterNode.talk("");
        SegmenterNode.talk("The DimEdgesFltr has a single raster as input and two parameter, 'Thresh' & iter8'.");
        SegmenterNode.talk("For each pixel, the output is zero if the input pixel is < Thresh.");
        SegmenterNode.talk("When the input pixel >= Thresh, then the output brightness is proportional to the number");
        SegmenterNode.talk("neighbors that pixel has with values exceeding Thresh, accoding to the following recipe:");
        SegmenterNode.talk("#aboveThreshNeighbors->  0    1    2    3    4    5    6    7    8");
        SegmenterNode.talk("output brightness->      0    32   64   96  128  160  192  224  255");
        SegmenterNode.talk("");
        SegmenterNode.talk("The DimEdgesFltr performs iter8 successive iterations of this process.");
    }
    
    public boolean doit(short[] inras, int incols, int inrows,
            int threshint, int iter8,
            short[] outras) {
        int npix = incols*inrows;
        // Index deltas to the eight neighbours in row-major order. They are only valid for pixels
        // not on the border, which is why the main loops skip the outer rows and columns.
        int[] offsets = new int[] {-1-incols, -incols, -incols+1,											   -1,                1,										 incols-1, incols, incols+1};
        // Output for 0 to 8 neighbours at or above thresh, e.g. a pixel with 3 such neighbours
        // becomes 96 and one with all 8 becomes 255.
        short[] bright = new short[] {0, 32, 64, 96, 128, 160, 192, 224, 255};
        short off = 0;
        short thresh = (short) threshint;

        if (nd.diags) SegmenterNode.talk("DimEdgesFltr with threshint="+threshint+" and iter8="+iter8);

        makeWork(incols, inrows);
        // copy inras[] to work so that inras is left unchanged
        for (int i=0; i<npix; i++) work[i] = inras[i];
        while (iter8 > 0) {
            for (int row=1; row<inrows-1; row++) {
                for (int col=1; col<incols-1; col++) {
                    int rcoff = row*incols+col;
                    // Pixels at or below zero skip the neighbour count, and a positive pixel below
                    // thresh still ends up off.
                    if (work[rcoff]>off) {
                        int neigh = 0;
                        for (int j=0; j<8; j++) if (work[rcoff+offsets[j]]>=thresh) neigh++;
                        if (work[rcoff]>=thresh) outras[rcoff] = bright[neigh];
                        else outras[rcoff] = off;
                    } else outras[rcoff] = off;
                }
            }
            // border pixels keep their input value if above thresh, otherwise off
            for (int i=0; i<incols; i++) outras[i] = inras[i]>thresh ? inras[i] : off;
            for (int i=npix-incols; i<npix; i++) outras[i] = inras[i]>thresh ? inras[i] : off;
            // rcoff is the first pixel of each row and rcoff-1 the last pixel of the row before,
            // so this covers the left column for rows 1 onward and the right column for every row
            // but the last. Border values come from inras on every pass.
            for (int row=1; row<inrows; row++) {
                int rcoff = row*incols;
                outras[rcoff] = inras[rcoff]>thresh ? inras[rcoff] : off;
                outras[rcoff-1] = inras[rcoff-1]>thresh ? inras[rcoff-1] : off;
            }
            // Reading from work and writing to outras keeps one pass's results out of the
            // neighbour counts of that same pass. If iter8 starts at zero or below, outras is
            // never written.
            if (--iter8 > 0)
                for (int i=0; i<npix; i++) work[i] = outras[i];
        }
        return true;
    }

}
