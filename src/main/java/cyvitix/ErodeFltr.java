/*
 * Erodes a thresholded raster. The input is first made binary in a reusable work buffer, with 255
 * at or above the threshold and 0 below. Each iteration then turns off any interior on pixel that
 * has an off pixel among its eight neighbours. Every pass reads work and writes outras, and outras
 * is copied back into work when another pass follows.
 */
package cyvitix;

class ErodeFltr {
    SegmenterNode nd = null;
    short[] work = null;
    int workrows = -1;
    int workcols = -1;

    public ErodeFltr(SegmenterNode nd) {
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
        SegmenterNode.talk("The ErodeFltr has a single input raster and two parameters, 'cutoff' and 'iter8'.");
        SegmenterNode.talk("It performs iter8 successive iterations of the following process which eats away");
        SegmenterNode.talk("pixels having at least one empty neighbor. First, and only on the first iteration,");
        SegmenterNode.talk("every input pixel < cutoff is set to zero while every input pixel >= cutoff is set");
        SegmenterNode.talk("to 255. Then, in each iteration, any 'on' pixel having an 'off' neighbor is turned");
        SegmenterNode.talk("off.");
        SegmenterNode.talk("This means, for example, any isolated 'round' spot with a radius < iter8 will be erased.");
        SegmenterNode.talk("Any meandering stripe with a width < 2*iter8 will be erased. ");
    }

    public boolean doit(short[] inras, int incols, int inrows,
            int threshint, int iter8,
            short[] outras) {
        int npix = incols*inrows;
        boolean ifTurnedOff = false;
        int nturnedoff = 0;

        int[] offsets = new int[] {-1-incols, -incols, -incols+1,
                                                                            -1,                1,
                                                              incols-1, incols, incols+1};
        short on = 255;
        short off = 0;
        short thresh = (short) threshint;

        if (nd.diags) SegmenterNode.talk("ErodeFltr with threshint="+threshint+" and iter8="+iter8);

        makeWork(incols, inrows);
        // copy inras[] to work. This serves 2 functions: inras is left
        // unchanged and the first step is to make all pixel on()/off(), no gray
        // shades
        for (int i=0; i<npix; i++) if (inras[i]>=thresh) work[i] = on;
        else work[i] = off;
        // A negative iteration count is treated as its absolute value, and zero leaves outras
        // unwritten.
        if (iter8<0) iter8 = -iter8;
        while (iter8 > 0) {
            for (int row=1; row<inrows-1; row++) {
                for (int col=1; col<incols-1; col++) {
                    int rcoff = row*incols+col;
                    if (work[rcoff]>off) {
                        ifTurnedOff = false;
                        int j;
                        // The scan stops at the first off neighbour. Example: a 3x3 block of on
                        // pixels in an off background keeps only its centre after one pass and
                        // vanishes after the second.
                        for (j=0; j<8 && !ifTurnedOff; j++)
                            if (work[rcoff+offsets[j]]==off) { outras[rcoff] = off; ifTurnedOff = true; nturnedoff++; }
                        if (!ifTurnedOff) outras[rcoff] = work[rcoff];
                    } else outras[rcoff] = off;
                }
            }
            // MAKE BORDERS SAME
            for (int i=0; i<incols; i++) outras[i] = work[i];
            for (int i=npix-incols; i<npix; i++) outras[i] = work[i];
            for (int row=1; row<inrows; row++) {
                int rcoff = row*incols;
                outras[rcoff] = work[rcoff];
                outras[rcoff-1] = work[rcoff-1];
            }

            // Neighbours are read only from work, so a pixel turned off in this pass does not
            // erode its neighbours until the next pass.
            if (--iter8 > 0)
                for (int i=0; i<npix; i++) work[i] = outras[i];
        }
        return true;
    }
}
