/*
 * Full-screen view of incoming frames. A JpgShow thread takes each Picture from the shared queue,
 * decodes it into an Image and asks for a repaint, and paint draws the newest image centred. Its
 * commands go to the CommThread it was built with, whose Turn methods may replace this canvas; the
 * old JpgShow then passes frames on and stops.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MonitoringCanvas extends Canvas implements CommandListener {

    /**
     * Three slots, but the rotation in JpgShow keeps at most one image: the filled slot is cleared
     * before the index moves on.
     */
    private Image[] CurFrame = new Image[3];
    private Queue FrameQueue = null;
    private Command Exit = new Command("Exit", Command.EXIT, 1);
    private Command Turn1Cmd = new Command("Turn 1#", Command.SCREEN, 3);
    private Command Turn2Cmd = new Command("Turn 2#", Command.SCREEN, 3);
    private Command Turn3Cmd = new Command("Turn 3#", Command.SCREEN, 3);
    private Command Turn4Cmd = new Command("Turn 4#", Command.SCREEN, 3);
    private CommThread CommunicateThread = null;
    /**
     * Screen size captured once at construction and used as the drawing centre.
     */
    private int Height = 0;
    private int Width = 0;
    private int ncurrent = 0;

    public MonitoringCanvas(CommThread cm, Queue q) {
        CommunicateThread = cm;
        FrameQueue = q;
        Height = this.getHeight();
        Width = this.getWidth();
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {

        setCommandListener(this);
        addCommand(Exit);
        addCommand(Turn1Cmd);
        addCommand(Turn2Cmd);
        addCommand(Turn3Cmd);
        addCommand(Turn4Cmd);
        CurFrame[0] = null;
        CurFrame[1] = null;
        CurFrame[2] = null;
        new JpgShow(this).start();
    }

    public static class JpgShow extends Thread {
        final MonitoringCanvas outer;
        public JpgShow(MonitoringCanvas canvas) {
            outer = canvas;
        }

        public void run() {
            while (true) {
                Picture current = (Picture) outer.FrameQueue.get();
                // A canvas replaced after a Turn hands the frame on to the one now shown and stops.
                MonitoringCanvas shown = iViewer.instance == null ? null : iViewer.instance.MonCanvas;
                if (shown != null && shown != outer) {
                    outer.FrameQueue.put(current);
                    return;
                }

                // Example: with slot 0 filled, it is cleared, ncurrent becomes 1 and the new frame
                // is decoded into slot 1, which paint then reads.
                if(outer.CurFrame[outer.ncurrent] != null) 
                {
                    outer.CurFrame[outer.ncurrent] = null;
                    outer.ncurrent = (outer.ncurrent+1)%3;
                    System.gc();
                }
                try {
                    // Only the first len bytes of the reused buffer form this frame; the rest is
                    // left from earlier frames.
                    outer.CurFrame[outer.ncurrent] = Image.createImage(
                        current.framepic, 0, current.len);
                }
                catch (IllegalArgumentException e) {
                    // A frame that does not decode is dropped, and the next one is shown.
                    e.printStackTrace();
                }
                outer.repaint();
            }
        }
    }

  /**
   * Exit closes the session and quits through sendShutDown; the commands are removed afterwards.
   */
  public void commandAction(Command command, Displayable displayable) {

    if (command.getCommandType() == Command.EXIT) {
      CommunicateThread.sendShutDown();
      removeCommand(Exit);
      removeCommand(Turn1Cmd);
      removeCommand(Turn2Cmd);
      removeCommand(Turn3Cmd);
      removeCommand(Turn4Cmd);
    }

    // Each Turn command asks the current CommThread to switch to the matching stored server.
    if (command == Turn1Cmd) 
    {
      CommunicateThread.sendTurn1();
    }

    if (command == Turn2Cmd)
    {
      CommunicateThread.sendTurn2();
    }

    if (command == Turn3Cmd)
    {
      CommunicateThread.sendTurn3();
    }

    if (command == Turn4Cmd)
    {
      CommunicateThread.sendTurn4();
    }
  }


    protected void paint(Graphics g) {

        // Read once, because JpgShow may clear the slot while this runs.
        Image frame = CurFrame[ncurrent];
        if(frame != null) {

            g.drawImage(frame,
                    Width/2, Height/2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

}
