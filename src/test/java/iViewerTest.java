/*
 * Drives the iViewer MIDlet headless inside MicroEmulator: each test launches it, presses its
 * commands through the emulator's display access, and checks screens and private fields read by
 * reflection. Frames come from FrameServer threads bound to port 6600 on loopback addresses; they
 * are kept in servers so that stop can close them. Checks that depend on network traffic go
 * through await, which polls a condition instead of asserting at once. The commands and press
 * helpers reach the MIDlet through iViewer.instance, so they work only while it is running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the real MIDlet in-process the way MicroEmulator hosts it, with frames from the stand-in
 * server in stubs/ on loopback addresses.
 */
public class iViewerTest {

    /**
     * Read from src/test/resources relative to the working directory when the class loads; the
     * tests expect these to decode as 40x30, 20x10 and 30x50 images.
     */
    static final byte[] RED = image("red40x30.png");
    static final byte[] BLUE = image("blue20x10.png");
    static final byte[] GREEN = image("green30x50.png");

    /**
     * Every server a test starts, so that stop closes each one and the next test can bind port
     * 6600 on the same address again.
     */
    private final List<FrameServer> servers = new ArrayList<>();

    @Before
    public void start() {
        // The login form may not be current yet when main returns, hence the poll.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "iViewer"});
        await("the login form", () -> current() instanceof LoginForm);
    }

    @After
    public void stop() throws IOException {
        // Tests that already quit leave instance null, and press would then ask the emulator about
        // a null MIDlet.
        if (iViewer.instance != null) {
            press("Exit");
        }
        for (FrameServer server : servers) {
            server.close();
        }
    }

    @Test
    public void startShowsLoginFormWithDefaults() {
        Form form = (Form) current();
        assertTrue(form.get(0) instanceof ImageItem);
        // The image item plus four address boxes, numbered 1 to 4.
        assertEquals(5, form.size());
        for (int i = 1; i <= 4; i++) {
            TextField box = (TextField) form.get(i);
            assertEquals("Server" + i + " IP: ", box.getLabel());
            assertEquals("127.0.0.1", box.getString());
        }
        List<String> labels = new ArrayList<>();
        for (Command command : commands()) {
            labels.add(command.getLabel());
        }
        assertEquals(Arrays.asList("Go!", "Exit"), labels);
    }

    @Test
    public void loginFormFillsRememberedAddresses() {
        // Addresses are stored '#'-separated, each followed by '#', so box i expects the i-th
        // letter: box 2 gets "b".
        Tools.setServer("a#b#c#d#");
        Form form = new LoginForm();
        for (int i = 1; i <= 4; i++) {
            assertEquals("abcd".substring(i - 1, i), ((TextField) form.get(i)).getString());
        }
    }

