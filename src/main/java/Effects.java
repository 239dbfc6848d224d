/*
 * Holds the global sound and vibration switches and plays three short tone effects and a vibration
 * pulse on request. Init loads the three tones from resources once. Each play method then checks
 * that both the user switch and the device flag are on, and swallows any failure. FullScreen is an
 * empty abstract full-screen canvas base with a protected constructor.
 */
import java.io.DataInputStream;

public class Effects
{   
    /**
     * Device capability flags: a sound or vibration effect runs only when its capability flag and
     * the matching user switch below are both true.
     */
    public static boolean hasSound = true;
    public static boolean hasLight = false;
    public static boolean hasVibra = false;
    
    private static com.nokia.mid.sound.Sound hitSound;
    private static com.nokia.mid.sound.Sound pickSound;
    private static com.nokia.mid.sound.Sound expSound;
    
    public static boolean sound = false;
    public static boolean vibra = true;
    public static boolean light = false;
    public static String err = null;
        
    private static com.nokia.mid.sound.Sound loadSound(String filename)
    {
        try
        {
            // The resource is read with one read call into a 30-byte buffer, and only the bytes
            // that call returned are kept. An empty resource makes read return -1, the array
            // allocation then throws, and the method returns null.
            byte[] largeArray = new byte[30];        
            DataInputStream dis = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(filename));
            int length = dis.read(largeArray);    
            dis.close();
            byte[] tunearray = new byte[length];    
            System.arraycopy(largeArray, 0, tunearray, 0, tunearray.length);           
            return new com.nokia.mid.sound.Sound(tunearray,com.nokia.mid.sound.Sound.FORMAT_TONE);
        }
        catch(Exception e)
        {
            System.out.println("Exception in loadSound: "+e.toString());
            e.printStackTrace();
            return null;
        }       
    }
    
    public static void Init()
    {
        // A tone that fails to load stays null, so its gain is set only after a null check.
        hitSound = loadSound("/hit.ott");
        if (hitSound != null) hitSound.setGain(64);
        pickSound = loadSound("/pick.ott");
        if (pickSound != null) pickSound.setGain(64);
        expSound = loadSound("/exp.ott");
        if (expSound != null) expSound.setGain(64);
    }
    
    
    public static void setLight(boolean on)
    {
    }
    
    public static void playSound1()
    {
        if (!(sound && hasSound)) return;
        try {
            // If the tone failed to load, this throws and the empty catch drops it, so the call
            // does nothing.
            hitSound.play(1);
        }
        catch(Exception e) {}
    }
    
    public static void playSound2()
    {
        if (!(sound && hasSound)) return;
        try {
            pickSound.play(1);
        }
        catch(Exception e) {}
    }

    public static void playSound3()
    {
        if (!(sound && hasSound)) return;
        try {
            expSound.play(1);
        }
        catch(Exception e) {}
    }
    
    public static void playBGmusic()
    {
        if (!(sound && hasSound)) return;
    }

    public static void stopBGmusic()
    {
        if (!(sound && hasSound)) return;
    }
    
    public static void vibrate()
    {
        if (!vibra || !hasVibra) return;
        try {
            com.nokia.mid.ui.DeviceControl.startVibra(50,200);
        }
        catch (Exception e)
        {
            // A device that rejects vibration has both flags cleared, so later calls return at
            // once without trying again.
            hasVibra = false;
            vibra = false;
        }
    }
    
    public static abstract class FullScreen extends com.nokia.mid.ui.FullCanvas
    {
        protected FullScreen() {}
    }
}
