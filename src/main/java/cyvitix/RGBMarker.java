package cyvitix;

import java.awt.Color;
import java.awt.Graphics;

/** a marker composed of three element leaves that can move independent of
 *  one another, which can also realign* the entire set of leaves so located 
 *  that the cg of those three leaves is where the singular 
 *  "RGBMarker()" just got sent.
 */ 
public class RGBMarker 
{
  boolean ifSelected;
  ShowPicJPanel parent = null;
  BioradCanvas curStack;
  /**
   * Leaf index is the channel: 0, 1 and 2 take the red, green and blue shape arguments of
   * adoptTheseLeafShapes, and are the chan used by the per-channel methods.
   */
  MarkerLeaf[] leaf =
  {
    new MarkerLeaf(this),
    new MarkerLeaf(this),
    new MarkerLeaf(this)
  };
  double[] cg = {0.,0.,0.}; // global location= locus in abs space about which
                         //        the leaf's constituents's offsets on each
                         //        channel have their cg.
  double wide = 50.; // width as referred to full size pic.
  double high = 50.; // height as referred to full size pic.
  boolean ifVisible = false;

  RGBMarker(ShowPicJPanel parent)
  { 
    this.parent = parent;
    ifSelected = false;
    leaf[0].setProps( new Color(0, 255, 255) , 0);
    leaf[1].setProps( new Color(255,   0, 255) , 1);
    leaf[2].setProps( new Color(255, 255,   0) , 2);
    setStats(30.,30.); 
    cg[0] = 0.;
    cg[1] = 0.;
    cg[2] = 0.;
  }

  public void adoptTheseLeafShapes(int redshape, int greenshape, int blueshape)
  { // create a mutant if the code calling this should direct different shapes
    // to different color leaves:
    leaf[0].myShape = redshape;
    leaf[1].myShape = greenshape;
    leaf[2].myShape = blueshape;
  }

  public boolean isActive()
  { 
    // Only x or y above 4 counts as active, and z is ignored, so a docked marker at cg (0,0,0)
    // reads as inactive.
    if(cg[0] > 4. || cg[1] > 4.) return(true);
    return(false);
  }

  public void adoptNewStack(BioradCanvas curStack)
  {
    this.curStack = curStack;
    for(int i=0; i < 3; i++) leaf[i].curStack = curStack;
    // Clamp cg to the new stack's frame count before recentering, since the old z may lie beyond
    // the new stack.
    stayInBox();  equilibrate();
  }

  public double[] tellAbsLoc()
  { 
    // Returns a copy, so callers cannot move cg through it.
    return new double[] {cg[0], cg[1], cg[2]};
  }

  public void returnToDock()
  { 
    coincide();
    for(int i=0; i<3; i++) cg[i] = 0.;
  } 

  public double[] tellLeafOffset(int chan)
  {  return(leaf[chan].tellOffsets());
  }

  public double[] tellAbsLoc(int chan)
  { // returns synthetic leaf location based on cg+offset
    return(leaf[chan].tellAbsLoc());
  }

  /**
   * Write and read order must match exactly: three cg values, wide, high, then for each leaf its
   * shape and three offsets, 17 numbers per marker.
   */
  public void archiveMarks(ArchiveMarks disker, boolean ifWrite, int id)
  { double[] leafoffs = {0., 0., 0.};  double badval = 7777.777; 
    if(ifWrite)
    { int i;
      for(i=0; i<3; i++) disker.writeNum(cg[i], " = cg["+i+"]"+" of mark "+id);
      disker.writeNum(wide, " = half width of "+" mark "+id);
      disker.writeNum(high, " = half height of "+" mark "+id);
      for(int k=0; k<3;k++) 
      {
        leafoffs = leaf[k].tellOffsets();
        disker.writeNum(leaf[k].myShape," = leaf shape"
                                       +" for chan "+k+ "  for marker "+id);
        for(i=0; i<3; i++) 
          disker.writeNum(leafoffs[i], " = offset["+i+"]"
                                       +" of chan "+k+ "  for marker "+id);
      }
    }
    else // reading
    { int i; 
      for(i=0; i<3; i++) cg[i] = disker.getNextFileDouble(badval);
      // Java evaluates arguments left to right, so the first value read is wide and the second is
      // high, in the order written.
      setStats(disker.getNextFileDouble(badval), disker.getNextFileDouble(badval));
      for(int k=0; k<3;k++) 
      {
        // Shape is stored as a double; the cast truncates it back to int.
        leaf[k].myShape = (int) disker.getNextFileDouble(badval);
        for(i=0; i<3; i++) leaf[k].myOffset[i] = disker.getNextFileDouble(badval);
      }
      // Offsets were set directly, so clamp and then recentre cg on the loaded leaves.
      stayInBox();     equilibrate();
    }
  }

