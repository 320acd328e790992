/*
 * Fetches two-dimensional sections of an image stack from a server, in three directions (XY, XZ
 * and ZY), and caches sections ahead of need. Every request and reply integer travels as five
 * bytes: a sign byte, then the magnitude in big-endian order. Two sockets reach the same server
 * and port. The consumer's get... calls use s, and a background look-ahead thread uses spre. After
 * each consumer fetch, the thread reads the justGot... fields and fetches the next section and the
 * navigator's big-jump section into the ready and jump buffers. Later get calls return those
 * buffers when the section numbers match. getStackSize must be called first, because it sets the
 * counts that bound the look-ahead.
 */
package cyvitix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Runnable so that run can serve as the look-ahead loop on its own Thread, sharing every field
 * below with the consumer's thread.
 */
public class sectionConsumerClient implements Runnable {
    int ncols = 1;
    int nrows = 1;
    int nsects = 1;
    /**
     * Column, row and pixel counts from the latest fetch in each direction, on either socket; the
     * copy-into-buffer getters use the pixel count to decide how many cached bytes to copy.
     */
    int nxycols, nxyrows, nxypix; 
    int nxzcols, nxzrows, nxzpix; 
    int nzycols, nzyrows, nzypix; 
    DataInputStream in;
    DataInputStream prein;
    DataOutputStream out;
    DataOutputStream preout;
    /**
     * Besides being readAnInt's end-of-stream result, GEOFXCEPT marks a ready or jump slot as
     * being filled, since no non-negative request can match it.
     */
    static final int GEOFXCEPT=-2;
    static final int GIOEXCEPT=-1;
    static final int READBYTEARRAY=1;
    static final int SENDSECTION=2;
    static final int TELLSTACKSIZE=3;
    static final int STOPALLTRANSACTORS_RESTART=7;
    /**
     * Direction codes sent as the second integer of a SENDSECTION request.
     */
    static final int XYSECT=110; //'n';
    static final int XZSECT=101; //'e';
    static final int ZYSECT=9; //'\t';
    static final int GTERMINATE=10;
    /*
    Two sockets are created on the same computer and port. 
    One, s, is used for section requests, and the other, 
    spre, for "look-ahead" section requests. 
    When the application directs a section access, it uses 
    the socket, s, via the in and out streams. The look-ahead
    thread makes its requests on spre; the results are kept
    and handed out later when the matching section is asked for.
    */
    Socket s=null;
    Socket spre=null;
    String goodIP=null;
    int portNum=-1;
    /**
     * Set only once both sockets are made; while false, every getter returns null and the
     * look-ahead loop exits.
     */
    boolean ifOnLine=false;
    Thread lookAhead=null;
    int ifRGB=0;
    String chanName=" red ";
    /**
     * Section number held in each ready buffer (the next section after the last one fetched), or
     * -1 when none is held.
     */
    int readyXYsectNum=-1;
    int readyXZsectNum=-1;
    int readyZYsectNum=-1;
    /**
     * Section number held in each jump buffer (the last one fetched plus the navigator's big
     * jump).
     */
    int jumpXYsectNum=-1;
    int jumpXZsectNum=-1;
    int jumpZYsectNum=-1;
    /**
     * Last section the consumer received in each direction; -1 keeps the look-ahead idle for that
     * direction.
     */
    int justGotXYsect=-1;
    int justGotXZsect=-1;
    int justGotZYsect=-1;
    byte readyXYsect[], readyXZsect[], readyZYsect[];
    byte jumpXYsect[], jumpXZsect[], jumpZYsect[];
    SectionNavigator jumper;

