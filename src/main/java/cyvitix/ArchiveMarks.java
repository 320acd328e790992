/*
 * Moves project data between the program and text or binary disk files chosen through a file
 * dialog. Each public save or load method opens a file into the shared field inout, then hands
 * this object to a data holder that reads or writes through it, then closes it. Values are written
 * one per line as a number followed by a label, and read back by parsing only the first blank- or
 * tab-delimited token of each line. A reader must therefore consume lines in exactly the order the
 * matching writer produced them. The bit-mask pair is the exception: readBitMask leaves its file
 * open so that writeBitMask can reuse it.
 */
package cyvitix;

import java.awt.FileDialog;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;

class ArchiveMarks extends JFrame {
	/**
	 * The one file every read and write helper works on; an open method must set it first, and
	 * closeFile resets it to null.
	 */
	RandomAccessFile inout=null;
	/**
	 * Filled only when getNextFileDouble is called with ifSaveEntireLine true; it holds that whole
	 * line, label included.
	 */
	String mostRecentLineRead="";
	/**
	 * Path of the file last chosen in any dialog, kept even if the open then fails; readBitMask
	 * uses it in its error message.
	 */
	String filename=null;
	
	
	public void readWriteProjectionsPanelData(boolean ifWrite, Stereo3DReconstruction projections)	{
		
		// write the parameters
		if(ifWrite)	{
			if( (inout=openWritingFile("name of Stereo3DReconstruction Panel Data file to write?"))==null){
				talk("failed to open file. try again");
				return;
			}

			// The callee gets this object and so reads or writes through inout; the file must stay
			// open until it returns.
			projections.archiveParameters(this,ifWrite);

			closeFile();
			projections.progressReport("Stereo3DReconstruction Panel Data written to disk file successfully");
		
		}
		
		// read in data from Stereo3DReconstruction file
		else	{
			if( (inout=openReadingFile("name of file to read colors from?"))==null){
				talk("failed to open file. try again");
				return;
			}
			
			projections.archiveParameters(this,ifWrite);
			projections.progressReport("Stereo3DReconstruction Panel Data recovered from disk file successfully");
			closeFile();
			}
	}  

/**
 * Needs at least three entries in each shift array, one per red, green and blue channel.
 */
public void writeCentrosomeList(Centrosomes centsJPanel, int[] Xshifts, int[] Yshifts, int[] Zshifts){
	if( (inout=openWritingFile("name of file to write?"))==null){
		talk("failed to open file. try again");
		return;
	}
	writeAString ("  Put this in red channel boost file");
	writeAString ("1.0    1.0   intensity boosts at first and last section");
	// Z is doubled to half sections and X is negated; for example Zshifts[0]=3 and Xshifts[0]=5
	// give lines "6    = Zshift..." and "-5    = xshift...".
	writeNum (2*Zshifts[0],"  = Zshift (red channel) in half sections");
	writeNum (-Xshifts[0],"  = xshift (red channel)");
	writeNum (Yshifts[0],"  = yshift (red channel)");

	writeAString ("  ");
	writeAString ("  Put this in green channel boost file");
	writeAString ("1.0    1.0   intensity boosts at first and last section");
	writeNum (2*Zshifts[1],"  = Zshift (green channel) in half sections");
	writeNum (-Xshifts[1],"  = xshift (green channel)");
	writeNum (Yshifts[1],"  = yshift (green channel)");

	writeAString ("  ");
	writeAString ("  Put this in blue channel boost file");
	writeAString ("1.0    1.0   intensity boosts at first and last section");
	writeNum (2*Zshifts[2],"  = Zshift (blue channel) in half sections");
	writeNum (-Xshifts[2],"  = xshift (blue channel)");
	writeNum (Yshifts[2],"  = yshift (blue channel)");

	writeAString ("  ");
	writeAString ("  The centrosome list follows,  where the Z axis ");
	writeAString ("  numbers are actual section numbers... ");
	// The list is appended after the 16 header lines, through this object's open file.
	centsJPanel.writeCentrosomeListToDisk(this);

	closeFile();
	talk("Centrosome list and shifts written to disk file successfully");

	}


	public void writeHistogram(Histogram Hst)	{

		if(( inout=openWritingFile("name of Histogram file to write?"))==null) {
			talk("failed to open file. try again");
			return;
			}
		
		Hst.writeToDisk(this);
		
		closeFile();
		talk("Histogram written to disk file successfully");
		
	}
	
