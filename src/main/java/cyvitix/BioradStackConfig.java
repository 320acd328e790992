/*
 * Holds per-section gain-curve and bleach-correction settings for one colour channel of a Bio-rad
 * stack, reads and writes them as a fixed-width text header, and builds byte lookup tables from
 * them. The constructor sizes the per-section arrays from the file's frame count, parses the
 * header from readGmoHeader or falls back to identity settings, and then picks the channel's
 * ShowLUT. init() must run after that to push the lambdas and the gain fit into the ShowLUT.
 * parseHeader and writeHeaderData share theLines, startOfNextLine and lineNumber, walking the
 * buffer in 120-byte lines, and GainBleachCorrectionLUT_ForSect hands each table it builds to the
 * ShowLUT.
 */
package cyvitix;

import java.awt.FileDialog;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;

   /** This is a structure that contains the extra information needed to handle the gain curve
   and the bleach correction on images from the Bio-rad confocal microscope.  The structure is
   filled in by parsing the header returned by BioradFile.readGmoHeader(); the first data line
   of that header holds the flag ifGainCurveCorrected_bleachCorrected_stack.
   */
public class BioradStackConfig extends JFrame
{
    /**
     * Per-section tables indexed by raw section number, sized to the file's frame count in the
     * constructor.
     */
    double depth[], controlBrightness[], boostFacToUnBleach[];
    int mapsto[], dimThresh[];
    double gainCurveFitCoeffs[] = {-0., 0., 0., 0.}, concentrationMappedTo255 = .1;
    double lambda1 = 0., lambda2 = 0., fastrat = .1;
    /**
     * Defaults only: the constructor replaces nsects with the frame count, and parseHeader or the
     * setup methods replace both values.
     */
    int firstRealSection=28, nsects=164;
    boolean ifGainCurveCorrected_bleachCorrected_stack = false;
    Stringer ringer;
    /**
     * stdlen is the byte width of every header line, newline included; ifRGB picks the channel (0,
     * 1 or 2) for the LUT display and its labels.
     */
    int stdlen = 120, ifRGB = 0;
    String[] titles = {"Raw data used as is",
                                      "UnGainCurve transformation",
                                      "UnGain/UnBleach correction"};
    String magicNumber = "t brown modified this biorad picture     <-- the magic number";
    ShowPicJPanel picJPanel = null;
    BioradFile myBioradFile = null;
   
    ShowLUT showMyLUT = null;
  
    public void blotOutHoles(byte[] ras, int ncols, int nrows, int nsect)
    { picJPanel.blotOutHoles(this,ras,ncols,nrows,nsect);}
    public double getZHeightFromSectNum(int sectnum)
    {   return depth[sectnum]; }
    public void sepuku(){
    depth=null;controlBrightness=null; boostFacToUnBleach=null;
    mapsto=null; dimThresh=null; ringer=null; picJPanel=null; myBioradFile=null;}
    