    /**
     * Tries the named host first and then retries by hostname; with a null hostname it searches
     * the local subnet instead. Only a successful connection sets cacheLevel to 2 and starts the
     * look-ahead thread.
     */
    public sectionConsumerClient(String hostname, int portNum, 
                      SectionNavigator jumper, int ifRGB) throws Exception {
	this.portNum=portNum;
	this.jumper=jumper;
	this.ifRGB=ifRGB;
	if (ifRGB==0) {chanName=" red ";}
	if (ifRGB==1) {chanName=" green ";}
	if (ifRGB==2) {chanName=" blue ";}
	InetAddress address = InetAddress.getLocalHost();
	talk("getLocalHost returns <"+address+">");
	if (hostname!=null) {
	    try {
		address=InetAddress.getByName(hostname);
		talk("getByName returns <"+address+">");
		s=new Socket(address, portNum);
		makeInAndOut();
		spre=new Socket(address, portNum);
		makePreinAndPreout();
		ifOnLine=true;
	    }
	    catch (Exception e) {
		talk(" InetAddress.getByName("+hostname+
				   ") threw "+e);
	    }
	    // Second try with the Socket(String,int) constructor, after closing any half-made first
	    // socket.
	    if (!ifOnLine) {
		if (s!=null) {try {s.close();} catch (Exception e) {}}
		try {s=new Socket(hostname, portNum); // try again
		makeInAndOut();
		spre=new Socket(address, portNum);
		makePreinAndPreout();
		ifOnLine=true;}
		    catch (Exception e) {
			talk(chanName+"client attempt to create socket threw "+e);
		    }
	    }
	}
	if (!ifOnLine && hostname==null) {
	    // search the local subnet, using the network prefix of this host
	    String localHostName=(InetAddress.getLocalHost()).toString();
	    talk("the local host name is <"+localHostName+">");
	    int lastSlash=localHostName.lastIndexOf('/');
	    int lastDot=localHostName.lastIndexOf('.');
	    // InetAddress.toString gives "name/address", so this keeps the address text after the last
	    // slash up to and including its last dot, the network prefix passed to the subnet search.
	    String iprefix=localHostName.substring(lastSlash+1,lastDot+1);
	    FindServerPortOnSubnet portCaller=
		new FindServerPortOnSubnet(portNum,iprefix,this);
	    portCaller.snoop();
	    // The search is handed this client, and a null s afterwards is taken to mean that no
	    // server answered.
	    if (s==null) {
		s=null; spre=null; out=null; preout=null; in=null; prein=null;
		talk("No computer in the subnet "+iprefix+
				   " would open a server port for"+
				   chanName+
				   "channel");
		return;
	    }
	    talk(chanName+" channel found server at port "+
		portNum+" uniquely at "+goodIP);
	    makeInAndOut();
	    try {
		spre=new Socket(goodIP,portNum);
		makePreinAndPreout();
	    }
	    catch (Exception e) {
		talk("failed to create sockets, s or spre, on "+goodIP);
	    }
	    // The search helper is shut down once a server has been found.
	    portCaller.sepuku();
	    portCaller=null;
	    ifOnLine=true;
	}
	if (ifOnLine) {
	    talk("sectionConsumerClient constructor worked for "
			    +chanName+"channel");
	    // Starts at full look-ahead (next section plus big jump).
	    cacheLevel=2;
	    start();
	}
    }
 
    /**
     * Clearing ifOnLine lets run end after its current pass and makes every getter return null.
     */
    public void sepuku () {
	// the look-ahead loop ends, and its socket closes with the other
	ifOnLine=false;
	if (s!=null) {try {in.close();
	out.close();
	s.close();} catch (Exception e) {}}
	if (spre!=null) {try {spre.close();} catch (Exception e) {}}
    }

    /*
    The cacheLevel variable controls look-ahead doings. 
    It can have the following values:
    -1: don't look ahead at all; even the Thread is stopped.
     1: look ahead to the next section.
     2: look ahead to the next section and also by the navigator's
	big jump.
    */
    int cacheLevel=-777;
    int previousCacheLevel=2;

    /**
     * A Thread can be started only once; stop sets lookAhead to null, so a restart builds a new
     * one.
     */
    public void start () {
	if (!ifOnLine) {return;}
	if (lookAhead==null) {lookAhead = new Thread(this);}
	lookAhead.start();
    }

