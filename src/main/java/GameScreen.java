/*
 * Runs one game session on a full-screen canvas. It builds the player, playfield and enemies and
 * links them to each other. Two java.util timers drive them: one requests a repaint every 50 ms
 * from construction on, and one calls the player and playfield updates every 100 ms only while
 * mode is MODE_PLAY. The mode field is a small state machine: nextLevel sets MODE_LEVELSTART, a
 * key press then starts play, levelClear sets MODE_LEVELEND, and paint counts cnt down to move to
 * the next level or to MODE_GAMEEND. Key events are routed by mode, and hiding the canvas stops
 * the game timer and returns to the menu.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Effects.FullScreen {
 
    /**
     * Each cheat sequence is matched one key at a time in handleGameKey. After six matching
     * presses, sequence A clears the level and sequence B toggles godmode.
     */
    private int cheatCodeA[] = new int[] {
        Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM1, Canvas.KEY_NUM9
    };
 
    private int cheatCodeB[] = new int[] {
        Canvas.KEY_NUM9, Canvas.KEY_NUM1, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM9, Canvas.KEY_NUM1
    };
 
    /**
     * Index of the next expected key in each sequence, kept between 0 and 5 because reaching 6
     * resets it to 0.
     */
    private int cheatPosA = 0;
    private int cheatPosB = 0;
 
    /**
     * Toggled only by the second cheat sequence in this class.
     */
    boolean godmode = false;
 
    private Font smallFont;
 
    /**
     * Screen states held in mode; paint draws a different text screen for each non-play state, and
     * keyPressed reacts per state.
     */
    static final int MODE_PLAY    = 0;
    static final int MODE_LEVELSTART = 2;
    static final int MODE_LEVELEND   = 3;
    static final int MODE_DEAD    = 4;
    static final int MODE_GAMEOVER   = 5;
    static final int MODE_MENU    = 6;
    static final int MODE_GAMEEND 	 = 7;
 
    private MenuScreen menu;
    Player player;
    Playfield playfield;
    Enemies enemies;
 
    Image buffer;
    Graphics bufG;
    int mode;
    /**
     * Frame countdown, decremented once per non-play paint. With a repaint requested every 50 ms,
     * a value of 20 lasts roughly one second and 10 about half a second.
     */
    int cnt;
    int prevmode;
 
    private int width;
    private int height;
 
    int level;
 
    Timer frameUpdateTimer;
    Timer gameUpdateTimer;
 
    /**
     * Set in the constructor before init, so the Player constructor, which receives
     * GameScreen.instance, gets this screen.
     */
    static GameScreen instance;
 
    public GameScreen(MenuScreen menu) {
        super();
 
        // Set parent MenuScreenObj
        this.menu = menu;
 
        try {
            // Get width/height
            sizeChanged(getWidth(), getHeight());
 
            // Must come before init, since init passes GameScreen.instance to the new Player.
            GameScreen.instance=this;
            smallFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            init();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
 
    /**
     * Stores the canvas size. The first call comes from the constructor before playfield exists,
     * hence the null check; init later applies the stored size itself.
     */
    protected  void sizeChanged(int w, int h) {
        width=w;
        height=h;
        
        // Replace known partial-screen heights with the full ones
        if ( height == 146 ) {
        	height = 160;
        }
        
        if ( height == 52 ) {
        	height = 65;
        }
        
     
        // The playfield receives the raw width w but the adjusted height.
        if (playfield!=null)
            playfield.setDrawDimensions(w, height);
    }
 
    /**
     * Creates the three game objects and wires their references to each other by hand. It then
     * starts the frame timer, whose repaints begin at once even though level stays 0 until newGame
     * calls nextLevel.
     */
    private void init() throws Exception {
 
        // Link the player, the playfield and the enemies together
        player=new Player(GameScreen.instance);
        playfield=new Playfield(28, 28);
        enemies=new Enemies(25);
 
        player.playfield=playfield;
        playfield.player=player;
        playfield.setDrawDimensions(this.width, this.height);
        playfield.enemies=enemies;
        enemies.playfield=playfield;
        enemies.player=player;
 
        // Reset the player
        player.reset();
 
        // Set state
        level=0;
        mode=MODE_LEVELSTART;
 
        // Create timer
        frameUpdateTimer=new Timer();
 
        // Run the frame timer at 20 FPS
        frameUpdateTimer.schedule(new FrameUpdateTask(), 0, 50);
    }
 
    /**
     * Resets the player, then reuses nextLevel, so level goes from 0 to 1 and the first level is
     * loaded.
     */
    public void newGame() {
 
        // Set new level
        player.reset();
        level=0;
 
        nextLevel();
    }
 
    /**
     * Loads the incremented level number into a freshly reset playfield and puts the player back
     * at its start position. It then shows the level-start screen, which ignores keys until cnt
     * has counted 10 paints down to 0.
     */
    public void nextLevel() {
        // Next level!
        level++;
 
        playfield.reset();
        playfield.loadLevel(level);
 
        player.resetPos();
 
        mode=MODE_LEVELSTART;
        cnt=10;
    }
 
    /**
     * Stops game updates first so the playfield does not advance while the level-end screen shows;
     * paint moves on after 20 frames.
     */
    public void levelClear() {
 
    	// stop game timer
    	stopGameTimer();
    	
    	mode=MODE_LEVELEND;
        cnt=20;
    }
 
    /**
     * Sends the player to name entry only if points beat the lowest stored score. newHighScore
     * tells MenuScreen.commandAction to record the score once.
     */
    public void showGameOver(int points) {
        if (menu.hs.isHighScore(points)) {
            menu.newHighScore=true;
            menu.showEnterName();
        } else {
            menu.showMenu();
        }
    }
 
    public void keyPressed(int keyCode) {
    	switch (mode) {
            case MODE_PLAY:
                // Handle all the key presses
                handleGameKey(keyCode);
                break;
            // Keys during the level intro are ignored until cnt reaches 0. The first key after
            // that starts play and the 100 ms game timer.
            case MODE_LEVELSTART:
                if (cnt==0) {
                    mode=MODE_PLAY;
                    startGameTimer();
                }
                break;
            case MODE_GAMEOVER:
                showGameOver(player.points);
                break;
            case MODE_MENU:
                menu.showMenu();
                break;
            // Uses the same countdown guard, so the game-end text stays visible for its 20 frames
            // before a key can leave it.
            case MODE_GAMEEND:
            	if (cnt==0) {
            		showGameOver(player.points);
            	}
                break;
        }
    }
 
    /**
     * Both cheat trackers see every key before the movement mapping, so a key that is part of a
     * cheat is still handled as a normal key below.
     */
    private void handleGameKey(int keyCode) {
        // Cheat code
    	if (keyCode==cheatCodeA[cheatPosA]) {
            cheatPosA++;
            if (cheatPosA==6) {
                cheatPosA=0;
                // Activate cheat
                levelClear();
            }
        } else if (keyCode==cheatCodeA[0]) {
            cheatPosA=1;
        } else {
            cheatPosA=0;
        }
 
        // Cheat code 2
        if (keyCode==cheatCodeB[cheatPosB]) {
            cheatPosB++;
            if (cheatPosB==6) {
                cheatPosB=0;
                // Activate cheat
                godmode=!godmode;
            }
        } else if (keyCode==cheatCodeB[0]) {
            cheatPosB=1;
        } else {
            cheatPosB=0;
        }
 
        // Get keyboard state
        int keyState=this.getGameAction(keyCode);
 
        // Map the number keys directly
        if (keyCode==Canvas.KEY_NUM4) {
            // Clearing the opposite direction keeps only the latest direction held. keyReleased
            // clears only the held flag, never the Once flag, so the press stays recorded after
            // release.
            player.moveLeft=true;
            player.moveRight=false;
            player.moveLeftOnce=true;
        } else if (keyCode==Canvas.KEY_NUM6) {
            player.moveRight =true;
            player.moveLeft=false;
            player.moveRightOnce=true;
        } else if (keyCode==Canvas.KEY_NUM8) {
            player.moveDown=true;
            player.moveUp=false;
            player.moveDownOnce=true;
        } else if (keyCode==Canvas.KEY_NUM2) {
            player.moveUp=true;
            player.moveDown=false;
            player.moveUpOnce=true;
        } else if (keyCode==Canvas.KEY_NUM5) {
            player.fireOnce=true;
 
            // Otherwise fall back to the game actions
        } else if (keyState==Canvas.LEFT) {
            player.moveLeft=true;
            player.moveRight=false;
            player.moveLeftOnce=true;
        } else if (keyState==Canvas.RIGHT) {
            player.moveRight=true;
            player.moveLeft=false;
            player.moveRightOnce=true;
        } else if (keyState==Canvas.DOWN) {
            player.moveDown=true;
            player.moveUp=false;
            player.moveDownOnce=true;
        } else if (keyState==Canvas.UP) {
            player.moveUp=true;
            player.moveDown=false;
            player.moveUpOnce=true;
        } else if (keyState==Canvas.FIRE) {
            player.fireOnce=true;
        } else if (keyCode==Canvas.KEY_NUM7) {
            player.fireExtra=true;
            player.fireExtraOnce=true;
        } else if (keyCode==Canvas.KEY_NUM0) {
            // Back to the menu
            stopGameTimer();
            // Mode stays MODE_PLAY, so the menu offers Continue Game and showNotify restarts the
            // game timer when this screen returns.
            menu.showMenu();
        }
    }
 
    /**
     * Mirrors the mapping in handleGameKey but only clears held flags; releases outside play are
     * ignored.
     */
    protected void keyReleased(int keyCode) {
 
        if (mode!=MODE_PLAY)
            return;
 
        // Get keyboard state
        int keyState=this.getGameAction(keyCode);
 
        // Map the number keys directly
        if (keyCode==Canvas.KEY_NUM4) {
            player.moveLeft=false;
        } else if (keyCode==Canvas.KEY_NUM6) {
            player.moveRight =false;
        } else if (keyCode==Canvas.KEY_NUM8) {
            player.moveDown=false;
        } else if (keyCode==Canvas.KEY_NUM2) {
            player.moveUp=false;
        } else if (keyCode==Canvas.KEY_NUM5) {
            player.fire=false;
 
            // Otherwise fall back to the game actions
        } else if (keyState==Canvas.LEFT) {
            player.moveLeft=false;
        } else if (keyState==Canvas.RIGHT) {
            player.moveRight=false;
        } else if (keyState==Canvas.DOWN) {
            player.moveDown=false;
        } else if (keyState==Canvas.UP) {
            player.moveUp=false;
        } else if (keyState==Canvas.FIRE) {
            player.fire=false;
        } else if (keyCode==Canvas.KEY_NUM7) {
            player.fireExtra=false;
        }
    }    
 
    protected void paint(Graphics g) {
        // Set default font
        g.setFont(smallFont);
 
        // During play the playfield draws everything and the method returns early, so the cnt
        // countdown and the level-end checks below run only on the text screens.
        if (mode==MODE_PLAY) {
            playfield.updateScreen(g);
            return;
        } else {
            // Clear the backbuffer
        	g.setClip(0, 0, width, height);
            
        	g.setColor(206, 173, 115);
            g.fillRect(0, 0, width, height);
 
            // Set text color
            g.setColor(17, 17, 17);
 
            if (mode==MODE_LEVELSTART) {
                // The two text lines sit 2 pixels above and below the vertical centre, anchored by
                // their bottom and top edges respectively.
                g.drawString(menu.str[32]+" "+level, width/2, height/2-2, Graphics.BOTTOM| Graphics.HCENTER);
                g.drawString(menu.str[34], width/2, height/2+2, Graphics.TOP| Graphics.HCENTER);
            } else if (mode==MODE_GAMEOVER) {
                g.drawString(menu.str[16], width/2, height/2-2, Graphics.BOTTOM| Graphics.HCENTER);
                g.drawString(menu.str[33]+": "+player.points, width/2, height/2+2, Graphics.TOP| Graphics.HCENTER);
            } else if (mode==MODE_LEVELEND) {
                g.drawString(menu.str[31], width/2, height/2-2, Graphics.BOTTOM| Graphics.HCENTER);
                g.drawString(menu.str[33]+": "+player.points, width/2, height/2+2, Graphics.TOP| Graphics.HCENTER);
            } else if (mode==MODE_GAMEEND) {
                g.drawString(menu.str[22], width/2, height/2-2, Graphics.BOTTOM| Graphics.HCENTER);
                g.drawString(menu.str[23], width/2, height/2, Graphics.TOP| Graphics.HCENTER);
            	// The third game-end line is pushed down one font height so it clears the second
            	// line.
            	g.drawString(menu.str[24], width/2, height/2+2+smallFont.getHeight(), Graphics.TOP| Graphics.HCENTER);
            } else if (mode==MODE_MENU) {
                menu.showHighScores();
            }
        }
 
 
        // The countdown stops at 0; callers reset it to 10 or 20.
        if (cnt>0)
            cnt--;
 
        // When the level-end countdown expires, the next level is loaded. After the last level,
        // when level equals levCount, the game-end screen starts its own 20-frame countdown
        // instead.
        if (mode==MODE_LEVELEND && cnt==0 && level<playfield.levCount) {
            nextLevel();
        } else if(mode==MODE_LEVELEND && cnt==0 && level==playfield.levCount) {
        	mode=MODE_GAMEEND;
            cnt=20;
        }
    }
 
    public void updateAll() {
    }
 
    // Task that updates the game state
    class GameUpdateTask extends TimerTask {
        /**
         * Cancels itself once mode leaves MODE_PLAY, so updates also stop when stopGameTimer was
         * not called.
         */
        public void run() {
            if (mode!=MODE_PLAY) {
                cancel();
            } else {
                player.update();
                playfield.update();
            }
        }
    }
 
    class FrameUpdateTask extends TimerTask {
        public void run() {
            // Only requests a repaint; painting, and with it the cnt countdowns, happens later in
            // paint.
            repaint();
        }
    }
 
    
    /**
     * Cancels any running game timer, then creates a new one, because a cancelled java.util.Timer
     * cannot be scheduled again. On the first call the field is null and the exception from cancel
     * is ignored. Together this keeps at most one update timer running.
     */
    private void startGameTimer() {
        try {
			gameUpdateTimer.cancel();
		} catch (Exception e) {}
		
        try {
        	gameUpdateTimer=new Timer();
            // Game updates at 10 FPS
            gameUpdateTimer.schedule(new GameUpdateTask(), 0, 100);
        } catch (Exception e2) {}
	}
    
    /**
     * Leaves the field pointing to the cancelled timer; startGameTimer replaces it.
     */
    private void stopGameTimer() {
    	try {
			gameUpdateTimer.cancel();
		} catch (Exception e) {}
    }
 
    /**
     * Resumes updates when the screen is shown again in play mode, as after Continue Game.
     */
    protected void showNotify() {
        if (mode==MODE_PLAY)
        	startGameTimer();
    }
 
    /**
     * In any other mode, including play and the level screens, hiding the canvas stops the game
     * and shows the main menu.
     */
    protected void hideNotify() {
    	// Do not pause on the menu, game over or game end screens
    	if ( mode == MODE_MENU  || mode == MODE_GAMEOVER || mode == MODE_GAMEEND ) {
    		return;
    	}
    	
    	stopGameTimer();
    	menu.showMenu();
    }
}
