package cyvitix;

import java.net.Socket;

/**
   Tries to connect to one address of a subnet and reports
   a connection to FindServerPortOnSubnet.
*/
class IPProbe implements Runnable {

   String tryThisIp;//set at construction time
   int portNum = 0;//set at construction time
   Thread proberThread = null;
   int itry;
   
   FindServerPortOnSubnet parent;

   public IPProbe (int itry, int portNum, String iprefix, FindServerPortOnSubnet parent) {
      this.portNum = portNum;
      this.itry = itry;
      // itry is appended as decimal text, so iprefix must already end with the separator.
      this.tryThisIp = iprefix + itry;
      this.parent = parent;
   }/*endconstruct*/

   public void start() {

     // Repeat calls do not start a second thread.
     if (proberThread == null) {
          proberThread = new Thread (this);
          proberThread.start();
     }//endif
   }//endmethod start

   public void stop() {
        if (proberThread!=null) {
           proberThread.stop();
        }//endif
   }//end stop
   

   public void run() {
     Socket ss;
     try {
        // Blocks until the connection succeeds or fails. Any failure is dropped without reporting
        // to the parent; on success the open socket is handed to the parent.
        ss = new Socket (tryThisIp, portNum);
        
        talk ("");
        talk ("Made connection on <"+tryThisIp+">");
        talk ("");
        parent.gotAServerConnection (tryThisIp, ss);
     } catch (Exception e) {
     }/*endtry*/
     
     stop();
   }
  
   static void talk (String p) {
        System.out.println (p);
    }

}//end class IPProbe
