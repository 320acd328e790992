package cyvitix;

/**
 * The stencil tables of a point-spread function at a stack's sampling, as the deconvolution
 * clients read them. Table d of the Up tables holds the light that a voxel sends d sections up
 * (Up index 1..nSectsUp-1), and table d of the Down tables the light it sends d sections down (Down
 * 0 is its own section, its own voxel included): the offsets (delx, dely) and their glow, scaled so
 * that glow/(1e5 * numXYZpoints) is the share of the voxel's light that lands there.
 */
class PSFdata
{
	int nSectsUp, nSectsDown;
	int[] numPtsInUpSects, numPtsInDownSects;
	int[][] delxZup, delyZup, delxZdown, delyZdown;
	double[][] glowZup, glowZdown;
	double numXYZpoints;
	int sectionPicDimension, minx, miny;
}