	public void writeZCore(Histogram Hst)	{

		if(( inout=openWritingFile("name of z-core data file to write?"))==null) {
			talk("failed to open file. try again");
			return;
			}
		
		Hst.writeZCoreToDisk(this);
		
		closeFile();
		talk("z-core data written to disk file successfully");
	}
/**
 * With iwh 0 this method opens and later closes the file itself; any other iwh writes into the
 * file already held in inout and leaves it open, so a caller can add several blocks to one file.
 */
public void writePointSpreadData(writePointSpreadFile wpsf, int iwh)	{
	if(iwh==0){
		if(( inout=openWritingFile("Create text file to write point spread data to"))==null) {
			talk("failed to open file. try again");
			return;
			}
	}
		
		wpsf.writeToDisk(this,iwh);
	if(iwh==0)	{
		closeFile();
		talk("Point spread data written to disk file successfully");
	}
}

public boolean readPointSpreadProfiles(writePointSpreadFile psfw){
	
	if((inout=openReadingFile("name of file to read point spread profiles from"))==null){
		talk("failed to open file. try again");
		return false;
	}
	psfw.readFromDisk(this);
	closeFile();
	talk("Point spread profiles successfully read from disk file ");
	return true;

	}


	public void readHistogram(Histogram Hst)	{

	// A cancelled dialog or failed open sets ifDiskReadWorked false, so the caller can tell the
	// histogram was not loaded.
	if(( inout=openReadingFile("name of Histogram file to write?"))==null) {
			talk("failed to open file. try again");
			Hst.ifDiskReadWorked=false;
			return;
			}
	Hst.readFromDisk(this);
	closeFile();
	talk("Histogram read from disk file successfully");
	Hst.ifDiskReadWorked=true;
	

	}

 
	public void readWriteColors(boolean ifWrite, PickColors colorPicker)	{
		
		// write the colors
		if(ifWrite)	{
			if( (inout=openWritingFile("name of Colors file to write?"))==null){
				talk("failed to open file. try again");
				return;
			}

			colorPicker.archiveColors(this,ifWrite);

			closeFile();
			talk("colors data written to disk file successfully");
		
		}
		
		// read in data from colors file
		else	{
			if( (inout=openReadingFile("name of file to read colors from?"))==null){
				talk("failed to open file. try again");
				return;
			}
			
			colorPicker.archiveColors(this,ifWrite);
			talk("colors data recovered from disk file successfully");
			closeFile();
			}
	}  

public void readWriteSegmenterFile(boolean ifWrite, Segmenter seg)	{
		
		// write the segmentation data
		if(ifWrite)	{
			if( (inout=openWritingFile("name of segmentation file to write?"))==null){
				talk("failed to open file. try again");
				return;
			}

			seg.archiveSegmentationData(this,ifWrite);

			closeFile();
			talk("segmentation data written to disk file successfully");
		
		}
		
		// read in data from segmentation file
		else	{
			if( (inout=openReadingFile("name of file to read segmentation data from?"))==null){
				talk("failed to open file. try again");
				return;
			}
			
			seg.archiveSegmentationData(this,ifWrite);
			talk("segmentation data recovered from disk file successfully");
			closeFile();
			}
	}  

