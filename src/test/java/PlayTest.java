/*
 * Plays the game through its GameScreen, Player and Playfield objects on the MIDlet that Phone
 * shares across tests, starting each test from a new game chosen in the menu. play() cancels the
 * game's own update timer, so from then on state changes only when a test calls tick. Positions
 * are in pixels at 10 per tile, while grid, firetype and cnt are indexed [y][x] by tile. Most
 * tests first clear the enemies, so only the bombs, flames and moves they place act. Keys are raw
 * codes, with digits as their character codes 48 to 57.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    GameScreen game;
    Player player;
    Playfield field;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Runs before each test, so each starts on level 1 of a fresh game, and the fields are read
     * again from that game.
     */
    @Before
    public void newGame() {
        Phone.choose("New game");
        game = Phone.menu().gameScreen;
        Phone.shown(game);
        player = game.player;
        field = game.playfield;
    }

    // Waits out the level's start screen and starts play with a key; the test then runs the game's ticks itself
    void play() {
        // cnt counts down the level start screen; the wait gives up after 100 × 20 ms.
        for (int i = 0; i < 100 && game.cnt > 0; i++) {
            Phone.pause(20);
        }
        game.keyPressed(53);
        // The pause gives an update already under way time to end, so none races with tick.
        game.gameUpdateTimer.cancel();
        Phone.pause(150);
    }

    void level(int n) {
        // level(2) sets level 1 and nextLevel loads level 2, as the 17 × 13 field checked later
        // shows.
        game.level = n - 1;
        game.nextLevel();
        play();
    }

    // The calls that GameScreen's own timer task makes
    void tick(int n) {
        for (int i = 0; i < n; i++) {
            player.update();
            field.update();
        }
    }

    void at(int x, int y) {
        // Tile (5,4) becomes pixel (50,40); the one tick lets the player act on what lies there,
        // such as a powerup.
        player.x = x * 10;
        player.y = y * 10;
        tick(1);
    }

    void hold(int key, int ticks) {
        game.keyPressed(key);
        tick(ticks);
        game.keyReleased(key);
    }

    Enemies.Enemy enemy(byte type) {
        // The enemies array is private and read by reflection; the first enemy of the type is
        // returned, or null if there is none.
        for (Enemies.Enemy e : (Enemies.Enemy[]) Phone.get(field.enemies, "enemies")) {
            if (e.type == type) {
                return e;
            }
        }
        return null;
    }

    void burn(Enemies.Enemy e) {
        // Adding 5 before dividing rounds to the nearest tile: pixel 47 lands on tile 5, and 44 on
        // tile 4.
        field.setFlame((e.x + 5) / 10, (e.y + 5) / 10, 1, false);
    }

    @Test
    public void newGameShowsTheLevelAndAKeyStartsPlayOnceItsCountRanDown() {
        assertEquals(GameScreen.MODE_LEVELSTART, game.mode);
        assertEquals(1, game.level);
        // A key pressed before cnt has run down leaves the start screen up.
        game.keyPressed(53);
        assertEquals(GameScreen.MODE_LEVELSTART, game.mode);
        play();
        assertEquals(GameScreen.MODE_PLAY, game.mode);
        assertEquals(Arrays.asList(10, 10), Arrays.asList(player.x, player.y));
    }

    @Test
    public void theKeysMoveThePlayerUntilSomethingBlocks() {
        play();
        field.enemies.reset();
        // 54 (the 6 key) walks right from tile 1 to 3 and stops there; down reaches row 2, 52 is
        // blocked at (3,2), and 50 then -3 bring the player back to (1,1).
        hold(54, 10);
        assertEquals(3, player.fx);
        hold(-2, 10);
        assertEquals(Arrays.asList(3, 2), Arrays.asList(player.fx, player.fy));
        hold(52, 10);
        assertEquals(3, player.fx);
        hold(50, 10);
        hold(-3, 10);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(player.fx, player.fy));
    }

    @Test
    public void aBombGoesOffAfterItsTimeAndItsFlamesBreakBricks() {
        play();
        field.enemies.reset();
        hold(54, 10);
        // 53 drops a bomb on the player's tile, (3,1).
        hold(53, 1);
        assertEquals(Playfield.BOMB, field.firetype[1][3]);
        hold(52, 10);
        hold(56, 4);
        // 30 ticks after the drop (1 + 10 + 4 + 15) the bomb still waits and the brick at (4,1)
        // stands; by 45 ticks it has gone off and cleared the brick, and the player, moved away,
        // is unharmed.
        tick(15);
        assertEquals(Playfield.BOMB, field.firetype[1][3]);
        assertEquals(Playfield.BRICK, field.grid[1][4]);
        tick(15);
        assertEquals(Playfield.EMPTY, field.grid[1][4]);
        assertEquals(Player.MODE_NORMAL, player.mode);
    }

    @Test
    public void thePlayerHasAsManyBombsAtOnceAsItsBombCount() {
        play();
        for (int x = 1; x <= 3; x++) {
            // Three bombs fit at once. A fourth is refused until bombs is raised, and even then it
            // is refused on a tile already bombed, (1,1), and on (1,0).
            assertTrue(field.setBomb(Playfield.BOMB, x, 1, 32));
        }
        assertFalse(field.setBomb(Playfield.BOMB, 1, 3, 32));
        player.bombs++;
        assertFalse(field.setBomb(Playfield.BOMB, 1, 1, 32));
        assertFalse(field.setBomb(Playfield.BOMB, 1, 0, 32));
        assertTrue(field.setBomb(Playfield.BOMB, 1, 3, 32));
    }

    @Test
    public void aRockBreaksAtItsSecondBurn() {
        play();
        field.enemies.reset();
        // Each bomb here goes off within 12 ticks; the rock at (10,1) survives the first blast and
        // breaks at the second.
        field.setBomb(Playfield.BOMB, 9, 1, 1);
        tick(12);
        assertEquals(Playfield.ROCK, field.grid[1][10]);
        field.setBomb(Playfield.BOMB, 9, 1, 1);
        tick(12);
        assertEquals(Playfield.EMPTY, field.grid[1][10]);
    }

    @Test
    public void aSpawnerMakesABlobEvery120TicksAndBurnsFor10Points() {
        play();
        field.enemies.reset();
        // The spawner's count sits in cnt[9][21]; ticking 119 minus that count leaves one tick
        // short of a blob, and the next tick makes one.
        tick(119 - field.cnt[9][21]);
        assertNull(enemy(Enemies.BLOB));
        tick(1);
        assertNotNull(enemy(Enemies.BLOB));
        field.enemies.reset();
        // A blast from (21,8) reaches the spawner at (21,9), which breaks for 10 points.
        field.setBomb(Playfield.BOMB, 21, 8, 1);
        tick(12);
        assertEquals(10, player.points);
        assertEquals(Playfield.EMPTY, field.grid[9][21]);
    }

    @Test
    public void aFlameOpensAChestAndWalkingOverItTakesIt() {
        play();
        field.enemies.reset();
        // The blast from (5,4) turns the chest at (5,3) into a powerup; stepping up onto it with
        // 50 takes it and raises bombs to 4.
        field.setBomb(Playfield.BOMB, 5, 4, 1);
        tick(12);
        assertEquals(Playfield.POWERUP, field.grid[3][5]);
        at(5, 4);
        hold(50, 3);
        assertEquals(4, player.bombs);
        assertEquals(Playfield.EMPTY, field.grid[3][5]);
    }

    @Test
    public void eachChestGivesWhatTheLevelPutInIt() {
        play();
        field.enemies.reset();
        // On level 1 the two chests opened by flames raise flames to 3 and give 50 points. On
        // level 2 each of four chests gives an extra bomb type with a charge count, paired in
        // order in extras.
        field.setFlame(13, 5, 1, false);
        field.setFlame(17, 9, 1, false);
        tick(11);
        at(13, 5);
        assertEquals(3, player.flames);
        at(17, 9);
        assertEquals(50, player.points);
        level(2);
        field.enemies.reset();
        int[][] chests = {{1, 9}, {13, 1}, {15, 3}, {4, 11}};
        for (int[] c : chests) {
            field.setFlame(c[0], c[1], 1, false);
        }
        tick(11);
        int[][] extras = {{Playfield.BRANCHBOMB, 5}, {Playfield.RINGBOMB, 3}, {Playfield.POWERBOMB, 3}, {Playfield.HUGEBOMB, 3}};
        for (int i = 0; i < chests.length; i++) {
            at(chests[i][0], chests[i][1]);
            assertEquals(Arrays.asList(extras[i][0], extras[i][1]), Arrays.asList((int) player.extra, (int) player.exCnt));
        }
    }

    @Test
    public void sevenDropsTheExtraBombAndSpendsACharge() {
        play();
        field.enemies.reset();
        // 55 (the 7 key) drops the extra branch bomb: the first drop leaves one charge, the second
        // uses the last one and clears extra, and a third press drops nothing.
        hold(55, 1);
        assertEquals(Playfield.BRANCHBOMB, field.firetype[1][1]);
        assertEquals(1, player.exCnt);
        hold(54, 4);
        hold(55, 1);
        assertEquals(Playfield.BRANCHBOMB, field.firetype[1][3]);
        assertEquals(0, player.extra);
        hold(-2, 10);
        hold(55, 1);
        assertEquals(0, field.firetype[2][3]);
    }

    @Test
    public void aRingBombBurnsItsRingTwoTilesOut() {
        play();
        field.enemies.reset();
        // After one tick the flames fill the border of the 5 × 5 square around (11,3), two tiles
        // out, except where it has walls; the inside stays unburnt.
        field.setBomb(Playfield.RINGBOMB, 11, 3, 1);
        tick(1);
        for (int y = 1; y <= 5; y++) {
            for (int x = 9; x <= 13; x++) {
                boolean ring = x == 9 || x == 13 || y == 1 || y == 5;
                boolean burns = ring && field.grid[y][x] != Playfield.WALL;
                assertEquals(x + "," + y, burns, field.firetype[y][x] == Playfield.FLAME);
            }
        }
    }

    @Test
    public void branchPowerAndHugeBombsBurnTheirOwnShapes() {
        play();
        field.enemies.reset();
        // The player waits at (21,7), away from all the blasts.
        at(21, 7);
        player.flames = 4;
        field.setBomb(Playfield.BRANCHBOMB, 2, 1, 1);
        tick(2);
        // The branch bomb at (2,1) reaches (3,2).
        assertEquals(Playfield.FLAME, field.firetype[2][3]);
        player.flames = 2;
        field.setBomb(Playfield.POWERBOMB, 20, 9, 1);
        field.setBomb(Playfield.HUGEBOMB, 11, 3, 1);
        field.setBomb(Playfield.BRANCHBOMB, 17, 6, 1);
        tick(3);
        // With flames at 2 the power bomb at (20,9) reaches (22,9), and the huge bomb burns its
        // own tile (11,3) but not (12,3).
        assertEquals(Playfield.FLAME, field.firetype[9][22]);
        assertEquals(Playfield.FLAME, field.firetype[3][11]);
        assertEquals(0, field.firetype[3][12]);
        // two flames reach the row below, too short to branch along it
        tick(3);
        for (int x = 10; x <= 22; x++) {
            assertEquals(x + ",7", x == 17, field.firetype[7][x] == Playfield.FLAME);
        }
    }

    @Test
    public void aFlameOnASwitchFlipsItAndItsGates() {
        level(2);
        field.enemies.reset();
        // The blast from (8,3) turns the switch at (7,3) on, opening the gate at (11,3) and
        // closing those at (10,7) and (3,8).
        field.setBomb(Playfield.BOMB, 8, 3, 1);
        tick(3);
        assertEquals(Playfield.SWITCH_ON, field.grid[3][7]);
        assertEquals(Playfield.SGATEV_OPEN, field.grid[3][11]);
        assertEquals(Playfield.SGATEH_CLOSED, field.grid[7][10]);
        assertEquals(Playfield.SGATEH_CLOSED, field.grid[8][3]);
    }

    @Test
    public void theLevelFileGivesEachLevelItsTilesEnemiesSwitchesAndChests() {
        // Three levels load; level 2 is 17 tiles wide and 13 high, with an open door at (1,11) and
        // its start at pixel (10,10).
        assertEquals(3, field.levCount);
        level(2);
        assertEquals(Arrays.asList(17, 13), Arrays.asList(field.width, field.height));
        assertEquals(Playfield.OPEN_DOOR, field.grid[11][1]);
        assertEquals(Arrays.asList(10, 10), Arrays.asList(player.startX, player.startY));
        for (byte type : new byte[] {Enemies.TROLL, Enemies.MAGE, Enemies.YETI}) {
            assertNotNull(enemy(type));
        }
        assertNull(enemy(Enemies.GHOST));
        // cnt carries values that the level file sets per tile: 1 or 2 at these switch and gate
        // tiles, and 32 to 35 at the four chests.
        byte[] switched = {field.cnt[3][7], field.cnt[3][11], field.cnt[7][10], field.cnt[9][9], field.cnt[8][3], field.cnt[6][7]};
        assertArrayEquals(new byte[] {1, 1, 1, 2, 2, 2}, switched);
        byte[] chests = {field.cnt[1][13], field.cnt[3][15], field.cnt[9][1], field.cnt[11][4]};
        assertArrayEquals(new byte[] {32, 33, 34, 35}, chests);
    }

    @Test
    public void flamesKillEnemiesForTheirPointsAndTouchingOneKillsThePlayer() {
        play();
        // With invinc at 0, contact and flames hurt the player at once.
        player.invinc = 0;
        Enemies.Enemy ghost = enemy(Enemies.GHOST);
        burn(ghost);
        field.update();
        assertEquals(Enemies.NONE, ghost.type);
        // The flame kills the ghost for 7 points, and a blob moved onto the player puts it into
        // dying.
        assertEquals(7, player.points);
        Enemies.Enemy blob = enemy(Enemies.BLOB);
        blob.x = player.x;
        blob.y = player.y;
        field.update();
        assertEquals(Player.MODE_DYING, player.mode);
    }

    @Test
    public void enemiesMoveAndFightEachInTheirOwnWay() {
        play();
        Enemies.Enemy blob = enemy(Enemies.BLOB);
        tick(30);
        // 190 pixels is tile 19; after 30 ticks the blob is left of it.
        assertTrue("the blob comes for the player", blob.x < 190);
        level(2);
        player.invinc = 0;
        Enemies.Enemy mage = enemy(Enemies.MAGE);
        mage.face = Enemies.FACE_UP;
        mage.power = 30;
        // The player stands one tile above the mage, which faces up with power 30, so within 8
        // ticks its fire burns the player's tile.
        at((mage.x + 5) / 10, (mage.y + 5) / 10 - 1);
        tick(8);
        assertEquals("the mage casts a fire at the player it sees", Player.MODE_DYING, player.mode);
        assertEquals(Playfield.FLAME, field.firetype[player.y / 10][player.x / 10]);
        mage.type = Enemies.NONE;
        Enemies.Enemy troll = enemy(Enemies.TROLL);
        Enemies.Enemy yeti = enemy(Enemies.YETI);
        // Each round burns the troll and waits 16 ticks. The yeti is burned in the first two
        // rounds only, frozen after the first and dead after the second, the troll dies at the
        // third, and together they bring 50 points.
        for (int hit = 0; hit < 3; hit++) {
            assertEquals("the troll takes three hits", Enemies.TROLL, troll.type);
            burn(troll);
            if (hit < 2) {
                burn(yeti);
            }
            tick(16);
            assertEquals("the first flame freezes the yeti, the next kills it", hit == 0, yeti.mode == Enemies.FROZEN);
        }
        assertEquals(Enemies.NONE, troll.type);
        assertEquals(Enemies.NONE, yeti.type);
        assertEquals(50, player.points);
    }

    @Test
    public void dyingCostsALifeAndTheLastLifeEndsTheGame() {
        play();
        field.enemies.reset();
        player.invinc = 0;
        // Burned at (3,1), the player after 29 ticks has 2 lives, is back at its start pixel and
        // is invincible for a while; with one life left the same burn ends the game.
        at(3, 1);
        field.setFlame(3, 1, 1, false);
        tick(29);
        assertEquals(2, player.lives);
        assertEquals(Arrays.asList(10, 10), Arrays.asList(player.x, player.y));
        assertTrue(player.invinc > 0);
        player.lives = 1;
        player.invinc = 0;
        field.setFlame(1, 1, 1, false);
        tick(29);
        assertEquals(GameScreen.MODE_GAMEOVER, game.mode);
        // Fire on the game over screen leads back to the main menu.
        game.keyPressed(53);
        Phone.menuShown();
    }

    @Test
    public void clearingALevelOpensTheDoorThatLeadsToTheNextLevel() {
        play();
        field.enemies.reset();
        // Burning the spawner at (21,9) clears level 1 and opens the door at (22,1); walking right
        // into it ends the level, and the next one starts without a tick from the test.
        field.setFlame(21, 9, 1, false);
        tick(12);
        assertEquals(Playfield.OPEN_DOOR, field.grid[1][22]);
        at(21, 1);
        hold(54, 3);
        assertEquals(GameScreen.MODE_LEVELEND, game.mode);
        for (int i = 0; i < 100 && game.level == 1; i++) {
            Phone.pause(50);
        }
        assertEquals(2, game.level);
        assertEquals(GameScreen.MODE_LEVELSTART, game.mode);
    }

    @Test
    public void theLastLevelEndsTheGameAndAsksForAName() {
        level(3);
        // Clearing the last level leads to the game end screen; once its count has run down, fire
        // with 500 points asks for a name.
        player.points = 500;
        game.levelClear();
        for (int i = 0; i < 100 && (game.mode != GameScreen.MODE_GAMEEND || game.cnt > 0); i++) {
            Phone.pause(50);
        }
        game.keyPressed(53);
        assertTrue(Phone.shown(Phone.menu().nameForm) instanceof Form);
    }

    @Test
    public void zeroPausesToTheMenuAndContinueResumesTheSameGame() {
        play();
        player.points = 77;
        // 48 (the 0 key) pauses to the menu, whose second item becomes Continue; down then fire
        // resume the same game with its points.
        game.keyPressed(48);
        ScrollableScreen m = Phone.menuShown();
        assertEquals("Continue", Phone.lines(m).get(1));
        m.keyPressed(-2);
        m.keyPressed(-5);
        Phone.shown(game);
        assertEquals(GameScreen.MODE_PLAY, game.mode);
        assertEquals(77, player.points);
        // Putting another screen on the display also leads back to the menu with Continue.
        GameMidlet.instance.setDisplayable(new Form("Call"));
        m = Phone.menuShown();
        assertEquals("Continue", Phone.lines(m).get(1));
    }

    @Test
    public void cheatCodesToggleGodModeAndClearTheLevel() {
        play();
        field.enemies.reset();
        // Typing 9 1 7 3 9 1 turns god mode on, so a flame on the player leaves it normal; typing
        // it again turns it off, and 1 9 3 7 1 9 ends the level.
        int[] god = {57, 49, 55, 51, 57, 49};
        for (int key : god) {
            game.keyPressed(key);
        }
        field.setFlame(1, 1, 1, false);
        tick(1);
        assertEquals(Player.MODE_NORMAL, player.mode);
        for (int key : god) {
            game.keyPressed(key);
        }
        assertFalse(game.godmode);
        for (int key : new int[] {49, 57, 51, 55, 49, 57}) {
            game.keyPressed(key);
        }
        assertEquals(GameScreen.MODE_LEVELEND, game.mode);
    }

    @Test
    public void everyLevelDrawsItsTilesAndSpritesAndTheViewFollowsThePlayer() {
        // On each level every chest is opened and a bomb set, so the drawing covers those tiles
        // and sprites too. Drawing again with the player near the right edge checks that the view
        // follows, and anything printed to System.err is caught and must be empty.
        Image image = Image.createImage(176, 220);
        int[] pixel = new int[1];
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(errors, true));
        try {
            for (int n = 1; n <= field.levCount; n++) {
                game.level = n - 1;
                game.nextLevel();
                for (int y = 0; y < field.height; y++) {
                    for (int x = 0; x < field.width; x++) {
                        if (field.grid[y][x] == Playfield.CHEST) {
                            field.setFlame(x, y, 1, false);
                        }
                    }
                }
                field.setBomb(Playfield.BOMB, 1, 1, 32);
                field.updateScreen(image.getGraphics());
                player.x = (field.width - 3) * 10;
                player.y = 70;
                field.updateScreen(image.getGraphics());
                if (n == 1) {
                    // On level 1 the pixel at (151,85) of the 176 × 220 image must be the player's
                    // colour.
                    image.getRGB(pixel, 0, 1, 151, 85, 1, 1);
                }
            }
        } finally {
            System.setErr(err);
        }
        assertEquals("", errors.toString());
        assertEquals("the player, where the view follows it", 0xff003cdc, pixel[0]);
    }
}