  /**
   * Plain Euclidean distance in unscaled space; z frames weigh the same as x and y pixels.
   */
  public double absDistanceFrom(double[] xyz)
  { double ddst = (cg[0]-xyz[0]);
    double dist = ddst*ddst;
    ddst=(cg[1]-xyz[1]);
    dist += ddst*ddst;
    ddst=(cg[2]-xyz[2]);
    dist += ddst*ddst;
    return(Math.sqrt(dist));
  }

  public double distanceToMouse(int mx, int my)
  { double[] mxyz = {mx,my,BioradCanvas.curJFrame};
    curStack.unScaleCoords(mxyz); 
    return(this.absDistanceFrom(mxyz));
  }

  public void moveTo(double[] xyz)
  { int i;
    // Copy first so unScaleCoords works on cg and leaves the caller's array unchanged.
    for(i=0; i<3; i++) cg[i] = xyz[i];
    curStack.unScaleCoords(cg); 
    stayInBox();
    equilibrate();
  }

  public void moveToMouseLoc(int mx, int my)
  {
    cg[0] = mx;
    cg[1] = my;
    cg[2] = BioradCanvas.curJFrame;
    talk("before...RGBMarker.moveToMouseLoc, Z=curJFrame="+cg[2]);
    curStack.unScaleCoords(cg); 
    talk("after unScaleCoords...RGBMarker.moveToMouseLoc, Z=curJFrame="+cg[2]);
    stayInBox();
    talk("after stayInBox...RGBMarker.moveToMouseLoc, Z=curJFrame="+cg[2]);
    equilibrate();
  }

  public void moveLeafToMouseLoc(int chan, int mx, int my)
  {
    // An out-of-range chan moves nothing, but cg is still recentred.
    if(chan<3 && chan>=0) leaf[chan].moveOffsetsToHitMouseLoc(mx,my);
    equilibrate();
  }

  public void moveXYTo(double x, double y)
  {
    // Only x and y are replaced; the current cg[2] goes through unScaleCoords along with them.
    cg[0] = x;
    cg[1] = y;
    curStack.unScaleCoords(cg); 
    stayInBox();
    equilibrate();
  }

  public void chanOffsetMove(int chan, double dx,double dy,double dz)
  {
    if(chan<3 && chan>=0) leaf[chan].moveRel(dx,dy,dz);
    equilibrate();
  }

  /**
   * Sets cg to the mean of the three leaf locations and shifts every leaf by the old cg minus that
   * mean. Example: cg x = 10 and leaf x = 12, 15, 18 give a new cg x of 15, and each leaf moves by
   * dx = -5.
   */
  public void equilibrate()
  { // adjust wherever each leaf currently is by combination of xyz offset
    // and overall RGBMarker cg location so that the *new* overall RGBMarker
    // cg = mean(markers) + RGBMarker cg
    //        with offsets fixed.
    // Hopefully if the RGBMarker cg shouldda been outside of the image, stayInBox() 
    //              had already been applied to it.
    int i; 
    double[] redloc = leaf[0].tellAbsLoc();
    double[] greenloc = leaf[1].tellAbsLoc();
    double[] blueloc = leaf[2].tellAbsLoc();
    double[] newcg = {(redloc[0]+greenloc[0]+blueloc[0])/3.,
                      (redloc[1]+greenloc[1]+blueloc[1])/3.,
                      (redloc[2]+greenloc[2]+blueloc[2])/3.};
    double dx = cg[0] - newcg[0];
    double dy = cg[1] - newcg[1];
    double dz = cg[2] - newcg[2];
    cg[0] = newcg[0];
    cg[1] = newcg[1];
    cg[2] = newcg[2];
    // Leaves move only after cg holds its new value.
    for(i=0; i<3; i++) leaf[i].moveRel(dx,dy,dz);
  }

