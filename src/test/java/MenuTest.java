/*
 * Checks the menus of the game running in the headless emulator that Phone starts once per JVM, so
 * these tests and PlayTest share one MIDlet and its static state. Tests press raw key codes: -1
 * and -2 move up and down, and -5 and 53 (the 5 key) act as fire. Tests that change shared state,
 * such as the high score table or Effects.sound, set it back so later tests start from the same
 * defaults.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class MenuTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void startShowsTheSplashThenAKeyOpensTheMainMenu() {
        // Phone.first is the screen the display first settled on after launch, so this holds
        // whichever test runs first.
        assertTrue(Phone.first instanceof splashscreen);
        ScrollableScreen m = Phone.mainMenu();
        assertEquals("Main menu", Phone.get(m, "title"));
        assertEquals(Arrays.asList("New game", "High scores", "Help", "Settings", "About", "Exit"), Phone.lines(m));
    }

    @Test
    public void theMenuWrapsAtBothEnds() {
        ScrollableScreen m = Phone.mainMenu();
        // Up from the first item, index 0, wraps to the last, 5; down from 5 wraps back to 0.
        m.keyPressed(-1);
        assertEquals(5, Phone.get(m, "selected"));
        m.keyPressed(-2);
        assertEquals(0, Phone.get(m, "selected"));
    }

    @Test
    public void highScoresListTheTopTenAndFireGoesBack() {
        // After a reset every entry is "-" with score 0. The menu keeps its own table, so it is
        // swapped for a fresh load before the screen is built.
        HighScores.resetHighScores();
        Phone.menu().hs = HighScores.loadHighScores();
        ScrollableScreen s = (ScrollableScreen) Phone.choose("High scores");
        assertEquals("High scores", Phone.get(s, "title"));
        assertEquals(10, Phone.get(s, "itemCount"));
        assertEquals(Arrays.asList("-", "0"), Phone.lines(s).subList(18, 20));
        s.keyPressed(53);
        Phone.menuShown();
    }

    @Test
    public void aNewHighScoreAsksForANameAndIsKept() {
        HighScores.resetHighScores();
        MenuScreen menu = Phone.menu();
        menu.hs = HighScores.loadHighScores();
        // 120 beats the reset table's zeros, so fire on the game over screen opens the name form.
        menu.gameScreen.player.points = 120;
        menu.gameScreen.mode = GameScreen.MODE_GAMEOVER;
        menu.gameScreen.keyPressed(53);
        Form form = (Form) Phone.shown(menu.nameForm);
        ((TextField) form.get(0)).setString("Ann");
        // okCommand is private and read by reflection; sending it with the form stores the typed
        // name and shows the high scores.
        menu.commandAction((Command) Phone.get(menu, "okCommand"), form);
        ScrollableScreen s = (ScrollableScreen) Phone.shown(Phone.get(menu, "highScoresScreen"));
        assertEquals(Arrays.asList("Ann", "120", "-", "0"), Phone.lines(s).subList(0, 4));
        assertEquals("Ann", HighScores.loadHighScores().getName(0));
        HighScores.resetHighScores();
        assertEquals(0, HighScores.loadHighScores().getScore(0));
    }

    @Test
    public void highScoresRankByScoreAndDropTheLowest() {
        HighScores.resetHighScores();
        HighScores hs = HighScores.loadHighScores();
        // A score equal to the lowest kept one is refused, as 0 is here and 10 is further down.
        assertFalse(hs.setHighScore(0, "none"));
        for (int i = 1; i <= 10; i++) {
            assertTrue(hs.setHighScore(i * 10, "p" + i));
        }
        assertFalse(hs.setHighScore(10, "tie"));
        // 50 enters above the earlier 50 of p5, and the 10 of p1 drops out so the last place holds
        // 20; a fresh load shows the change was stored.
        assertTrue(hs.setHighScore(50, "new"));
        HighScores kept = HighScores.loadHighScores();
        assertEquals(Arrays.asList("p6", "new", "p5"), Arrays.asList(kept.getName(4), kept.getName(5), kept.getName(6)));
        assertEquals(20, kept.getScore(9));
        HighScores.resetHighScores();
    }

    @Test
    public void theRecordStoreKeepsOneItemUnderItsName() {
        assertNull(SingleItemDB.load("Nothing"));
        assertTrue(SingleItemDB.save("Item", new byte[] {1, 2}));
        // The second save overwrites the item instead of adding a record, so only {3} loads back.
        assertTrue(SingleItemDB.save("Item", new byte[] {3}));
        assertArrayEquals(new byte[] {3}, SingleItemDB.load("Item"));
        SingleItemDB.delete("Item");
        assertNull(SingleItemDB.load("Item"));
    }

    @Test
    public void helpWrapsTheHelpTextToTheScreen() {
        ScrollableScreen s = (ScrollableScreen) Phone.choose("Help");
        String[] str = Phone.menu().str;
        Vector lines = Phone.lines(s);
        // Joining the wrapped lines with spaces must give back help texts 17 to 21 joined the same
        // way, so wrapping neither loses nor merges words.
        assertEquals(str[17] + " " + str[18] + " " + str[19] + " " + str[20] + " " + str[21], String.join(" ", lines));
        Font font = Font.getFont(0, 0, 8);
        for (Object line : lines) {
            assertTrue(line.toString(), font.stringWidth(line.toString()) <= (Integer) Phone.get(s, "maxTextWidth"));
        }
        s.keyPressed(-2);
        assertEquals(1, Phone.get(s, "firstVisible"));
        String word = "bricks-rocks-chests-switches-and-enemies-alike";
        // A long hyphenated word is kept whole on a line of its own, not split at its hyphens.
        s.setText("Flames: " + word + " burn");
        assertEquals(Arrays.asList("Flames:", word, "burn"), Phone.lines(s));
    }

    @Test
    public void settingsToggleSoundShowVibraWhereThereIsOneAndGoBack() {
        Effects.sound = true;
        Effects.vibra = true;
        ScrollableScreen s = (ScrollableScreen) Phone.choose("Settings");
        assertEquals(Arrays.asList("Sound on", "Main menu"), Phone.lines(s));
        // Fire, by -5 or by 53, toggles sound and relabels its line.
        s.keyPressed(-5);
        assertFalse(Effects.sound);
        assertEquals("Sound off", Phone.lines(s).get(0));
        s.keyPressed(53);
        assertTrue(Effects.sound);
        // hasVibra counts only while the screen is built, so it is reset at once and the built
        // screen keeps its three lines.
        Effects.hasVibra = true;
        s = (ScrollableScreen) Phone.choose("Settings");
        Effects.hasVibra = false;
        assertEquals(Arrays.asList("Sound on", "Vibra on", "Main menu"), Phone.lines(s));
        s.keyPressed(-2);
        s.keyPressed(-2);
        s.keyPressed(-5);
        Phone.menuShown();
    }

    @Test
    public void aboutShowsNameVersionAndCopyright() {
        ScrollableScreen s = (ScrollableScreen) Phone.choose("About");
        assertEquals(Arrays.asList("Bomber", "Version: 1.0.0", "Copyright: Acme Studio"), Phone.lines(s).subList(0, 3));
    }

    @Test
    public void soundEffectsReachTheSpeakerOnlyWhileSoundIsOn() {
        Effects.sound = false;
        // Phone.out copies standard output, where the Sound stub prints one "Sound: " line per
        // play, so counting that prefix counts the tones played.
        Phone.out.reset();
        Effects.playSound1();
        assertEquals("", Phone.out.toString());
        Effects.sound = true;
        Effects.playSound1();
        Effects.playSound2();
        Effects.playSound3();
        assertEquals(3, Phone.out.toString().split("Sound: ").length - 1);
        // a tone missing from the build leaves the others playing
        File tone = new File("target/classes/hit.ott");
        File aside = new File("target/classes/hit.ott.aside");
        // With the tone file renamed, Init cannot load that tone; finally puts the file back even
        // if Init throws.
        assertTrue(tone.renameTo(aside));
        try {
            Effects.Init();
        } finally {
            aside.renameTo(tone);
        }
        Phone.out.reset();
        Effects.playSound1();
        Effects.playSound2();
        // Only one of the two sounds plays, so a missing tone silences just its own sound.
        assertEquals(1, Phone.out.toString().split("Sound: ").length - 1);
        Effects.Init();
    }

    @Test
    public void exitSavesTheSettingsAndTheNextStartLoadsThem() {
        Effects.sound = false;
        ScrollableScreen m = Phone.mainMenu();
        // Up from the first item wraps to Exit, and fire on it ends the MIDlet, which clears
        // GameMidlet.instance.
        m.keyPressed(-1);
        m.keyPressed(-5);
        assertNull(GameMidlet.instance);
        // the next start, as the emulator's launcher makes it
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        assertNotNull(GameMidlet.instance);
        // Sound is still off after the restart, so exit stored it and start read it back; it is
        // then set on again for later tests.
        assertFalse(Effects.sound);
        Effects.sound = true;
    }
}
