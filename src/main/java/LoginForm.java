/*
 * Login screen that fills four server address fields from the record store and, on Go!, saves them
 * and starts a CommThread for the first. While it connects, the form shows only a running gauge;
 * if the connection fails, CommThread puts a fresh LoginForm on screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends Form implements CommandListener {

    private TextField SrvAddBox1 = new TextField("Server1 IP: ", "127.0.0.1",
        64, TextField.ANY);
    private TextField SrvAddBox2 = new TextField("Server2 IP: ", "127.0.0.1",
        64, TextField.ANY);
    private TextField SrvAddBox3 = new TextField("Server3 IP: ", "127.0.0.1",
        64, TextField.ANY);
    private TextField SrvAddBox4 = new TextField("Server4 IP: ", "127.0.0.1",
        64, TextField.ANY);

    private ImageItem Banner = null;
    private String sserver;
    private Gauge CntGauge = new Gauge("Connecting",false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
    private Command CmdGo = new Command("Go!", Command.SCREEN, 1);

    public LoginForm() {
        super("Login");
        try 
        {
            jbInit();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * The banner image must load for the fields to be added: an exception here ends jbInit, and
     * the constructor only prints it.
     */
    private void jbInit() throws Exception 
    {

        setCommandListener(this);
        addCommand(CmdGo);
        addCommand( new Command("Exit", Command.EXIT, 2) );

        Banner = new ImageItem(null, Image.createImage("/mypic.png"), Item.LAYOUT_CENTER, null);
        append(Banner);

        Tools.loadDB();
        sserver = Tools.getServer();
        // A '#' past index 0 means a list was saved; the "0" loadDB writes for an empty store, or
        // an empty string, falls to the defaults below.
        int pos = sserver.indexOf("#");
        if (pos > 0) {
          SrvAddBox1.setString(sserver.substring(0, pos));

          // Server2.
          sserver = sserver.substring(pos + 1, sserver.length());
          pos = sserver.indexOf("#");
          SrvAddBox2.setString(sserver.substring(0, pos));

         // Server3.
          sserver = sserver.substring(pos + 1, sserver.length());
          pos = sserver.indexOf("#");
          SrvAddBox3.setString(sserver.substring(0, pos));

          // Server4.
          sserver = sserver.substring(pos + 1, sserver.length());
          pos = sserver.indexOf("#");
          SrvAddBox4.setString(sserver.substring(0, pos));
        }
        else {
          SrvAddBox1.setString("127.0.0.1");
          SrvAddBox2.setString("127.0.0.1");
          SrvAddBox3.setString("127.0.0.1");
          SrvAddBox4.setString("127.0.0.1");
        }

        append(SrvAddBox1);
        append(SrvAddBox2);
        append(SrvAddBox3);
        append(SrvAddBox4);
}

    public void commandAction(Command command, Displayable displayable) {
         if (command.getCommandType()==Command.EXIT) 
             iViewer.quitApp();

         // Go! is removed so a second press cannot start another connection while the gauge runs.
         if(command == CmdGo) 
         {
             deleteAll();
             append(CntGauge);
             removeCommand(CmdGo);

             // Each field is followed by '#', the format that jbInit and CommThread's Turn methods
             // split on.
             Tools.setServer(SrvAddBox1.getString() + "#" + SrvAddBox2.getString() + "#" + SrvAddBox3.getString() + "#" + SrvAddBox4.getString() + "#");
             new CommThread(SrvAddBox1.getString(),SrvAddBox2.getString(),SrvAddBox3.getString(),
                SrvAddBox4.getString(),iViewer.FrameQueue).start();

         }
    }
}
