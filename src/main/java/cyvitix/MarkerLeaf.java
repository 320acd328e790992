package cyvitix;

import java.awt.Color;
import java.awt.Graphics;

/** one channel's leaf of an RGBMarker: an offset from the marker's cg, drawn in one of several shapes */
class MarkerLeaf
{
  static String[] shapeNames = {"box", "circle", "crosshair", "diamond", "X"};
  RGBMarker parent;
  BioradCanvas curStack = null;
  Color myColor = Color.white;
  int chan = 0;
  int myShape = 0;
  double[] myOffset = {0., 0., 0.};
  boolean ifVisible = false;
  boolean ifSelected = false;
  double wide = 30., high = 30.;

  MarkerLeaf(RGBMarker parent) { this.parent = parent; }

  public void setProps(Color col, int chan) { myColor = col; this.chan = chan; }

  /** a leaf is active when its channel holds a file in the current stack */
  public boolean isActive()
  { if (curStack == null) return(false);
    switch (chan)
    { case 0: return(curStack.redfile != null);
      case 1: return(curStack.greenfile != null);
      default: return(curStack.bluefile != null);
    }
  }

  public double[] tellOffsets() { return new double[] {myOffset[0], myOffset[1], myOffset[2]}; }

  public double[] tellAbsLoc()
  { return new double[] {parent.cg[0]+myOffset[0], parent.cg[1]+myOffset[1], parent.cg[2]+myOffset[2]};
  }

  public void moveRel(double dx, double dy, double dz) { myOffset[0] += dx; myOffset[1] += dy; myOffset[2] += dz; }

  public void nullOffsets() { myOffset[0] = 0.; myOffset[1] = 0.; myOffset[2] = 0.; }

  public void select(boolean ifsel) { ifSelected = ifsel; }

  /** the offset becomes whatever puts this leaf under the mouse, on the current section */
  public void moveOffsetsToHitMouseLoc(int mx, int my)
  { double[] mxyz = {mx, my, BioradCanvas.curJFrame};
    curStack.unScaleCoords(mxyz);
    for (int i=0; i<3; i++) myOffset[i] = mxyz[i]-parent.cg[i];
    stayInBox();
  }

  /** keeps the leaf's absolute location on the picture and in the stack */
  public void stayInBox()
  { double[] max = {ShowPicJPanel.fullWidth-1, ShowPicJPanel.fullHeight-1, (curStack == null) ? 0 : curStack.NJFrames-1};
    for (int i=0; i<3; i++)
    { if (parent.cg[i]+myOffset[i] < 0.) myOffset[i] = -parent.cg[i];
      if (parent.cg[i]+myOffset[i] > max[i]) myOffset[i] = max[i]-parent.cg[i];
    }
  }

  /**
   * On its own section the leaf is drawn in full, twice over when selected; on other sections only
   * a small cross marks its place. showMode 2 draws the leaf even when it is hidden.
   */
  public void draw(Graphics g, int showMode, int z, int xorg, int yorg)
  { if (!ifVisible && showMode != 2) return;
    double[] loc = tellAbsLoc();
    int x = xorg+(int)(loc[0]+0.4999), y = yorg+(int)(loc[1]+0.4999);
    int w = (int) wide, h = (int) high;
    g.setColor(myColor);
    if ((int)(loc[2]+0.4999) != z)
    { g.drawLine(x-3, y, x+3, y); g.drawLine(x, y-3, x, y+3); return; }
    for (int k = 0; k < (ifSelected ? 2 : 1); k++)
    { switch (myShape)
      { case 1: g.drawOval(x-w, y-h, 2*w, 2*h); break;
        case 2: g.drawLine(x-w, y, x+w, y); g.drawLine(x, y-h, x, y+h); break;
        case 3: g.drawLine(x-w, y, x, y-h); g.drawLine(x, y-h, x+w, y); g.drawLine(x+w, y, x, y+h); g.drawLine(x, y+h, x-w, y); break;
        case 4: g.drawLine(x-w, y-h, x+w, y+h); g.drawLine(x-w, y+h, x+w, y-h); break;
        default: g.drawRect(x-w, y-h, 2*w, 2*h);
      }
      w++; h++;
    }
  }
}
