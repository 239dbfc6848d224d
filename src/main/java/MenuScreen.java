/*
 * Builds the game's menu screens and switches between them: main menu, high scores, help,
 * settings, about, and the high-score name form. The constructor creates the GameScreen, loads the
 * text table into str, and reads settings and high scores. GameScreen in turn calls back here for
 * showMenu, showEnterName and str entries. ScrollableScreen selections arrive in callBack with the
 * numeric id given to each menu item, and the sound and vibration settings live in Effects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class MenuScreen implements CommandListener {
 
    /**
     * Text table from the language file; every screen reads fixed entries from it, up to index 41.
     */
    public String[] str;
 
	private Image backImage;
	private Image titleImage;

	private Command okCommand;
	private ScrollableScreen aboutScreen;
	private ScrollableScreen helpScreen;
	private ScrollableScreen highScoresScreen;
	private ScrollableScreen settingsScreen;
	private ScrollableScreen mainScreen;
 
    public Form nameForm;
    private TextField nameField;
    
    public HighScores hs;
 
    /**
     * Set by GameScreen.showGameOver before the name form opens, and cleared once the score is
     * recorded.
     */
    boolean newHighScore=false;
 
    public GameScreen gameScreen;
 
    public MenuScreen() {
        init();
    }
 
    /**
     * GameScreen is built before the strings are loaded; each progress call advances the splash
     * screen.
     */
    private void init()  {
        try {
            GameMidlet.instance.splashS.progress();
            
            // Create image objects
            titleImage=GameMidlet.getImage("uptitle");
            
            // Create the game screen
            gameScreen=new GameScreen(this);
            
            GameMidlet.instance.splashS.progress();
            
            // Load language string
            LanguageLoader l = new LanguageLoader();
            
            // Asks for 42 lines, covering str[41], the highest index used; if loading fails, str
            // keeps its previous value.
            String[] temp = l.ReadLangFile(42);
            if ( temp != null ) {
            	str = temp;
            }
     
            GameMidlet.instance.splashS.progress();
            
            GameMidlet.instance.splashS.progress();
            
            // Load settings
            loadSettings();
            
            // Load highscores
            hs=HighScores.loadHighScores();
        }
        catch(Exception e) {
            System.out.println("jbinit: " + e.toString());
            e.printStackTrace();
         }
    }
 
    /**
     * The text field accepts at most 10 characters, the same length HighScores keeps when loading
     * names.
     */
    void showEnterName() {
        okCommand=new Command(str[1], Command.OK, 1);
        nameForm=new Form(str[15]);
        nameField=new TextField(str[4], "", 10, TextField.ANY);
        nameForm.append(nameField);
        nameForm.addCommand(okCommand);
        nameForm.setCommandListener(this);
        GameMidlet.instance.setDisplayable(nameForm);
    }
 
    public void commandAction(Command c, Displayable d) {
        // Only the OK command of the current form counts. The flag makes the score be recorded
        // once, and the high-score screen is shown either way.
        if (c==okCommand && d==nameForm) {
            if (newHighScore) {
                newHighScore=false;
                hs.setHighScore(gameScreen.player.points,  nameField.getString());
                nameForm=null;
                okCommand=null;
            }
            showHighScores();
        }
    }
 
    /**
     * Rebuilds the main menu each time and drops the sub-screen references. The ids passed to
     * addMenuItem are the command values that callBack dispatches on.
     */
    public void showMenu() {
        // Set the menu
        if (gameScreen.mode==GameScreen.MODE_MENU)
            gameScreen.mode=gameScreen.prevmode;
 
        // Remove subscreens
        helpScreen = highScoresScreen = settingsScreen = aboutScreen = null;
 
        // Create screen
        mainScreen = new ScrollableScreen(null, str[30], titleImage, backImage, 1);
 
        // Add menu items
        mainScreen.addMenuItem(str[0], 1);
        // Continue Game is offered only while the game is still in play mode, for example after
        // leaving it with key 0.
        if (gameScreen.mode==GameScreen.MODE_PLAY) {
            mainScreen.addMenuItem(str[2], 2); // Continue Game
        }
        mainScreen.addMenuItem(str[3], 3); // High Scores
        mainScreen.addMenuItem(str[5], 4); // Help
        // Settings appears only if the device supports sound or vibration.
        if (Effects.hasSound || Effects.hasVibra)
            mainScreen.addMenuItem(str[6], 5); // Settings
        mainScreen.addMenuItem(str[35], 6); // About
        mainScreen.addMenuItem(str[7], 7); // Exit Game
 
        // Show the screen
        GameMidlet.instance.setDisplayable(mainScreen);
    }
 
    /**
     * Lists each of the ten ranks in order as a name line followed by a score line, with
     * mainScreen as parent.
     */
    public void showHighScores() {
        // Create the highscore screen
        highScoresScreen = new ScrollableScreen(mainScreen, str[3], titleImage, backImage, 2);
 
        String textTemp = "";
        
        // Add the highscores
        for (int i=0; i<HighScores.NUM_SCORES; i++)
            textTemp += hs.getName(i) + "\n" + hs.getScore(i) +"\n";
        
        highScoresScreen.setText(textTemp);
 
        // Show the screen
        GameMidlet.instance.setDisplayable(highScoresScreen);
    }
 
    private void showAbout() {
        // Create the about screen
        aboutScreen = new ScrollableScreen(mainScreen, str[35], titleImage, backImage, 0);
        
        // Set empty variables
        if ("".equals(str[37])) {
        	// These fallbacks write into str itself, so later calls see the filled values.
        	str[37] = GameMidlet.instance.getAppProperty("MIDlet-Name");
        }
        
        if ("".equals(str[38])) {
        	str[38] = "Version:";
        }
        
        if ("".equals(str[39])) {
        	str[39] = "Copyright:";
        }
       
        
        // Add the texts
        aboutScreen.setText(str[37]+"\n"+str[38]+" "+GameMidlet.instance.getAppProperty("MIDlet-Version")+"\n"+str[39]+" Acme Studio\n"+str[40]+"\n"+str[41]);
 
        // Show the screen
        GameMidlet.instance.setDisplayable(aboutScreen);
    }
 
    private void showHelp() {
        // Create help  screen
        helpScreen = new ScrollableScreen(mainScreen, str[5], titleImage, backImage, 0);
 
        // Add help text
        helpScreen.setText(str[17] + " " + str[18] + " " + str[19] + " " + str[20] + " " + str[21]);
 
        // Show the screen
        GameMidlet.instance.setDisplayable(helpScreen);
    }
 
    /**
     * gameScreen.newGame sets level-start mode before the screen is shown, so the first key after
     * the countdown starts play.
     */
    protected void newGame() {
        // New game
        gameScreen.newGame();
 
        // Show game screen
        GameMidlet.instance.setDisplayable(gameScreen);
    }
 
    public void continueGame() {
        // Show game screen
        GameMidlet.instance.setDisplayable(gameScreen);
    }
 
    public void cleanUp() {
        // Save settings
        saveSettings();
    }
 
    /* settings */
    private void loadSettings() {
 
        // A missing or empty record keeps the current Effects values; a record too short for two
        // booleans sets both to true.
        byte[] data = SingleItemDB.load("Settings");
        if (data == null || data.length == 0)
            return;
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        DataInputStream din = new DataInputStream(bin);
 
        try {
            Effects.sound = din.readBoolean();
            Effects.vibra = din.readBoolean();
            din.close();
        } catch (Exception e) {
            // Fall back to sound and vibra on
            Effects.sound = true;
            Effects.vibra = true;
        }
    }
 
    private void saveSettings() {
 
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
 
        // Even after a write error, the bytes written so far are still saved below.
        try {
            // Save sound setting
            dout.writeBoolean(Effects.sound);
 
            // Save vibra setting
            dout.writeBoolean(Effects.vibra);
 
            dout.close();
        } catch (Exception e) {
            System.err.println("error saving settings ");
        }
        
        // Saves the settings
        SingleItemDB.save("Settings", bout.toByteArray());
    }
 
    /**
     * Each toggle's label shows its current state; ids 1 and 2 toggle in callBack, and 3 returns
     * to the menu.
     */
    private void showSettings() {
        // Create the setting screen
        settingsScreen = new ScrollableScreen(mainScreen, str[6], titleImage, backImage, 1);
        if (Effects.hasSound) {
            if (Effects.sound) {
                settingsScreen.addMenuItem(str[25], 1);
            } else {
                settingsScreen.addMenuItem(str[26], 1);
            }
        }
        if (Effects.hasVibra) {
            if (Effects.vibra) {
                settingsScreen.addMenuItem(str[27], 2);
            } else {
                settingsScreen.addMenuItem(str[28], 2);
            }
        }
        settingsScreen.addMenuItem(str[30], 3);
 
        // Show the screen
        GameMidlet.instance.setDisplayable(settingsScreen);
    }
 
    // Callback
    public void callBack(ScrollableScreen s, int command) {
        // Dispatches on which screen sent the command. Every main-menu choice except Exit destroys
        // the menu screen before showing the next one.
        if (s==mainScreen) {
            if (command==1) {
                // Delete screen
                s.destroy();
                s=null;
                // New game
                newGame();
            } else if (command==2) {
                // Play mode is set before the canvas is shown, so GameScreen.showNotify restarts
                // the game timer.
                gameScreen.mode=GameScreen.MODE_PLAY;

                // Delete screen
                s.destroy();
                s=null;
                GameMidlet.instance.setDisplayable(gameScreen);
            } else if (command==3) {
                // Delete screen
                s.destroy();
                s=null;
                // Show high scores
                showHighScores();
            } else if (command==4) {
                // Delete screen
                s.destroy();
                s=null;
                // Go to help screen
                showHelp();
            } else if (command==5) {
                // Delete screen
                s.destroy();
                s=null;
                // Go to settings screen
                showSettings();
            } else if (command==6) {
                // Delete screen
                s.destroy();
                s=null;
                // Go to about screen
                showAbout();
            } else if (command==7) {
                // Save settings and quit
                cleanUp();
                GameMidlet.quitApp();
            }
        } else if (s==settingsScreen) {
            switch (command) {
                case 1:
                    // Toggle sound
                    Effects.sound=!Effects.sound;
                    // Toggling relabels the same menu id in place and repaints, without rebuilding
                    // the screen.
                    if (Effects.sound) {
                        // Change menu item
                        s.changeMenuItem(str[25], 1);
                    } else {
                        // Change menu item
                        s.changeMenuItem(str[26], 1);
                    }
 
                    s.repaint();
                    break;
                case 2:
                    Effects.vibra=!Effects.vibra;
                    if (Effects.vibra) {
                        // Change menu item
                        s.changeMenuItem(str[27], 2);
                    } else {
                        // Change menu item
                        s.changeMenuItem(str[28], 2);
                    }
                    s.repaint();break;
                // Any other id, which here can only be 3, destroys the settings screen and
                // rebuilds the main menu.
                default:
                    // Delete screen
                    s.destroy();
                    s=null;
                    // Back to the main menu
                    showMenu();
            }
        }
    }
}
