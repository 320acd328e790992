/*
 * Builds ellipse-shaped convolution kernels by recording the integer offsets inside an ellipse and
 * those in a rim around it. getEllipsoidalKernel is the factory: it orders the two radii and keeps
 * one kernel per radius pair in a shared table, building each with a rim width of 1.6. makeKernel
 * scans a box of offsets twice, first only counting, then filling arrays sized from those counts.
 */
package cyvitix;

public class EllipsoidConvolutionKernel extends KernelConvolver {
    static int MAXKERNELRAD = 50;
    /**
     * Indexed as [smaller radius][larger radius]; entries are created on first request.
     */
    static EllipsoidConvolutionKernel[][] allEllipsiodalKernels =
            new EllipsoidConvolutionKernel[1+MAXKERNELRAD][1+MAXKERNELRAD];
    double rad1;
    double rad2;

    public void sepuku() {
        allEllipsiodalKernels = null;
    }

    /* factory method
     * kernels with both radii < MAXKERNELRAD are cached; larger ones are
     * built anew on every call
     */
    public static EllipsoidConvolutionKernel getEllipsoidalKernel(int r1, int r2) {
        // This test comes before the radius check, so oversized radii are never swapped or
        // rejected, and the kernel built for them is not cached.
        if (r1 >= MAXKERNELRAD || r2 >= MAXKERNELRAD) {
            talk("getEllipsoidalKernel() called with one radius > "+MAXKERNELRAD);
            double[] kpars = new double[] { r1, r2, 1.6 };
            return new EllipsoidConvolutionKernel(kpars);
        }
        if (r1<1 || r2<1) {
            talk("Ellipsoidal kernel must have both radii > 0");
            return null;
        }
        // Swapping lets (3,5) and (5,3) share one cached kernel.
        if (r1 > r2) { int rr=r2; r2=r1; r1=rr; }

        if (allEllipsiodalKernels[r1][r2]==null) {
            double[] kpars = new double[] { r1, r2, 1.6 };
            allEllipsiodalKernels[r1][r2]  = new EllipsoidConvolutionKernel(kpars);
        }
        return allEllipsiodalKernels[r1][r2];
    }
    
    public EllipsoidConvolutionKernel(double[] kernelPars) {
        super(kernelPars);
    }

    @Override
    public int getAnglemin() { return rad1==rad2 ? 0 : -90; }
    @Override
    public int getAnglemax() { return rad1==rad2 ? 0 : 90; }
    @Override
    public double getAngleStep() { return 30.0; }

    @Override
    public void makeKernel() {
        
        double rad1WithRim = kpars[0]+kpars[2];
        double rad2WithRim = kpars[1]+kpars[2];
        // nominal list of offsets; re-allocated after the counting pass
        interiorXYoffsets = new short[1][1];
        boundaryOffsets = new short[1][1];
        nInteriorPoints = 0;
        nBoundaryPoints = 0;
        tiltangle = 0.0;
        rad1 = kpars[0];
        rad2 = kpars[1];

        // The interior test x²·r2² + y²·r1² <= r1²·r2² is (x/r1)² + (y/r2)² <= 1 multiplied out,
        // which avoids division. xyrimfac is the same bound for the radii widened by the rim.
        final double xyrfac = rad1 * rad2 * rad1 * rad2;
        final double xyrimfac = rad1WithRim * rad2WithRim * rad1WithRim * rad2WithRim;

        talk("getEllipsoidalKernel.makeKernel() called for r1="+kpars[0]+" and r2 = "+kpars[1]);
        // pass 0 counts interior and rim points, pass 1 stores their offsets
        for (int j=0; j<2; j++) {
            // x runs beyond the reach of the outer ellipse, and such points fail both tests and
            // are skipped. Example: with r1 = r2 = 1 and rim 1.6, the interior holds (0,0), (±1,0)
            // and (0,±1). The point (1,1) gives 2 > 1 for the inner test but 13.52 <= 45.7 for the
            // outer one, so it counts as a boundary point.
            for (int x= -(int) (1.5*rad1WithRim); x<=1.5*rad1WithRim; x++) {
                for (int y=-(int) rad2WithRim; y<=rad2WithRim; y++) {
                    double xr = x*rad2WithRim;
                    double yr = y*rad1WithRim;
                    boolean onImage = xr*xr + yr*yr <= xyrimfac;
                    xr = x*rad2;
                    yr = y*rad1;
                    if (xr*xr + yr*yr <= xyrfac) {
                        // Both passes must visit points in the same order, so that the counts from
                        // pass 0 match the slots filled in pass 1.
                        if (j>0) {
                            interiorXYoffsets[nInteriorPoints][0] = (short) x;
                            interiorXYoffsets[nInteriorPoints][1] = (short) y;
                        }
                        nInteriorPoints++;
                    } else if (onImage) {
                        if (j>0) {
                            boundaryOffsets[nBoundaryPoints][0] = (short) x;
                            boundaryOffsets[nBoundaryPoints][1] = (short) y;
                        }
                        nBoundaryPoints++;
                    }
                }
            }
            if (j==0) {
                // allocate the offset arrays (plus one spare slot each) and
                // reset the counts for the filling pass
                interiorXYoffsets = new short[1+nInteriorPoints][2];
                boundaryOffsets = new short[1+nBoundaryPoints][2];
                talk("EllipsoidConvolutionKernel.makeKernel() makes offsets arrays with "+nInteriorPoints
                        +" and "+nBoundaryPoints+" points");
                nInteriorPoints = 0;
                nBoundaryPoints = 0;
            }
        }
    }

    static void talk(String stg) {
        System.out.println(stg);
    }

}