    @Test
    public void exitOnLoginFormQuits() {
        press("Exit");
        // Exit is expected to take effect before commandAction returns, since this is asserted
        // without waiting.
        assertNull(iViewer.instance);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void goStoresAddressesAndOpensMonitoring() throws IOException {
        serve("127.0.0.1", -1, RED);
        Form form = (Form) current();
        type("127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.4");
        press("Go!");
        // Slot 0 of the same form object holds a gauge right after Go!, in place of the image
        // item.
        assertTrue(form.get(0) instanceof Gauge);
        // Reloads before reading, so the check covers what was written to the record store.
        Tools.loadDB();
        assertEquals("127.0.0.1#127.0.0.2#127.0.0.3#127.0.0.4#", Tools.getServer());
        await("the monitoring canvas", () -> current() instanceof MonitoringCanvas);
    }

    @Test
    public void failedConnectGivesTheLoginFormBack() {
        type("127.0.0.9");
        press("Go!");
        // Go! and Exit are back once the connect has failed, which is the signal polled for.
        await("the login form with Go!", () -> commands().size() == 2);
        assertEquals("127.0.0.9", ((TextField) ((Form) current()).get(1)).getString());
    }

    @Test
    public void liveViewShowsServedFrames() throws IOException {
        // Requests 0, 1, 2 get RED, BLUE, RED, since FrameServer serves images n modulo their
        // count.
        serve("127.0.0.1", -1, RED, BLUE);
        MonitoringCanvas canvas = go();
        awaitShown(canvas, 40, 30);
        awaitShown(canvas, 20, 10);
    }

    @Test
    public void turnSwitchesServer() throws IOException {
        serve("127.0.0.1", -1, RED);
        // A new connection to this server gets GREEN for request 0, then BLUE, then GREEN again.
        serve("127.0.0.2", -1, GREEN, BLUE);
        type("127.0.0.1", "127.0.0.2");
        MonitoringCanvas first = go();
        awaitShown(first, 40, 30);
        Object firstThread = field(first, "CommunicateThread");

        // The first press replaces the canvas; the old thread's sc must be null by the time the
        // new canvas is current.
        press("Turn 2#");
        await("a new canvas", () -> current() != first);
        MonitoringCanvas second = (MonitoringCanvas) current();
        assertNull(field(firstThread, "sc"));
        awaitShown(second, 30, 50);

        Object secondThread = field(second, "CommunicateThread");
        // A second press on the same server keeps the canvas and its connection but sets
        // nRequestWay to 1.
        press("Turn 2#");
        assertSame(second, current());
        assertEquals(1, field(secondThread, "nRequestWay"));
        assertTrue(field(secondThread, "sc") != null);
        awaitShown(second, 20, 10);
        awaitShown(second, 30, 50);
        // The replaced canvas shows none of the new server's frames.
        assertEquals(40, shown(first).getWidth());
    }

    @Test
    public void exitOnMonitoringClosesSocketAndQuits() throws IOException {
        serve("127.0.0.1", -1, RED);
        MonitoringCanvas canvas = go();
        press("Exit");
        assertNull(field(field(canvas, "CommunicateThread"), "sc"));
        assertNull(iViewer.instance);
    }

    @Test
    public void serverRequestedEndQuits() throws IOException {
        // Request 0 gets RED and request 1 gets 'E', after which the MIDlet is expected to quit.
        serve("127.0.0.1", 1, RED);
        go();
        await("the MIDlet to quit", () -> iViewer.instance == null);
    }

    @Test
    public void serverHangingUpReleasesTheSocket() throws IOException {
        // Request 0 gets RED; any later request throws, and FrameServer.serve then closes the
        // connection through its try-with-resources.
        serve(new FrameServer("127.0.0.1", -1, Arrays.asList(RED)) {
            protected void answer(DataOutputStream out, int n) throws IOException {
                if (n > 0) {
                    throw new IOException("hang up");
                }
                super.answer(out, n);
            }
        });
        Object thread = field(go(), "CommunicateThread");
        await("the socket to be released", () -> field(thread, "sc") == null && field(thread, "dos") == null);
    }

    @Test
    public void readerDropsBadFramesAndShowsTheNextGoodOne() throws IOException {
        serve(new FrameServer("127.0.0.1", -1, Arrays.asList(BLUE)) {
            protected void answer(DataOutputStream out, int n) throws IOException {
                // A frame with length 0 and no closing byte.
                if (n == 0) {
                    out.writeByte('X');
                    out.writeInt(0);
                } else if (n == 1) {
                    // Declares 18000 bytes but sends none, so whatever the next answers write
                    // follows as the body.
                    out.writeByte('X');
                    out.writeInt(18000);
                } else if (n == 2) {
                    out.writeByte('X');
                    // A whole RED frame closed by 'Q' instead of 'L'.
                    out.writeInt(RED.length);
                    out.write(RED);
                    out.writeByte('Q');
                } else if (n == 3) {
                    // A frame that does not decode as an image.
                    out.writeByte('X');
                    out.writeInt(4);
                    out.write(new byte[] {1, 2, 3, 4});
                    out.writeByte('L');
                } else {
                    // From request 4 on, BLUE frames in the normal format; the test expects the
                    // first shown frame to be one of these, in slot 0.
                    super.answer(out, n);
                }
            }
        });
        MonitoringCanvas canvas = go();
        awaitShown(canvas, 20, 10);
        assertEquals(0, field(canvas, "ncurrent"));
    }

    private void serve(String address, int end, byte[]... images) throws IOException {
        serve(new FrameServer(address, end, Arrays.asList(images)));
    }

    private void serve(FrameServer server) {
        servers.add(server);
        server.start();
    }

    /** Types the addresses into the first boxes of the login form. */
    private static void type(String... addresses) {
        // Box 0 is the image item, so address i goes to box i + 1.
        for (int i = 0; i < addresses.length; i++) {
            ((TextField) ((Form) current()).get(i + 1)).setString(addresses[i]);
        }
    }

    /** Presses Go! with the typed addresses and waits for the monitoring screen. */
    private static MonitoringCanvas go() {
        press("Go!");
        await("the monitoring canvas", () -> current() instanceof MonitoringCanvas);
        return (MonitoringCanvas) current();
    }

    private static void awaitShown(MonitoringCanvas canvas, int width, int height) {
        // The frame shows up only after the client has read and decoded it, so the size is polled.
        await("a " + width + "x" + height + " frame", () -> {
            Image shown = shown(canvas);
            return shown != null && shown.getWidth() == width && shown.getHeight() == height;
        });
    }

    private static Image shown(MonitoringCanvas canvas) {
        // The image at index ncurrent of CurFrame; either field can change under the caller
        // between the two reads.
        return ((Image[]) field(canvas, "CurFrame"))[(Integer) field(canvas, "ncurrent")];
    }

    private static Displayable current() {
        // Null once the MIDlet has quit, so await conditions can keep calling this without
        // throwing.
        return iViewer.instance == null ? null : Display.getDisplay(iViewer.instance).getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(iViewer.instance).getDisplayAccess();
    }

    private static List<Command> commands() {
        List<Command> commands = new ArrayList<>();
        // The emulator's command list for the current screen, in the order the start test expects:
        // Go! then Exit.
        Vector commandsUI = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commandsUI.size(); i++) {
            commands.add(((CommandUI) commandsUI.elementAt(i)).getCommand());
        }
        return commands;
    }

    /** Presses a command of the current screen, as the emulator does for a soft key. */
    private static void press(String label) {
        for (Command command : commands()) {
            if (command.getLabel().equals(label)) {
                // Calls the display's command handler with the current screen, as a soft key does;
                // the first command with a matching label wins.
                display().commandAction(command, current());
                return;
            }
        }
        fail("no command " + label);
    }

    private static void await(String what, BooleanSupplier condition) {
        // Polls every 50 ms for up to 15 seconds; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses;
            // checked exceptions are wrapped so this can run inside lambdas.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] image(String name) {
        try {
            // A RuntimeException here escapes the static initialiser, so the whole class fails to
            // load.
            return Files.readAllBytes(Paths.get("src/test/resources", name));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
