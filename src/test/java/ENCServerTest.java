/*
 * Drives one ENCServer console through its tray icon, window, popup menu and buttons, as a user
 * would, in five tests run in name order. The shared console is built once: test1 makes its window
 * visible, test2 and test3 start the server with the Start ENC button, and test4 stops it, so each
 * test relies on the state the previous one leaves. Helpers run actions on the Swing event thread,
 * search the component tree for buttons, labels and the log pane, and poll until an expected
 * component appears. test5 runs main in a child JVM to check that Exit ends that process with
 * status 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Uses the ENC Console as a user does, on a display with a system tray (Xvfb and trayer), with
 * midas.home at the stand-in ENC home stubs/enc-home. The tests run in order: one console goes
 * from stopped to running and back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ENCServerTest {
    /**
     * Serves both as midas.home and as the base for bin/ENC.bat in stopStandIn; it is a relative
     * path, so it depends on the working directory.
     */
    private static final String HOME = "stubs/enc-home";
    /**
     * test4 expects URLAvailability.isConnect to return non-null for this URL while the server
     * runs and null once it has stopped.
     */
    private static final String MIDAS = "http://localhost/midas";
    /**
     * Set in startConsole for the tests, or in main for the child JVM; every helper searches this
     * window.
     */
    private static ENCServer console;

    @BeforeClass
    public static void startConsole() {
        System.setProperty("midas.home", HOME);
        console = new ENCServer(new String[0]);
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        // Waits for ENC.bat stop to finish, so a server left running by a failed test is ended
        // before the JVM exits.
        new ProcessBuilder(HOME + "/bin/ENC.bat", "stop").start().waitFor();
    }

    @Test
    public void test1ConsoleStartsInTheTray() throws Exception {
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        // Exactly one icon is expected, so icons[0] is taken to be the console's.
        assertEquals(1, icons.length);
        assertEquals("ENC Server(stopped)", icons[0].getToolTip());
        PopupMenu menu = icons[0].getPopupMenu();
        // "-" is the label AWT gives a separator item, which is why the count is five.
        String[] items = {"Start ENC", "Stop ENC", "Show Monitor", "-", "Exit Monitor"};
        assertEquals(items.length, menu.getItemCount());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getItem(i).getLabel());
        }
        assertFalse(console.isVisible());

        // A double-click on the icon shows or hides the window. The click is made while no window
        // shows: AWT can deadlock loading MouseEvent while X reports the pointer entering a window.
        MouseEvent doubleClick = new MouseEvent(console, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK, 0, 0, 2, false);
        // Calls each listener directly with a synthetic button-1 event whose click count is 2,
        // instead of posting it to the event queue.
        Runnable toggle = () -> {
            for (MouseListener listener : icons[0].getMouseListeners()) {
                listener.mouseClicked(doubleClick);
            }
        };
        // The first toggle shows the window and the second, at the next onEdt call, hides it
        // again.
        onEdt(toggle);
        assertTrue(console.isVisible());
        assertEquals("ENC Console", console.getTitle());
        assertNotNull(find(console, text("Stopped !")));
        assertTrue(button("Start ENC").isEnabled());
        assertFalse(button("Stop ENC").isEnabled());
        onEdt(toggle);
        assertFalse(console.isVisible());
        // Item 2 is Show Monitor; it leaves the window visible, which the later tests need in
        // order to find its buttons and log pane.
        onEdt(() -> fire(menu.getItem(2)));
        assertTrue(console.isVisible());
    }

    @Test
    public void test2StartRefusedWhilePortInUse() throws Exception {
        // Only text appended after this point is compared, so output from earlier tests is
        // ignored.
        int from = log().length();
        // Holding port 1099 makes the console's port check fail; the socket closes only after
        // invokeAndWait has returned.
        try (ServerSocket taken = new ServerSocket(1099)) {
            onEdt(() -> button("Start ENC").doClick());
        }
        // Port 80 is checked and passes first, then 1099 fails and the start is abandoned with no
        // "starting" line.
        assertEquals("Checking port 80...\nPort 80 is available.\nChecking port 1099...\n"
                + "Port 1099 is not available.\nFailed to start ENC.\n", log().substring(from));
        assertTrue(button("Start ENC").isEnabled());
    }

    @Test
    public void test3StartEnc() throws Exception {
        // A server that never comes up: Start ENC gives up after midas.start.timeout seconds.
        Field bin = ENCServer.class.getDeclaredField("binPath");
        bin.setAccessible(true);
        Object standIn = bin.get(console);
        // A bin path that does not exist means no server can come up; the previous value is kept
        // in standIn and restored in finally.
        bin.set(console, "no-such-bin");
        // With a 2 s start timeout, the 20 s wait below leaves ample room for the console to give
        // up.
        System.setProperty("midas.start.timeout", "2");
        try {
            onEdt(() -> button("Start ENC").doClick());
            waitFor(() -> find(console, text("Stopped !")), 20);
        } finally {
            bin.set(console, standIn);
            System.clearProperty("midas.start.timeout");
        }
        assertTrue(log().endsWith("ENC is starting...\nENC failed to start.\n"));
        assertTrue(button("Start ENC").isEnabled());

        int from = log().length();
        onEdt(() -> button("Start ENC").doClick());
        waitFor(() -> find(console, text("Running !")), 60);
        String log = log().substring(from);
        // Each indexOf search begins where the previous line was found, so the lines must appear
        // in this order, though other lines may come between them.
        int at = 0;
        for (String line : new String[] {"Checking port 80...", "Port 80 is available.", "Checking port 1099...",
                "Port 1099 is available.", "ENC is starting...", "Tomcat container is started.",
                "ENC protocol module is started.", "ENC data access module is started.", "ENC web server is started.",
                "ENC core server is started.", "ENC is started.", "Running !"}) {
            at = log.indexOf(line + "\n", at);
            assertTrue(line + " in " + log, at >= 0);
        }
        assertEquals("ENC Server(running)", SystemTray.getSystemTray().getTrayIcons()[0].getToolTip());
        assertTrue(button("Stop ENC").isEnabled());
        assertFalse(button("Start ENC").isEnabled());
    }

    @Test
    public void test4StopEncAsksFirst() throws Exception {
        MenuItem stop = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu().getItem(1);
        // Answering No must leave the server running: after the 2 s pause, Stop ENC is still
        // enabled and the URL still answers.
        answer(stop, "No");
        Thread.sleep(2000);
        assertTrue(button("Stop ENC").isEnabled());
        assertNotNull(ENCServer.URLAvailability.isConnect(MIDAS));

        answer(stop, "Yes");
        waitFor(() -> find(console, text("Stopped !")), 45);
        assertTrue(log().endsWith("Running !\nENC is stopping...\nStopped !\n"));
        assertNull(ENCServer.URLAvailability.isConnect(MIDAS));
        assertTrue(button("Start ENC").isEnabled());
        assertFalse(button("Stop ENC").isEnabled());
    }

    @Test
    public void test5ExitEndsTheConsole() throws Exception {
        // Uses the java executable and classpath of the running JVM, so the child runs this same
        // test class.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process user = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dmidas.home=" + HOME, ENCServerTest.class.getName()).start();
        try {
            // waitFor returns false if the child is still alive after 30 s; the finally block
            // kills the child in every case.
            assertTrue(user.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, user.exitValue());
        } finally {
            user.destroyForcibly();
        }
    }

    /** A user who starts the console, then presses Exit. */
    public static void main(String[] args) throws Exception {
        console = new ENCServer(args);
        onEdt(() -> button("Exit").doClick());
    }

    private static void answer(MenuItem item, String choice) throws Exception {
        // Fired with invokeLater so that this thread stays free to find and click the dialog's
        // button while the listener waits for an answer.
        SwingUtilities.invokeLater(() -> fire(item));
        JButton button = waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    return (JButton) find((JDialog) window, text(choice));
                }
            }
            return null;
        }, 10);
        onEdt(button::doClick);
    }

    private static void fire(MenuItem item) {
        for (ActionListener listener : item.getActionListeners()) {
            listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
        }
    }

    private static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    /**
     * Calls found every 200 ms until it returns non-null or the deadline passes; seconds * 1000L
     * is computed as a long, so 20 gives 20000 ms and about 100 tries.
     */
    private static <T> T waitFor(Callable<T> found, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200)) {
            T result = found.call();
            if (result != null) {
                return result;
            }
        }
        // On timeout, the whole console log goes into the failure message to show how far the
        // console got.
        throw new AssertionError("not seen within " + seconds + " s; the console says:\n" + log());
    }

    private static JButton button(String label) {
        return (JButton) find(console, text(label));
    }

    private static String log() {
        // The first JTextPane in the depth-first search is taken to be the log.
        return ((JTextPane) find(console, c -> c instanceof JTextPane)).getText();
    }

    private static Predicate<Component> text(String text) {
        // && binds tighter than ||, so this matches a button or a label whose text is exactly
        // equal to the given string.
        return c -> c instanceof JButton && text.equals(((JButton) c).getText())
                || c instanceof JLabel && text.equals(((JLabel) c).getText());
    }

    /**
     * Searches depth-first, testing each child before descending into it and before moving to its
     * next sibling; returns the first match, or null if nothing matches.
     */
    private static Component find(Container root, Predicate<Component> wanted) {
        for (Component child : root.getComponents()) {
            Component found = wanted.test(child) ? child
                    : child instanceof Container ? find((Container) child, wanted) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
