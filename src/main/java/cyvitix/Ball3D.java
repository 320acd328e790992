package cyvitix;

/**
 * Ball3D.java - a ball given by a center and a radius, with a search for the
 * ellipsoid that best fits a swarm of points and a way to paint that ellipsoid
 * onto a 2-D raster.
 */

class Ball3D {

  /**
   * The x coord of the center of the ball
   */
  int ix;

  /**
   * The y coord of the center of the ball
   */
  int iy;

  /**
   * The z coord of the center of the ball (for this object, z coord is not used
   * in determining which x,y coords belong to the ball).
   */
  int iz;

  /**
   * The radius of the ball
   */
  int radius;
  
  /**
   * The largest radius to be tried (for segmenting)
   * 
   */
  int maxrad;

  /**
   * The amount of z-error in the rim as a fraction of the radius
   */
  double rimErrorFrac;

  /**
   * The x-coord of the center of the swarm.
   */
  double xctr;

  /**
   * The y-coord of the center of the swarm.
   */
  double yctr;

  /**
   * A radius value.
   */
  double rad1;

  /**
   * True if you want it to talk to you
   */
  boolean iftalk = false;

  

  /**
   * The distance from the center of the ball to a given x,y point on the image
   * 
   * @param x
   *          A x coord on the image
   * @param y
   *          A y coord on the image
   * 
   * @return Distance from center point to x,y
   */
  public double disttocenter(int x, int y) {
    // Offsets are taken relative to the center first, e.g. center (3,4) and point (0,0) give
    // offsets (-3,-4) and distance 5.
    x -= ix;
    y -= iy;
    return Math.sqrt(x * x + y * y);
  }


  /**
   * The distance from the surface of the ball to a given x,y point on the
   * image. A point within the ball is considered to be zero distance from its
   * surface.
   * 
   * @param x
   *          A x coord on the image
   * @param y
   *          A y coord on the image
   * 
   * @return Distance from ball's surface to x,y
   */
  public double disttoball(int x, int y) {
    double dist;

    // Any point closer to the center than radius is clamped to 0, e.g. radius 5 gives 0 at
    // distance 3 and 3 at distance 8.
    if ((dist = disttocenter(x, y) - radius) < 0.0) {
      return 0.0;
    } else {
      return dist;
    }
  }

  

  /**
   * Concatenates two arrays.
   * 
   * @return aray followed by bray, or null if either is null
   */
  public double[] catarrays(double[] aray, double[] bray) {
    // A null input gives null rather than a partial copy.
    if (aray == null || bray == null)
      return null;

    double[] retaray = new double[aray.length + bray.length];
    int i;

    for (i = 0; i < aray.length; i++)
      retaray[i] = aray[i];

    for (i = 0; i < bray.length; i++)
      retaray[i + aray.length] = bray[i];

    return retaray;
  }

  