	/**
	 * The load branch must call the same sequence of archive methods, in the same order, as the
	 * save branch, because every value is read back by its line position.
	 */
	public void readWriteMarks(boolean ifWrite, RGBMarker[] marks, 
		PickColors colorPicker, Centrosomes centsJPanel, BlackHoles holesJPanel, GoToHotSpots hotSpotJPanel, int[] Xshifts, int[] Yshifts, int[] Zshifts)	{
		
		// write the marks
		if(ifWrite)	{
			if( (inout=openWritingFile("name of file to write?"))==null){
				talk("failed to open file. try again");
				return;
			}

			for(int i=0;i<3;i++) writeNum(Xshifts[i]," = Xshifts["+i+"]");
			for(int i=0;i<3;i++) writeNum(Yshifts[i]," = Yshifts["+i+"]");
			for(int i=0;i<3;i++) writeNum(Zshifts[i]," = Zshifts["+i+"]");
			
			colorPicker.archiveColors(this,ifWrite);


			
			// Marks run from index 1 to 10, so marks needs at least 11 entries and marks[0] is
			// never saved or loaded.
			for(int i=1;i<11;i++)marks[i].archiveMarks(this,ifWrite, i);
			
			hotSpotJPanel.archiveHotSpots(this,ifWrite);
			centsJPanel.archiveCents(this,ifWrite);
			
			// -7777 follows the centrosome entries as an end marker, and another follows the
			// holes.
			writeNum(-7777," = flag that ends centrosomes list");
			
			holesJPanel.archiveHoles(this,ifWrite);
			
			writeNum(-7777," = flag that ends holes list");
				
			closeFile();
			talk("marks, shifts, colors data written to disk file successfully");
		
		}
		
		// read in data from shifts and marks file
		else	{
			if( (inout=openReadingFile("name of file to read from?"))==null){
				talk("failed to open file. try again");
				return;
			}
			// Cast to int, a missing or unparsable shift becomes -7777.
			double badval= -7777.777;
			
			for(int i=0;i<3;i++) Xshifts[i]=(int)getNextFileDouble(badval);
			for(int i=0;i<3;i++) Yshifts[i]=(int)getNextFileDouble(badval);
			for(int i=0;i<3;i++) Zshifts[i]=(int)getNextFileDouble(badval);
			

			
			colorPicker.archiveColors(this,ifWrite);
			
			
			int i;
			
			for(i=1;i<11;i++)marks[i].archiveMarks(this,ifWrite, i);
		
			hotSpotJPanel.archiveHotSpots(this,ifWrite);
			centsJPanel.archiveCents(this,ifWrite);
			holesJPanel.archiveHoles(this,ifWrite);
			
				
			talk("marks, shifts, colors data recovered from disk file successfully");
			closeFile();
			}
	}  

	
	/**
	 * Returns the next line without its newline, or null on an empty line, at end of file or after
	 * an I/O error. It gives "overflow line" once 128 bytes pass without a newline, leaving the
	 * rest of that line unread.
	 */
	public String readOneLine()	{
		byte[] buf= new byte[129];
		byte[] inbyte={0};
		int i=0;
		int igot=0;
		while(true)	{
			if(i>=128) return "overflow line";
			
			try{
				igot=inout.read(inbyte);
				}
			catch(IOException iex){
				talk("IOException was: "+iex);
				return null;
				}
			if(igot!=1) break;
			if(inbyte[0]=='\n')	break;		// i.e. end-of-line character
			
					
			buf[i++]=inbyte[0];
			
			}
		if (i>0) {
			// The four-argument String constructor with high byte 0 turns each byte into the char
			// of the same value, 0 to 255.
			return new String(buf,0,0,i);
			}
		else return null;
	}
	/**
	 * Fills LUT[k] through LUT[k+15] from one line. Each slot is first preset to its own index, so
	 * values the line does not supply keep k+i. A token is converted only when a blank or tab
	 * follows it, so the 16th number needs trailing whitespace, as write16Ints supplies before its
	 * label.
	 */
	public void read16Ints(int[] LUT, int k)	{
	byte[] intbuf= new byte[256];
	byte[] inbyte={0};
	int ngot=0;
	int i=0;
	int in=0;
	for(i=0;i<16;i++)	LUT[k+i]=k+i;
	i=0;
	// i counts consumed bytes, except the delimiter that ends a token, so a line gives up after
	// about 255 bytes.
	while( i<255)	{
		int igot;
		try{
			igot=inout.read(inbyte);
			}
		catch(IOException iex){
			talk("IOException was: "+iex);
			return;
			}
		if(igot!=1){	talk("read16ints igot = "+igot+"when ngot="+ngot);  return;}
		// A newline before all 16 values returns at once, leaving the preset values in the unread
		// slots.
		if( inbyte[0]=='\n'){talk("read16ints hit 10=EOL when ngot="+ngot);return;}
		if(in==0)	{
			if( (inbyte[0]==' ')||(inbyte[0]=='\t') ){
				i++;
				continue;
				}
			intbuf[in++]=inbyte[0];
			i++;
			continue;
			}
		else	{
			if( (inbyte[0]==' ')||(inbyte[0]=='\t') )	{
				intbuf[in]=' ';
				String stg=new String(intbuf,0,0,in);
				Double D;
				try{
					D=new Double(stg);
					}
				catch(NumberFormatException NEF){ talk("bad conversion of one of 16 ints??? "+NEF ); readToEOL(); return;}
				
				// Values are parsed as doubles, truncated, and clamped to 0..255; "12.7" gives 12,
				// "300" gives 255 and "-4" gives 0.
				if((in=(int)D.doubleValue() )>255)in=255;
				if(in<0)in=0;
				LUT[k+ngot]=in;
				ngot++;
				// After the 16th value the rest of the line, such as its label, is skipped so the
				// next read starts on a new line.
				if(ngot>=16){ readToEOL(); return;}
				else	{
					in=0;	// i.e. don't advance i or increment in;
					continue;	
					}		
				}
			intbuf[in++]=inbyte[0];
			i++;
			continue;
			}
		}
	readToEOL();
	}


/**
 * Same token scanning as read16Ints, but it always fills LUT[0] through LUT[11], presets each to
 * -1, and keeps values without clamping.
 */
public void read12Ints(int[] LUT)	{
	byte[] intbuf= new byte[256];
	byte[] inbyte={0};
	int ngot=0;
	int k=0;
	int i=0;
	int in=0;
	for(i=0;i<12;i++)	LUT[k+i]=-1;
	i=0;
	while( i<255)	{
		int igot;
		try{
			igot=inout.read(inbyte);
			}
		catch(IOException iex){
			talk("IOException was: "+iex);
			return;
			}
		if(igot!=1){	talk("read12ints igot = "+igot+"when ngot="+ngot);  return;}

		if( inbyte[0]=='\n'){talk("read12ints hit 10=EOL when ngot="+ngot);return;}

		if	(in==0)	{
			if( (inbyte[0]==' ')||(inbyte[0]=='\t') ){
				i++;
				continue;
				}
			intbuf[in++]=inbyte[0];
			i++;
			
			continue;
			}
		else	{
			if( (inbyte[0]==' ')||(inbyte[0]=='\t') )	{
				intbuf[in]=' ';

				String stg=new String(intbuf,0,0,in);
				Double D;
				try{
					D=new Double(stg);
					}
				catch(NumberFormatException NEF){ 
					talk("bad conversion of one of 12 ints??? "+NEF );
					readToEOL(); 
					return;
					}
				
				
				in=(int)D.doubleValue();
				
				LUT[k+ngot]=in;
				ngot ++;
				if(ngot>=12) {
					 readToEOL(); return;
					}
				else	{
					in=0;	// i.e. don't advance i or increment in
					}		
				}
			else	{
				intbuf[in++]=inbyte[0];
				i++;
				}
			continue;
			}
		}
	readToEOL();
	}