    public void stop () {
	/* Thus stopping the java Thread and the look-ahead 
	requests will not occur anymore. */
	cacheLevel=-1;
	if (lookAhead!=null) {lookAhead.stop(); lookAhead=null;}
    }    

    /**
     * Example: cacheLevel 2, then lev -1 stops the thread and sets cacheLevel to -1; a later lev 0
     * sees cacheLevel below 0, restarts the thread and restores 2 from previousCacheLevel.
     */
    public void webCacheLevel (int lev) {
	if (!ifOnLine) {return;}
	/* Values of lev:
	 -1: Force the Thread to stop; look-aheads will not occur.
	  0: Return to the last cache level that was set.
	  1, 2: Set the cache level.
	*/
	if (lev<0) {stop();return;}
	if (cacheLevel<0 && lev>=0) {start();}
	// Keeps a restore through lev 0 from landing on a level below 1.
	if (previousCacheLevel<1) {previousCacheLevel=1;}
	if (lev==0) {lev=previousCacheLevel;}
	cacheLevel=lev;
	previousCacheLevel=cacheLevel;
    }

    private void sleeper (int howLong) {
	try {Thread.sleep(howLong);}
	catch (InterruptedException e) {}
    }

    public void run () {
	/* This is the section look_ahead; after each
	consumer-call of getXYsect, getXZsect, or getZYsect,
	this will get the next one in the same direction. */
	while (ifOnLine) {
	    // The big jump is read again after each fetch, because the navigator may change it while a
	    // fetch is under way.
	    int bigjump=jumper.bigJump();
	    // the section asked for is kept, since justGot... moves on while it is fetched
	    int want;
	    // Example: justGotXYsect 10, bigjump 5, nsects 40 gives 11 in the ready slot and 15 in the
	    // jump slot. With nsects still at its default of 1, 10+1<1 fails and nothing is fetched.
	    if (cacheLevel>0 && justGotXYsect>=0 &&
	     readyXYsectNum!=justGotXYsect+1 && justGotXYsect+1<nsects) {
		want=justGotXYsect+1;
		// The slot's number is cleared before the fetch so the consumer cannot match the old
		// number while the buffer is being replaced.
		readyXYsectNum=GEOFXCEPT;
		readyXYsect=getXYsect(want,true);
		readyXYsectNum=want;
		sleeper(100);
		bigjump=jumper.bigJump();
	    }
	    if (cacheLevel>1 && justGotXYsect>=0 &&
	     jumpXYsectNum!=justGotXYsect+bigjump && justGotXYsect+bigjump<nsects) {
		want=justGotXYsect+bigjump;
		jumpXYsectNum=GEOFXCEPT;
		jumpXYsect=getXYsect(want,true);
		jumpXYsectNum=want;
		sleeper(100);
		bigjump=jumper.bigJump();
	    }
	    if (cacheLevel>0 && justGotXZsect>=0 &&
	     readyXZsectNum!=justGotXZsect+1 && justGotXZsect+1<nrows) {
		want=justGotXZsect+1;
		readyXZsectNum=GEOFXCEPT;
		readyXZsect=getXZsect(want,true);
		readyXZsectNum=want;
		sleeper(100);
		bigjump=jumper.bigJump();
	    }
	    if (cacheLevel>1 && justGotXZsect>=0 &&
	     jumpXZsectNum!=justGotXZsect+bigjump && justGotXZsect+bigjump<nrows) {
		want=justGotXZsect+bigjump;
		jumpXZsectNum=GEOFXCEPT;
		jumpXZsect=getXZsect(want,true);
		jumpXZsectNum=want;
		sleeper(100);
		bigjump=jumper.bigJump();
	    }
	    if (cacheLevel>0 && justGotZYsect>=0 && 
	     readyZYsectNum!=justGotZYsect+1 && justGotZYsect+1<ncols) {
		want=justGotZYsect+1;
		readyZYsectNum=GEOFXCEPT;
		readyZYsect=getZYsect(want,true);
		readyZYsectNum=want;
		sleeper(100);
		bigjump=jumper.bigJump();
	    }
	    if (cacheLevel>1 && justGotZYsect>=0 &&
	     jumpZYsectNum!=justGotZYsect+bigjump && justGotZYsect+bigjump<ncols) {
		want=justGotZYsect+bigjump;
		jumpZYsectNum=GEOFXCEPT;
		jumpZYsect=getZYsect(want,true);
		jumpZYsectNum=want;
		sleeper(100);
		bigjump=jumper.bigJump();
	    }
	    // Pause between passes so that an idle client does not keep polling.
	    sleeper(750);
	}
    }
    