  /**
   * Searches for an ellipsoidal kernel that fits the swarm. Starting from a
   * small r1, tries kernels of increasing integer radius r1 (and, unless only
   * circles are wanted, every r2 from r1 up to a limit implied by the number of
   * points in the swarm), convolving each around the swarm's center. The
   * search stops early once the best score reaches goodEnoughScore.
   * 
   * This routine uses the kernels supplied by
   * EllipsoidConvolutionKernel.getEllipsoidalKernel.
   * 
   * @param swarm
   *          The swarm for which a best-fit mathematical ellipsoid is sought.
   * @param maxrad
   *          The maximum radius; swarms whose extent exceeds twice this are
   *          rejected.
   * @param goodEnoughScore
   *          The score at which the search stops; a result below it is
   *          rejected.
   * @param ifCirclesOnly
   *          True to try only circular kernels (r1 == r2).
   * 
   * @return the convolution result concatenated with the kernel parameters,
   *         { score, xcen, ycen, angle, r1, r2 }, or null if no fit is good
   *         enough
   */
  public double[] ballQ(SwarmOfPoints swarm, int maxrad, double goodEnoughScore,
                        boolean ifCirclesOnly) {

    double[] aConvolvedResult;
    double[] returnArray;
    double minRadIfSphere, r1, r2, r2lim, cgx, cgy;
    double explorerad;
    int npts, maxextent;
    EllipsoidConvolutionKernel trialKernel;

    this.maxrad = maxrad;

    maxextent = swarm.getLocations();
    // Swarms whose extent exceeds 2 * maxrad are rejected before any convolution, e.g. maxrad 10
    // rejects an extent of 21.
    if (maxextent > 2 * maxrad)
      return null; // bursting bounding box, too big to model

    npts = swarm.numPoints;

    // Column 2 of the first two rows of swarm.locations is taken as the swarm's center.
    cgx = swarm.locations[0][2];
    cgy = swarm.locations[1][2];

    // radius of a circle with the same area as the swarm

    minRadIfSphere = Math.sqrt(npts / Math.PI);

    // initialize r1 to a small number
    
    r1 = (ifCirclesOnly)? (minRadIfSphere - 2.) : (minRadIfSphere / 2.);
    
    // r1 is never below 2. With npts 314, minRadIfSphere is 10, so circles start at r1 8 and
    // ellipses at r1 5.
    if (r1 < 2.)
      r1 = 2.;

    aConvolvedResult = null; // most recent reported result
    returnArray = null; // concatenated results and kpars

    if (ifCirclesOnly) {
      // r1 stops before minRadIfSphere + 2, so circles try 8 through 11 for npts 314. With npts 0
      // the limit is 2, no kernel is tried, and null is returned.
      while ((r1 < minRadIfSphere + 2.) &&
             (returnArray == null || returnArray[0] < goodEnoughScore)) {
        // The center search extends half of r1, but never less than 2.
        explorerad = r1 / 2.;
        if (explorerad < 2)
          explorerad = 2;
        // Radii are truncated to whole pixels.
        trialKernel = EllipsoidConvolutionKernel.getEllipsoidalKernel((int)r1,
            (int)r1);
        // Adding .49 rounds the center, except that an exact .5 rounds down: 3.5 gives 3 and 3.51
        // gives 4.
        aConvolvedResult = trialKernel.fullSpinAndExploreCenterConvolution(
            (int)(cgx + .49), (int)(cgy + .49), explorerad);
        // A strictly greater score is needed to replace the best, so the first of equal scores is
        // kept.
        if (returnArray == null || (aConvolvedResult[0] > returnArray[0]))
          returnArray = catarrays(aConvolvedResult, trialKernel.kpars);
        r1 += 1.; // next radius to try
      }
    } else {
      while ((r1 < minRadIfSphere + 2.) &&
             (returnArray == null || returnArray[0] < goodEnoughScore)) {
        // This solves pi * r1 * r2 = npts + 1 for r2, plus 2. With npts 314 and r1 5 the limit is
        // about 22.05, so r2 runs from 5 to 22.
        r2lim = 2. + ((npts + 1) / (Math.PI * r1));
        // The score is checked only between r1 values, so every r2 for the current r1 is still
        // tried once the threshold is reached.
        for (r2 = r1; r2 < r2lim; r2 = r2 + 1.) {
          explorerad = r1 / 2.;
          if (explorerad < 2.)
            explorerad = 2.;
          // The search must reach at least half the longer axis.
          if (r2 / 2. > explorerad)
            explorerad = r2 / 2.;
          trialKernel = EllipsoidConvolutionKernel.getEllipsoidalKernel((int)r1,
              (int)r2);
          aConvolvedResult = trialKernel.fullSpinAndExploreCenterConvolution(
              (int)(cgx + .49), (int)(cgy + .49), explorerad);
          if (returnArray == null || (aConvolvedResult[0] > returnArray[0]))
            returnArray = catarrays(aConvolvedResult, trialKernel.kpars);
        }
        r1 += 1.; // next r1 to try
      }
    }

    // The negated >= also rejects a NaN score.
    if (returnArray == null || !(returnArray[0] >= goodEnoughScore)) {
      if (returnArray != null) {
        talk(
            "----------failed bestConvolutionResult = "
            + returnArray[0] + " < " + goodEnoughScore);
      }
      return null;
    }

    talk("Ball3D.ballQ(goodEnoughScore=" + goodEnoughScore +
         ") returns with bestConvolutionResult: score=" + returnArray[0] +
         ", xcen=" + returnArray[1] + ", ycen=" +
         returnArray[2] + ", angle=" + returnArray[3]);

    return returnArray;

  }


