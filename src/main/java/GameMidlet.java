/*
 * Shows a splash screen, initialises Effects with sound and vibration on, builds the menu screen,
 * then marks the splash as loaded and drops the reference. The static instance lets static helpers
 * reach the running MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    static GameMidlet instance;
    public MenuScreen menuScreen;
    public splashscreen splashS;

    static final boolean DEBUG = false;
    static final boolean SHOWSTATUS = true;

    public GameMidlet()
    {
        instance = this;
        splashS = new splashscreen();
        setDisplayable(splashS);
        Effects.Init();
        Effects.sound = true;
        Effects.vibra = true;
        menuScreen = new MenuScreen();
        // The flag is set before the field is cleared, so the splash object is still reachable
        // when it is told loading has finished.
        splashS.LoadingReady = true;
        splashS = null;
    }

    public void startApp()
    {
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {}

    public static void quitApp()
    {
        // Clears instance afterwards, so a second quitApp call throws NullPointerException.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public static Image getImage(String filename)
    {
        Image image = null;
        try
        {
            // A bare name such as "logo" becomes "/logo.png" at the resource root. On failure null
            // is returned, so callers must check it.
            image = Image.createImage("/" + filename + ".png");
        }
        catch(Exception e)
        {
            System.out.println("Cannot find image: " + filename + ".png");
        }
        return image;
    }

    public void setDisplayable(Displayable disp)
    {
        Display.getDisplay(this).setCurrent(disp);
    }


}