    /**
     * After making the streams, sends STOPALLTRANSACTORS_RESTART on s and blocks until the server
     * replies with an integer; an echo of the same code is logged as success.
     */
    private void makeInAndOut() {
	try
	    {
		out = new DataOutputStream(s.getOutputStream());
		out.flush();
	    } catch (Exception e) {
		talk("making out threw this exception "+e);
	    }
	try
	    {
		in= new DataInputStream(s.getInputStream());
	    } catch (Exception e) {
		talk("making in threw this exception "+e);
	    }
	try
	    {
		out.write(encodeIntAs5Bytes(STOPALLTRANSACTORS_RESTART));
	    } catch (IOException e)
		{
		talk(chanName+
				       "channel oops: got ioException writing an int");
	    }
	if (readAnInt(false)==STOPALLTRANSACTORS_RESTART) {
		talk("terminateAllTransactorssButThis() worked");
	    } else {talk("terminateAllTransactorssButThis()  failed");}
    }

     private void makePreinAndPreout() {
	try
	    {
		preout = new DataOutputStream(spre.getOutputStream());
		preout.flush();
	    } catch (Exception e) {
		talk("making preout threw this exception "+e);
	    }
	try
	    {
		prein= new DataInputStream(spre.getInputStream());
	    } catch (Exception e) {
		talk("making prein threw this exception "+e);
	    }
     }

    /**
     * Example: 300 gives sign byte 1, then 300/256 leaves remainder 44 in byte 4 and quotient 1
     * goes to byte 3, so the result is {1,0,0,1,44}; -5 gives {-1,0,0,0,5}.
     */
    private byte[] encodeIntAs5Bytes (int theInt) {
	byte byts[]=new byte[5];
	if (theInt>=0) {byts[0]=1;}
	else {byts[0]=-1; theInt=-theInt;}
	int i;
	for (i=0;i<4;i++) {
	    int quot=theInt/256;
	    int rem=theInt-256*quot;
	    theInt=quot;
	    // Remainders above 127 are shifted down by 256 so the cast to byte keeps the same eight
	    // bits; 200 is stored as -56.
	    if (rem>127) {rem-=256;}
	    byts[4-i]=(byte) rem;
	}
	return byts;
    }

    /**
     * Rebuilds the magnitude from bytes 1 to 4, adding 256 back to negative bytes, then applies
     * the sign byte; {1,0,0,1,44} gives 1*256+44 = 300.
     */
    private int decodeIntFrom5Bytes (byte the5Bytes[]) {
	int i, theInt=0,ibyte;
	for (i=0;i<4;i++) {
            if ((ibyte=the5Bytes[i+1])<0) {ibyte+=256;}
	    theInt=256*theInt+ibyte;
	}
	if (the5Bytes[0]<0) {return -theInt;}
	return theInt;
    }

    private void writeAnInt (int theInt, boolean ifPre) {
	DataOutputStream outs=ifPre ? preout : out;
	try
	    {
		outs.write(encodeIntAs5Bytes(theInt));
	    } catch (IOException e)
		{
		talk(chanName+
				       "channel oops: got ioException writing an int");
	    }
    }

