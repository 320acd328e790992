/*
 * Replaces compact patches of on pixels in a black/white raster with round balls. doit scans the
 * input row by row and, for each pixel above 127, builds a SwarmOfPoints seeded there, chaining
 * the swarms into a singly linked list. It then copies the working raster back into the input,
 * registers the grayscale raster with KernelConvolver, and walks the list, asking Ball3D.ballQ to
 * score each swarm. Swarms that pass are painted as balls into outras, the rest go there through
 * migrateAndDissolve, and tellResults prints the tallies.
 */
package cyvitix;

class NiceBalls
{
    SegmenterNode nd = null;


    public NiceBalls(SegmenterNode nd) {
        this.nd = nd;
    }

    public void tellWhatYouDo() {
        SegmenterNode.talk ("The NiceBalls filter filter has one black/white " +
                "input raster which it first partitions into disjoint patches of pixels " +
                "that are on contiguously. It has two parameters, maxrad & passingScore." +
                " Every patch of contiguously on pixels that lie within a circle " +
                "of radius <= maxrad is replaced by a circular ball of on pixels whose rim is " +
                "set to black. The filter works its way up from small trial balls to " +
                "balls of radius maxrad, using the smallest possible ball " +
                "each contiguous patch of on pixels for which the per-pixel score " +
                "exceeds passingScore. The pixels that cannot be replaced by balls " +
                "are left alone.");
    }

    static void talk(String stg){
        System.out.println(stg);
    }


    /**
     * The input, outras and the working raster are all indexed y*NCOLS+x and must hold at least
     * NCOLS*NROWS entries; doit always returns true.
     */
    public boolean doit(short[] red, int NCOLS, int NROWS, int maxrad,
            double passingScore, short[] grayscale, int grayrows, int graycols,
            short[] outras) {
        talk("NiceBalls.doit(maxrad="+maxrad+
                ", "+" passingScore="+passingScore);
        SwarmOfPoints firstSwarm=null, lastSwarm=null;
        Ball3D ball=null;
        int nswarms = 0;
        int nspots = 0;
        long nvoxon=0;
        long nvoxoffed = 0;
                                        //collect the points in "ras" into seperate
                                        //swarms, each a group of contiguous points.
        int npix  = NCOLS*NROWS;
        short[] ras = new short[npix];
        int i;
        for(i=0; i<npix; i++) { ras[i]=0; outras[i]=0; }
        int y, col=0;
        for(y=0; y<NROWS; y++){
            while(col<NCOLS){
                if (israspixelon(y,col, red, NCOLS, NROWS)){
                    SwarmOfPoints aswarm = new SwarmOfPoints(red, NCOLS, NROWS, col,y, ras);
                    aswarm.collectConnectedSwarm();
                    if (firstSwarm==null){
                        firstSwarm=aswarm;
                        lastSwarm=aswarm;
                    }
                    else{
                        lastSwarm.nextSwarm=aswarm;
                        lastSwarm=aswarm;
                    }
                }
                col++;
            }
            // col is declared outside the row loop, so this reset is what restarts each row at
            // column 0.
            col=0;
        }
                            //recopy rmaining individual points to where caller expects them
        for (i=0; i<npix; i++) red[i]=ras[i];

                            //try using the smallest perfect ball to swallow each patch
        ball = new Ball3D();
        SwarmOfPoints aswarm = firstSwarm;
        // These starting values never reach paintOnOutRas, because painting runs only right after
        // ballQ has assigned a non-null result in the same test.
        double[] ballscore = {0,100,100,0,3,4,1,2};
        KernelConvolver.setShortRaster(graycols,grayrows,grayscale);
        while(aswarm!=null)
        {
            // Short-circuit: ballQ runs only for swarms whose getLocations value is at most
            // 2*maxrad, e.g. 10 when maxrad is 5; a null score sends the swarm to the else branch.
            if (aswarm.getLocations() <=2*maxrad &&
                    (ballscore = ball.ballQ(aswarm, maxrad,
                    passingScore, false)) !=null)
            {
                int spotpoints = ball.paintOnOutRas(outras, NCOLS, NROWS, ballscore);
                nspots++;
                nvoxon += spotpoints;
                // Negative when the ball paints more pixels than the swarm had: a 20-point swarm
                // painted as a 25-pixel ball subtracts 5.
                nvoxoffed += aswarm.numPoints-spotpoints;
                                //reclaim swarm's memory and move on to next Swarm
                aswarm = aswarm.dissolve();
            }
            else
            {
                nvoxon += aswarm.numPoints;
                nswarms++;
                // Both dissolve calls return the next swarm, which is how the loop advances and
                // stops at null.
                aswarm = aswarm.migrateAndDissolve(ras, outras);
            }
        }

        tellResults(nswarms, nspots, nvoxon, nvoxoffed);
        return true;
    }



    private boolean israspixelon(int y,     //row & col to be tested
            int x,
            short[] ras,
            int NCOLS, int NROWS)
    {
        // Off-raster coordinates count as off; inside, 128 and above is on and 127 is off.
        if(x<0 || x>=NCOLS) return false;
        if(y<0 || y>=NROWS) return false;
        if (ras[y*NCOLS+x]>127)return true;
        else return false;
    }

    private void tellResults(int nswarms, int nspots,
            long nvoxon,
            long nvoxoffed )
    {
        SegmenterNode.talk("NiceBalls(): "+nswarms+
                " large swarms found that could not be converted....");
        SegmenterNode.talk("NiceBalls(): "+nspots+" swarms turned to round spots.");
        SegmenterNode.talk("NiceBalls(): "+nvoxon+
                " voxels on in output mask");
        // A negative total is printed negated as pixels added; zero also takes this branch and
        // reports 0 added.
        if(nvoxoffed > 0)SegmenterNode.talk("NiceBalls(): "+nvoxoffed+
                " voxels in input mask were eliminated");
        else SegmenterNode.talk("NiceBalls(): "+(-nvoxoffed)+
                " voxels added to those on in input mask");
    }

}
