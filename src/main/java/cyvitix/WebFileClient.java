/*
 * Connects over TCP to a file server on port 7600 and uploads byte or RGB raster arrays to be
 * stored under a name. Every integer on the wire, commands and lengths alike, goes as five bytes:
 * a sign byte, then a four-byte big-endian magnitude, written through encodeIntAs5Bytes and read
 * back by readAnInt. The constructor opens the socket and runs a handshake, so in and out must
 * exist before any send. Each upload writes a command, lengths, name and data, then blocks until
 * the server echoes the command.
 */
package cyvitix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class WebFileClient {

    int ncols=1,nrows=1,nsects=1;
    int nxycols,nxyrows,nxypix;
    int nxzcols,nxzrows,nxzpix;
    int nzycols,nzyrows,nzypix;
    DataInputStream  in,prein;
    DataOutputStream out,preout;
    
    static final int GEOFXCEPT=-2;    
	static final int GIOEXCEPT=-1;
    static final int READFILEARRAY=6;
    static final int STOPALLTRANSACTORS_RESTART=7;
	static final int GTERMINATE=10;
    
    Socket s=null;
    String goodIP=null;
        
    int portNum=-1;
    boolean ifOnLine=false;
    
    Thread lookAhead=null;
    
    int ifRGB=0;
    String chanName=" red ";

    int readyXYsectNum=-1,readyXZsectNum=-1,readyZYsectNum=-1;
    
    int jumpXYsectNum=-1,jumpXZsectNum=-1,jumpZYsectNum=-1;

    int     justGotXYsect=-1,justGotXZsect=-1,justGotZYsect=-1;
    
    byte[] readyXYsect,readyXZsect,readyZYsect;
    
    byte[] jumpXYsect,jumpXZsect,jumpZYsect;
    
    SectionNavigator jumper;
    
    int cacheLevel=-777,previousCacheLevel=2;
    
	public WebFileClient(String hostname) 
    throws Exception {
         
    	int theFilePort=7600;
		
		portNum=theFilePort;

		// First tries the resolved address, then falls back to letting Socket resolve the name
		// itself. makeInAndOut catches its own errors, so ifOnLine turns true once a socket is
		// created, whether or not the handshake reply matched.
		if(hostname!=null) {
			try {
				InetAddress address = InetAddress.getByName(hostname);
				talk("getByName returns <"+address+">");
				s=new Socket(address,portNum);
				makeInAndOut();
				ifOnLine=true;
			}
			catch(Exception e){ talk(" InetAddress.getByName("+hostname+") threw "+e); }
			
			if(!ifOnLine) {
				try {
					s = new Socket(hostname,portNum);
					makeInAndOut();
					ifOnLine=true;
				} catch(Exception e) { talk(chanName+"client attempt to create socket threw "+e); }
			}
		} else { talk("Failed to open a webFileServer  socket"); }
    }
    
    public void sepuku() {
        if(s!=null){
	    try{ in.close();  out.close();  s.close();
	    }catch(Exception e){}
        }
    }

    private void sleeper(int howLong) {
        try{
	    Thread.sleep(howLong);
        }catch(InterruptedException e){}
    }

    /**
     * Wraps the socket streams, then sends STOPALLTRANSACTORS_RESTART and blocks in readAnInt
     * until the server answers. Only an echo of the same code counts as success; anything else,
     * including an error sentinel, is just printed.
     */
    private void makeInAndOut() {
        try  {  out = new DataOutputStream(s.getOutputStream());  out.flush();  }
        catch(Exception e){ talk("making out threw this exception "+e);   }
        try  {  in  =  new  DataInputStream(s.getInputStream());  }
        catch(Exception e){  talk("making in threw this exception "+e);   }
        try{ out.write(encodeIntAs5Bytes(STOPALLTRANSACTORS_RESTART)); 
        } catch(IOException e){ talk(chanName+"channel oops: got ioException writing an int"); }
        if(readAnInt()==STOPALLTRANSACTORS_RESTART)   talk("terminateAllTransactorssButThis() worked");
        else                       talk(   "terminateAllTransactorssButThis()  failed");
    }


    /**
     * Byte 0 holds the sign (1 for zero or positive, 255 for negative) and bytes 1 to 4 hold the
     * magnitude, most significant first. For 300, the remainder 44 goes into byte 4 and 1 into
     * byte 3, giving 1,0,0,1,44.
     */
    private byte[] encodeIntAs5Bytes(int theInt) {
        byte[] byts=new byte[5];
        int quot,rem;
        if(theInt>=0){ byts[0]=(byte)1; }
        else         { byts[0]=(byte)255;   theInt=(-theInt);  }
        for(int ii=0;ii<4;ii++) {
            quot=theInt/256;
            rem=theInt-256*quot;
            theInt=quot;
            // Remainders over 127 are shifted into the signed byte range so the cast keeps the
            // same bit pattern, e.g. 200 is stored as -56.
            if(rem>127)  rem=rem-256;
            byts[4-ii]=(byte)rem;
        }
        return byts;
    }

    private int decodeIntFrom5Bytes(byte[] the5Bytes) {
        int theInt=0,ibyte;
        for(int ii=0;ii<4;ii++) {  
            // Bytes come back signed, so negatives get 256 added to recover 0 to 255. Any negative
            // sign byte, such as 255, negates the result.
            if((ibyte=the5Bytes[ii+1])<0)  ibyte+=256;
            theInt=256*theInt+ibyte;
        }
        if(the5Bytes[0]<0)  return -theInt;
        else                return  theInt;
    }


    private void writeAnInt(int theInt) {
        try{ out.write(encodeIntAs5Bytes(theInt)); 
        } catch(IOException e){ talk(chanName+"channel oops: got ioException writing an int"); }
    }

    private int bytesAvailable() {
        int avail=0;
        try{ avail=in.available();
        } catch(IOException e){ }
        return avail;
    }

    private void waitForEnoughBytes(int howManyBytes) {
        while(bytesAvailable()<howManyBytes){
            try{ Thread.currentThread();    Thread.sleep(20);
            } catch(InterruptedException e){ }
        }
    }    

    /**
     * Blocks until five bytes have come. Returns GEOFXCEPT when the server closes the stream
     * first, GIOEXCEPT on other stream errors.
     */
    private int readAnInt() {
        byte[] in5=new byte[5];
        try{ in.readFully(in5);
	}   
	catch(EOFException  e) {  return GEOFXCEPT; }
	catch(IOException  e) {  return GIOEXCEPT;  }
        return decodeIntFrom5Bytes(in5);
    }

// The following 2 functions ship an rgb raster (or raw bytes) to the server, to be stored under fileName.
    
    public void sendFileToServer(String fileName,int[] theInts,int nints) {
		// Each pixel becomes three bytes, red, green and blue, taken from bits 16-23, 8-15 and
		// 0-7, and the top byte is dropped: 0x00FF8040 gives 255,128,64. Only the first nints
		// entries are read.
		int nbytes=3*nints,ibt=0,jj,rgb,red,green,blue;
        byte[] theBytes=new byte[nbytes];
    	for(jj=0;jj<nints;jj++){
            rgb=theInts[jj];  
			blue=rgb&255;	 	green=(rgb>>8)&255;   	    red=rgb>>16&255;
            theBytes[ibt] =(byte)red;    ibt++;
            theBytes[ibt] =(byte)green;  ibt++;
            theBytes[ibt] =(byte)blue;   ibt++;
        }    
		sendFileToServer(fileName,theBytes,nbytes);
	}
			
    /**
     * The header goes as READFILEARRAY, byte count, name length, then the name, one byte per char
     * taken from its low eight bits. Data follows in chunks of at most 67840 bytes, e.g. 150000
     * goes as 67840, 67840, 14320. A write failure returns at once without waiting for the echo.
     */
    public void sendFileToServer(String fileName,byte[] theBytes,int nbytes) {
		int ncopy=0,nchunk=67840;
		byte[] bytesOfName;
		int nameLength;
		writeAnInt(READFILEARRAY);
		writeAnInt(nbytes);
		nameLength=fileName.length();
		bytesOfName=new byte[nameLength];
		fileName.getBytes(0,nameLength,bytesOfName,0);
		writeAnInt(nameLength);
    	try{ out.write(bytesOfName,0,nameLength);    
        } catch(IOException e){ 
            talk(chanName+"channel OOPS; sendRasterToServer failed"); return;}
		while (ncopy<nbytes){
			if(nchunk>(nbytes-ncopy))  nchunk=nbytes-ncopy;
			try{ out.write(theBytes,ncopy,nchunk); ncopy+=nchunk;
			} catch(IOException e){ 
				talk(chanName+"channel OOPS; sendRasterToServer failed"); return;}
		}
		// Blocks until the server sends READFILEARRAY back as its acknowledgement.
		if(readAnInt()!=READFILEARRAY) talk("Something is wrong with the webFileServer");
    }

    static void talk(String text) {   System.out.println(text);   }
    
}
