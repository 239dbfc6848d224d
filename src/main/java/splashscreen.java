/*
 * Shows a full-screen logo with a progress bar while loading happens elsewhere, then swaps in a
 * second image and waits for a key to open the menu. A timer ticking every 200 ms repaints until
 * LoadingReady is set, and progress() bumps a shared counter that the bar reads. When loading is
 * ready, the timer stops itself, music starts, and keyPressed hands control to the menu.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class splashscreen extends Effects.FullScreen
{
    private Image image;
    private Timer timer;
    public boolean LoadingReady = false;
    /**
     * Static so progress() can be called without an instance; the bar fills completely after four
     * calls.
     */
    private static int progressCount;
    private boolean splashShown = false;


    public splashscreen()
    {
    	try {
        this.image = Image.createImage("/logo.png");
        }catch (Exception e){}
        progressCount = 0;
        this.timer = new Timer();
        this.timer.scheduleAtFixedRate(new UpdateTask(), 200L, 200L);
    }

    public static void progress()
    {
        ++progressCount;
    }

    protected void paint(Graphics g) {
        try {
        int width = getWidth();
        int height = getHeight();
        // A 146-pixel-high screen is drawn as if 160 high, so the bar's outline starts at y 150.
        if (height == 146)
            height = 160;
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, width , height);

            g.drawImage(image, width / 2,
                    height / 2,
                    Graphics.HCENTER | Graphics.VCENTER);

        if (splashShown == false) {
            g.setColor(0, 0, 0);
            g.drawRect(0, height - 10, width - 1, 9);
            
            g.setColor(229, 101, 0);
            // With width 128 and two progress calls, the bar is 127*2/4 = 63 pixels wide.
            g.fillRect(1, height - 9,
                    (width - 1) * progressCount / 4, 8);
        }
        } catch (Exception e){}


    }

    protected void keyPressed(int keyCode)
    {
        if (splashShown)
        {
            GameMidlet.instance.menuScreen.showMenu();
            image = null;
            Effects.stopBGmusic();
        }
    }


    private class UpdateTask extends TimerTask
    {
        public void run()
        {
            if (LoadingReady)
            {
                // Cancelling here stops further ticks, so the image swap and music start happen
                // only once.
                timer.cancel();
                timer = null;
                splashShown = true;
                try
                {
                    image = Image.createImage("/splash.png");
                }
                catch (IOException e)
                {
                }
                repaint();
                serviceRepaints();
                Effects.playBGmusic();
            }
            else
            {
                if (isShown())
                    repaint();
            }
        }
    }
}
