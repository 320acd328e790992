/*
 * Splits a multi-section Biorad .pic file into as many as three single-section files, raw01.pic,
 * raw02.pic and raw03.pic, in the input file's directory. The constructor opens the input through
 * BioradFile and reads its section count. It then fills a one-column grid with labels for the
 * input name, its size and the output names. Pressing the button runs actionPerformed, which
 * copies the input header once, sets two of its bytes, and writes that header plus one section
 * raster to each output in order. After the writes, or when the window closes, the input is
 * released through sepuku and the frame is disposed.
 */
package cyvitix;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JButton;
import javax.swing.JFrame;

/** Produce separate .PIC files for each of the first three sections
 *  of the single .pic file we are given.
 */ 
class RamifyRawDotPic extends JFrame
                      implements ActionListener, WindowListener
{int width = 100;
 int height = 190;
 int whichStack = -1;  
 /**
  * Stays -1 while the input opens, becomes 0 if the open failed, and otherwise holds the section
  * count; it decides which output names get built and which files actionPerformed writes.
  */
 int num_frames = 0;
 int sectNumToWrite = 0;
 String fileName;
 String raw01name;
 String raw02name;
 String raw03name;
 ZseriesMainWindow parent;
 BioradFile myfile = null;
 int nomwidth = 340;
 int nomheight = 170;
 JButton doit;

  public RamifyRawDotPic(ZseriesMainWindow parent, String myfilesName)
  {
   this.parent = parent;
   fileName = myfilesName;
   setBackground(Color.gray);
   getContentPane().setLayout( new GridLayout(0,1) );
   this.setSize(nomwidth,nomheight);
   setBackground(Color.gray);
   WidgetMaker wmk = new WidgetMaker(this);
   setTitle("split raw.pic-> {raw01.pic raw02.pic raw03.pic}");
   doit = wmk.makeAJButton("Create the output files", Color.gray);

   // retrieve and display some info about the file:
    num_frames = -1;
      try 
      {talk("Open .PIC file called <"+myfilesName+">");
       myfile = new BioradFile(myfilesName, true);
      }
      catch(IOException e)
      {talk("Oops. Failed to open a valid Biorad File");}
    if(myfile!=null) 
    {num_frames = myfile.num_pics;
     talk("The .PIC file has "+num_frames
           +" sections.");
    }
    else num_frames = 0;
    setBackground(Color.gray);
    // islash is -1 for a name with no slash, so the prefix is empty; for "/data/raw.pic" islash is
    // 5 and raw01name becomes "/data/raw01.pic".
    int islash = myfilesName.lastIndexOf("/");
    getContentPane().add(wmk.makeAJLabel
                       ("Input file's name ="));
    getContentPane().add(wmk.makeAJLabel(myfilesName));
    // The size label appears only when the open succeeded.
    if(myfile!=null)
    getContentPane().add(wmk.makeAJLabel
                       ( ""+
                        myfile.width+" = width,  "
                      + myfile.height+" = height."
                      + "  Files to be created:" ));
    // output files go into the input file's directory, keeping the slash
    if(num_frames>0) 
    {raw01name = myfilesName.substring(0,islash+1)+"raw01.pic";
     getContentPane().add(wmk.makeAJLabel(raw01name));
    }
    if(num_frames>1) 
    {raw02name = myfilesName.substring(0,islash+1)+"raw02.pic";
     getContentPane().add(wmk.makeAJLabel(raw02name));
    }
    if(num_frames>2) 
    {raw03name = myfilesName.substring(0,islash+1)+"raw03.pic";
     getContentPane().add(wmk.makeAJLabel(raw03name));
    }
    getContentPane().add(doit);
    this.addWindowListener(this);
   }// RamifyRawDotPic() constructor ends

   public void actionPerformed(ActionEvent event)
   { byte[] raster = null;
     byte[] header = null;
     RandomAccessFile outfile; 
     Object object = event.getSource();
     outfile = null;
     if(object==doit)
     { 
       // Only sections the input has get a file; sections past the third are never written.
       if(num_frames>0)
       {
         // Mode "rw" creates the file if it is missing; it is cut to nothing before the writes.
         try{outfile = new RandomAccessFile(raw01name,"rw"); outfile.setLength(0); }
         catch(IOException e)
         {talk("openWritingFile("+raw01name+") failed");
          // A failed open returns at once, so later files are skipped and the window and input
          // file stay open.
          return;
         }
         raster = myfile.readBioradRaster(0);
         // The header is built only here and reused by the second and third files; num_frames>1
         // implies this branch ran, so header is set before they use it.
         header = new byte[BioradFile.bioradHeaderLength]; 
                                       for(int i=0;i<BioradFile.bioradHeaderLength; i++)
                                             {header[i] = myfile.header[i];}
                                        // Every output gets bytes 4 and 5 set to 1 and 0; all
                                        // other header bytes are copied from the input unchanged.
                                        header[4]=(byte) 1;
                                        header[5]=(byte) 0;
         if(raster!=null )
          {
            try
            { //keep to same format.
               outfile.write(header);
               outfile.write(raster);
               outfile.close();
            }
            catch(IOException ioe)
            {talk("write operation failed??? "+ioe);
             try{outfile.close();}catch(IOException e){} }
           raster=null;
           outfile = null;
          }
          else {talk("OOps could not read the biorad file raster. ");
                // The file was already created and cut to zero length, so a failed raster read
                // leaves an empty output behind.
                try{outfile.close();}catch(IOException e){} }
       }
       if(num_frames>1)
       {
         try{outfile = new RandomAccessFile(raw02name,"rw"); outfile.setLength(0); }
         catch(IOException e)
         {talk("openWritingFile("+raw02name+") failed");
          return;
         }
         raster = myfile.readBioradRaster(1);
         if(raster!=null )
          {
            try
            { //keep to same format.
               outfile.write(header);
               outfile.write(raster);
               outfile.close();
            }
            catch(IOException ioe)
            {talk("write operation failed??? "+ioe);
             try{outfile.close();}catch(IOException e){} }
           raster=null;
           outfile = null;
          }
          else {talk("OOps could not read the biorad file raster. ");
                try{outfile.close();}catch(IOException e){} }
       }
       if(num_frames>2)
       {
         try{outfile = new RandomAccessFile(raw03name,"rw"); outfile.setLength(0); }
         catch(IOException e)
         {talk("openWritingFile("+raw03name+") failed");
          return;
         }
         raster = myfile.readBioradRaster(2);
         if(raster!=null )
          {

            try
            { //keep to same format.
               outfile.write(header);
               outfile.write(raster);
               outfile.close();
            }
            catch(IOException ioe)
            {talk("write operation failed??? "+ioe);
             try{outfile.close();}catch(IOException e){} }

           raster=null;
           outfile = null;
          }
          else {talk("OOps could not read the biorad file raster. ");
                try{outfile.close();}catch(IOException e){} }
       }
       // Runs only after all three branches, releasing the input's resources; the nulled fields
       // drop the buffers held by this frame.
       if(myfile!=null) myfile.sepuku();
       myfile = null;
       fileName = null;
       raw01name = null;
       raw02name = null;
       raw03name = null;
       outfile = null;
       raster = null;
       header = null;
       setVisible(false);
       dispose();
     }
   
   }

   public void windowActivated(WindowEvent event)  { }
   public void windowDeactivated(WindowEvent event){ }
   public void windowOpened(WindowEvent event){}
   public void windowIconified(WindowEvent event) { }
   public void windowDeiconified(WindowEvent event){ }
   public void windowClosing(WindowEvent event) 
   { if(myfile!=null) myfile.sepuku();
     myfile = null;
     this.setVisible(false);
     this.dispose();
   }
   public void windowClosed(WindowEvent event) { }

   @Override
   public void finalize() 
   { talk("                                                                 RamifyRawDotPic for file= "+fileName+" snuffs");
   }


   public void changeJPanelSize(double ratio) 
   {
       int pwidth = getSize().width;
       int pheight = getSize().height;
       // Adding 0.4999 before truncating rounds to nearest with exact halves rounding down: ratio
       // 1.25 on a 340 by 170 frame gives 425 by 212, since 212.5 becomes 212.
       pwidth = ( (int) (ratio * pwidth + 0.4999) );
       pheight = ( (int) (ratio * pheight + 0.4999) );
       this.setSize(pwidth, pheight);
       this.show();
   }

  static void talk(String stg) 
   {System.out.println(stg);}

}// class RamifyRawDotPic extends JFrame