    /**
     * Counts the bytes that can be read without blocking; an IOException counts as 0.
     */
    private int bytesAvailable (boolean ifPre) {
        DataInputStream ins=ifPre ? prein : in;
	int avail=0;
	try{avail=ins.available();}
	catch (IOException e) {}
	return avail;
    }

    /**
     * Polls every 20 ms until at least howManyBytes are buffered on the chosen stream.
     */
    private void waitForEnoughBytes (int howManyBytes, boolean ifPre) {
	while (bytesAvailable(ifPre)<howManyBytes) {
	    try{Thread.currentThread().sleep(20);
	    }catch (InterruptedException e) {}
	}
    }    

    /**
     * Returns GEOFXCEPT (-2) at end of stream or GIOEXCEPT (-1) on another IOException, instead of
     * throwing.
     */
    private int readAnInt (boolean ifPre) {
        DataInputStream ins=ifPre ? prein : in;
	byte in5[]=new byte[5];
	// readFully waits for all five bytes, and throws at the end of the stream
	try {ins.readFully(in5);
	}
	catch (EOFException e) {return GEOFXCEPT;}
	catch (IOException e) {return GIOEXCEPT;}
	return decodeIntFrom5Bytes(in5);
    }

    /**
     * The reply to TELLSTACKSIZE is five integers. The first three become ncols, nrows and nsects,
     * which bound the ZY, XZ and XY look-ahead in run; the last two are only returned.
     */
    public int[] getStackSize() {
	if (!ifOnLine) {return null;}
	writeAnInt(TELLSTACKSIZE, false);
	int headerDat[] =new int[5];
        ncols=readAnInt(false);
	headerDat[0]=ncols;
        nrows=readAnInt(false);
	headerDat[1]=nrows;
        nsects=readAnInt(false);
	headerDat[2]=nsects;
        headerDat[3]=readAnInt(false);
        headerDat[4]=readAnInt(false);
	return headerDat;
    }

    public byte[] getXYsect (int sectNum) {
	if (!ifOnLine) {return null;}
	return getXYsect(sectNum,false);
    }

    /**
     * The reply is a column count, a row count, then cols*rows pixel bytes. Look-ahead fetches
     * (ifPre) skip the cache and leave justGotXYsect alone, so prefetching does not shift its own
     * target.
     */
    private byte[] getXYsect (int sectNum, boolean ifPre) {
	if (!ifOnLine) {return null;}
	// A cache hit returns the stored array itself, not a copy.
	if (!ifPre && readyXYsectNum==sectNum) {justGotXYsect=sectNum;
	return readyXYsect;}
	if (!ifPre && jumpXYsectNum==sectNum) {justGotXYsect=sectNum;
	return jumpXYsect;}
	writeAnInt(SENDSECTION, ifPre);
	writeAnInt(XYSECT, ifPre);
	writeAnInt(sectNum, ifPre);
	nxycols=readAnInt(ifPre);nxyrows=readAnInt(ifPre);
	nxypix=sectionPixels(nxycols, nxyrows);
	// A bad size, including one built from readAnInt's error codes, gives an empty array after the
	// server's two size integers have been read.
	if (nxypix<0) {nxypix=0; return new byte[0];}
	byte xysect[]=new byte[nxypix];
	if (ifPre) {
	    readThePix(nxypix, xysect, true);
	    return xysect;
	}
	readThePix(nxypix, xysect, false);
	justGotXYsect=sectNum;
	return xysect;
    }

