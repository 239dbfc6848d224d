/*
 * Keeps a tile-based level in several parallel per-tile byte arrays, loads levels from a text
 * resource, runs bombs, flames and travelling fires each tick, and draws a scrolling view with a
 * status bar. The constructor calls readLevels, which splits the resource into one string per
 * level in levelData. loadLevel then parses one of those strings into grid, cnt and the enemy
 * list. update is called once per tick: it counts down bomb fuses in firemap, launches pooled Fire
 * objects that move one tile per tick and burn tiles through setFlame, toggles gates linked to
 * switches hit on the previous tick, and runs spawners. updateScreen reads the same arrays to
 * draw, so player and enemies must be assigned before loadLevel, update or updateScreen run,
 * because all three dereference them.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Playfield {

    /**
     * Tile codes stored in grid, also used as indexes into allImages; in level text each tile is
     * one character minus 'A', so 'A' is EMPTY and 'K' is WALL.
     */
    public static final byte EMPTY = 0;
    public static final byte ROAD1 = 1;
    public static final byte ROAD2 = 2;
    public static final byte ROAD3 = 3;
    public static final byte ROAD4 = 4;
    public static final byte ROAD5 = 5;
    public static final byte ROAD6 = 6;
    public static final byte ROAD7 = 7;
    public static final byte ROAD8 = 8;
    public static final byte ROAD9 = 9;
    /**
     * setBomb refuses any tile whose code is WALL or higher, and setFlame treats that range as
     * obstacles, apart from POWERUP.
     */
    public static final byte WALL = 10;
    public static final byte BRICK = 11;
    public static final byte ROCK = 12;
    public static final byte CLOSED_DOOR = 13;
    public static final byte OPEN_DOOR = 14;
    public static final byte SPAWNER = 15;
    public static final byte SWITCH_OFF = 16;
    public static final byte SWITCH_ON = 17;
    public static final byte SGATEV_CLOSED = 18;
    public static final byte SGATEV_OPEN = 19;
    public static final byte SGATEH_CLOSED = 20;
    public static final byte SGATEH_OPEN = 21;
    /**
     * A burning chest becomes TREASURE when its cnt equals GOLD and POWERUP otherwise, so a
     * chest's cnt set by a level "c" entry chooses its content.
     */
    public static final byte CHEST = 22;
    /**
     * FLAME is also a firetype value marking a burning tile; firetype values above it (BOMB to
     * HUGEBOMB) mark a live bomb.
     */
    public static final byte FLAME = 23;
    public static final byte TREASURE = 24;
    /**
     * Bomb kinds are stored in firetype, not in grid, and all share the fireball image.
     */
    public static final byte BOMB = 25;
    public static final byte RINGBOMB = 26;
    public static final byte POWERBOMB = 27;
    public static final byte BRANCHBOMB = 28;
    public static final byte HUGEBOMB = 29;
    /**
     * Bonus icons: updateScreen draws allImages[cnt] over a POWERUP tile, and passThrough returns
     * that cnt as the collected bonus.
     */
    public static final byte POWER_BOMB = 30;
    public static final byte POWER_FLAME = 31;
    public static final byte POWER_RINGBOMB = 32;
    private static final byte POWER_POWERBOMB = 33;
    private static final byte POWER_BRANCHBOMB = 34;
    public static final byte POWER_HUGEBOMB = 35;

    /**
     * POWERUP to GOLD + 1 are animation frames: updateScreen adds 0, 1, 2, 1 to POWERUP as pAnim %
     * 4 runs 0 to 3. GOLD is also what passThrough returns for collected treasure.
     */
    public static final byte POWERUP = 36;
    public static final byte GOLD = 37;
    /**
     * Pixel size of one tile; pixel positions are divided by it to get grid coordinates.
     */
    public static final int TILESIZE = 10;
    /**
     * Result codes of passThrough; EFF_NONE has the same value as EMPTY, which passThrough returns
     * when nothing happens.
     */
    public static final byte EFF_NONE = 0;
    public static final byte EFF_BURN = 10;
    public static final byte EFF_EXIT = 11;

    /**
     * Ticks a spawner's cnt counts up before it tries to add an enemy; it fits in a byte because
     * cnt tops out at 127.
     */
    private static final int SPAWN_INTERVAL = 120;
    /**
     * Fire kinds: FIRE_NONE marks a free pool slot, STRAIGHT stops at the first tile setFlame
     * blocks, BRANCH also sends side fires, SPREAD calls setFlame in the mode that passes bombs
     * and spawners.
     */
    private static final byte FIRE_NONE = 0;
    public static final byte FIRE_STRAIGHT = 1;
    private static final byte FIRE_SPREAD = 3;
    private static final byte FIRE_BRANCH = 4;
    /**
     * Size of the fire pool; addFire returns -1 and drops the fire once every slot is busy.
     */
    private static final int MAX_FIRES = 28;
    /**
     * loadLevel sets levelObjective to OBJECTIVE_CLEAN for every level; update checks only that
     * value.
     */
    public static final byte OBJECTIVE_NONE = 0;
    public static final byte OBJECTIVE_COLLECT = 1;
    public static final byte OBJECTIVE_CLEAN = 2;

    /**
     * Read cursor into levelText, advanced by nextChar and reset by setLevelSource.
     */
    private int levelPos;
    private String levelText;

    /**
     * Set to 1 by readLevels so its loop reads the header line, then replaced by the level count
     * from that line.
     */
    public int levCount = 0;
    /**
     * One entry per tile code 0 to 37, read by isPassable; for example WALL and SGATEV_CLOSED are
     * false while OPEN_DOOR and SGATEV_OPEN are true.
     */
    boolean[] passableTiles = {true, true, true, true, true, true, true, true, true, true, false, false, false, false, true, false, false, false, false, true, false, true, true, true, true, false, false, false, false, false, true, true, true, true, true, true, true, true};
    private String[] levelData;
    private Fire[] fires;
    /**
     * Where addFire starts searching; every slot below it is in use, because addFire sets it to
     * the slot just filled and removeFire lowers it to any slot freed below it.
     */
    int firstEmpty;
    int width;
    int height;
    int drawWidth;
    int drawHeight;
    /**
     * Frame counter for the powerup animation, wrapped to 0 at 120 by updateScreen.
     */
    int pAnim;
    /**
     * Bombs currently ticking, raised by setBomb and lowered when one explodes; setBomb compares
     * it with player.bombs.
     */
    int bombs;
    byte[][] grid;
    /**
     * Per-tile byte whose meaning depends on the tile: wall neighbour mask, switch bit, OR of
     * linked switch bits on gates, spawner timer, rock hit count, or the content of a chest or
     * powerup.
     */
    byte[][] cnt;
    /**
     * Occupancy countdown: occupy sets 2 and update takes one off per tick, so a mark lasts two
     * updates unless it is renewed.
     */
    byte[][] occ;
    byte[][] trace;
    /**
     * For a bomb, the fuse in ticks counting down to 0; for a FLAME tile, a value that starts at
     * -c and rises to 9, when the flame ends.
     */
    byte[][] firemap;
    /**
     * 0 for nothing, FLAME for a burning tile, or a bomb code above FLAME.
     */
    byte[][] firetype;
    /**
     * Set by update when no spawners or enemies remain; the next tile pass turns every CLOSED_DOOR
     * into OPEN_DOOR.
     */
    boolean levelClear;
    byte levelObjective;
    /**
     * update copies nextSwitchActivationId here at the start of each tick, so gates react in the
     * tick after setFlame hits their switch.
     */
    int switchActivationId;
    int nextSwitchActivationId;
    public Player player;
    public Enemies enemies;
    Image[] allImages;
    Image[] icons;

    /**
     * readLevels runs first so levelData exists before any loadLevel; the image table is indexed
     * directly by tile and firetype codes.
     */
    public Playfield(int width, int height) {
        readLevels();
        allImages = new Image[45];
        this.width = width;
        this.height = height;
        // Allocates grids at the given size so the arrays exist before a level is loaded;
        // loadLevel reallocates them at the level's own size.
        allocateGrids(width, height);
        fires = new Fire[MAX_FIRES];
        // pool
        for (int i = 0; i < MAX_FIRES; i++) {
            fires[i] = new Fire();
        }
        clearFires();

        //tiles

        allImages[EMPTY] = GameMidlet.getImage("grass1");
        //mountain
        allImages[WALL] = GameMidlet.getImage("mountain");
        allImages[BRICK] = GameMidlet.getImage("tree2");
        allImages[CLOSED_DOOR] = GameMidlet.getImage("door1");
        allImages[OPEN_DOOR] = GameMidlet.getImage("door2");
        allImages[SPAWNER] = GameMidlet.getImage("enemy1");
        allImages[ROCK] = GameMidlet.getImage("tree1");
        allImages[SWITCH_OFF] = GameMidlet.getImage("switch1");
        allImages[SWITCH_ON] = GameMidlet.getImage("switch2");
        allImages[SGATEV_CLOSED] = GameMidlet.getImage("sgate0");
        allImages[SGATEV_OPEN] = GameMidlet.getImage("sgate1");
        allImages[SGATEH_CLOSED] = GameMidlet.getImage("sgate2");
        allImages[SGATEH_OPEN] = GameMidlet.getImage("sgate3");
        allImages[CHEST] = GameMidlet.getImage("chest");
        allImages[ROAD1] = GameMidlet.getImage("road1");
        allImages[ROAD2] = GameMidlet.getImage("road2");
        allImages[ROAD3] = GameMidlet.getImage("road3");
        allImages[ROAD4] = GameMidlet.getImage("road4");
        allImages[ROAD5] = GameMidlet.getImage("road5");
        allImages[ROAD6] = GameMidlet.getImage("road6");
        allImages[ROAD7] = GameMidlet.getImage("road7");
        allImages[ROAD8] = GameMidlet.getImage("road8");
        allImages[ROAD9] = GameMidlet.getImage("road9");
        allImages[TREASURE] = GameMidlet.getImage("treasure");
        allImages[BOMB] = GameMidlet.getImage("fireball");
        // Every bomb kind in firetype is drawn with the same fireball image.
        allImages[RINGBOMB] = allImages[BOMB];
        allImages[POWERBOMB] = allImages[BOMB];
        allImages[BRANCHBOMB] = allImages[BOMB];
        allImages[HUGEBOMB] = allImages[BOMB];
        allImages[POWER_BOMB] = GameMidlet.getImage("poweri1");
        allImages[POWER_FLAME] = GameMidlet.getImage("poweri2");
        allImages[POWER_RINGBOMB] = GameMidlet.getImage("poweri4");
        allImages[POWER_POWERBOMB] = GameMidlet.getImage("poweri5");
        allImages[POWER_BRANCHBOMB] = GameMidlet.getImage("poweri6");
        allImages[POWER_HUGEBOMB] = GameMidlet.getImage("poweri7");
        allImages[FLAME] = GameMidlet.getImage("spell2");
        allImages[POWERUP] = GameMidlet.getImage("power0");
        allImages[GOLD] = GameMidlet.getImage("power1");
        allImages[GOLD + 1] = GameMidlet.getImage("power2");

        icons = new Image[4];

        // Only indexes 0 to 3 fit in icons, so only icon1 to icon4 are loaded; the length check
        // skips the rest of the loop.
        for (int i = 0; i < 12; i++) {
            if (i < icons.length) {
                icons[i] = GameMidlet.getImage("icon" + (i + 1));
            }
        }
        // Slot 1, shown beside the bomb count in the status bar, is replaced with the bomb image.
        icons[1] = allImages[BOMB];
        pAnim = 0;
    }

    /**
     * Takes a free pool slot and returns its index, or -1 when the pool is full. cnt is the fire's
     * life in ticks: update moves it, then decrements, and removes it at 0 before burning, so a
     * fire with cnt 3 burns two tiles.
     */
    public int addFire(byte type, int x, int y, int xsp, int ysp, byte cnt) {
        int i = firstEmpty;
        // Linear scan from firstEmpty; slots below it are known to be busy.
        while (i < MAX_FIRES && fires[i].type != FIRE_NONE) {
            i++;
        }
        if (i == MAX_FIRES) {
            return -1;
        }
        fires[i].type = type;
        fires[i].x = x;
        fires[i].y = y;
        fires[i].xsp = xsp;
        fires[i].ysp = ysp;
        fires[i].cnt = cnt;
        // Slot i is now busy but every slot below it still is too, so the next search can start
        // here.
        firstEmpty = i;
        return i;

    }

    /**
     * Frees a pool slot and pulls firstEmpty back so the next addFire finds it.
     */
    private void removeFire(int index) {
        fires[index].type = FIRE_NONE;
        if (firstEmpty > index) {
            firstEmpty = index;
        }
    }

    private void clearFires() {
        for (int i = 0; i < MAX_FIRES; i++) {
            fires[i].type = FIRE_NONE;
        }
        firstEmpty = 0;

    }

    private void setLevelSource(String source) {
        levelText = source;
        levelPos = 0;
    }

    /**
     * Returns the next character of the current level string, or -1 once it is used up.
     */
    private int nextChar() {
        if (levelPos >= levelText.length()) {
            return -1;
        } else {
            return levelText.charAt(levelPos++);
        }
    }

    /**
     * nLev counts from 1. Level string format: width, ';', height, ';', then width times height
     * tile characters row by row, then an optional enemy section between two 'M's and an optional
     * link section between two 'T's, each entry ending in ';'. For example "2;1;AK" is a one-row
     * level holding EMPTY then WALL.
     */
    public void loadLevel(int nLev) {
        try {
            nLev--;
            // Numbers past the last level load the last level again.
            if (nLev >= levelData.length) {
                nLev = levelData.length - 1;
            }
            setLevelSource(levelData[nLev]);


            int c, c2;
            StringBuffer sb = new StringBuffer();
            while ((c = nextChar()) != ';') {
                sb.append((char) c);
            }
            width = Integer.parseInt(sb.toString());
            sb = new StringBuffer();
            while ((c2 = nextChar()) != ';') {
                sb.append((char) c2);
            }
            height = Integer.parseInt(sb.toString());

            // Fresh zeroed arrays at the parsed size, which also clears switch state and every occ
            // and cnt value.
            allocateGrids(width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Each tile character minus 'A' gives its code, so 'P' becomes SPAWNER (15).
                    grid[y][x] = (byte) (nextChar() - 'A');
                    trace[y][x] = -1;
                    firemap[y][x] = 0;
                    firetype[y][x] = 0;

                }
            }

            // Old enemies are cleared before the enemy entries of this level are decoded.
            enemies.reset();
            c = nextChar();
            // Each ';'-terminated entry up to the closing 'M' is passed to enemies.decode;
            // afterwards the next character is read to test for a 'T' section.
            if (c == 'M') {
                boolean ongoing = true;

                while (ongoing) {
                    StringBuffer s = new StringBuffer();
                    char ch;
                    while ((ch = (char) nextChar()) != ';') {
                        if (ch == 'M') {
                            ongoing = false;
                            break;
                        }
                        s.append(ch);
                    }
                    if (ongoing) {
                        enemies.decode(s.toString());
                    }
                }
                c = nextChar();

            }
            if (c == 'T') {
                boolean ongoing = true;
                // Each switch entry gets the next power of two, 1, 2, 4 and so on, so switches and
                // their gates can be matched by bit tests in update.
                byte value = 1;
                while (ongoing) {
                    StringBuffer s = new StringBuffer();
                    char ch;
                    while ((ch = (char) nextChar()) != ';') {
                        if (ch == 'T') {
                            ongoing = false;
                            break;
                        }
                        s.append(ch);
                    }
                    if(!ongoing) {
                        break;
                    }
                    String st = s.toString();
                    try {
                        // switch entry: s<x>,<y>:<x>,<y>,<x>,<y>,...
                        if (st.charAt(0) == 's') {
                            // Trace of "s3,4:5,6,7,8": the switch is at x 3, y 4; the loop reads
                            // pairs after ':' and adds value to cnt at (5,6) and (7,8). A gate
                            // listed under switches with values 1 and 4 ends with cnt 5.
                            st = st.substring(1);
                            int p1 = st.indexOf(',');
                            int p2 = st.indexOf(':');
                            int p3;
                            int i = 0;
                            int x = Integer.parseInt(st.substring(i, p1));
                            int y = Integer.parseInt(st.substring(p1 + 1, p2));
                            while (i != st.length()) {
                                p1 = st.indexOf(',', p2 + 1);
                                p3 = st.indexOf(',', p1 + 1);
                                i = p3;
                                if (i == -1) {
                                    i = st.length();
                                }
                                int xs = Integer.parseInt(st.substring(p2 + 1, p1));
                                int ys = Integer.parseInt(st.substring(p1 + 1, i));

                                p2 = i;
                                cnt[ys][xs] += value;


                            }
                            // set orig too.
                            cnt[y][x] = value;
                            // The next switch entry gets the next bit.
                            value *= 2;

                        } else if (st.charAt(0) == 'c') {
                            // counter entry: c<x>,<y>:<count>
                            int p1 = st.indexOf(',');
                            // Counter entry "c2,5:37" sets cnt[5][2] to 37, which for a chest
                            // means treasure (GOLD).
                            int p2 = st.indexOf(':');

                            int x = Integer.parseInt(st.substring(1, p1));
                            int y = Integer.parseInt(st.substring(p1 + 1, p2));
                            int count = Integer.parseInt(st.substring(p2 + 1));
                            cnt[y][x] = (byte) count;
                        }
                    } catch(Exception e) {
                        // A malformed link entry is logged and skipped; parsing continues with the
                        // next entry.
                        System.err.println("Playfield.loadlevel");
                        e.printStackTrace();
                    }
                }
            }

            // store the wall neighbour mask per wall tile
            for(int y = 0; y < height; y++) {
                // Runs after the link section, so for wall tiles this mask replaces anything a "c"
                // entry stored in cnt.
                for(int x = 0; x < width; x++) {
                    if( grid[y][x] == WALL ) {
                        // Bits: 1 wall below, 2 left, 4 above, 8 right; a wall with walls above
                        // and to its right gets 4 + 8 = 12.
                        byte n = 0;
                        if( y < height - 1 && grid[y + 1][x] == WALL ) {
                            n += 1;
                        }
                        if( x > 0 && grid[y][x - 1] == WALL ) {
                            n += 2;
                        }
                        if( y > 0 && grid[y - 1][x] == WALL ) {
                            n += 4;
                        }
                        if( x < width - 1 && grid[y][x + 1] == WALL ) {
                            n += 8;
                        }
                        cnt[y][x] = n;
                    }
                }
            }
            // The player's start position is reset only after the new grid exists.
            player.resetPos();

            // Objective and clear flag are reset for each level; update sets levelClear again once
            // nothing remains.
            levelObjective = OBJECTIVE_CLEAN;
            levelClear = false;
        } catch (Exception e) {
            // Any parse failure ends loading here, leaving whatever part of the level was already
            // built.
            e.printStackTrace();
            System.err.println("Playfield.loadlevel2");
        }
    }

    /**
     * Java zero-fills new arrays, so every tile starts as EMPTY with zero counters and no fire;
     * switch activations are reset with them.
     */
    private void allocateGrids(int width, int height) {

        grid = new byte[height][width];
        cnt = new byte[height][width];
        occ = new byte[height][width];
        trace = new byte[height][width];
        firemap = new byte[height][width];
        firetype = new byte[height][width];
        switchActivationId = 0;
        nextSwitchActivationId = 0;
    }

    /**
     * Reads "/levels.txt": the first line is the number of levels and each following line is one
     * level string. Text goes through a 1000-character buffer, so each line must fit in it.
     */
    private void readLevels() {
        try {
            InputStream is = GameMidlet.instance.getClass().getResourceAsStream("/levels.txt");
            Reader isr = new InputStreamReader(is);
            boolean firstline = true;
            int pos = 0;
            int levCurr = 0;
            int linestart = 0;
            int linelim = 0;
            char[] buf = new char[1000];
            int bufpos = 0;
            int nread = 0;
            levCount = 1;
            // levCount is 1 only until the header is parsed, then holds the real count, so the
            // loop stops after that many level lines.
            while (levCurr < levCount) {        // max: nr of levels
                // Fills the free tail of the buffer; an end-of-stream -1 is ignored so lines
                // already buffered are still handled.
                nread = isr.read(buf, bufpos, 1000 - bufpos);
                if (nread != -1) {
                    bufpos += nread;
                }
                // Finds the first '\n'; if none is buffered, linelim stops at bufpos.
                while (linelim < bufpos && buf[linelim] != '\n') {
                    linelim++;
                }
                // Drops the character before '\n', so lines are taken as ending in "\r\n".
                linelim--;          //skip the \n\r
                String s = new String(buf, linestart, linelim - linestart);
                // shift the remaining characters to the start of the buffer
                int nBufpos = 0;
                // Skips the '\r' and '\n' and moves the unread rest to the front of the buffer for
                // the next pass.
                linelim += 2;
                while (linelim < bufpos) {
                    buf[nBufpos] = buf[linelim];
                    nBufpos++;
                    linelim++;
                }
                bufpos = nBufpos;
                linestart = 0;
                linelim = 0;
                // The first line gives the array size; every later line becomes the next level
                // string.
                if (firstline) {
                    firstline = false;
                    levCount = Integer.parseInt(s);

                    levelData = new String[levCount];
                } else {
                    levelData[levCurr++] = s;
                }
            }
            isr.close();
        } catch (Exception e) {
            System.err.println("Exception in ReadLevels: ");
            e.printStackTrace();
        }

    }

    /**
     * Clears the tile arrays in place at the current size and zeroes the live bomb count; occ and
     * the fire pool are left as they are.
     */
    public void reset() {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                grid[y][x] = EMPTY;
                cnt[y][x] = 0;
                trace[y][x] = -1;
                firemap[y][x] = 0;
                firetype[y][x] = 0;
            }

        }
        bombs = 0;
    }

    /**
     * Integer division, so pixel 25 maps to tile 2.
     */
    int getGridX(int x) {
        return x / TILESIZE;

    }

    int getGridY(int y) {
        return y / TILESIZE;
    }

    /**
     * x and y are tile coordinates inside the grid, and c is the fuse in ticks that update counts
     * down. Returns false without placing when the player's bomb limit is reached, when the tile
     * code is WALL or higher, or when a bomb already sits there.
     */
    public boolean setBomb(byte type, int x, int y, int c) {
        if (bombs >= player.bombs) {
            return false;
        }
        if (grid[y][x] >= WALL || firetype[y][x] > FLAME) {
            return false;
        }
        firetype[y][x] = type;
        firemap[y][x] = (byte) c;
        bombs++;
        return true;
    }

    /**
     * Burns tile (x, y) for a fire and returns true when the fire must stop there. The flame
     * starts at -c in firemap, so with c = 1 it burns until update raises it to 9. The draw flag
     * changes three cases: it lets the fire pass bombs and spawners, and it keeps rocks from
     * taking damage.
     */
    public boolean setFlame(int x, int y, int c, boolean draw) {
        // Outside the grid the fire just stops.
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return true;
        }
        byte g = grid[y][x];
        // A bomb in the path has its fuse cut to at most c + 1, setting off a chain; it stops the
        // fire unless draw is set.
        if (firetype[y][x] > FLAME) {
            firemap[y][x] = (byte) Math.min(firemap[y][x], (byte) (c + 1));
            if (draw) {
                return false;
            }
            return true;
        }
        if (g >= WALL && g != POWERUP) {
            // A brick burns and stops the fire; update empties the tile when the flame ends.
            if (g == BRICK) {
                firetype[y][x] = FLAME;
                firemap[y][x] = (byte) (-c);
                return true;
            }
            // Chests skip this block and are handled below.
            if (g != CHEST) {
                // A rock counts non-draw hits in cnt up to 2 and stops the fire; when the flame on
                // a rock with cnt 2 ends, update removes it, so a rock starting at 0 falls on the
                // second hit.
                if (g == ROCK) {
                    firetype[y][x] = FLAME;
                    firemap[y][x] = (byte) (-c);
                    if (cnt[y][x] != 2 && !draw) {
                        cnt[y][x]++;
                    }
                    return true;
                }

                // Every hit on a spawner awards 10 points; in draw mode the fire passes through,
                // otherwise it falls through to the stop below.
                if (g == SPAWNER) {
                    player.givePoints(10);
                    firetype[y][x] = FLAME;
                    firemap[y][x] = (byte) (-c);
                    if (draw) {
                        return false;
                    }
                }
                if (g != SGATEH_OPEN && g != SGATEV_OPEN) {

                    // A switch burns, adds its bit to the activations gathered this tick, and
                    // flips state; gates respond in the next update.
                    if (g == SWITCH_OFF || g == SWITCH_ON) {
                        firetype[y][x] = FLAME;
                        firemap[y][x] = (byte) (-c);
                        // The switch's own cnt holds its bit, so this is the value gates are
                        // tested against.
                        nextSwitchActivationId |= cnt[y][x];
                        if (g == SWITCH_OFF) {
                            grid[y][x] = SWITCH_ON;
                        } else {
                            grid[y][x] = SWITCH_OFF;
                        }


                    }


                    return true;
                }
                // Only open gates reach here; they burn and let the fire continue.
                firetype[y][x] = FLAME;
                firemap[y][x] = (byte) (-c);
                return false;
            }
            // A chest burns and opens into its content; the fire continues.
            firetype[y][x] = FLAME;
            if (cnt[y][x] == GOLD) {
                grid[y][x] = TREASURE;
            } else {
                grid[y][x] = POWERUP;
            }
            firemap[y][x] = (byte) (-c);
            return false;
        }
        // Open ground, roads and POWERUP burn and let the fire continue.
        firetype[y][x] = FLAME;
        firemap[y][x] = (byte) (-c);
        return false;
    }

    /**
     * Tiles outside the grid and tiles holding a bomb count as blocked; otherwise the tile code
     * picks the answer from passableTiles.
     */
    boolean isPassable(int x, int y, int t) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return false;
        }
        byte g = grid[y][x];
        // A bomb blocks movement whatever tile lies under it.
        if (firetype[y][x] > FLAME) {
            return false;
        }
        return passableTiles[g];
    }

    boolean isBomb(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return false;
        }
        return firetype[y][x] > FLAME;
    }

    /**
     * No bounds check, so x and y must lie inside the grid.
     */
    boolean isOccupied(int x, int y) {
        return occ[y][x] != 0;
    }

    /**
     * Two ticks of occupancy; update's countdown clears it unless it is renewed.
     */
    void occupy(int x, int y) {
        occ[y][x] = 2;
    }

    void setDrawDimensions(int w, int h) {
        drawWidth = w;
        drawHeight = h;
    }

    /**
     * Effect of entering tile (x, y). A burning tile gives EFF_BURN before anything else;
     * OPEN_DOOR gives EFF_EXIT. Treasure and powerups are only taken, and removed from the grid,
     * when intMode is set; otherwise they give EMPTY.
     */
    public byte passThrough(int x, int y, boolean intMode) {
        byte g = grid[y][x];
        byte bonus;
        if (firetype[y][x] == FLAME) {
            return EFF_BURN;
        }
        switch (g) {
            case OPEN_DOOR: {
                return EFF_EXIT;
            }
            // Collected treasure is reported as GOLD (37).
            case TREASURE: {
                if (!intMode) {
                    return EMPTY;
                }
                Effects.playSound3();
                grid[y][x] = EMPTY;
                return GOLD;
            }
            // The powerup's cnt, for example POWER_FLAME (31), is returned as the bonus.
            case POWERUP: {
                if (intMode) {
                    bonus = cnt[y][x];
                    Effects.playSound3();
                    grid[y][x] = EMPTY;
                    System.out.println("bonus: " + bonus);
                    return bonus;
                }
                return EMPTY;
            }
        }
        return EMPTY;
    }

    /**
     * One game tick: the tile pass runs before the fire pass, and levelClear is decided last, so
     * doors open on the following tick.
     */
    public void update() {
        try {

            int nSpawn = 0;
            // Activations gathered by the previous tick's fires become active now, and a new set
            // starts collecting.
            switchActivationId = nextSwitchActivationId;
            nextSwitchActivationId = 0;
            // update tiles
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Occupancy marks decay by one per tick.
                    if (occ[y][x] > 0) {
                        occ[y][x]--;
                    }
                    byte g = grid[y][x];
                    // A flame started at -1 reaches 9 after ten ticks; then the tile stops
                    // burning, and a brick, a spawner or a rock with two hits is removed.
                    if (firetype[y][x] == FLAME) {
                        firemap[y][x]++;
                        if (firemap[y][x] == 9) {
                            firetype[y][x] = 0;
                            if (g == ROCK && cnt[y][x] == 2 || g == SPAWNER || g == BRICK) {
                                grid[y][x] = EMPTY;
                            }
                        }
                    } else if (firetype[y][x] > FLAME && firetype[y][x] != RINGBOMB) {
                        firemap[y][x]--;
                        if (firemap[y][x] == 0) {
                            // bomb timer ran out, time to explode
                            Effects.playSound1();

                            bombs--;
                            firemap[y][x] = 0;
                            // setFlame still sees the bomb on its own tile, so it only sets
                            // firemap to min(0, 2) = 0; the tile then burns as FLAME from 0 up to
                            // 9.
                            if (firetype[y][x] == HUGEBOMB) {
                                setFlame(x, y, 1, false);
                                firetype[y][x] = FLAME;
                                continue;
                            }
                            // BOMB sends straight fires, BRANCHBOMB branching ones, and other
                            // kinds reaching here spread fires.
                            byte type = (firetype[y][x] == BOMB) ? FIRE_STRAIGHT : (firetype[y][x] == BRANCHBOMB) ? FIRE_BRANCH : FIRE_SPREAD;
                            // Four fires start on the bomb's pixel position, one per direction,
                            // each with cnt flames + 1, so each burns player.flames tiles.
                            addFire(type, x * TILESIZE, y * TILESIZE, -TILESIZE, 0, (byte) (player.flames + 1));
                            addFire(type, x * TILESIZE, y * TILESIZE, TILESIZE, 0, (byte) (player.flames + 1));
                            addFire(type, x * TILESIZE, y * TILESIZE, 0, -TILESIZE, (byte) (player.flames + 1));
                            addFire(type, x * TILESIZE, y * TILESIZE, 0, TILESIZE, (byte) (player.flames + 1));
                            // The bomb's own tile burns from firemap 0, which was just set, up to
                            // 9.
                            firetype[y][x] = FLAME;


                        }
                    } else if (firetype[y][x] == RINGBOMB) {
                        // When a ring bomb goes off it burns the border of the 5 by 5 square
                        // around it, 16 tiles with corners hit twice; tiles outside the grid are
                        // skipped by setFlame.
                        firemap[y][x]--;
                        if (firemap[y][x] == 0) {
                            bombs--;
                            for (int i = -2; i <= 2; i++) {
                                setFlame(x - 2, y + i, 1, false);
                                setFlame(x + 2, y + i, 1, false);
                                setFlame(x + i, y - 2, 1, false);
                                setFlame(x + i, y + 2, 1, false);
                            }
                            // The ring bomb's own tile is left unburnt.
                            firetype[y][x] = EMPTY;
                            firemap[y][x] = 0;
                        }
                    }
                    // Doors open on the tick after levelClear is set.
                    if (g == CLOSED_DOOR) {
                        if (levelClear) {
                            grid[y][x] = OPEN_DOOR;
                        }
                    } else if (g >= SGATEV_CLOSED && g <= SGATEH_OPEN) {
                        // toggle gates linked to a switch hit last tick
                        if ((cnt[y][x] & switchActivationId) != 0) {
                            // For example a gate with cnt 5 toggles when switch bit 1 or bit 4 was
                            // hit on the previous tick.
                            switch (g) {
                                case SGATEV_CLOSED:
                                    grid[y][x] = SGATEV_OPEN;
                                    break;
                                case SGATEV_OPEN:
                                    grid[y][x] = SGATEV_CLOSED;
                                    break;
                                case SGATEH_CLOSED:
                                    grid[y][x] = SGATEH_OPEN;
                                    break;
                                case SGATEH_OPEN:
                                    grid[y][x] = SGATEH_CLOSED;
                                    break;
                            }
                        }
                    } else if (g == SPAWNER) {
                        // Every spawner counts toward nSpawn, so the level cannot clear while any
                        // remains.
                        nSpawn++;
                        cnt[y][x]++;
                        // Every 120 ticks a spawner adds an enemy below itself unless its tile is
                        // marked occupied.
                        if (cnt[y][x] == SPAWN_INTERVAL) {
                            cnt[y][x] = 0;
                            if (!isOccupied(x, y)) {
                                enemies.addEnemy(Enemies.BLOB, x, y, Enemies.FACE_DOWN, Enemies.THINKING, 0);
                            }
                        }
                    }

                }
            }

            // Fires added earlier in this pass land in a later slot or in a freed lower slot;
            // those in later slots also move in this same pass.
            for (int i = 0; i < MAX_FIRES; i++) {
                if (fires[i].type == FIRE_NONE) {
                    continue;
                }
                Fire fi = fires[i];
                // Each fire moves one whole tile per tick, then loses one step of life; at 0 it is
                // removed before burning.
                fi.x += fi.xsp;
                fi.y += fi.ysp;
                fi.cnt--;
                // The fire burns its new tile only if life remains.
                if (fi.cnt == 0) {
                    removeFire(i);
                    continue;
                }
                int x = getGridX(fi.x);
                int y = getGridY(fi.y);
                if (fi.type == FIRE_STRAIGHT) {
                    if (setFlame(x, y, 1, false)) {
                        removeFire(i);
                        continue;
                    }
                }
                if (fi.type == FIRE_BRANCH) {
                    // spawn side fires sideways from the travel direction
                    if (fi.cnt > 2) {
                        if (fi.xsp != 0) {
                            if (isPassable(x, y + 1, -1)) {
                                // Side fires get two steps less life; with 4 left the branch fire
                                // sends side fires with 2, each burning one tile beside the path.
                                addFire(FIRE_STRAIGHT, fi.x, fi.y, 0, TILESIZE, (byte) (fi.cnt - 2));
                            }
                            if (isPassable(x, y - 1, -1)) {
                                addFire(FIRE_STRAIGHT, fi.x, fi.y, 0, -TILESIZE, (byte) (fi.cnt - 2));
                            }
                        }
                        if (fi.ysp != 0) {
                            if (isPassable(x + 1, y, -1)) {
                                addFire(FIRE_STRAIGHT, fi.x, fi.y, TILESIZE, 0, (byte) (fi.cnt - 2));
                            }
                            if (isPassable(x - 1, y, -1)) {
                                addFire(FIRE_STRAIGHT, fi.x, fi.y, -TILESIZE, 0, (byte) (fi.cnt - 2));
                            }
                        }
                    }
                    // A branch fire itself stops like a straight one.
                    if (setFlame(x, y, 1, false)) {
                        removeFire(i);
                        continue;
                    }
                }
                // Spread fires call setFlame in draw mode, so they pass through bombs and
                // spawners.
                if (fi.type == FIRE_SPREAD) {
                    if (setFlame(x, y, 1, true)) {
                        removeFire(i);
                        continue;
                    }
                }
            }
            // The level counts as clear when the spawner count plus the value from
            // enemies.update() is 0.
            nSpawn += enemies.update();
            if (levelObjective == OBJECTIVE_CLEAN && nSpawn == 0)
            {
                levelClear = true;
            }

        } catch (Exception e) {
            // An exception ends this tick early; the rest of the tick's work is skipped.
            System.err.println("exception in update " + e.toString());
            e.printStackTrace();
        }
    }

    // contains clipping stuff.


    public void updateScreen(Graphics g) {
        // The top 10 pixels hold the status bar; the map is drawn below it in an area drawHeight -
        // 10 high.
        int i, j;
        j = 0;
        try {
            // clear background
            // clip top part for stats
            Font f = Font.getFont(Font.FACE_SYSTEM,                  Font.STYLE_PLAIN,                  Font.SIZE_SMALL);
            int smallHeight = f.getHeight();
            int draww = drawWidth;
            int drawh = drawHeight - 10;
            g.setColor(0xce, 0xad, 0x73);
            g.fillRect(0, 0, draww, drawHeight);
            g.setColor(0x11, 0x11, 0x11);
            g.drawRect(0, 0, draww - 1, 9);

            // The camera centres on the middle of the player's tile and is clamped to the map.
            // With draww 120 and a 300-pixel-wide map, player.x 290 gives x 235, then 180 because
            // 235 + 120 passes 300; a map narrower than the view gives x 0.
            int center_X = player.x + TILESIZE / 2;
            int center_Y = player.y + TILESIZE / 2;
            int x = center_X - draww / 2;
            int y = center_Y - drawh / 2;
            if (x > 0 && draww < grid[0].length * TILESIZE) {
                if (x + draww > grid[0].length * TILESIZE) {
                    x = grid[0].length * TILESIZE - draww;
                }
            } else {
                x = 0;
            }
            if (y > 0 && drawh < grid.length * TILESIZE) {
                if (y + drawh > grid.length * TILESIZE) {
                    y = grid.length * TILESIZE - drawh;
                }
            } else {
                y = 0;
            }
            int xx = x / TILESIZE;
            int yy = y / TILESIZE;
            // Pixel offset of the first visible tile, so a camera at x 183 starts at tile 18
            // shifted 3 pixels left.
            int dx = -(x % TILESIZE);
            int dy = -(y % TILESIZE);
            // Two extra tiles cover partial tiles at both edges, trimmed so the loop stays inside
            // the map.
            int w = (draww / TILESIZE) + 2;
            int h = (drawh / TILESIZE) + 2;
            if (xx + w > grid[0].length) {
                w = grid[0].length - xx;
            }
            if (yy + h > grid.length) {
                h = grid.length - yy;
            }
            int nTiles = 0;
            int nCount = 0;
            //   topleft position in grid: xx,yy
            g.setClip(0, 10, draww, drawh);
            for (i = 0; i < w; i++) {
                for (j = 0; j < h; j++) {

                    byte t = grid[yy + j][xx + i];
                    if (cnt[yy + j][xx + i] < 1) {
                        nTiles = 1;
                    }
                    // Powerups draw grass, an animation frame, then the bonus icon chosen by cnt.
                    if (t == POWERUP) {
                        g.drawImage(allImages[EMPTY], i * TILESIZE + dx, 10 + j * TILESIZE + dy, Graphics.TOP | Graphics.LEFT);
                        // pAnim % 4 of 0, 1, 2, 3 picks POWERUP + 0, 1, 2, 1.
                        int tilet = POWERUP + (pAnim % 4 == 3 ? 1 : (pAnim % 4));
                        g.drawImage(allImages[tilet], i * TILESIZE + dx, 10 + j * TILESIZE + dy, Graphics.TOP | Graphics.LEFT);

                        g.drawImage(allImages[cnt[yy + j][xx + i]], i * TILESIZE + dx, 10 + j * TILESIZE + dy, Graphics.TOP | Graphics.LEFT);
                    } else {
						// Codes above ROCK get a grass layer first; codes up to ROCK are drawn
						// alone.
						if (t > ROCK) {
							g.drawImage(allImages[EMPTY], i * TILESIZE + dx, 10 + j * TILESIZE + dy, Graphics.TOP | Graphics.LEFT);
						}
						g.drawImage(allImages[t], i * TILESIZE + dx, 10 + j * TILESIZE + dy, Graphics.TOP | Graphics.LEFT);
					}
				}
            } 
            
            // draw Enemies,player, effects
            g.setColor(0x78, 0x78, 0x78);
            // Enemies get the offset that turns map pixels into screen pixels at a tile's centre.
            enemies.updateGraphics( -x + (TILESIZE / 2), 10 + -y + (TILESIZE / 2), draww, drawHeight + 10, g);
            // Outside dying, the player is drawn when invinc % 3 is 0 or 1, so while invinc
            // changes the sprite shows in two frames of three; dying uses step the same way.
            if((player.mode != Player.MODE_DYING && (player.invinc % 3 < 2)) || (player.mode == Player.MODE_DYING && player.step % 3 < 2)) {
                g.drawImage(player.getImage(), player.x - x + (TILESIZE / 2), 10 + player.y - y + (TILESIZE / 2), Graphics.HCENTER | Graphics.VCENTER);
            }

            // Fire and bombs are drawn after the player so they cover it; firetype codes index
            // allImages directly.
            for (i = 0; i < w; i++) {
                for (j = 0; j < h; j++) {
                    byte ft = firetype[yy + j][xx + i];
                    if (ft > EMPTY) {
                        g.drawImage(allImages[ft], i * TILESIZE + dx, 10 + j * TILESIZE + dy, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Label shown only while godmode is set, clipped to a strip at the top of the map
            // area.
            if (GameMidlet.instance.menuScreen.gameScreen.godmode) {
                g.setColor(0, 0, 0);
                g.setClip(0, 10, draww, 30);
                g.drawString("Cheater!", 0, 10, Graphics.TOP | Graphics.LEFT);
            }
            // Status bar: lives minus one, bomb limit and flame range beside icons 0 to 2, points
            // right-aligned.
            g.setClip(0, 0, draww, 10);
            g.drawImage(icons[0], 1, 5, Graphics.LEFT | Graphics.VCENTER);
            g.drawImage(icons[1], 20, 5, Graphics.LEFT | Graphics.VCENTER);
            g.drawImage(icons[2], 38, 5, Graphics.LEFT | Graphics.VCENTER);
            g.setColor(0x11, 0x11, 0x11);
            g.drawString(Integer.toString(player.lives - 1), 12, 5 + smallHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(Integer.toString(player.bombs), 30, 5 + smallHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(Integer.toString(player.flames), 48, 5 + smallHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(Integer.toString(player.points), draww - 2, 5 + smallHeight / 2, Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(0xff, 0x50, 0);
            // Wrapping at 120, a multiple of 4, keeps the powerup animation cycle unbroken.
            pAnim++;
            if (pAnim == 120) {
                pAnim = 0;
            }

        } catch (Exception e) {
            // Drawing errors are logged and the frame stays partly drawn.
            System.err.println("exception in updatescreen " + e.toString());

        }
    }

    /**
     * One pooled travelling fire; update moves it by xsp and ysp each tick, one tile in pixels,
     * and removes it when cnt runs out or setFlame stops it.
     */
    public class Fire {

        public final static int DATA_LENGTH = 18;
        /**
         * FIRE_NONE marks a free slot.
         */
        byte type;               //spread/bullet
        /**
         * Remaining steps of life; the fire is freed when this reaches 0.
         */
        byte cnt;
        int x;                   // actual position
        int y;
        int xsp;                 // speed.
        int ysp;
    }
}