    /**
     * Smooths the boost factors of the sections the pre-scan sections map to, then interpolates
     * the rest. Each pass replaces every inner value with the mean of itself and its two
     * neighbours and keeps both ends fixed. The buffers are swapped so smooth always holds the
     * newest pass. The mapped targets must lie in [firstRealSection, nsects).
     */
    public void lowPassBoostFacs(int npass)
    {   
        double smth[] = new double[firstRealSection];
        double smooth[] = new double[firstRealSection];
        double dummy[], dd;
        int iz, j, jpass;
        for (iz=0; iz<firstRealSection; iz++) smooth[iz] = boostFacToUnBleach[mapsto[iz]];
        for (jpass=0; jpass<npass; jpass++)
        {   for (iz=1; iz<firstRealSection-1; iz++) smth[iz]= (smooth[iz-1]+smooth[iz]+smooth[iz+1])/3.;
            smth[0]=smooth[0]; smth[firstRealSection-1]=smooth[firstRealSection-1];
            dummy=smth; smth=smooth; smooth=dummy;
        }
        // Marks every real section as unknown with -1, so that only the targets written back on
        // the next line count as known.
        for (iz=firstRealSection; iz<nsects; iz++) boostFacToUnBleach[iz] = -1.;
        for (iz=0; iz<firstRealSection; iz++) boostFacToUnBleach[mapsto[iz]] = smooth[iz];
        // Linear fill: with a known 0.9 at section 29 and the next known 1.2 at 33, section 30
        // gets (3*0.9+1.2)/4 = 0.975, then 31 gets 1.05 and 32 gets 1.125. With no later known
        // value, the previous value is copied forward.
        for (iz=firstRealSection; iz<nsects; iz++)   //  now put in missing factors by averaging before and after
            if (boostFacToUnBleach[iz] < 0.)
            {   dd = boostFacToUnBleach[iz-1];
                for (j=iz+1; j<nsects && boostFacToUnBleach[j] < 0.; j++);
                if (j == nsects) boostFacToUnBleach[iz] = dd;
                else boostFacToUnBleach[iz] = ((j-iz)*dd + boostFacToUnBleach[j])/(j-iz+1.);
            }
    }
    public BioradStackConfig(int ifRGB, ShowPicJPanel picJPanel, BioradFile myBioradFile)
    {     
        this.ifRGB = ifRGB; this.myBioradFile = myBioradFile; this.picJPanel = picJPanel;
        nsects = myBioradFile.numJFrames;
        ifGainCurveCorrected_bleachCorrected_stack = false;
       this.depth = new double[nsects]; 
       this.controlBrightness = new double[nsects]; 
       this.boostFacToUnBleach = new double[nsects];
       this.dimThresh = new int[nsects]; 
       this.mapsto = new int[nsects]; 
       ringer=new Stringer();
       // The parsed values overwrite what the arrays hold; nullSetup runs when the header is
       // missing or lacks the magic line.
       theLines = myBioradFile.readGmoHeader();
       if (theLines == null || !parseHeader() ) nullSetup();  
       // showMyLUT is still null while parseHeader runs, so its setLambdas call does nothing on
       // this path; init() repeats it once showMyLUT is set.
       switch (ifRGB)
       {   case 0:
              showMyLUT=picJPanel.parent.exhibitRedChanLUT;
              break;
          case 1:
              showMyLUT=picJPanel.parent.exhibitGreenChanLUT;
              break;
          case 2:
              showMyLUT=picJPanel.parent.exhibitBlueChanLUT;
              break;
          default:
              break;
       }
    }
    public void init(){   setLambdas(); showMyLUT.setNewGainCurveFit(concentrationMappedTo255,gainCurveFitCoeffs,false); }
    private void setLambdas()
    {   if (showMyLUT != null) showMyLUT.setLambdas(lambda1,lambda2,fastrat, concentrationMappedTo255);  }
    private void getLambdas()
    {  if (showMyLUT != null) showMyLUT.getLambdas(); }
    public void finalize()
    {      
    }    

    private static void talk(String stg) {  System.out.println (stg);}
    
