/*
 * Produces a sharpness map. For every pixel it measures the spread of brightness inside a disk
 * around it, then scales all the spreads so that the largest becomes 255. doit rebuilds the disk's
 * offset list and the float buffer only when the radius or raster size changes, fills the buffer
 * through histogramWidth, and then normalizes into outras.
 */
package cyvitix;

class FocusFltr {
    SegmenterNode nd = null;

    int[] coloffsets = null;
    int[] rowoffsets = null;
    float[] foci = null;
    int nfoci = 0;
    
    int nrows = -1;
    int ncols = -1;
    int indisk = -1;
    int diskRadius = -1;
    

    /**
     * Disk pixels that fall outside the raster are skipped, so edge and corner pixels use fewer
     * samples. The centre offset (0,0) is always in range, so insum is at least 1 when rad is not
     * negative.
     */
    private double histogramWidth(int row, int col, short[] inras) {
        int insum = 0;
        double brisum = 0.0;
        double brisqsum = 0.0;
        for (int i=0; i<indisk; i++) {
            int r, c;
            if ((r=row+rowoffsets[i])<0 || r>=nrows) continue;
            if ((c=col+coloffsets[i])<0 || c>=ncols) continue;
            double bri = inras[r*ncols+c];
            brisum += bri;
            brisqsum += bri*bri;
            insum++;
        }
        double avg = brisum / ((double) insum);
        // This equals the sum of squared deviations from the mean, and the result is its square
        // root divided by insum. For the values 0 and 2, avg is 1 and bri is 4 - 4 + 2 = 2, giving
        // sqrt(2)/2, about 0.71.
        double bri = brisqsum - 2.0*avg*brisum + insum*avg*avg;
        return Math.sqrt(bri)/insum;
    }
    
    public FocusFltr(SegmenterNode nd) {
        this.nd = nd;
    }

    public void tellWhatYouDo() {
        SegmenterNode.talk("");
        SegmenterNode.talk("The Focus filter has one parameters, (int)rad = radius of the disk surrounding each pixel.");
        SegmenterNode.talk("The standard deviation of the histogram of brightness values within this disk");
        SegmenterNode.talk("measures how sharp the focus is at that pixel. The output at each pixel is the value of");
        SegmenterNode.talk("that std dev, normalized to 255. The intent is that you threshold the output of this filter");
        SegmenterNode.talk("to make a mask delineating pixels that are in sharpest focus. ");
    }
    
    public boolean doit(short[] inras, int incols, int inrows, int rad, short[] outras) {
        int npix = inrows*incols;
        int radsq = rad*rad;
        double sum = 0.0;
        double maxWidth = -1.0;

        if (nd.diags) SegmenterNode.talk("FocusFltr with rad = "+rad);
        
        if (rad != diskRadius || incols != ncols || inrows != nrows || coloffsets == null) {
            // (2r+1)² slots cover every point of the bounding square, more than the disk needs.
            // With rad = 1 only 5 offsets are kept: the centre and its four edge neighbours.
            coloffsets = new int[2 + (2*rad+1)*(2*rad+1)];
            rowoffsets = new int[2 + (2*rad+1)*(2*rad+1)];
            foci = new float[inrows*incols];
            nfoci = inrows*incols;
            indisk = 0;
            nrows = inrows;
            ncols = incols;
            diskRadius = rad;
            for (int r=-rad; r<=rad; r++)
                for (int c=-rad; c<=rad; c++)
                    if (r*r + c*c <= radsq) {
                        coloffsets[indisk] = c;
                        rowoffsets[indisk] = r;
                        ++indisk;
                    }
        }

        for (int r=0; r<inrows; r++) {
            for (int c=0; c<incols; c++) {
                double histWidth = histogramWidth(r, c, inras);
                if (histWidth > maxWidth) maxWidth = histWidth;
                foci[r*incols+c] = (float) histWidth;
            }
        }

        SegmenterNode.talk("maxWidth = "+maxWidth);
        for (int i=0; i<npix; i++) {
            double histWidth = 255.0 * ((double) foci[i]) / maxWidth;
            // Adding 0.49 before truncation rounds to the nearest value except at exactly .5, e.g.
            // 127.5 becomes 127. If every width is zero, 0/0 gives NaN, which the int cast turns
            // into 0.
            outras[i] = (short) (int) (0.49 + histWidth);
            sum += histWidth;
        }
        SegmenterNode.talk("average brightscale = "+(sum/npix));
        return true;
    }

}
