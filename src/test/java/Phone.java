import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator's headless mode, once per test JVM, and reads what its screens show
class Phone {

    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Displayable first;

    static synchronized void start() {
        // Every test class calls this, and only the first call starts the MIDlet in a JVM.
        if (first != null) {
            return;
        }
        final PrintStream console = System.out;
        // Copies everything the MIDlet prints into out for the tests while still printing to the
        // console.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                console.write(b);
            }
        }, true));
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                "target/classes/META-INF/MANIFEST.MF", "GameMidlet"});
        first = shown(null);
    }

    static MenuScreen menu() {
        return GameMidlet.instance.menuScreen;
    }

    static Displayable current() {
        return Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    // Waits until the display settles on the given screen (any screen where it is null)
    static Displayable shown(Object screen) {
        Displayable last = null;
        for (int i = 0; i < 100; i++) {
            pause(50);
            Displayable now = current();
            // The same non-null screen on two polls 50 ms apart counts as settled; 100 polls give
            // up after about 5 seconds.
            if (now != null && now == last && (screen == null || now == screen)) {
                return now;
            }
            last = now;
        }
        throw new AssertionError("not shown: " + screen + ", current: " + last);
    }

    // The main menu, from the splash screen or from wherever the MIDlet is
    static ScrollableScreen mainMenu() {
        Displayable d = current();
        if (d instanceof splashscreen) {
            // Keeps pressing until the splash gives way, at most 50 presses.
            for (int i = 0; i < 50 && current() == d; i++) {
                ((splashscreen) d).keyPressed(53);
                pause(100);
            }
        } else {
            menu().showMenu();
        }
        return menuShown();
    }

    // The main menu, once the display has settled on it (leaving a game in play shows it twice)
    static ScrollableScreen menuShown() {
        // The pause lets a pending second display change happen before polling.
        pause(200);
        return (ScrollableScreen) shown(get(menu(), "mainScreen"));
    }

    // Picks an item of the main menu with the down key and fire; returns the screen it opens
    static Displayable choose(String item) {
        ScrollableScreen m = mainMenu();
        int index = lines(m).indexOf(item);
        // Down (-2) once per item above it, then fire (-5).
        for (int i = 0; i < index; i++) {
            m.keyPressed(-2);
        }
        m.keyPressed(-5);
        pause(100);
        return shown(null);
    }

    static Vector lines(ScrollableScreen s) {
        return (Vector) get(s, "items");
    }

    static Object get(Object o, String name) {
        try {
            // getDeclaredField finds only fields declared in the object's own class, not inherited
            // ones.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
