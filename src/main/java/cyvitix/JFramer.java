/*
 * Handles file chores for a Swing frame: a load dialog that returns a directory, opening a
 * RandomAccessFile read-only or read-write, reading a whole file into bytes, closing, and renaming
 * after a writability check. Failures are printed through talk and reported as a null or false
 * return instead of an exception, so callers must check every result.
 */
package cyvitix;

import java.awt.FileDialog;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;

// class to handle file open, close etc

class JFramer extends JFrame {

   /**
    * Blocks until the user chooses, because a FileDialog is modal, then returns only the directory
    * part of the choice and drops the file name.
    */
   public String getDir(String prompt) {
    FileDialog getAFile = new FileDialog(this, prompt, FileDialog.LOAD);
    getAFile.show();
    return getAFile.getDirectory();
   }
   
  
  
   public RandomAccessFile openReadWriteFile(String filename) {
    if (filename == null) { 
      talk("bad file name");
      return null;
    }
    RandomAccessFile inoutfile;
    // Mode rw creates the file when it does not exist, so this also makes new files.
    try { inoutfile = new RandomAccessFile(filename, "rw"); }
    catch (FileNotFoundException e) { 
      talk("openReadWriteFile(" + filename +") failed -- file not found");
      return null;
    }
    catch (IOException e) { 
      talk("openReadWriteFile(" + filename +") failed IOexception" + e);
      return null;
    }
    
    try { inoutfile.seek(0); }
    catch (IOException e) {}
    return inoutfile;
  }
  
  public RandomAccessFile openReadFile(String filename) {
    if (filename == null) { 
      talk("bad file name");
      return null;
    }
    RandomAccessFile inoutfile;
    try { inoutfile = new RandomAccessFile(filename, "r"); }
    catch (FileNotFoundException e) { 
      talk("openReadWriteFile(" + filename +") failed -- file not found");
      return null;
    }
    catch (IOException e) { 
      talk("openReadWriteFile(" + filename +") failed IOexception" + e);
      return null;
    }
    
    try { inoutfile.seek(0); }
    catch (IOException e) {}
    return inoutfile;
  }
  
  public File aPlainFile(String filename) {
    if (filename == null) { 
      talk("bad file name");
      return null;
    }
    File inoutfile;
    try { inoutfile = new File(filename); }
    catch (NullPointerException e) { 
      talk("aPlainFile(" + filename +") failed -- file not found");
      return null;
    }
    
    return inoutfile;
  }
  
  public byte[] readTheFile(RandomAccessFile inoutfile) {
    int nbytes = 0;
    // The length is cast to int and the whole file is read into one array of that size; an empty
    // file yields null rather than an empty array.
    try {  nbytes = (int) inoutfile.length(); }
    catch (IOException e) {
      talk("Got bad length() IOException: " + e);
      return null;
    }  
    if (nbytes == 0) return null;
    byte[] theBytes = new byte[nbytes];
    try { inoutfile.read(theBytes); }
    catch (IOException e) { 
      talk("Got RandomAccessFile IOException: " + e);
      return null;
    }
    // Rewinding lets the caller read the same file again; a failed rewind is only reported, and
    // the bytes are still returned.
    try { inoutfile.seek(0); }
    catch (IOException e) { talk("bad seek to beginning of e in readTheFile()"); }
    
    return theBytes;
  }
  
  
  /**
   * Opening the new path in rw mode tests that it can be written. If that open fails, the rename
   * is not tried and false is returned. A file the open created is removed again, since some
   * platforms refuse to rename onto an existing file.
   */
  public boolean renameFile(File orig, String newFullPathName) {
    File target = new File(newFullPathName);
    // Taken before the open, because opening in rw mode creates the file and would make it always
    // look present.
    boolean existed = target.exists();
    RandomAccessFile theFile = openReadWriteFile(newFullPathName);
    if (theFile != null) { 
      closeOutputFile(theFile);
      if (!existed) target.delete();
      return orig.renameTo(target);
    } 
    return false; 
  }
  
  public void closeOutputFile(RandomAccessFile inoutf) {
      // A failed close is only printed, never rethrown.
      try { inoutf.close(); } catch (IOException e) { talk("closeOutputFile(" + inoutf + ") failed ???"); }
    }
  
    private void talk(String message) {
        System.out.println(message);
    }
    
}