	/**
	 * Consumes bytes through the next newline, or up to end of file, so the next read begins at
	 * the start of a line.
	 */
	private void readToEOL()	{
		byte[] inbyte={0};
		while(inbyte[0]!='\n')	{
			try{
				if(inout.read(inbyte)<0) return;	// EOF
				}
			catch(IOException iex){
				talk("IOException was: "+iex);
				return;
				}
			}
		}

	public double getNextFileDouble(double badval)	{
	return getNextFileDouble( badval,false);
	}
	
	/**
	 * Leading whitespace makes the first token empty, so "  5" returns badval rather than 5. "3
	 * = NCOLS" returns 3.0. An empty line, end of file, an unparsable token or a line of 128 or
	 * more bytes also returns badval; in the last case the rest of the long line stays unread.
	 */
	public double getNextFileDouble(double badval, boolean ifSaveEntireLine)	{
// read one line of at most 128 chars and convert its first token,
// delimited by blanks & tabs, to a Double

	byte[] buf= new byte[129];
	byte[] inbyte={0};
	int i=0;
	int igot=0;
	int firstwhitespaceat=-1;
	while(true)	{
		if(i>=128)	{
			talk("TooLongLine encountered = <"+new String(buf,0,0,i)+">");
			return badval;
			}
		
		try{
			igot=inout.read(inbyte);
			}
		catch(IOException iex){
			talk("IOException was: "+iex);
			return badval;
			}
		if(igot!=1)	break;		// reached EOF
		if( inbyte[0]=='\n')	break;
		if (firstwhitespaceat<0)	{
			if( (inbyte[0]==' ')||(inbyte[0]=='\t') )firstwhitespaceat=i;
			}		
		buf[i]=inbyte[0];
				
		i++;
		}
	if(i>0) {
		// A line with no blank or tab is taken whole as the token.
		if(firstwhitespaceat<0)firstwhitespaceat=i;
		String stg=new String(buf,0,0,firstwhitespaceat);
		if(ifSaveEntireLine) mostRecentLineRead=new String(buf,0,0,i);
		if (stg.length()<1) return badval;
		Double D;
		try{
			D=new Double(stg);
			}
		catch(NumberFormatException NEF){
			talk("bad conversion of string <"+new String(buf,0,0,i)+"> to Double: "+NEF);
			return badval;
			}
		return D.doubleValue();	
		}
	else return badval;
		
	}