    /**
     * Advances first and then returns the line, so after each call startOfNextLine is the offset
     * of the line just returned, which parseDoubles then reads.
     */
    private String nextLine()
    {  startOfNextLine += stdlen;  lineNumber ++;
       return new String(theLines,0,startOfNextLine,stdlen);
    }
    byte [] theLines=null; int startOfNextLine = 0, lineNumber = 0;
    /**
     * Line layout: 0 magic text, 1 flag (positive means corrected), 2 four fit coefficients in
     * 20-wide fields, 3 concentration, 4 lambda1, lambda2 and fastrat, 5 firstRealSection, 6
     * nsects, 7 to 14 placeholder and column-title lines, then one row per section. The order
     * mirrors writeHeaderData.
     */
    private boolean parseHeader()
    {   int  i;  double [] tmp; 
        startOfNextLine = 0; lineNumber = 0; String stg;
        stg = new String(theLines,0,startOfNextLine,stdlen);
        if (stg.indexOf(magicNumber) < 0 ) {talk("There is no autobleach correction header in this BioradFile"); return false;}
        stg = nextLine();
        ifGainCurveCorrected_bleachCorrected_stack = parseDoubles(1,startOfNextLine,16)[0] > 0.;
        stg = nextLine();
        gainCurveFitCoeffs = parseDoubles(4,startOfNextLine,20);
        stg = nextLine();
        concentrationMappedTo255 = parseDoubles(1,startOfNextLine,16)[0];
        stg = nextLine();
        tmp = parseDoubles(3,startOfNextLine,16);
        lambda1 = tmp[0]; lambda2=tmp[1]; fastrat = tmp[2];
        talk("Just read in lambda1="+lambda1+", lambda2="+lambda2+", fastrat="+fastrat);
        setLambdas();
        stg = nextLine();
        firstRealSection = (int)parseDoubles(1,startOfNextLine,16)[0];
        stg = nextLine();
        nsects = (int)parseDoubles(1,startOfNextLine,16)[0];
        // Skips the five placeholder lines and the three column-title lines.
        stg = nextLine();
        stg = nextLine();
        stg = nextLine();
        stg = nextLine();
        stg = nextLine();
        stg = nextLine();
        stg = nextLine();
        stg = nextLine();
        for (i=0; i<nsects; i++)
        {   stg = nextLine();
            // The row's seven fields are section, depth, mapsto, boost, control brightness,
            // derived total and dimThresh; the total (tmp[5]) is not stored because
            // writeHeaderData recomputes it.
            tmp = parseDoubles(7,startOfNextLine,16);
            if (i != (int)tmp[0]) talk("when i="+i+", the section number I read was "+(int)tmp[0]);
            depth[i] = tmp[1];
            mapsto[i] = (int)tmp[2];
            boostFacToUnBleach[i] = tmp[3];
            controlBrightness[i] = tmp[4];
            dimThresh[i] = (int)tmp[6];
        }
        return true;
    }
    /**
     * Skips the first seven characters of the line, where lineHead's prefix sits, then parses
     * howMany consecutive fields of fieldLength bytes each.
     */
    private double [] parseDoubles(int howMany, int offset, int fieldLength)
    {   double retn[] = new double[howMany];  String oneNum;
        offset += 7;
        for (int i=0; i<howMany; i++)
        {   oneNum = new String(theLines,0,offset,fieldLength);
            offset += fieldLength;
            retn[i] = myDoubleParser(oneNum);
        }
        return retn;
    }
    /**
     * Parses a plain decimal by hand. It skips leading characters that cannot start a number,
     * consumes one leading '.', '-' or '+', and then folds digits in while ignoring any other
     * character. Example: "  -12.5 " gives 12, then 0.5 after the point, and returns -12.5. When
     * no number character is found before the last position, it returns -1.
     */
    private double myDoubleParser(String stg)
    {   int i = 0, iwh=-1;
        boolean ifNeg=false, ifPastPoint=false;
        int lenstg=stg.length(); double val=0., dg, base=.1;
        while (i < lenstg && (iwh=isPartOfNumber(stg.charAt(i))) < 0) i++;
        if (i >= lenstg -1) {talk("OOPs this string <"+stg+"> gave a bad number conversion"); return (-1.);}
        // A leading digit is not consumed here, so the loop below counts it.
        switch(iwh)
        {   case 10:
                ifPastPoint =true;
                i++;
                break;
            case 12:
                ifNeg = true;
                i++;
                break;
            case 11:
                i++;
                break;
        }
        while (true)
        {   if (i>= lenstg) break;
            switch(iwh=isPartOfNumber(stg.charAt(i)))
            {   case 10:
                    ifPastPoint = true;  break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    if(ifPastPoint) {dg = iwh * base;  val += dg;  base /= 10.;}
                    else val = 10.*val + iwh;
                    break;
                default:
                    ;
            }
            i++;
        }
        if (ifNeg) return (- val);
        else return val;
    }
    /**
     * Maps a character to its digit value 0 to 9, to 10 for '.', 11 for '+' and 12 for '-', or to
     * -1 otherwise; myDoubleParser switches on these codes.
     */
    private int isPartOfNumber(char achar)
    {   if (achar == 45) return (12);    //   -
        if (achar == 43) return (11);    //   +
        if (achar == 46) return (10);    //   decimal point.
        if (achar == 48) return (0);     //   ``0``
        if (achar == 49) return (1);
        if (achar == 50) return (2);
        if (achar == 51) return (3);
        if (achar == 52) return (4);
        if (achar == 53) return (5);
        if (achar == 54) return (6);
        if (achar == 55) return (7);
        if (achar == 56) return (8);
        if (achar == 57) return (9);
        return (-1);
    }
    /**
     * Identity settings: each section maps to itself with boost 1, and depth rises 0.2 per section
     * rounded to one decimal (section 7 gives about 1.4).
     */
    private void nullSetup()
    {   int i;
        firstRealSection = 0;
        for (i=0; i<nsects; i++)  
        {   mapsto[i] = i;  boostFacToUnBleach[i] = 1.;
            depth[i] = .1 * Math.round(10.*i*.2); controlBrightness[i] = -1.;dimThresh[i]=0;
        }
        ifGainCurveCorrected_bleachCorrected_stack = false;
    }
    /**
     * Sets each pre-scan section's boost to the inverse of its predicted remaining brightness,
     * e.g. a preBleach of 0.8488 gives about 1.178.
     */
    public void bleachCorrectPreScanSections()
    {   getLambdas();
        for (int i=0; i<firstRealSection; i++) boostFacToUnBleach[i] = 1./preBleach(i);
    }
    /**
     * Only a 164-section stack gets the pre-scan layout: 28 pre-scan sections, where pre-scan i
     * maps to real section 28+5i (the last one to 163) and has depth i. Real sections map to
     * themselves with 0.2 spacing. Any other count falls back to nullSetup and leaves the flag
     * false.
     */
    public boolean initBleachCorrection(){
        int i;
        if (ifGainCurveCorrected_bleachCorrected_stack) {talk("This feature was already initiated. " ); return true;}
        talk("Initiated auto bleach correction... nsects="+nsects);
        switch (nsects)
        {   case 164:
                firstRealSection = 28;
                for (i=0; i<firstRealSection; i++) 
                    { mapsto[i] = firstRealSection + i*5;  boostFacToUnBleach[i] = 1.;    
                      depth[i] = i;   controlBrightness[i] = -1.;   }
                for (i=firstRealSection; i<nsects; i++)                 
                    { depth[i] = .1 * Math.round(10.*(i-firstRealSection)*.2); 
                      controlBrightness[i] = 0.;
                      mapsto[i] = i;   boostFacToUnBleach[i] = 1.;    }
                ifGainCurveCorrected_bleachCorrected_stack = true;
                getLambdas();
                break;
            default:
                nullSetup();
        }
        if (ifGainCurveCorrected_bleachCorrected_stack) {setLambdas();printHeaderData();}
        // Rebuilds and displays the LUT for section 0 so the display reflects the new settings.
        GainBleachCorrectionLUT_ForSect(0);
        return ifGainCurveCorrected_bleachCorrected_stack;
    }
    /**
     * Without the correction flag every section maps to itself; otherwise the index is clamped to
     * [0, nsects-1] before lookup.
     */
    public int takeWanderingCoreBoundaryFromSection(int isect)
    {  if (!ifGainCurveCorrected_bleachCorrected_stack) return isect;
       if (isect < 0) isect = 0;
       if (isect >= nsects) isect = nsects -1;
       return mapsto[isect];
    }
    /**
     * Returns the pre-scan section whose mapped target is nearest to isect, keeping the earlier
     * one on ties. Example with targets 28+5i: isect 40 is 2 from target 38 (i=2) and 3 from 43,
     * so it returns 2.
     */
    public int closestSectMappedToMe(int isect)
    {   if (isect < firstRealSection || !ifGainCurveCorrected_bleachCorrected_stack) return isect;
        int i, j, dist, imt;
        imt = 0;dist=10000;
        for (i=0; i<firstRealSection; i++)
        {  j= isect - takeWanderingCoreBoundaryFromSection(i);
           if (j < 0) j = -j; if (j < dist){dist = j; imt=i;}
        }
        return imt;
    }
    /**
     * The 384-byte table is indexed by the signed pixel byte plus 256: values 0 to 127 sit at 256
     * to 383 and values 128 to 255 at 128 to 255, so entries 0 to 127 stay unused. doh holds the
     * same mapping as unsigned ints for the display.
     */
    public byte[] GainBleachCorrectionLUT_ForSect(int isect){        
        int i, k, pix=-1, doh[]=new int[256];
        byte LUT[] = new byte[384];
        int mode = showMyLUT.modeLUT;
        // Mode 2 needs the per-section boosts, so an uncorrected stack drops to the plain
        // gain-curve mode.
        if (mode == 2 && !ifGainCurveCorrected_bleachCorrected_stack) mode = 1;
        getLambdas();
        switch(mode)
        {   case 0:
                for (i=0; i<256; i++) 
                {   if (i<128) k = 256+i; else k = i;
                    doh[i] = i; 
                    LUT[k] = (byte)i;
                }        
                break;
            case 1:
                for (i=0; i<256; i++) 
                {   if (i<128) k = 256+i; else k = i;
                    LUT[k] = showMyLUT.gainCurveLUT[k];
                    // Stored bytes are signed; adding 256 turns a negative one back into 0 to 255.
                    if ((pix=LUT[k]) < 0) pix += 256;
                    doh[i] = pix;
                }
                break;
            case 2:
                LUT = new byte[384];
                for (i=0; i<256; i++) 
                {   if(i<128) k = 256+i; else k = i;
                    // Rounds boost times unGain and clamps to a byte, e.g. boost 1.2 and unGain
                    // 50.3 give 60.36+0.499, which truncates to 60.
                    pix= (int)(.499+boostFacToUnBleach[isect]*unGain(i));
                    if (pix<0) pix = 0;
                    if (pix>255) pix = 255;
                    doh[i] = pix;
                    LUT[k]= (byte)pix; 
                }
        }
        switch(ifRGB)
        {   case 0:
                showMyLUT.acceptNextLUT(doh,"Red channel's LUT",titles[mode]);break;
            case 1:
                showMyLUT.acceptNextLUT(doh,"Green channel's LUT",titles[mode]);break;
            case 2:
                showMyLUT.acceptNextLUT(doh,"Blue channel's LUT",titles[mode]);break;
        }
        return LUT;
    }
    /**
     * Quadratic in pix from the first three fit coefficients, scaled so that
     * concentrationMappedTo255 maps to 255. With coefficients {0, 0.001, 0} and concentration 0.1,
     * pixel 100 gives 255.
     */
    double unGain(int pix)
    {  return 255.*(gainCurveFitCoeffs[0]+pix*(gainCurveFitCoeffs[1]+pix*gainCurveFitCoeffs[2]))/concentrationMappedTo255; }
    /**
     * Two-rate decay that equals 1 at scan 0. With lambda1 0.01, lambda2 0.1 and fastrat 0.1, scan
     * 10 gives 0.9*0.9044 + 0.1*0.3487, about 0.8488.
     */
    public double preBleach(int scanNumber)
    {   getLambdas(); 
        return (1.-fastrat) * Math.pow(1.-lambda1,scanNumber) + fastrat*Math.pow(1.-lambda2,scanNumber);
    }
    
