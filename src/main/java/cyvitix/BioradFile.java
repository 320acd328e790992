package cyvitix;

import infoCCD.Info;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Being a RandomAccessFile itself, the object has one file pointer, and every seek and read below
 * moves it, so each reader seeks to its section before reading.
 */
class BioradFile extends RandomAccessFile{
	ShowPicJPanel parent = null;
	int trailerLength = 0;
	byte[] theTrailer = null;
	/**
	 * Bytes whose one-character string is found here count as trailer text; any other byte ends a
	 * trailer line.
	 */
	String goodChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.= _-+,/;1234567890";
	int width;
	int height;
	int numJFrames;
	int num_pics;
	int merged;
	int magic;
	/**
	 * Pixels per section, width*height; every raster and every section offset is sized from it.
	 */
	int width_height = 0;
	/**
	 * Keep these sentinels unless a trailer line naming an axis sets them in
	 * pluckInterestingParams.
	 */
	double dxy = -1.0;
	double dz = -0.1;
	BioradStackConfig  myConfig = null;
	/**
	 * -1 turns interlacing off; 0 or 1 picks which byte of each two-byte pixel becomes the 8-bit
	 * value.
	 */
	int interlace = -1;
	/**
	 * Channel index: 0 red, 1 green, 2 blue. It picks the server port, the name and the LUT
	 * canvas.
	 */
	int ifRGB = 0;
	public String filename;
	public String filesName;
	byte[] rawdata = null;
	/**
	 * A work buffer shared by the 16-bit, float and raw readers; each one resizes it when the
	 * length it needs differs.
	 */
	byte[] temp16bitinras = null;
	RasterCache rascache = null;
	int maxCache = 7;
	boolean ifdiags = false;
	boolean ifValidFile = false;
	boolean ifMainStackFile = false;
	static final int bioradHeaderLength = 76;
	/**
	 * Holds the 76 header bytes; width, height and section count are little-endian 16-bit values
	 * at offsets 0, 2 and 4.
	 */
	byte[] header = new byte[bioradHeaderLength];
	boolean ifDataFromWeb = false;
	sectionConsumerClient webStack;
	/**
	 * 0 serves XY sections, 1 XZ and 2 ZY, and it governs both how the web stack size is mapped
	 * and which client getter is called.
	 */
	int sectionType = 0;
	int pixel_bit_depth = 8;
	/**
	 * Built on first use by make16to8LUT, with one entry for each 16-bit value.
	 */
	byte[] squash16to8 = null;
	boolean ifUseSqrtTransformFor16BitData = false;
	/**
	 * Cached rasters were made with the old 16-to-8 mapping, so a change of mode purges them, and
	 * the next reads redo the conversion.
	 */
	public void useSqrtTransform(boolean ifTrue){
		if( ifUseSqrtTransformFor16BitData != ifTrue){
			this.cachePurge();
		}
		ifUseSqrtTransformFor16BitData = ifTrue;
	}
	/**
	 * The 16-bit data are little-endian pairs, so the second byte of each pair is the high byte;
	 * for the pair 0x34,0x12 the raster gets 0x12. inras must hold 2*npix bytes.
	 */
	private void extractHighBytes(byte[] inras,byte[] raster, int npix){
		int high;
		int j=0;
		int i=0;
		for( i=0; i<npix; i++){
			j += 1;  // skip low byte
			if( (high=inras[j++])<0){high +=256;}
			raster[i] = (byte)high;
		}
	}
	/**
	 * squash16to8 must already exist; readInBioradRaster16bit calls make16to8LUT before reaching
	 * this.
	 */
	private void extractSqrtTransformedBytes(byte[] inras,byte[] raster, int npix){
		int low;
		int high;
		int j=0;
		int i=0;
		this.talk("here we go");
		for( i=0; i<npix; i++){
			if( (low=inras[j++])<0){low +=256;}
			// Rebuilds the unsigned 16-bit value, e.g. low byte -1 (255) and high byte 1 give
			// 256*1+255 = 511, the LUT index.
			if( (high=inras[j++])<0){high = 256*(high+256) + low;}
			else{
				high = 256*high + low;
			}
			raster[i] = squash16to8[high]; 
		}
	}
	public void webCacheLevel(int lev){
		if( webStack!=null){
				webStack.webCacheLevel(lev);
		}
	}
	public void tellName(String chanName){
		talk(chanName + " channel shows: " + filename);
	}
	/**
	 * Constructor I, for sections served over the network. The named local file must open for
	 * reading, but it is closed at once, and all pixel data then come through webStack.
	 */
	public BioradFile(ShowPicJPanel parent,int maxCache,
					  int ifRGB,String filename,
					  SectionNavigator navigator,int sectionType)throws Exception{
		super(filename,"r");
		try{this.close();}catch(IOException e){
			talk("Could not close BioradFile = " + filename);
		}
		this.sectionType = sectionType;
		talk("BioradFIle.Constuctor for web files");
		this.ifRGB = ifRGB;
		this.maxCache = maxCache;
		this.parent = parent;
		ifMainStackFile = true;
		int theRedPort = 7601;
		int theGreenPort = 7602;
		int theBluePort = 7603;
		// A channel index that is not 1 or 2 falls through to red here, yet it leaves every LUT
		// canvas untouched below.
		int portNum = theRedPort;  // default is red
		ifDataFromWeb = true;
		if( ifRGB == 2){
			this.filename = "webBlue";
			portNum = theBluePort;
		}
		else if( ifRGB == 1){
			this.filename = "webGreen";
			portNum = theGreenPort;
		}
		else{
			this.filename = "webRed";
			portNum = theRedPort;
		}
		// The system property stax.sectionServer names the server's host; without it the client
		// searches this host's subnet.
		try{  webStack = new sectionConsumerClient(System.getProperty("stax.sectionServer"),portNum,navigator,ifRGB);
		}catch(Exception e){
			talk("failed to create new sectionConsumerClient, threw exception " + e);
			webStack = null;
		}
		// The cache is sized by the section count, so it exists only once the stack size has been
		// accepted.
		ifValidFile = getBioradHeaderFromWeb(webStack);
		if(ifValidFile){
			rascache = new RasterCache(num_pics,maxCache);
		}
		else{
			talk("getBioradHeaderFromWeb() failed");
		}
		// The config is built and registered even when the header failed, so its init still runs
		// with whatever dimensions were set.
		myConfig = new BioradStackConfig(ifRGB,parent,this);
		switch(ifRGB){
			case 0:{
				parent.parent.exhibitRedChanLUT.canvas.myMaster = myConfig;
				break;
			}
			case 1:{
				parent.parent.exhibitGreenChanLUT.canvas.myMaster = myConfig;
				break;
			}
			case 2:{
				parent.parent.exhibitBlueChanLUT.canvas.myMaster = myConfig;
				break;
			}
			default:{
				break;
			}
		}
		myConfig.init();
	}
	/**
	 * Constructor II opens a local stack for display. As in constructor I, the channel index ties
	 * the config to one LUT canvas.
	 */
	public BioradFile(ShowPicJPanel parent,String filename,int maxCache,int ifRGB)throws IOException {
		super(filename,"r");
		this.filename = filename;
		this.ifRGB = ifRGB;
		this.maxCache = maxCache;
		this.parent = parent;
		ifMainStackFile = true;
		ifDataFromWeb = false;
		filesName = (new File(filename)).getName();
		talk("Great, we successfully opened filename = " + filename);
		talk("In contructor II, calling readBioradHeader() ");
		// A header that cannot be read closes the file before the exception leaves.
		try{ ifValidFile = readBioradHeader(false);}
		catch(IOException|RuntimeException e){ this.close(); throw e;}
		if(ifValidFile){
			rascache = new RasterCache(num_pics,maxCache);
		}
		else{
			talk("readBioradHeader() failed");
		}
		myConfig = new BioradStackConfig(ifRGB,parent,this);
		switch(ifRGB){
			case 0:{
				parent.parent.exhibitRedChanLUT.canvas.myMaster = myConfig;
				break;
			}
			case 1:{
				parent.parent.exhibitGreenChanLUT.canvas.myMaster = myConfig;
				break;
			}
			case 2:{
				parent.parent.exhibitBlueChanLUT.canvas.myMaster = myConfig;
				break;
			}
			default:{
				break;
			}
		}
		myConfig.init();
	}
	/**
	 * Constructor III only decodes the header: it sets no parent, no config and no cache, so reads
	 * from this object skip hole blotting and gain correction.
	 */
	public BioradFile(String filename)throws IOException{
		super(filename,"r");
		this.filename = filename;
		maxCache = 0;
		filesName = (new File(filename)).getName();
		talk("In contructor III, calling readBioradHeader() ");
		try{ ifValidFile = readBioradHeader(false);}
		catch(IOException|RuntimeException e){ this.close(); throw e;}
	}
	/**
	 * Like constructor III, but the flag is handed on to readBioradHeader.
	 */
	public BioradFile(String filename,boolean ifAnnounceHeader)throws IOException{
		super(filename,"r");
		this.filename = filename;
		maxCache = 0;
		filesName = (new File(filename)).getName();
		talk("In contructor IV, calling readBioradHeader() ");
		try{ ifValidFile = readBioradHeader(ifAnnounceHeader);}
		catch(IOException|RuntimeException e){ this.close(); throw e;}
	}
	public void sepuku(){
		empty();
		try{this.close();}catch(IOException e){
			talk("Could not close BioradFile = " + filename);
		}
		if( myConfig != null){myConfig.sepuku();}
		if(webStack != null){
			webStack.sepuku();
		}
		if(ifMainStackFile){
			switch(ifRGB){
				case 0:{
					parent.parent.exhibitRedChanLUT.canvas.myMaster = null;
					break;
				}
				case 1:{
					parent.parent.exhibitGreenChanLUT.canvas.myMaster = null;
					break;
				}
				case 2:{
					parent.parent.exhibitBlueChanLUT.canvas.myMaster = null;
					break;
				}
				default:{
					break;
				}
			}
		}
		myConfig = null;
		rascache = null;
		parent = null;
	}
	/**
	 * Only logs; sepuku does the real release.
	 */
	public void finalize(){
		talk("                                                                 BioradFile with ifRGB=" + ifRGB + " snuffs");
	}
	public boolean isValid(){
		return ifValidFile;
	}
	private boolean getBioradHeaderFromWeb(sectionConsumerClient webStack){
		// Indices 0, 1 and 2 are the three stack extents, in the order the default XY case uses.
		// The other section types permute them, so width, height and section count follow the
		// slicing direction. A client that was not made, or did not reach its server, has none.
		if( webStack == null || !webStack.ifOnLine){
			talk("no section server answered");
			return false;
		}
		// Entries 3 and 4 carry merged and magic, and the extents are assigned by section type
		// below.
		int[] headerDat = webStack.getStackSize();
		merged = headerDat[3];
		magic = headerDat[4];
		switch(sectionType){
			case 1:{
				width = headerDat[0];
				height = headerDat[2];
				num_pics = headerDat[1];
				break;
			}
			case 2:{
				width = headerDat[1];
				height = headerDat[2];
				num_pics = headerDat[0];
				break;
			}
			default:{
				width = headerDat[0];
				height = headerDat[1];
				num_pics = headerDat[2];
				break;
			}
		}
		// Capping width*height at half of Integer.MAX_VALUE keeps 2*width_height, the size of the
		// 16-bit buffers, within an int.
		if( width<=0 || height<=0 || (long)width*height > Integer.MAX_VALUE/2){
			talk("stack size from web is out of range: width=" + width + ", height=" + height);
			return false;
		}
		width_height = width * height;
		// The online flag is checked again because the size query above may have lost the server.
		if( (numJFrames= num_pics)<=0 || !webStack.ifOnLine){
			talk(numJFrames + " = numJFrames negative");
			return false;
		}
		return true;
	}
	/**
	 * Reads from the current file position, so it relies on being called right after the file is
	 * opened, when that position is 0.
	 */
	private boolean readBioradHeader(boolean ifTalk)throws IOException {
		int got = 0;
		talk("Start in readBioradHeader()");
		if( read(header)!=bioradHeaderLength){
			talk("readBioradHeader() failed by not getting "+bioradHeaderLength+" bytes");
			return false;
		}
		talk("We are in : readBioradHeader()");
		// Only the low byte is corrected for sign. With header[0] = -128 and header[1] = 2, width
		// = 256-128+512 = 640, and a high byte of 128 or more comes out negative and fails the
		// range check.
		if(header[0]<0){width = 256+header[0]+256*header[1];}
    	else{width = header[0]+256*header[1];}

    	if(header[2]<0){height = 256+header[2]+256*header[3];}
    	else{height = header[2]+256*header[3];}
    	
		if(header[4]<0){num_pics = 256+header[4]+256*header[5];}
    	else{num_pics = header[4]+256*header[5];}
		 
    	merged = header[50]+256*header[51];
    	magic = header[54]+256*header[55];
    	
		talk("Biorad File header indicates: width=" + width + ", height=" + height 
						+", with " + num_pics + " sections, merged=" + merged);
		talk("header[4]=" + header[4] + ", header[5]=" + header[5] + ", decodes to num_pics=" + num_pics);
		// The pixel data must fit in the file after the header, counting one byte per pixel; the
		// products are taken as long to avoid int overflow.
		if( width<=0 || height<=0 || num_pics<=0
			|| (long)width*height > Integer.MAX_VALUE/2
			|| (long)width*height*num_pics > length()-bioradHeaderLength){
			talk("header dimensions do not fit the file of length " + length());
			return false;
		}
    	width_height = width * height;
    	talk("length() = " + length() + ", and width_height*num_pics = " + width_height*num_pics);
		if( (numJFrames= num_pics)<=0){
			talk(numJFrames + " = numJFrames negative");
			return false;
		}
		// Bit depth is guessed from file size. Anything longer than two bytes per pixel is taken
		// as 16-bit, and the trailer read starts where that guess puts the end of the pixel data.
		// The products are taken as long, since a stack of over 1 GB overflows an int.
		if( length() > 2L*width_height*num_pics){
			talk("It's 16-bit data...");
			pixel_bit_depth = 16;
	    	this.seek(2L*width_height*num_pics+bioradHeaderLength);
		}
		else{
	    	this.seek((long)width_height*num_pics+bioradHeaderLength); // go to the end of the image data
			talk("It's 8-bit data");
			pixel_bit_depth = 8;
		}
		// The trailer is read one byte at a time into a 1,000,000-byte buffer, which caps how much
		// is kept.
		byte[] trail = new byte[1000000];
		byte[] tempBytes = new byte[1];
		boolean hitEnd = false;
		trailerLength = 0;
		while( (trailerLength < 10000000) && (trailerLength < trail.length) && !hitEnd){
			try{
				got = read(tempBytes);
				for( int j=0; j<got; j++){
					trail[trailerLength + j] = tempBytes[j];
				}
				// At the end read() answers -1, which adds nothing.
				if( got > 0){trailerLength += got;}
				// A short read marks the end of the file and ends the loop.
				if( got == tempBytes.length){hitEnd = false;}
				else{hitEnd = true;}
			}
			catch(IOException e){
				talk("the trailer is " + trailerLength + " long, but got IOException.");
				hitEnd = true;
			}
		}
		talk("Trailer length = " + trailerLength);
		// Only the bytes read are kept; parseTrailer may then override pixel_bit_depth from a
		// trailer line.
		theTrailer = new byte[trailerLength];
		for( int i=0; i<trailerLength; i++){
			theTrailer[i] = trail[i];
		}
		trail = null;
		this.parseTrailer();
		return true;
	}
	/**
	 * Unlike cachePurge, this drops the cache object, so later reads are neither cached nor gain
	 * corrected.
	 */
	public void empty(){
		if(rascache != null){
			rascache.empty();
		}
		rascache = null;		
	}
	public void cachePurge(){
		if(rascache != null){
			rascache.empty();
		}
	}
	/**
	 * Returns 0 when there is no cache, as in constructors III and IV or after empty.
	 */
	public int adjustCacheSize(int cs){
		if(rascache != null){
			return rascache.adjustCacheSize(cs);
		}
		else{
			return 0;
		}
	}
	static void talk(String stg){
		System.out.println(stg);
	}
	/**
	 * The LUT is indexed by the signed byte plus 256, so stored 0..127 land at 256..383 and
	 * 128..255 (bytes -128..-1) at 128..255. The LUT must have at least 384 entries, and it is
	 * fetched even when raster is null.
	 */
	private void gainDepthCorrection(int frame,byte[] raster){
		byte[]sectLUT= myConfig.GainBleachCorrectionLUT_ForSect(frame);
		int i,k;
		if(raster!=null){
			for(i=0; i<width_height; i++){
				k=256+raster[i];
				raster[i] = sectLUT[k];
			}
		}
	}	
	/**
	 * Output pixel (row,col) takes source pixel (row+yshift, col+xshift), and sources off the edge
	 * give 0. With xshift=2, output column 0 gets source column 2 and the last two columns are 0.
	 * The z shift is applied by reading section frame-zshift.
	 */
	public byte[] readShiftedBioradRaster(int frame){
		int row,col;
		int xshift,yshift,shrow,shcol,zshift;
		int rowoff,shrowoff;
		xshift = parent.curStack.Xshifts[ifRGB];
		yshift = parent.curStack.Yshifts[ifRGB];
		zshift = parent.curStack.Zshifts[ifRGB];
		byte[] raster = readBioradRaster(frame - zshift);
		// With no XY shift the raster is returned as it came, possibly the array held by the
		// cache.
		if( (raster != null )&&( xshift!=0 || yshift!=0) ){
			switch(ifRGB){
				case 0:{talk("return shifted red frame "+frame+" with zshift="
											 +zshift+", xshift="+xshift+", and yshift="+yshift); break;}
				case 1:{talk("return shifted green frame "+frame+" with zshift="
											 +zshift+", xshift="+xshift+", and yshift="+yshift); break;}
				case 2:{talk("return shifted blue frame "+frame+" with zshift="
											 +zshift+", xshift="+xshift+", and yshift="+yshift); break;}
				default:{talk("OOPS, ifRGB= "+ifRGB+" in BioradFile.readShiftedBioradRaster"); break;}
			}
			byte[] shiftedRaster = new byte[width_height];
			for(row=0; row<height; row++){
				rowoff = row*width;
				shrow = row+yshift;
				if(shrow>=0 && shrow<height){
					shrowoff = shrow*width;
					for(col=0; col<width; col++){
						shcol = col+xshift;
						if( shcol>=0 && shcol<width){
							shiftedRaster[rowoff+col] = raster[shrowoff+shcol];
						}
						else{
							shiftedRaster[rowoff+col] = 0;
						}
					}
				}
				else{
					for(col=0; col<width; col++){
						shiftedRaster[rowoff+col] = 0;
					}
				}
			}
			return shiftedRaster;
		}
		return raster;
	}
	/**
	 * Each pixel becomes high + low/256, so 16-bit data land on the same 0..256 scale as 8-bit
	 * data; low 128 and high 3 give 3.5.
	 */
	private float[] getBiorad16bitFloatRaster(int frame){
		int i,j,high,low;
		j=0;
		float floatras[] = new float[width_height];
		double lowByteWeight = 1./256.;
		if( temp16bitinras == null ||
			temp16bitinras.length != 2*width_height){
				temp16bitinras = new byte[2*width_height];
		}
		talk("read 16-bit data into float array for frame " + frame);
		try{
			this.seek(width_height*frame*2 + bioradHeaderLength);
			talk("reading 16-bit data from section number "+frame);
			this.read(temp16bitinras);
		}
		catch(IOException e){
			talk("Got exception "+e+" while reading 16-bit data for section number "+frame);
			return null;
		}
		for( i=0; i<width_height; i++){
			if( (low=temp16bitinras[j++])<0){low +=256;}
			if( (high=temp16bitinras[j++])<0){
					floatras[i] = (float)(high+256.0+lowByteWeight*low);
			}
			else{
				floatras[i] = (float)(high+lowByteWeight*low);
			}
		}
		return floatras;
	}
	/**
	 * The returned array is the shared work buffer, so a caller must copy it before any other read
	 * reuses it.
	 */
	public byte[] readBioradRawByteRaster(int frame){
		/* reads a section's raw bytes, two per pixel for 16-bit data */
		int bytecount = width_height;
		if( pixel_bit_depth > 8){
			bytecount = 2* width_height;
		}
		if( temp16bitinras == null ||
			temp16bitinras.length != bytecount){
				temp16bitinras = new byte[bytecount];
		}
		try{
			this.seek(bytecount*frame + bioradHeaderLength );
		}
		catch(IOException e){
			talk("On seek " + (bytecount*frame + bioradHeaderLength) + " got exception "+e);
			return null;
		}
		try{
			this.read(temp16bitinras);
			talk("BioradFile.readBioradRawByteRaster(" + frame + ") read "+bytecount
							 +" byte raster starting at loction "+(bytecount*frame + bioradHeaderLength));
		}
		catch(IOException e){
			talk("On read of raster with "+bytecount+
				" bytes, got exception "+e);
			return null;
		}
		return temp16bitinras;
	}
	/**
	 * 8-bit pixels are turned into unsigned values 0..255; the 16-bit case goes to
	 * getBiorad16bitFloatRaster.
	 */
	public float[] readBioradFloatRaster(int frame){
		int i,high;
		float floatras[] = null;
		if( pixel_bit_depth > 8){
			return getBiorad16bitFloatRaster(frame);
		}
		talk("read 8-bit data into float array for frame " + frame);
		if( temp16bitinras == null ||
			temp16bitinras.length != width_height){
				temp16bitinras = new byte[width_height];
		}
		try{
			this.seek(width_height*frame + bioradHeaderLength );
		}
		catch(IOException e){
			talk("On seek " + (width_height*frame + bioradHeaderLength) + " got exception "+e);
			return null;
		}
		try{
			this.read(temp16bitinras);
		}
		catch(IOException e){
			talk("On read of raster with "+width_height+
				" bytes, got exception "+e);
			return null;
		}
		floatras = new float[width_height];
		for( i=0; i<width_height; i++){
			if( (high=temp16bitinras[i])<0){floatras[i] = high+256;}
			else{
				floatras[i] = high;
			}
		}
		return floatras;
	}
	/**
	 * A miss reads the section, gain corrects it and caches it. Corrected rasters are what the
	 * cache holds, so a hit needs no further correction. Frames outside 0..numJFrames-1, or an
	 * invalid file, give null.
	 */
	public byte[] readBioradRaster(int frame){
		byte[] raster;
		if(frame>=0 && frame<numJFrames && ifValidFile ){
			if(rascache != null && (raster = rascache.fetch(frame))!=null){
				if(ifdiags){talk("a cache hit");}
				gainDepthCorrection(frame,null);
				return raster;
			}
			else{
				if(ifdiags){talk("raster cache miss; read section "+frame);}
				// A web section that the server broke off comes back short.
				if((raster = readInBioradRaster(frame)) == null || raster.length < width_height){
					talk("Error while loading frame " + frame + " of " + filename);
					raster = null;
					return null;
				}
				else{
					if(ifdiags){talk("bioradfile read the raw data.");}
					// Gain correction happens only when a cache exists, so rasters from cacheless
					// objects come back uncorrected.
					if(rascache!=null){
						gainDepthCorrection(frame,raster);
						rascache.add(frame,raster);
					}
					return raster;
				}
			}
		}
		return null;
	}
	/**
	 * Returns section 0 as the header; the same errors return null.
	 */
	public byte[] readGmoHeader(){
		byte[] raster;
		if( (raster = readInBioradRaster(0) ) == null){
			talk("Error while reading the header ");
		}
		return raster;
	}
	
