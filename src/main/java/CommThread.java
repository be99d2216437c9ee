/*
 * Holds one socket session with a frame server on port 6600. run connects, starts a sendThread
 * poller, switches the display to monitoring, then reads header bytes. Each 'X' message is read
 * into one of three reused Picture buffers and put on the shared queue that MonitoringCanvas
 * drains. An 'E' message closes the session and quits. The poller shares dos, bReadNow,
 * nRequestWay, nAdvise and the queue with the reader, and the sendTurn methods either speed up
 * polling or hand over to a new CommThread for another stored server.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Display;

public final class CommThread extends Thread {

  private SocketConnection sc = null;
  private DataInputStream dis = null;
  /**
   * Shared with sendThread, which returns as soon as it sees this null, so each close path nulls
   * it.
   */
  private DataOutputStream dos = null;

  private String SrvAdd = null;
  private Queue FrameQueue;

  private String ip1 = null;
  private String ip2 = null;
  private String ip3 = null;
  private String ip4 = null;

  private int bReadNow = 0;
  private int ncurrent = 0;
  /**
   * The three buffers are reused for every frame, so a queued Picture in slot k is only
   * overwritten after reads into k+1 and k+2 (mod 3).
   */
  private Picture[] mPictureStore = new Picture[3];
  
  private String sserver = null;

  private int nRequestWay = 0; //0: send 'B' every 2000ms. 1: send 'A' every 200ms.
  private int nAdvise = 0;
  private int nFirstAllocMemory = 0;


  /**
   * Only SrvIP1 goes into the URL, so the first argument picks the server; the thread runs at
   * minimum priority.
   */
  public CommThread(String SrvIP1,String SrvIP2,

			    String SrvIP3,String SrvIP4, Queue q)
{
    setPriority(Thread.MIN_PRIORITY);
    SrvAdd = "socket://" + SrvIP1 + ":6600";
    FrameQueue = q;
	if (nFirstAllocMemory==0)
	{
		if (mPictureStore[0] !=null)
			mPictureStore[0]  = null;
        if (mPictureStore[1] !=null)
			mPictureStore[1]  = null;
        if (mPictureStore[2] !=null)
			mPictureStore[2]  = null;
		System.gc();
        mPictureStore[0] = new Picture(18000);
        mPictureStore[1] = new Picture(18000);
        mPictureStore[2] = new Picture(18000);
        nFirstAllocMemory = 1;
	}
    
  }

    public void run() {
        try {
         

            // Any failure to connect, or a lost connection, lands in the catch below.
            sc = (SocketConnection) Connector.open(SrvAdd);
            if (sc == null) {
              return;
            }

            dis = sc.openDataInputStream();
            dos = sc.openDataOutputStream();
            
            new sendThread(this).start();
            iViewer.instance.navigateToMonitoringMode(this);
            // Ends when dis is nulled by an 'E' message; a close from sendShutDown or a Turn ends
            // it through the catch when the read fails.
            while (dis != null) {
                parseHeader(dis.readByte());
            }
        }
        catch(Exception ex) 
        {
            ex.printStackTrace();
            // Closes whatever is open; nulling dos ends the poller.
            try {
              if (dis != null) {
                dis.close();
              }
              if (dos != null) {
                dos.close();
              }
              if (sc != null) {
                sc.close();
              }
            }
            catch (IOException e) {}
            dis = null;
            dos = null;
            sc = null;
            // A failed connect from the login form gives the form back, with Go!, to try again.
            if (iViewer.instance != null && iViewer.instance.MonCanvas == null
                && Display.getDisplay(iViewer.instance).getCurrent() == iViewer.instance.LogForm) {
              iViewer.instance.LogForm = new LoginForm();
              Display.getDisplay(iViewer.instance).setCurrent(iViewer.instance.LogForm);
            }
        }
  }

    /**
     * Dispatches one header byte: 'X' starts a frame, 'E' ends the session, and any other byte is
     * skipped so the next byte read is taken as a new header.
     */
    private void parseHeader(byte header) throws IOException, InterruptedException {
        switch (header) {
        case 'X':
          readFramesToQueue();
          break;
        case 'E':
          dis.close();
          dos.close();
          sc.close();
          dis = null;
          dos = null;
          iViewer.quitApp();
          break;
        }
  }

    /**
     * Reads one frame after its 'X': a 4-byte big-endian length, that many body bytes, then one
     * end byte. For example, length 5 followed by 5 bytes and 'L' sets the current buffer's len to
     * 5 and queues it; a length of 0 or 18000 returns at once.
     */
    private void readFramesToQueue() throws IOException, InterruptedException {
        try
        {
            int FrameLen = dis.readInt();
            if ((FrameLen <= 0) || (FrameLen>=18000)) return;

          bReadNow = 1;
            mPictureStore[ncurrent].len = FrameLen;
            for (int pos = 0; pos < mPictureStore[ncurrent].len; ++pos) 
            {
                mPictureStore[ncurrent].framepic[pos] = dis.readByte();
            }
            byte end = dis.readByte();
            // The end byte must be 'L' for the frame to be queued; otherwise the buffer is still
            // advanced past and its contents dropped.
            if (end=='L')
                FrameQueue.put(mPictureStore[ncurrent]);
          ncurrent = (ncurrent+1)%3;
          bReadNow = 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
  }

  /**
   * Ends the session from the canvas's Exit command: the streams close, nulling dos stops the
   * poller, then the app quits.
   */
  void sendShutDown() {
    try {
      if (dis != null) {
        dis.close();
      }
      if (dos != null) {
        dos.close();
      }
      if (sc != null) {
        sc.close();
      }
      dis = null;
      dos = null;
      sc = null;
      iViewer.quitApp();
    }
    catch (IOException e) {}
  }

  /**
   * Switches to the first stored server. It reloads the string LoginForm saved, of the form
   * a#b#c#d#, and cuts it at each '#' into ip1 to ip4; a string that does not start with a
   * nonempty field, such as the "0" loadDB stores when nothing was saved, does nothing.
   */
  void sendTurn1() {
    Tools.loadDB();
    sserver = Tools.getServer();
    int pos = sserver.indexOf("#");
    if (pos > 0) {
      ip1 = sserver.substring(0, pos);
      sserver = sserver.substring(pos + 1, sserver.length());
      pos = sserver.indexOf("#");
      ip2 = sserver.substring(0, pos);
      sserver = sserver.substring(pos + 1, sserver.length());
      pos = sserver.indexOf("#");
      ip3 = sserver.substring(0, pos);
      sserver = sserver.substring(pos + 1, sserver.length());
      pos = sserver.indexOf("#");
      ip4 = sserver.substring(0, pos);
      bReadNow = 0;
      // Already connected to that server: poll fast with 'A' every 200 ms and restart the advise
      // count.
      if (SrvAdd.equals("socket://" + ip1 + ":6600")) {
        nRequestWay = 1;
        nAdvise = 0;
      }
      else {
        // Closing the streams ends this session: the old poller returns on the null dos, and when
        // run's read fails its catch skips the login form because a canvas is already set.
        try {
          nRequestWay = 0;
          nAdvise = 0;
          if (dos != null) {
            dos.close();
            dos = null;
          }
          if (dis != null) {
            dis.close();
            dis = null;
          }
          if (sc != null) {
            sc.close();
            sc = null;
          }
        }
        catch (IOException e) {}
        // The new thread connects to ip1 and, once its streams are open, replaces the canvas
        // through navigateToMonitoringMode.
        new CommThread(ip1, ip2, ip3, ip4, FrameQueue).start();
      }
    }
  }

  /**
   * Same steps as sendTurn1, for the second stored server.
   */
  void sendTurn2() {

    Tools.loadDB();
    sserver = Tools.getServer();
    int pos = sserver.indexOf("#");
    if (pos > 0) {
      ip1 = sserver.substring(0, pos);
      sserver = sserver.substring(pos + 1, sserver.length());
      pos = sserver.indexOf("#");
      ip2 = sserver.substring(0, pos);
      sserver = sserver.substring(pos + 1, sserver.length());
      pos = sserver.indexOf("#");
      ip3 = sserver.substring(0, pos);
      sserver = sserver.substring(pos + 1, sserver.length());
      pos = sserver.indexOf("#");
      ip4 = sserver.substring(0, pos);
      bReadNow = 0;
      if (SrvAdd.equals("socket://" + ip2 + ":6600")) {
        nRequestWay = 1;
        nAdvise = 0;
      }
      else {
        try {
          nRequestWay = 0;
          nAdvise = 0;
          if (dos != null) {
            dos.close();
            dos = null;
          }
          if (dis != null) {
            dis.close();
            dis = null;
          }
          if (sc != null) {
            sc.close();
            sc = null;
          }
        }
        catch (IOException e) {}
        new CommThread(ip2, ip1, ip3, ip4, FrameQueue).start();
      }
    }
  }

  /**
   * Same steps as sendTurn1, for the third stored server.
   */
  void sendTurn3() {

    Tools.loadDB();
    sserver = Tools.getServer();
    int pos = sserver.indexOf("#");
    if (pos > 0) {
      ip1 = sserver.substring(0, pos);
      sserver = sserver.substring(pos + 1, sserver.length());
      pos = sserver.indexOf("#");
      ip2 = sserver.substring(0, pos);
      sserver = sserver.substring(pos + 1, sserver.length());
      pos = sserver.indexOf("#");
      ip3 = sserver.substring(0, pos);
      sserver = sserver.substring(pos + 1, sserver.length());
      pos = sserver.indexOf("#");
      ip4 = sserver.substring(0, pos);
      bReadNow = 0;
      if (SrvAdd.equals("socket://" + ip3 + ":6600")) {
        nRequestWay = 1;
        nAdvise = 0;
      }
      else {
        try {
          nRequestWay = 0;
          nAdvise = 0;
          if (dos != null) {
            dos.close();
            dos = null;
          }
          if (dis != null) {
            dis.close();
            dis = null;
          }
          if (sc != null) {
            sc.close();
            sc = null;
          }
        }
        catch (IOException e) {}
        new CommThread(ip3, ip2, ip3, ip4, FrameQueue).start();
      }
    }
  }

  /**
   * Same steps as sendTurn1, for the fourth stored server.
   */
  void sendTurn4() {

    Tools.loadDB();
    sserver = Tools.getServer();
    int pos = sserver.indexOf("#");
    if (pos > 0) {
      ip1 = sserver.substring(0, pos);
      sserver = sserver.substring(pos + 1, sserver.length());
      pos = sserver.indexOf("#");
      ip2 = sserver.substring(0, pos);
      sserver = sserver.substring(pos + 1, sserver.length());
      pos = sserver.indexOf("#");
      ip3 = sserver.substring(0, pos);
      sserver = sserver.substring(pos + 1, sserver.length());
      pos = sserver.indexOf("#");
      ip4 = sserver.substring(0, pos);
      bReadNow = 0;
      if (SrvAdd.equals("socket://" + ip4 + ":6600")) {
        nRequestWay = 1;
        nAdvise = 0;
      }
      else {
        try {
          nRequestWay = 0;
          nAdvise = 0;
          if (dos != null) {
            dos.close();
            dos = null;
          }
          if (dis != null) {
            dis.close();
            dis = null;
          }
          if (sc != null) {
            sc.close();
            sc = null;
          }
        }
        catch (IOException e) {}
        new CommThread(ip4, ip2, ip3, ip4, FrameQueue).start();
      }
    }
  }


  /**
   * Request poller for one session, reading the outer thread's fields directly; it loops until it
   * sees dos as null.
   */
  private static  class sendThread extends Thread
  {
     final CommThread outer;
    public sendThread(CommThread thread)
    {
       outer = thread;
    }

    public void run()
    {
      while(true)
      {
             try
             {
                if (outer.dos == null) return;
                if (outer.nRequestWay == 0)
                {
                  // A request goes out only while no frame body is being read and the queue is
                  // empty, so no request is sent while frames still wait to be shown.
                  if ((outer.bReadNow != 1) && (outer.FrameQueue.size()<=0)) {
                    outer.dos.writeByte('B');
                    outer.dos.flush();
                  }
                }
                else if (outer.nRequestWay == 1)
                {
                  if ((outer.bReadNow != 1) && (outer.FrameQueue.size()<=0)) {
                    outer.dos.writeByte('A');
                    outer.dos.flush();
                  }
                }

             }
             catch (IOException e)
             {
             }

             try
             {
                 // In way 0 each 2000 ms wait raises nAdvise; the third raises it to 3, past 2, so
                 // after about 6 seconds of 'B' requests the poller switches to 'A' every 200 ms.
                 if (outer.nRequestWay == 0)
                 {
                   Thread.sleep(2000); //Wait for 2000ms to send 'B'
                  outer.nAdvise++;
                  if (outer.nAdvise > 2) {
                    outer.nRequestWay = 1;
                    outer.nAdvise = 0;
                  }
                 }
                 else
                 {
                     Thread.sleep(200); //Wait for 200ms to send 'A'
                 }
             }
             catch (Exception e)
             {
             }
      }//end while(true)
    }
  }


}