  public void select(boolean ifsel)
  { int i;
    this.ifSelected = ifsel;
    for(i=0; i<3; i++) leaf[i].select(this.ifSelected);
  }

  public void appear()
  { int i;
    this.ifVisible = true;
    for(i=0; i<3; i++) leaf[i].ifVisible = true;
  }

  public void disappear()
  { int i;
    this.ifVisible = false;
    for(i=0; i<3; i++) leaf[i].ifVisible = false;
  }

  public void toggleVisibilty()
  { int i;
    this.ifVisible = !this.ifVisible;
    for(i=0; i<3; i++) leaf[i].ifVisible = this.ifVisible;
  }

  public void setStats(double wide, double high)
  { 
    this.wide = wide;
    this.high = high;
    this.dictateLeafStats();
  }

  private void dictateLeafStats()
  {
    for(int i=0; i<3; i++)
    {
      leaf[i].wide = this.wide;
      leaf[i].high = this.high;
    }
  }

  public void boostWidth()
  {
    this.wide += 1.;
    this.dictateLeafStats();
  }

  public void boostHeight()
  {
    this.high += 1.;
    this.dictateLeafStats();
  }

  public void cutWidth()
  {
    // Width and height never go below 1.
    if((this.wide -= 1.) < 1.)
                            this.wide = 1.;
    this.dictateLeafStats();
  }

  public void cutHeight()
  {
    if((this.high -= 1.) < 1.)
                            this.high = 1.;
    this.dictateLeafStats();
  }

  public void grow() {grow(1);}
  public void grow(int rup)
  {// allow user to stretch 
   // box proportionately.
    double aspr = high/wide;
    this.wide += rup;
    this.high += aspr*rup;
    dictateLeafStats();
  }

  public void shrink() {shrink(1);}
  public void shrink(int rdn)
  {// allow user to shrink 
   // box proportionately.
    double aspr = high/wide;
    if((this.wide -= rdn) < 1.)
                            this.wide = 1.;
    if((this.high -= aspr*rdn) < 1.)
                            this.high = 1.;
    dictateLeafStats();
  }

  public void stayInBox()
  {
    // keep cg on this current pic:
    for(int i=0; i<3; i++)
    {
      // Negatives go to 0 first, then each axis is capped at its last pixel or frame index.
      if(cg[i] < 0.) cg[i] = 0.;
    }
    if(cg[0] > ShowPicJPanel.fullWidth-1 ) cg[0] = ShowPicJPanel.fullWidth-1  ;
    if(cg[1] > ShowPicJPanel.fullHeight-1) cg[1] = ShowPicJPanel.fullHeight-1 ;
    if(cg[2] >= curStack.NJFrames-1) cg[2] = curStack.NJFrames  -1;

    // if cg on this current pic, make sure each element is 
    // also on this current pic:
    for(int i=0; i<3; i++) leaf[i].stayInBox();
  }

  public void coincide()
  { 
    // Zeroed offsets put all three leaves on cg; clamping follows so they stay on the pic.
    for(int i=0; i<3; i++) leaf[i].nullOffsets();
    stayInBox();
  }

  public void draw(Graphics g, int iwh, 
                   int zsect, int xorg, int yorg)
  { int  i;
    // Leaves paint in index order, so leaf 2 lands on top where they overlap.
    for(i=0; i<3; i++)
               leaf[i].draw
                (g, iwh, zsect, xorg, yorg);
  }

  static void talk(String stg) {System.out.println(stg);}

  public String myStatsString()
  { String stg;
    // cg is truncated to int for display only.
    stg = "located at (" + (int) cg[0]
        + ", "+(int) cg[1]
        + ", "+(int) cg[2]+")"
        + "  width="+wide
        + ",  height="+high;
    return(stg);
  }

};