  /**
   * Clamps xy into 0..NRC-1. With NRC 0 it returns -1.
   */
  private int inbounds(int xy, int NRC) {
    
    int i;
    
    i=xy;
    
    if (i < 0)
      i = 0;

    if (i >= NRC)
      i = NRC-1;
    
    return i;
  }


  /**
   * Paints an ellipsoid onto a 2-D (x,y) image: interior points white (255),
   * boundary points black (0).
   *  
   * @param outras A 2-D image, already allocated with NCOLS * NROWS entries.
   * @param NCOLS Width of matrix
   * @param NROWS Height of matrix
   * @param arrayDefiningEllipsoid {score, xcen, ycen, angle, r1, r2}
   * @return Number of points painted
   */
  public int paintOnOutRas(short[] outras, int NCOLS, int NROWS, double[] arrayDefiningEllipsoid) {

    int ll, ipt, xpt, ypt, non;
    
    EllipsoidConvolutionKernel theKernel;

    talk("paintOnOutRas() : score=" + arrayDefiningEllipsoid[0] +
         ", xcen=" + arrayDefiningEllipsoid[1] + ", ycen=" +
         arrayDefiningEllipsoid[2] + ", angle=" + arrayDefiningEllipsoid[3] +
         ", r1=" + arrayDefiningEllipsoid[4] + ", r2=" + arrayDefiningEllipsoid[5]);

    // The radii are truncated to int, and the kernel is then turned to the fitted angle before its
    // offsets are used.
    theKernel = EllipsoidConvolutionKernel.getEllipsoidalKernel((int)arrayDefiningEllipsoid[4],
                                                                (int)arrayDefiningEllipsoid[5]);

    theKernel.rotateKernel(arrayDefiningEllipsoid[3]);

    // do interior points first, color white, and possibly override with a dark rim.

    non=0;
    
    // Interior points are painted before boundary points, so a pixel in both ends up 0. Points off
    // the raster are skipped, and non counts every write, so a pixel written twice counts twice.
    for (ipt = 0; ipt < theKernel.nInteriorPoints; ipt++) {
      xpt = (int)(arrayDefiningEllipsoid[1] + theKernel.rotatedInteriorXYoffsets[ipt][0]);
      ypt = (int)(arrayDefiningEllipsoid[2] + theKernel.rotatedInteriorXYoffsets[ipt][1]);
      if ((xpt >= 0) && (xpt < NCOLS) && (ypt >= 0) && (ypt < NROWS)) {
        // The raster is row-major with NCOLS entries per row.
        ll = xpt + ypt * NCOLS;
        outras[ll] = (short)255;
        non++;
      }      
    }
    
    for (ipt = 0; ipt < theKernel.nBoundaryPoints; ipt++) {
      xpt = (int)(arrayDefiningEllipsoid[1] + theKernel.rotatedBoundaryOffsets[ipt][0]);
      ypt = (int)(arrayDefiningEllipsoid[2] + theKernel.rotatedBoundaryOffsets[ipt][1]);
      if ((xpt >= 0) && (xpt < NCOLS) && (ypt >= 0) && (ypt < NROWS)) {
        ll = xpt + ypt * NCOLS;
        outras[ll] = (short)0;
        non++;
      }
    }

    return non;
  }

  static void talk(String stg) {
    System.out.println(stg);
  }
  
}