	/**
	 * Writes n, four blanks and the label on one line, for example "5    = NCOLS";
	 * getNextFileDouble reads back only the 5.
	 */
	public void writeNum( int n, String stg)	{
		String outline=n+"    "+stg;
		writeAString (outline);
		}
	
	/**
	 * Booleans are stored as 1 or 0 so they can be read back as numbers.
	 */
	public void writeNum( boolean b , String stg)	{
		String outline;
		if(b) outline="1  " +stg;
		else outline="0  "+stg;
		writeAString (outline);
		}
	
	public void writeNum( double n, String stg)	{
		String outline=n+"    "+stg;
		writeAString (outline);
		}
	
	
	/**
	 * The blank after LUT[k+15] ends the last token for read16Ints.
	 */
	public void write16Ints(int[] LUT, int k, String lineStg)	{
		String stg=LUT[k]+" "+LUT[k+1]+" "+LUT[k+2]+" "+LUT[k+3]+" "
			+LUT[k+4]+" "+LUT[k+5]+" "+LUT[k+6]+" "+LUT[k+7]+" "
			+LUT[k+8]+" "+LUT[k+9]+" "+LUT[k+10]+" "+LUT[k+11]+" "
			+LUT[k+12]+" "+LUT[k+13]+" "+LUT[k+14]+" "+LUT[k+15]+" "+lineStg;
			
		writeAString ( stg );
		}

	public void write12Ints(int[] LUT, String lineStg)	{
		String stg=LUT[0]+" "+LUT[1]+" "+LUT[2]+" "+LUT[3]+" "
			+LUT[4]+" "+LUT[5]+" "+LUT[6]+" "+LUT[7]+" "
			+LUT[8]+" "+LUT[9]+" "+LUT[10]+" "+LUT[11]+" "+lineStg;
			
		writeAString ( stg );
		}


/**
 * The deprecated getBytes form keeps only the low byte of each char, so characters above 255 lose
 * their high byte. A write error is only printed and the caller goes on.
 */
public void writeAString( String stg){
	byte buf[];
	buf = new byte[stg.length()+1];
	stg.getBytes(0,stg.length(),buf,0 );
	buf[stg.length()]= '\n';
	try{
		inout.write(buf);
		}
	catch(IOException ioex ){
		talk("writeAString to file failed: "+ioex);
		}
	}


	/**
	 * The file is cut to nothing, so new writes leave none of an older, longer file behind.
	 */
	public RandomAccessFile openWritingFile(String prompt)	{
		
		FileDialog getFileToWrite = new FileDialog(this, prompt,FileDialog.SAVE);
		// The file dialog is modal, so show() returns only after the user picks a file or cancels.
		getFileToWrite.show();
		
		// A cancelled dialog leaves getFile() null, and the method then returns null without
		// opening anything.
		filename=(getFileToWrite.getFile()==null) ? null : getFileToWrite.getDirectory()+"/"+getFileToWrite.getFile();
		if (filename==null) return null;
		
		RandomAccessFile outfile;
		try{
			outfile= new RandomAccessFile(filename,"rw");
			}
		catch(IOException e){talk("openWritingFile("+prompt+") failed");return null;}
		
		try{
			outfile.seek(0);
			outfile.setLength(0);
			}
		catch(IOException e){}
		return outfile;
		}
	
	public void closeFile()	{
		// Resetting inout to null lets writeBitMask see that no file is open and ask for a new
		// one.
		if(inout!=null) closeFile(inout);
		inout=null;
		}
	
public void closeFile( RandomAccessFile file )	{
		try{
			file.close();
			}
		catch(IOException exc){
			talk("Trouble closing file:"+exc);
			
			}
		
	}

