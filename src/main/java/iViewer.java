/*
 * MIDlet entry point: keeps a static instance and one frame queue shared by every CommThread and
 * canvas, starts on the login form, and is switched to a new MonitoringCanvas by each CommThread
 * that connects.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iViewer  extends MIDlet 
{
    static iViewer instance;
    static Queue FrameQueue = new Queue();

    LoginForm LogForm = new LoginForm();
    MonitoringCanvas MonCanvas = null;

    public iViewer() 
    {
        instance = this;
    }

    protected void destroyApp(boolean unconditional) 
    {
    }

    protected void pauseApp() 
    {
    }

    protected void startApp() throws MIDletStateChangeException 
    {
       Display.getDisplay(this).setCurrent(LogForm);
    }

    /**
     * instance is nulled last, and the display threads check it for null before using it.
     */
    public static void quitApp() 
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    void navigateToMonitoringMode(CommThread cm)
    {
        // Cleared first, so the new canvas' display thread is not taken for a replaced one's.
        MonCanvas = null;
        MonCanvas = new MonitoringCanvas(cm, FrameQueue);
        Display.getDisplay(this).setCurrent(MonCanvas);
    }

}