	/**
	 * Web sections come from the client, while file sections get a new array on each call, so the
	 * cache never shares one buffer between frames.
	 */
	private byte[] readInBioradRaster(int frame){
		if(ifDataFromWeb){
			switch(sectionType){
				case 1:{
					return webStack.getXZsect(frame);
				}
				case 2:{
					return webStack.getZYsect(frame);
				}
				default:{
					return webStack.getXYsect(frame);
				}
			}
		}
		else{
			byte[] raster = new byte[width_height];
			readInBioradRaster(frame,raster);
			return raster;
		}
	}
	/**
	 * Values up to 16 map to 0, the rest to 0.499 + scalar*sqrt((b-16)/16), with scalar =
	 * 255/sqrt(65520/16), about 3.985. So b=32 gives 4 and b=65535 gives 255, which is stored as
	 * byte -1.
	 */
	private void make16to8LUT(){
		int b,bmax = 256*256;
		double toodim = 16.;
		double scalar;
		if( squash16to8 == null){
			squash16to8 = new byte[256*256];
			scalar = 255./(Math.sqrt((bmax-toodim)/toodim));
			for(b=0; b<bmax; b++){
				if(b<=toodim){squash16to8[b] = 0;}
				else{
					squash16to8[b] = (byte)(0.499 + scalar*Math.sqrt((b-toodim)/toodim));
				}
			}
		}
	}
	/**
	 * Throws on a failed seek or read, so its caller catches and marks the raster bad. The raster
	 * must hold width_height bytes.
	 */
	public void readInBioradRaster16bit(int frame,byte[] raster)throws Exception{
		int i;
		make16to8LUT();
		// The interlaced branch is the same as in readInBioradRaster; rawdata is reallocated on
		// each call because it is cleared afterward.
		if(interlace >=0){
			if(rawdata == null){
				rawdata = new byte[width_height*2];
			}
			this.seek(width_height*2*frame + bioradHeaderLength );
			this.read(rawdata);
			for( i=0; i<width_height; i++){
				if(interlace==0){raster[i] = rawdata[i*2];}
				else{raster[i] = rawdata[i*2+1];}
			}
			rawdata = null;
			return;
		}
		/* read 16-bit data into byte[]*/
		this.seek(width_height*frame*2 + bioradHeaderLength);
		if( temp16bitinras == null ||
			temp16bitinras.length != 2*raster.length){
				temp16bitinras = new byte[2*raster.length];
		}
		talk("ifUseSqrtTransformFor16BitData = "+ifUseSqrtTransformFor16BitData);
		this.read(temp16bitinras);
		if(ifUseSqrtTransformFor16BitData){
			talk("read the file, use sqrt() transform.");
			this.extractSqrtTransformedBytes(temp16bitinras,raster,width_height);
		}
		else{
			talk("read the file, high byte only.");
			this.extractHighBytes(temp16bitinras,raster,width_height);
		}		
	}
	/**
	 * Fills the given raster in place. Interlace is tested before bit depth, so an interlace
	 * setting wins over 16-bit decoding.
	 */
	private void readInBioradRaster(int frame,byte[] raster){
		int i;
		boolean ifGotGoodRaster = true;
		if(ifDataFromWeb){
			switch(sectionType){
				case 1:{
					webStack.getXZsect(frame,raster);
					break;
				}
				case 2:{
					webStack.getZYsect(frame,raster);
					break;
				}
				default:{
					webStack.getXYsect(frame,raster);
					break;
				}
			}
		}
		else{
			if(interlace >=0){
				if(rawdata == null){
					rawdata = new byte[width_height*2];
				}
				try{
					this.seek(width_height*2*frame + bioradHeaderLength );
				}
				catch(IOException e){
					talk("On seek " + (width_height*2*frame + bioradHeaderLength) + " got exception "+e);
					ifGotGoodRaster = false;
				}
				try{
					this.read(rawdata);
				}
				catch(IOException e){
					talk("On read of interlaced raster with "+width_height*2+
						" bytes, got exception "+e);
					ifGotGoodRaster = false;
				}
				if(ifGotGoodRaster){
					for( i=0; i<width_height; i++){
						if(interlace==0){raster[i] = rawdata[i*2];}
						else{raster[i] = rawdata[i*2+1];}
					}
				}
				rawdata = null;
			}
			else if(pixel_bit_depth > 8){
				// Constructors III and IV have no parent, and so no button to show.
				if(parent != null){parent.makeUseSqrtTransformButton();}
				try{
					this.readInBioradRaster16bit(frame,raster);
				}
				catch(Exception e){
					talk("Got exception "+e+" trying to read section "+frame+" from 16 bit stack");
					ifGotGoodRaster=false;
				}	
			}
			else{
				try{
					this.seek(width_height*frame + bioradHeaderLength );
				}
				catch(IOException e){
					talk("On seek " + (width_height*frame + bioradHeaderLength) + " got exception "+e);
					ifGotGoodRaster = false;
				}
				try{
					this.read(raster);
				}
				catch(IOException e){
					talk("On read of raster with "+width_height+
						" bytes, got exception "+e);
					ifGotGoodRaster = false;
				}
			}
		}
		if(ifGotGoodRaster && myConfig!=null){
			myConfig.blotOutHoles(raster,width,height,frame);
		}
	}
	public void setInterlace(int val){
		interlace = val;
	}
	public int getInterlace(){
		return interlace;
	}
	/**
	 * numsects lets the caller place the trailer after a stack with a different section count,
	 * using this stack's width_height and bit depth.
	 */
	public void writeTrailer(RandomAccessFile outfile,int numsects){
		// The trailer starts at the end of the pixel data, where readBioradHeader starts reading
		// it, so a written trailer lands where a later read will look for it.
		int trailerLocation = bioradHeaderLength;
		if( pixel_bit_depth > 8){
			trailerLocation += 2*width_height*numsects;
		}
		else{
			trailerLocation += width_height*numsects;
		}
		if( trailerLength>0 && outfile!=null){
			try{
				outfile.seek(trailerLocation);
				outfile.write(theTrailer);
				talk("Wrote trailer of "+trailerLength+" bytes");
			}
			catch(IOException e){
				talk("something went wrong while writing the trailer");
			}
		}
		else{
			talk("There was no trailer.");
		}
	}
	/**
	 * Decodes the byte with the platform charset and looks up the resulting one-character string
	 * in goodChars.
	 */
	private boolean isNormalCharacter(byte[] oneByte){
		String stg = new String(oneByte);
		if( goodChars.indexOf(stg)>=0){
			return true;
		}
		else{
			return false;
		}
	}
	/**
	 * The lines arrive lowercased. Both axis_2 and axis_3 lines write dxy, so for a trailer that
	 * has both, the later line sets it.
	 */
	private void pluckInterestingParams(String lcstring){
		if( lcstring.indexOf("axis_2 ")>=0){
			dxy = fourthFieldToDouble(lcstring);
		}
		if( lcstring.indexOf("axis_3 ")>=0){
			dxy = fourthFieldToDouble(lcstring);
		}
		if( lcstring.indexOf("axis_4 ")>=0){
			dz = fourthFieldToDouble(lcstring);
		}
		if( lcstring.indexOf("pixel_bit_depth")>=0){
			talk("pixel_bit_depth in  pluckInterestingParams("+lcstring+")");
			int equalsPos = lcstring.indexOf("=")+1;
			if(equalsPos > 0){
				pixel_bit_depth = (int)(Double.valueOf(lcstring.substring(equalsPos+1))).doubleValue();
				talk("-------------------------------> pixel_bit_depth = "+pixel_bit_depth);
			}
		}
	}
	/**
	 * Parses the text between the third and fourth spaces. For "axis_4 1 0 0.5 microns" that is
	 * "0.5". If any of the first three spaces is missing or falls within the last four characters,
	 * it returns 0.0.
	 */
	private double fourthFieldToDouble(String lcstring){
		int firstSpace,secondSpace,thirdSpace,fourthSpace;
		double val;
		int len = lcstring.length();
		firstSpace = lcstring.indexOf(" ");
		if( firstSpace<0 || firstSpace>(len-5) ){return 0.0;}
		secondSpace = lcstring.indexOf(" ",firstSpace+1);
		if( secondSpace<0 || secondSpace>(len-5) ){return 0.0;}
		thirdSpace = lcstring.indexOf(" ",secondSpace+1);
		if( thirdSpace<0 || thirdSpace>(len-5) ){return 0.0;}
		fourthSpace = lcstring.indexOf(" ",thirdSpace+1);
		if( fourthSpace<0){fourthSpace = len;}
		val = (Double.valueOf(lcstring.substring(thirdSpace+1,fourthSpace))).doubleValue();
		return val;
	}
	/**
	 * Writes the header sizes and the readable trailer lines as an HTML page, then asks Info to
	 * show it for channel irgb.
	 */
	public void writeTrailerToHTMLFile(int irgb){
		String[] htmlHead = {"<!DOCTYPE html public \"-//w3c//dtd html 4.0 transitional//en\">",
							"<HTML>",
							"<HEAD>",
							"<META NAME=\"GENERATOR\" CONTENT=\"Adobe PageMill 3.0 Mac\">",
							"<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=iso-8859-1\">",
							"<META NAME=\"GENERATOR\" CONTENT=\"Mozilla/4.7C-CCK-MCD {C-UDP; EBM-APPLE} (Macintosh; I; PPC) [Netscape]\">",
							"<TITLE>bio-rad settings</TITLE>",
							"</HEAD>",
							"<BODY TEXT=\"#ffa83f\" BGCOLOR=\"#000000\" LINK=\"#00ffff\" VLINK=\"#ff00ff\"",
							"ALINK=\"#0000ff\">",
							" ",
							"<FONT SIZE=\"-1\" FACE=\"Monaco\">"
							};
	
		String htmlEOL = "<BR>";
		byte[] htmlEOLbuf = new byte[4];
		// The deprecated getBytes copies the low eight bits of each char, which for "<BR>" fills
		// the four-byte buffer.
		htmlEOL.getBytes(0,htmlEOL.length(),htmlEOLbuf,0);
		String[] htmlEnd = {"</FONT>",
							" ",
							"</BODY>",
							"</HTML>"};
		RandomAccessFile trailfile = null;
		boolean justWroteEOL = false;
		byte[] oneByte = new byte[1];
		int i=0,index;
		byte[] lineBytes = new byte[256]; 
		int inline = blankLine(lineBytes);
		boolean hitJunk = false;
		String endFlag = "+,-./0123456789";
		String trailerFileName,oneLine,lcstring;
		index = filename.indexOf(".pic");
		if(index < 0){
			index = filename.indexOf(".PIC");
		}
		// "/data/cell.pic" gives "/data/cell_info.html"; a name with no ".pic" or ".PIC", or one
		// that starts with it, is kept whole before the suffix.
		if(index > 0){trailerFileName = filename.substring(0,index);}
		else{ trailerFileName = new String(filename);}
		trailerFileName = trailerFileName + "_info.html";
		try{
			trailfile = new RandomAccessFile(trailerFileName,"rw");
			for(i=0; i<htmlHead.length; i++){
				writeFileString(htmlHead[i],trailfile);
			}
		}
		catch(IOException e){
			talk("got exception writing start of trailer file = "+e);
			return;
		}
		// The shown name drops whatever comes before "dataFiles0/".
		index = filename.indexOf("dataFiles0/");
		if(index<0){index = 0;}
		writeFileString("name = "+filename.substring(index)+htmlEOL,trailfile);
		writeFileString("-------from file header------>"+htmlEOL,trailfile);
		writeFileString("raster width = "+width+htmlEOL,trailfile);
		writeFileString("raster height = "+height+htmlEOL,trailfile);
		writeFileString("number of sections = "+num_pics+htmlEOL,trailfile);
		writeFileString("--------from file trailer--------->"+htmlEOL,trailfile);
		// The lines are split as in parseTrailer, but each kept line also ends with the "<BR>"
		// bytes before it is written.
		for(i=0; i<trailerLength && !hitJunk;i++){
			oneByte[0] = theTrailer[i];
			if( isNormalCharacter(oneByte) ){
				lineBytes[inline++] = theTrailer[i];
				if(inline>249){inline=249;} // avoid overflow
				justWroteEOL = false;
			}
			else if(!justWroteEOL){
				for(index=0; index<4; index++){
					lineBytes[inline++] = htmlEOLbuf[index];
				}
				justWroteEOL = true;
				oneLine = new String(lineBytes);
				oneLine = oneLine.trim();
				if( oneLine.indexOf(endFlag)>=0){
					hitJunk=true;
				}
				else{
					if( oneLine.length()>12){
						lcstring = oneLine.toLowerCase();
						writeFileString(lcstring,trailfile);
					}
					inline = blankLine(lineBytes);
				}
			}
		}
		try{
			for(i=0; i<htmlEnd.length; i++){
				writeFileString(htmlEnd[i],trailfile);
			}
			for(i=0; i<8; i++){
				writeFileString("                                     "+htmlEOL,trailfile);
			}
			trailfile.close();
			Info.showRGBFileInfo("file:"+trailerFileName,irgb);
		}
		catch(IOException e){
			talk("got exception finishing the trail file ("+trailerFileName+") exception= "+e);
		}
	}
	/**
	 * Printable runs build up in a 256-byte line starting at index 1, and writes past 249 pile up
	 * at 249. The first byte that is not printable ends the line. Lines holding the literal
	 * "+,-./0123456789" stop the scan, and lines over 12 characters are lowercased and handed to
	 * pluckInterestingParams.
	 */
	private void parseTrailer(){
		boolean hitJunk = false;
		String oneLine,lcstring;
		byte[] lineBytes = new byte[256]; 
		byte[] oneByte = new byte[1];
		int inline = blankLine(lineBytes);
		int i=0;
		String endFlag = "+,-./0123456789";
		boolean justWroteEOL = false;
		for(i=0; i<trailerLength && !hitJunk;i++){
			oneByte[0] = theTrailer[i];
			if( isNormalCharacter(oneByte) ){
				lineBytes[inline++] = theTrailer[i];
				if(inline>249){inline=249;} // avoid overflow
				justWroteEOL = false;
			}
			else if(!justWroteEOL){
				justWroteEOL = true;
				if(inline<=0){lineBytes[inline++] = " ".getBytes()[0];}
				oneLine = new String(lineBytes);
				oneLine = oneLine.trim();
				if( oneLine.indexOf(endFlag)>=0){
					hitJunk=true;
				}
				else{
					if( oneLine.length()>12){
						lcstring = oneLine.toLowerCase();
						pluckInterestingParams(lcstring);
					}
					inline = blankLine(lineBytes);
				}
			}
		}
	}
	/**
	 * Fills the line with spaces and returns 1 as the next write index, so index 0 stays a space.
	 */
	private int blankLine(byte[] aline){
		int len = aline.length;
		for( int i=0; i<len; i++){
			aline[i] = " ".getBytes()[0];
		}
		return 1;
	}
	/**
	 * Writes the string's low bytes plus a newline at the current position of outputFile; a failed
	 * write is only logged.
	 */
	private void writeFileString(String stg,RandomAccessFile outputFile){
		byte[] buf = new byte[stg.length()+1];
		stg.getBytes(0,stg.length(),buf,0);
		buf[stg.length()] = "\n".getBytes()[0];
		try{outputFile.write(buf);}
		catch(IOException ioex){talk("write to file failed: "+ioex);}
	}
}
