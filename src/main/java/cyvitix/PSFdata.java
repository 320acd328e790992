package cyvitix;

/** placeholder until its issue lands */
class PSFdata {

  int nSectsUp, nSectsDown, sectionPicDimension, minx, miny; int[] numPtsInUpSects, numPtsInDownSects;
  int[][] delxZup, delyZup, delxZdown, delyZdown; double[][] glowZup, glowZdown; double numXYZpoints;
}