	/**
	 * Opens the file read-only at offset 0; a missing file gives null after a message.
	 */
	public RandomAccessFile openReadingFile(String prompt)	{
		
	FileDialog getFileToWrite = new FileDialog(this, prompt,FileDialog.LOAD);
	getFileToWrite.show();
	
	filename=(getFileToWrite.getFile()==null) ? null : getFileToWrite.getDirectory()+"/"+getFileToWrite.getFile();
	if (filename==null) return null;
	
	RandomAccessFile infile;
	try{
		infile= new RandomAccessFile(filename,"r");
		}
	catch(FileNotFoundException e){
		talk("openReadingFile("+prompt+") failed -- file not found");
		return null;
		}
	catch(IOException e){talk("openReadingFile("+prompt+") failed IOexception"+e);return null;}
	
	try{
		infile.seek(0);
		}
	catch(IOException e){}
	return infile;
	}
	
	/**
	 * Uses a LOAD dialog, so the user picks an existing file, but opens it "rw" so the same handle
	 * can later be rewritten by writeBitMask.
	 */
	public RandomAccessFile openReadWriteFile(String prompt)	{
		
	FileDialog getFileToWrite = new FileDialog(this, prompt,FileDialog.LOAD);
	getFileToWrite.show();
	
	filename=(getFileToWrite.getFile()==null) ? null : getFileToWrite.getDirectory()+"/"+getFileToWrite.getFile();
	if (filename==null) return null;
	
	RandomAccessFile infile;
	try{
		infile= new RandomAccessFile(filename,"rw");
		}
	catch(FileNotFoundException e){
		talk("openReadingFile("+prompt+") failed -- file not found");
		return null;
		}
	catch(IOException e){talk("openReadingFile("+prompt+") failed IOexception"+e);return null;}
	
	try{
		infile.seek(0);
		}
	catch(IOException e){}
	return infile;
	}


	public void changeJPanelSize(double ratio)	{
	int pwidth=getSize().width;
	int pheight=getSize().height;

	// Adding 0.4999 rounds to the nearest pixel, with exact halves rounding down; ratio 1.5 on a
	// width of 400 gives 600, and 0.5 on 601 gives 300.
	pwidth=(int)(ratio*pwidth +0.4999);	
	pheight=(int)(ratio*pheight +0.4999);
 	 	
 	setSize(pwidth,pheight);
 	setVisible(true);
		}


    	
	/**
	 * Bool i goes to bit i mod 8 of byte i/8; for example bol[10] sets mask 4 in by[1]. Since nby
	 * is 1+n/8, 16 bools take 3 bytes.
	 */
	private byte[] booleanArrayToByteArray(boolean[] bol)	{
		// puts at most 8 bools in each sequential byte. a maximum of 7 bits remain unused
		
		byte[] bitMask ={1,2,4,8,16,32,64,-128};	// bit mask for bit #0 through bit #7
		int nbools=bol.length;
		int nby= 1 + nbools/8;
		byte[] by= new byte [nby];
		int i,k,j=0;
		for(i=0;i<nby;i++) by[i]=0;
		for(i=0;i<nbools;i++)	{
			if(bol[i]){
				k=i/8;
				j=i-8*k;
				by[k]|=(bitMask[j]);
				}
			}
		return by;
		}
		
	/**
	 * by must hold at least nbools/8 rounded up bytes, or indexing past its end throws.
	 */
	private boolean[] byteArrayToBooleanArray(byte[] by,int nbools)	{
		// inverse of the above procedure
		byte[] bitMask ={1,2,4,8,16,32,64,-128};	// bit mask for bit #0 through bit #7
		boolean[] bol= new boolean [nbools];
		int i,k,j=0;

		for(i=0;i<nbools;i++)	{
				k=i/8;
				j=i-8*k;
				bol[i]=((byte)(by[k]&bitMask[j])!=0);
			
				}
		return bol;
		}
	public void rewindInoutFile()  {
        try  {
            inout.seek(0L);
            }
        catch(IOException e)  {
            talk("rewind exception = "+e);
            }

        }