    /**
     * Fills the caller's buffer instead of allocating one. Cache hits copy nxypix bytes, the size
     * of the latest XY fetch on either socket.
     */
    public byte[] getXYsect (int sectNum, byte xysect[]) {
	if (!ifOnLine) {return null;}
	if (readyXYsectNum==sectNum) {
	    int i; for (i=0;i<nxypix;i++) {xysect[i]=readyXYsect[i];} 
	    justGotXYsect=sectNum;
	    return xysect;
	}
	if (jumpXYsectNum==sectNum) {
	    int i; for (i=0;i<nxypix;i++) {xysect[i]=jumpXYsect[i];} 
	    justGotXYsect=sectNum;
	    return xysect;
	}
	writeAnInt(SENDSECTION, false);
	writeAnInt(XYSECT, false);
	writeAnInt(sectNum, false);
	nxycols=readAnInt(false);nxyrows=readAnInt(false);
	nxypix=sectionPixels(nxycols, nxyrows);
	// A section that does not fit gives null, with its pixel bytes left unread on the stream.
	if (nxypix<0 || nxypix>xysect.length) {nxypix=0; return null;}
	readThePix(nxypix, xysect, false); 
	justGotXYsect=sectNum;
	return xysect;
    }

    public byte[] getXZsect (int sectNum) {
	if (!ifOnLine) {return null;}
	return getXZsect(sectNum,false);
    }

    /**
     * Same protocol and caching as the XY version, using the XZSECT code and the XZ slots.
     */
    private byte[] getXZsect (int sectNum, boolean ifPre) {
	if (!ifOnLine) {return null;}
	if (!ifPre && readyXZsectNum==sectNum) {justGotXZsect=sectNum;
	return readyXZsect;}
	if (!ifPre && jumpXZsectNum==sectNum) {justGotXZsect=sectNum;
	return jumpXZsect;}
	writeAnInt(SENDSECTION, ifPre);
	writeAnInt(XZSECT, ifPre);
	writeAnInt(sectNum, ifPre);
	nxzcols=readAnInt(ifPre);nxzrows=readAnInt(ifPre);
	nxzpix=sectionPixels(nxzcols, nxzrows);
	if (nxzpix<0) {nxzpix=0; return new byte[0];}
	byte xzsect[]=new byte[nxzpix];
	if (ifPre) {
	    readThePix(nxzpix, xzsect, true);
	    return xzsect;
	}
	readThePix(nxzpix, xzsect, false);
	justGotXZsect=sectNum;
	return xzsect;
    }

    /**
     * Buffer-filling XZ variant; the cached copy length is nxzpix.
     */
    public byte[] getXZsect (int sectNum, byte xzsect[]) {
	if (!ifOnLine) {return null;}
	if (readyXZsectNum==sectNum) {
	    int i; for (i=0;i<nxzpix;i++) {xzsect[i]=readyXZsect[i];} 
	    justGotXZsect=sectNum;
	    return xzsect;
	}
	if (jumpXZsectNum==sectNum) {
	    int i; for (i=0;i<nxzpix;i++) {xzsect[i]=jumpXZsect[i];} 
	    justGotXZsect=sectNum;
	    return xzsect;
	}
	writeAnInt(SENDSECTION, false);
	writeAnInt(XZSECT, false);
	writeAnInt(sectNum, false);
	nxzcols=readAnInt(false);nxzrows=readAnInt(false);
	nxzpix=sectionPixels(nxzcols, nxzrows);
	if (nxzpix<0 || nxzpix>xzsect.length) {nxzpix=0; return null;}
	readThePix(nxzpix, xzsect, false);
	justGotXZsect=sectNum;
	return xzsect;
    }

    public byte[] getZYsect (int sectNum) {
	if (!ifOnLine) {return null;}
	return getZYsect(sectNum,false);
    }

    /**
     * Same protocol and caching as the XY version, using the ZYSECT code and the ZY slots.
     */
    private byte[] getZYsect (int sectNum, boolean ifPre) {
	if (!ifOnLine) {return null;}
	if (!ifPre && readyZYsectNum==sectNum) {justGotZYsect=sectNum;
	return readyZYsect;}
	if (!ifPre && jumpZYsectNum==sectNum) {justGotZYsect=sectNum;
	return jumpZYsect;}
	writeAnInt(SENDSECTION, ifPre);
	writeAnInt(ZYSECT, ifPre);
	writeAnInt(sectNum, ifPre);
	nzycols=readAnInt(ifPre);nzyrows=readAnInt(ifPre);
	nzypix=sectionPixels(nzycols, nzyrows);
	if (nzypix<0) {nzypix=0; return new byte[0];}
	byte zysect[]=new byte[nzypix];
	if (ifPre) {
	    readThePix(nzypix, zysect, true);
	    return zysect;
	}
	readThePix(nzypix, zysect, false);
	justGotZYsect=sectNum;
	return zysect;
    }

