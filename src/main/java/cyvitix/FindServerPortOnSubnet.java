package cyvitix;

import java.net.Socket;

/**
 * Probes addresses iprefix+0..255 on portNum in parallel threads. A success fills the parent's
 * goodIP and s.
 */
class FindServerPortOnSubnet {
    IPProbe[] theProbes;
    String iprefix = "";
    int portNum = -1;
    int waitForProbesToStop = 100;
    String unt = "untested";
    String failed = "fail";
    int waitCount = 10;
    sectionConsumerClient parent = null;
    
    public void sepuku() { }
    
    public FindServerPortOnSubnet(int portNum, String iprefix, sectionConsumerClient parent) {
        theProbes = new IPProbe[256];
        this.parent = parent;
        this.iprefix = iprefix;
        this.portNum = portNum;
    }
    
    /**
     * Called from probe threads, one at a time. The first success is kept, and a later one's
     * socket is closed.
     */
    public synchronized void gotAServerConnection(String theIP, Socket ss) {
        if (parent.s != null) { try { ss.close(); } catch (Exception e) {} return; }
        parent.goodIP = theIP;
        parent.s = ss;
    }
    
    /**
     * Requires all 256 probes to exist, as snoop creates them. Afterwards the array is empty until
     * the next snoop.
     */
    private void stopAllThreads() {
        for (int i=0; i<256; i++) {
            theProbes[i].stop();
            theProbes[i].parent = null;
            theProbes[i] = null;
        }

    }
    
    /* returns true if successful, false if not. If successful, sectionConsumerClient parent gets s and goodIP
     */
    public boolean snoop() {
        // After the 500 ms wait, the loop sleeps 300 ms for waitCount 9 down to 2. That is 8
        // sleeps, about 2.4 s more, before giving up.
        waitCount = 9;
        for (int i=0; i<256; i++) theProbes[i] = new IPProbe(i, portNum, iprefix, this);

        try { Thread.sleep(300);} catch(InterruptedException ie) {}

        for (int i=255; i>=0; i--) theProbes[i].start();

        try { Thread.sleep(500);} catch(InterruptedException ie) {}
        // s will be set up in some other thread so we must wait for it
        while (parent.s==null) {
            talk("waitCount = "+waitCount);
            if (waitCount<=1) {
                stopAllThreads();
                talk("Apparently no server port opened");
                return false;
            }
            --waitCount;
            try { Thread.sleep(300);} catch(InterruptedException ie) {}
        }

        talk("FindServerPortOnSubnet returns socket on IP="+parent.goodIP);
        stopAllThreads();
        return true;
    }

    static void talk(String p) { System.out.println(p); }
}