    /**
     * Copies the low byte of each of stg's first stdlen chars into the buffer and turns the last
     * byte into a newline. stg must be at least stdlen long or getBytes throws, which is why
     * callers pad it to stdlen. The line is printed whatever iftalk is.
     */
    private void lineAdvance(boolean iftalk, String stg)
    {   
        stg.getBytes(0,stdlen,theLines,startOfNextLine);
        startOfNextLine += stdlen;
        theLines[startOfNextLine-1] = 10;
        talk(stg);
    }
    /**
     * Builds the row prefix from lineNumber and advances it.
     */
    private String lineHead()
    {   String stg= "L"+lineNumber;
        stg = ringer.padToLength(5,stg);
        lineNumber++;
        return stg+"| ";
    }
    public void writeHeaderDataToDiskFile(){writeHeaderData(false);}    
    public void printHeaderData(){writeHeaderData(true);}    
    public void writeHeaderData(boolean iftalk)
    {   int i, kfrom, kto;  double total;
        String stg;
        // Needs 15+nsects lines (magic, six value lines, eight placeholder and title lines, one
        // per section), so 20 spare lines leave room.
        int maxBytes = (20+nsects)*stdlen;
        theLines= new byte[maxBytes];
        getLambdas();
        startOfNextLine=0;
        lineAdvance(iftalk,ringer.padToLength(stdlen,magicNumber));
        // The magic line carries no prefix, so numbering starts at 1 on the flag line, matching
        // what parseHeader counts.
        lineNumber=1;
        int kto_ = ifGainCurveCorrected_bleachCorrected_stack?1:-1;
        stg = ringer.appendNumber(lineHead(),kto_,16);
        lineAdvance(iftalk,ringer.padToLength(stdlen,
                                    stg+" gainCurveCorrected_bleachCorrected_stack <--- +1 says this is ready for those corrections"));
        stg = ringer.appendNumber(lineHead(),gainCurveFitCoeffs[0],16,20,true);
        stg = ringer.appendNumber(stg,gainCurveFitCoeffs[1],16,20,true);
        stg = ringer.appendNumber(stg,gainCurveFitCoeffs[2],16,20,true);
        stg = ringer.appendNumber(stg,gainCurveFitCoeffs[3],16,20,true)+" =invGainCurveCoeffs";
        lineAdvance(iftalk,ringer.padToLength(stdlen,stg));
        stg = ringer.appendNumber(lineHead(),concentrationMappedTo255,6,16)+"      <-- concentration mapped to pixelBrightness 255"; 
        lineAdvance(iftalk,ringer.padToLength(stdlen,stg));
        talk("What's going on? lambda1="+lambda1+", lambda2="+lambda2+", fastrat="+fastrat);
        stg = ringer.appendNumber(lineHead(),lambda1,8,16);
        stg = ringer.appendNumber(stg,lambda2,8,16);
        stg = ringer.appendNumber(stg,fastrat,8,16)+"       <--- lambda1, lambda2, fastrat";
        lineAdvance(iftalk,ringer.padToLength(stdlen,stg));
        stg = ringer.appendNumber(lineHead(),firstRealSection,16)+"     <--- first of the real data sections.";    
        lineAdvance(iftalk,ringer.padToLength(stdlen,stg));
        stg = ringer.appendNumber(lineHead(),nsects,16)+"     <--- total number of data sections.";
        lineAdvance(iftalk,ringer.padToLength(stdlen,stg));
        lineAdvance(iftalk,ringer.padToLength(stdlen,lineHead()+"0 0 0 0 0 0         <--- something I forgot to include up front"));
        lineAdvance(iftalk,ringer.padToLength(stdlen,lineHead()+"1 1 1 1 1 1         <--- something I forgot to include up front"));
        lineAdvance(iftalk,ringer.padToLength(stdlen,lineHead()+"2 2 2 2 2 2         <--- something I forgot to include up front"));
        lineAdvance(iftalk,ringer.padToLength(stdlen,lineHead()+"3 3 3 3 3 3         <--- something I forgot to include up front"));
        lineAdvance(iftalk,ringer.padToLength(stdlen,lineHead()+"4 4 4 4 4 4         <--- something I forgot to include up front"));
        lineAdvance(iftalk,ringer.padToLength(stdlen,lineHead()+
                 "raw section     depth in        map to          boost           Gain-corrected/avg in            "));
        lineAdvance(iftalk,ringer.padToLength(stdlen,lineHead()+
                 "number          microns         section         factor to       avg in control/pre-scan          "));
        lineAdvance(iftalk,ringer.padToLength(stdlen,lineHead()+
                 "                                number          un-bleach               region/region   dimThresh"));
        for(i=0; i<nsects; i++)
        {   stg=ringer.appendNumber(lineHead(),i,16);
            stg=ringer.appendNumber(stg, depth[i],1,16);
            stg=ringer.appendNumber(stg,mapsto[i],16);
            stg=ringer.appendNumber(stg,boostFacToUnBleach[i],6,16);
            stg=ringer.appendNumber(stg,controlBrightness[i],6,16);
            kfrom = closestSectMappedToMe(i);
            kto = takeWanderingCoreBoundaryFromSection(i);
            // Sections that map to themselves report the control brightness of their nearest
            // pre-scan section; sections mapped elsewhere report -1.
            if (kto == i) total = controlBrightness[kfrom]; else total=-1.;
            stg=ringer.appendNumber(stg,total,6,16);
            stg=ringer.appendNumber(stg,dimThresh[i],16);
            lineAdvance(iftalk,ringer.padToLength(stdlen,stg));
        }
        // Only the disk variant asks for a file and writes the startOfNextLine bytes built so far;
        // both variants drop the buffer afterwards.
        if(!iftalk)
        {    RandomAccessFile outfile;
             if ((outfile=openWritingFile(this,"specify header file name")) != null)
             {   try {outfile.write(theLines,0,startOfNextLine);outfile.close();}
                 catch(IOException exc) {talk("Trouble writing or closing the file:"+exc);
                     try {outfile.close();} catch(IOException e) {}}
             }
             else talk("Something went wrong"); 
             outfile = null;
        }
        theLines=null;startOfNextLine=0;

    }
    /**
     * Shows a modal save dialog and opens the chosen path for read and write, truncated to zero
     * length. It returns null if the dialog is cancelled or the file cannot be opened.
     */
    static RandomAccessFile openWritingFile(JFrame theJFrame, String prompt)
    {   FileDialog getFileToWrite;
          RandomAccessFile outfile;
          String filename;
          getFileToWrite=new FileDialog(theJFrame,prompt,FileDialog.SAVE);
          getFileToWrite.show();
          filename=(getFileToWrite.getDirectory()+"/"+getFileToWrite.getFile());
          if (getFileToWrite.getFile()==null) return null;   // dialog was cancelled
          try {outfile=new RandomAccessFile(filename,"rw");}
          catch(IOException e) {talk("openWritingFile("+prompt+") failed");return null;}
          // cut to nothing, so no tail of an older, longer header stays after the new one
          try {outfile.seek(0); outfile.setLength(0);}catch(IOException e){}
          return outfile;            
    }
}