    /**
     * Buffer-filling ZY variant; the cached copy length is nzypix.
     */
    public byte[] getZYsect (int sectNum, byte zysect[]) {
	if (!ifOnLine) {return null;}
	if (readyZYsectNum==sectNum) {
	    int i; for (i=0;i<nzypix;i++) {zysect[i]=readyZYsect[i];} 
	    justGotZYsect=sectNum;
	    return zysect;
	}
	if (jumpZYsectNum==sectNum) {
	    int i; for (i=0;i<nzypix;i++) {zysect[i]=jumpZYsect[i];} 
	    justGotZYsect=sectNum;
	    return zysect;
	}
	writeAnInt(SENDSECTION, false);
	writeAnInt(ZYSECT, false);
	writeAnInt(sectNum, false);
	nzycols=readAnInt(false);nzyrows=readAnInt(false);
	nzypix=sectionPixels(nzycols, nzyrows);
	if (nzypix<0 || nzypix>zysect.length) {nzypix=0; return null;}
	readThePix(nzypix, zysect, false);
	justGotZYsect=sectNum;
	return zysect;
    }

    /**
     * Multiplies in long so that an overflow shows: 50000 x 50000 = 2500000000 exceeds
     * Integer.MAX_VALUE and gives -1, as do negative counts such as readAnInt's -1 or -2.
     */
    private int sectionPixels (int cols, int rows) {
	long npix=(long) cols*(long) rows;
	if (cols<0 || rows<0 || npix>Integer.MAX_VALUE) {
	    talk(chanName+"channel oops: got section size "+
		 cols+" x "+rows);
	    return -1;
	}
	return (int) npix;
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until npix bytes have
     * arrived; at end of stream or on an IOException it returns early, leaving the rest of buf as
     * it was.
     */
    private void readThePix (int npix, byte buf[], boolean ifPre) {
        DataInputStream ins=ifPre ? prein : in;
	int inread=0;
	while (inread<npix) {
	    int ntogo=npix-inread;
	    // read waits for bytes, and gives -1 once the server has closed the stream
	    int got=-1;
		try {got=ins.read(buf,inread
				      ,ntogo);}
		catch (IOException e) {talk(chanName+
					    "channel oops, got "+
					    "IOException while reading zy section");}
	    // got stays -1 after an IOException, so an error also ends the loop.
	    if (got<0) {return;}
	    inread+=got;
	}
    }

    /* This code permits something 
    like a "postcard" connection to the server:
    the bytes of an image are sent to the server 
    over the already established channel. */

    public void sendRasterToServer (int arrayType, int rasterCols,
		     int rasterRows, byte[] buf) {
	// The header is four integers on the main socket, then the raw bytes; no reply is read.
	writeAnInt(READBYTEARRAY, false);
	writeAnInt(arrayType, false);
	writeAnInt(rasterCols, false);
	writeAnInt(rasterRows, false);
	int npix=rasterCols*rasterRows;
	int nout=0;
	// Bytes are written in pieces of at most 67840; 100 x 1000 = 100000 bytes go out as 67840 and
	// then 32160.
	int nchunk=67840;
	while (nout<npix) {
	    if (nchunk>npix-nout) {nchunk=npix-nout;}
	    try {out.write(buf, nout, nchunk);}
	    catch (IOException e) {
		talk(chanName+"channel OOPS; "+
		"sendRasterToServer failed");
		return;
	    }
	    nout+=nchunk;
	}
    }
    static void talk(String message) {
	System.out.println(message);
    }
}