	public boolean writeBitMask(BitMask theBitMask)	{
		
		if( inout==null&&(inout=openWritingFile("name of bit mask file to write"))==null){
			talk("failed to open file. try again");
			return false;
			} 
		// The file is cut after the rewind, so a file left open by readBitMask keeps none of its old
		// tail bytes after a shorter mask.
		rewindInoutFile();
		try{ inout.setLength(0); } catch(IOException e){ talk("cannot cut the mask file: "+e); }
			
		writeNum( theBitMask.NCOLS,"  = NCOLS");
		writeNum( theBitMask.NROWS,"  = NROWS");
		writeNum( theBitMask.NSECTS,"  = NSECTS");
		byte[] xytodo=booleanArrayToByteArray(theBitMask.toDoXYsects);
		byte[] xztodo=booleanArrayToByteArray(theBitMask.toDoXZsects);
		byte[] zytodo=booleanArrayToByteArray(theBitMask.toDoZYsects);
		writeNum( xytodo.length,"  = number of bytes in xytodo[] array");
		writeNum( xztodo.length,"  = number of bytes in xztodo[] array");
		writeNum( zytodo.length,"  = number of bytes in zytodo[] array");
		// These byte counts let readBitMask size its readFully calls.
		writeNum( theBitMask.nbytes,"  = number of bytes in bytes[] array");
		
		try	{
			inout.write(xytodo);
			inout.write(xztodo);
			inout.write(zytodo);
			inout.write(theBitMask.bytes);
			}
		catch(IOException ioex ){
			talk("writing byte arrays to file failed: "+ioex);
			return false;
			}
		xytodo=null; xztodo=null; zytodo=null;
		return true;
		
		}
		
	/**
	 * On success the file stays open and rewound in inout, ready for writeBitMask.
	 */
	public boolean readBitMask(BitMask theBitMask)	{
		if( (inout=openReadWriteFile("name of BitMask file to read?"))==null){
			talk("failed to open file. try again");
			return false;
			} 
		
		double badval= -7777.777;
			
		// The header lines are read one by one up to their newlines, so the raw arrays start right
		// after the seventh line.
		theBitMask.NCOLS=(int) getNextFileDouble(badval);
		theBitMask.NROWS=(int) getNextFileDouble(badval);
		theBitMask.NSECTS=(int) getNextFileDouble(badval);
		int nbxys=(int) getNextFileDouble(badval);
		int nbxzs=(int) getNextFileDouble(badval);
		int nbzys=(int) getNextFileDouble(badval);
		theBitMask.nbytes=(int) getNextFileDouble(badval);
		// A missing header line yields badval, which casts to -7777 and fails this check.
		if(nbxys<0 || nbxzs<0 || nbzys<0 || theBitMask.nbytes<0){
			talk("bad BitMask header in "+filename);
			closeFile();
			return false;
			}
		
		byte[] bys= new byte[nbxys];
		try	{
			inout.readFully(bys);
			}
		catch(IOException iex){
			talk("IOException reading todoxy array was: "+iex);
			closeFile();
			return false;
			}
		// The XY array is decoded with NSECTS bools, the XZ array with NROWS, and the ZY array
		// with NCOLS.
		theBitMask.toDoXYsects=byteArrayToBooleanArray(bys,theBitMask.NSECTS);
		bys= new byte[nbxzs];
		try	{
			inout.readFully(bys);
			}
		catch(IOException iex){
			talk("IOException reading todoxz array was: "+iex);
			closeFile();
			return false;
			}
		theBitMask.toDoXZsects=byteArrayToBooleanArray(bys,theBitMask.NROWS);
		
		bys= new byte[nbzys];
		try	{
			inout.readFully(bys);
			}
		catch(IOException iex){
			talk("IOException reading todozy array was: "+iex);
			closeFile();
			return false;
			}
		theBitMask.toDoZYsects=byteArrayToBooleanArray(bys,theBitMask.NCOLS);
		theBitMask.bytes= new byte[theBitMask.nbytes];
		try	{
			// readFully throws at end of file if fewer than nbytes bytes remain, and the method
			// then closes the file and returns false.
			inout.readFully(theBitMask.bytes);
			}
		catch(IOException iex){
			talk("IOException reading bytes[] was: "+iex);
			closeFile();
			return false;
			}
		talk("BitMask with NCOLS = "+theBitMask.NCOLS+", NROWS = "+theBitMask.NROWS+", NSECTS = "+theBitMask.NSECTS);
		talk("occupying "+theBitMask.nbytes+" bytes read from disk");
		theBitMask.tellHowManyRemainToDo(1);
		theBitMask.tellHowManyRemainToDo(2);
		theBitMask.tellHowManyRemainToDo(3);
		talk("The mask file remains open for future writing");
		rewindInoutFile();
		return true;

		}
	/**
	 * Messages go to standard output, not to a window.
	 */
	static void talk( String stg){System.out.println(stg);}

}
