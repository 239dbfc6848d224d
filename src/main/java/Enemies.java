/*
 * Holds a fixed pool of enemy records, places them from level strings, and advances and draws them
 * once per frame. decode parses each "x,y,type" entry and either sets the player's start or fills
 * a free slot through addEnemy. For each live slot, update checks player contact and fire damage.
 * It then runs a per-type decision that picks a facing and distance while THINKING, and a shared
 * movement step that walks MOVING enemies that distance. updateGraphics draws the same slots
 * offset by the camera.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemies
{
    /**
     * Type codes index enemySpeeds, enemyHits and enemyPoints; NONE marks a free slot, and PLAYER
     * is only a marker in level data.
     */
    public static final byte NONE = 0;
    public static final byte GHOST = 1;
    public static final byte BLOB = 2;
    public static final byte TROLL = 3;
    public static final byte BUG = 4;
    public static final byte MAGE = 5;
    public static final byte PLAYER = 6;
    public static final byte YETI = 7;
    public static final byte BLUE_BUG = 8;
    
    /**
     * Facings are ordered so that adding 1 cycles down, left, up, right; turn, nextFace and
     * previousFace rely on this order and wrap it into 0 to 3.
     */
    public static final byte NO_FACE = -1;
    public static final byte FACE_DOWN = 0;
    public static final byte FACE_LEFT = 1;
    public static final byte FACE_UP = 2;
    public static final byte FACE_RIGHT = 3;
    
    /**
     * MOVING, THINKING and DYING are written to state, while NORMAL, FROZEN and CASTING go to
     * mode; an enemy only moves when state is MOVING and mode is NORMAL.
     */
    public static final byte MOVING = 0;
    public static final byte IMMOBILE = 1;
    public static final byte THINKING = 2;
    public static final byte DYING = 3;
    public static final byte CASTING = 4;
    public static final byte FROZEN = 5;
    public static final byte NORMAL = 6;
    
    public static final int[] STEPS5 = {0, 1, 2, 1, 0, 3, 4, 3};
    /**
     * Tables indexed by type code give speed in position units per frame, burns needed to kill,
     * and points awarded; a troll moves 3 units a frame, needs 3 burns and gives 30 points.
     */
    public static final byte[] enemySpeeds = {0, 4, 2, 3, 1, 2, 0, 3, 2};
    public static final byte[] enemyHits = {0, 1, 1, 3, 3, 1, 0, 3, 1};
    public static final int[] enemyPoints = {0, 7, 5, 30, 8, 20, 0, 20, 10};
    
    private Random random = new Random();
    
    int numEnemies;
    int activeEnemies;
    /**
     * Lowest index that may be free: every slot below it is occupied, so addEnemy starts its scan
     * here and removeEnemy lowers it when freeing.
     */
    int firstEmpty;
    private Enemy[] enemies;
    
     // level info
    public Playfield playfield;
    /**
     * Both playfield and player are read by decode and update without null checks, so they must be
     * assigned before either runs.
     */
    public Player player;
        
    Image ghostIm, ghostDIm, blobIm, blobDIm, trollDIm, bugIm, bugbIm, yetiDIm, trollIm, mageIm, yetiIm;
        
    /**
     * Every Enemy object is created once and reused; slots are freed by setting type to NONE
     * rather than reallocating.
     */
    public Enemies(int number)
    {
        numEnemies = number;
        enemies = new Enemy[numEnemies];
        for(int i=0; i<numEnemies; i++)
            enemies[i] = new Enemy();
        reset();
        
        blobIm = GameMidlet.getImage("enemy6");
        ghostIm = GameMidlet.getImage("enemy4");
        bugIm = GameMidlet.getImage("enemy3");
        bugbIm = GameMidlet.getImage("enemy2");
        mageIm = GameMidlet.getImage("enemy1");
        trollIm = GameMidlet.getImage("enemy7");
        yetiIm = GameMidlet.getImage("enemy5");
        yetiDIm = GameMidlet.getImage("enemy52");
    }
    
    public void reset()
    {
        // remove all the enemies from level
        for(int i=0; i<numEnemies; i++)
            enemies[i].type = NONE;
        activeEnemies = 0;
        firstEmpty = 0;
    }

    /**
     * Step one place backward or forward through the facing cycle, e.g. previousFace(FACE_DOWN) is
     * FACE_RIGHT.
     */
    private byte previousFace(byte facing)
    {
        if (facing == FACE_DOWN) return FACE_RIGHT;
        else return (byte) (facing - 1);
    }
    
    private byte nextFace(byte facing)
    {
        if (facing == FACE_RIGHT) return FACE_DOWN;
        else return (byte) (facing + 1);
    }
    
    /**
     * Level-data form: grid coordinates are scaled by 10 to position units, speed and hits come
     * from the type tables, and timers, span and power start at zero with mode NORMAL.
     */
    public int addEnemy(byte type, int x, int y, byte facing, byte state, int q)
    {
        return addEnemy(type, x*10, y*10, facing, state, enemySpeeds[type], (byte) 0, NORMAL, enemyHits[type], 0, (byte) 0, 0, false);
    }
    
    public int addEnemy(byte type, int x, int y, byte facing, byte state, byte speed, byte step, byte mode, byte hits, int span, byte invinc, int power, boolean immaterial)
    {
        // Scanning from firstEmpty is enough because no free slot lies below it; firstEmpty then
        // points at the slot just filled, and the next scan steps past it. A full pool returns -1.
        int index = firstEmpty;
        while((index < numEnemies) && (enemies[index].type != NONE)) index++;
        if (index == numEnemies) return -1;

        enemies[index].type = type;
        enemies[index].x = x;
        enemies[index].y = y;
        enemies[index].face = facing;
        enemies[index].state = state;
        enemies[index].speed = speed;
        enemies[index].step = step;
        enemies[index].mode = mode;
        enemies[index].hits = hits;
        enemies[index].span = span;
        enemies[index].invinc = invinc;
        enemies[index].power = power;
        enemies[index].immaterial = immaterial;
        firstEmpty = index;
        
        return index;
    }
    
    private void removeEnemy(int index)
    {
        enemies[index].type = NONE;
        if (firstEmpty > index) firstEmpty = index;
    }
        
    /**
     * Parses "x,y,type" in grid cells, so "3,7,2" adds a BLOB at (30,70), facing down and
     * THINKING. A parse failure is logged and the values read so far are kept; a type that was
     * never read stays NONE, and the slot addEnemy writes stays free.
     */
    public void decode(String item)
    {
        int x = 0, y = 0;
        byte type = 0;
        try
        {
            int index1 = item.indexOf(',');
            int index2 = item.indexOf(',', index1+1);
            x = Integer.parseInt(item.substring(0, index1));
            y = Integer.parseInt(item.substring(index1+1, index2));
            type = (byte) Integer.parseInt(item.substring(index2+1));
        }
        catch (Exception e) {
            System.err.println("Enemies.decode");
            e.printStackTrace();
        }
        // player is a special type
        if (type == PLAYER) {
            player.startX = x*10;
            player.startY = y*10; 
            return;
        }
        
        addEnemy(type, x, y, FACE_DOWN, THINKING, 0);
    }
    
    
    /**
     * Returns the number of slots that were live when visited this frame, counting those that die
     * this frame. Each enemy is tested at the grid cell of its centre point, half units in from x
     * and y.
     */
    public int update()
    {
        int activeEnemies = 0;

        final int half = 5;
        for(int i=0; i<numEnemies; i++)
        {
            if (enemies[i].type != NONE)
            {
                activeEnemies++;
                Enemy a = enemies[i];
                int gx = playfield.getGridX(a.x+half);
                int gy = playfield.getGridY(a.y+half);
                // Offset of the centre within its 10-unit cell, used when a blocked enemy
                // reverses; x=32 gives rx=7.
                int rx = (a.x+half) % 10;
                int ry = (a.y+half) % 10;
                
                // After a burn, invinc is set to 15, giving 15 frames of immunity, during which
                // updateGraphics makes the enemy blink.
                if (a.invinc > 0) a.invinc--;
                
                if (a.state != DYING)
                {
                    // test contact with player - HARD CODED
                    // player modes 1 and 2 are immune to contact
                    if ((gx == player.fx) && (gy == player.fy) && (player.mode != Player.MODE_DYING) && (player.mode != Player.MODE_DEAD) && !GameMidlet.instance.menuScreen.gameScreen.godmode) player.kill();
                    
                    int tile = playfield.passThrough(gx, gy, false);
                    
                    // A burning tile damages the enemy only once invinc has run out.
                    if ((tile == Playfield.EFF_BURN) && (a.invinc == 0))  {
                        // hit test - HARD CODED
                        if (a.type == YETI) {
                            // A yeti never loses hits: the first burn freezes it for 70 frames,
                            // counted down in step, and a burn while still frozen kills it.
                            if (a.mode != FROZEN) {
                                a.mode = FROZEN;
                                a.step = 70;
                            }else {
                                // die
                                a.state = DYING;
                                a.mode = NORMAL;
                                player.givePoints(enemyPoints[a.type]);
                                a.span = 1;
                            }
                        }
                        else a.hits--;
                        a.invinc = 15;
                        // Other enemies die when hits reaches zero, so a troll or bug takes three
                        // burns at least 15 frames apart.
                        if (a.hits == 0)
                        {
                            // die
                            a.state = DYING;
                            player.givePoints(enemyPoints[a.type]);
                            a.span = 0; 
                        }
                    }
                }
                
                // A thinking ghost keeps going straight for one cell (span 10) when it can;
                // otherwise it only turns this frame and tries to move on a later one.
                if (a.type == GHOST)
                {
                    a.step++;
                    if (a.step == 8) a.step = 0;
                    
                    if (a.state == THINKING) {
                        if (canMove(gx, gy, a.face, i)) {
                            a.state = MOVING;
                            a.span = 10;
                        }
                        else a.face = getRandomStrollDirection(gx, gy, a.face, true);
                    }
                } else
                if (a.type == BLOB)
                {
                    a.step++;
                    if (a.step == 8) a.step = 0;
                    // Blob speed is redrawn at random every frame.
                    a.speed = (byte)(1+Math.abs(random.nextInt())%3);
                    
                    // follow the player
                    if (a.state == THINKING) { 
                        int xdist = player.fx - gx;
                        int ydist = player.fy - gy;
                        int xdir = (xdist == 0) ? NO_FACE : (xdist > 0) ? FACE_RIGHT : FACE_LEFT;
                        int ydir = (ydist == 0) ? NO_FACE : (ydist > 0) ? FACE_DOWN : FACE_UP; 
                        // The axis with the larger distance is tried first. For a player at (5,2)
                        // and a blob at (3,6), xdist=2 and ydist=-4, so the blob tries FACE_UP,
                        // then FACE_RIGHT. Equal distances try the horizontal axis first, and if
                        // neither step is open the blob stays THINKING.
                        if (Math.abs(xdist) < Math.abs(ydist)) {
                            int q = xdir;
                            xdir = ydir;
                            ydir = q;
                        }
                        if (canMove(gx, gy, xdir, i)) {
                            a.state = MOVING;
                            a.face = (byte)xdir;
                            a.span = 10;
                        }else if (canMove(gx, gy, ydir, i)) {
                            a.state = MOVING;
                            a.face = (byte)ydir;
                            a.span = 10;
                        } 
                    }                        
                } else
                if (a.type == TROLL)
                {
                    if (a.state == THINKING) { 
                        // first, the hit factor (reduced speed)
                        a.speed = (byte)(6 - a.hits);
                        // stroll around
                        byte nextface = getRandomStrollDirection(gx, gy, a.face, true); 
                        if (nextface != NO_FACE) {
                            a.face = nextface;
                            a.state = MOVING;
                            a.span = 10;
                        }
                        // second, see if the player is in sight
                        nextface = canISeeThePlayer(gx, gy);
                        // A clear line to the player overrides the strolled facing and sets span
                        // to the whole distance. A player 4 cells below gives FACE_DOWN, span 40
                        // and speed 5, which is eight frames of charge. Only the stroll branch
                        // sets MOVING, so a troll with no open direction stays put.
                        if (nextface != NO_FACE)
                        {
                            a.speed = 5;
                            a.face = nextface;
                            a.span = ((nextface == FACE_DOWN) || (nextface == FACE_UP)) ? Math.abs(player.fy - gy) : Math.abs(player.fx - gx); 
                            a.span = a.span * 10;
                        }
                    }
                    
                    // let the animations fly
                    if (a.state != MOVING) a.step = 0;
                    else {
                        a.step++;
                        if (a.step == 8) a.step = 0;
                    }
                } else
                if ((a.type == BUG) || (a.type == BLUE_BUG))
                {
                    if (a.state == THINKING) { 
                        // stroll around
                        byte nextface = getRandomStrollDirection(gx, gy, a.face, true); 
                        if (nextface != NO_FACE) {
                            a.face = nextface;
                            a.state = MOVING;
                            a.span = 10;
                        }
                    }
                    // no animation
                } else
                if (a.type == YETI)
                {
                    // While frozen, step counts down from 70 and the yeti thaws at 0; its mode is
                    // not NORMAL, so the movement step skips it.
                    if (a.mode == FROZEN) {
                        a.step--;
                        if (a.step == 0) {
                            a.step = 0;
                            a.mode = NORMAL;
                        }
                    }else{
                        if (a.state == THINKING) { 
                            // follow the trace
                            byte nextface;
                            // trace is indexed row first. On a trace cell the yeti follows the
                            // stored direction only when that neighbour is open, and otherwise
                            // waits; off the trace it strolls.
                            byte tracedir = playfield.trace[gy][gx];
                            if (tracedir == NO_FACE)
                            {   // no trace here, lay around
                                nextface = getRandomStrollDirection(gx, gy, a.face, true);
                            }else{ // there is a trace
                                if (canMove(gx, gy, tracedir, i)) nextface = tracedir;
                                else nextface = NO_FACE;
                            }
                            if (nextface != NO_FACE) {
                                a.face = nextface;
                                a.state = MOVING;
                                a.span = 10;
                            }
                        }                        
                        
                        if (a.state != MOVING) a.step = 0;
                        else {
                            a.step++;
                            if (a.step == 16) a.step = 0;
                        }
                    }
                } else
                if (a.type == MAGE)
                {
                    if (a.power < 30) a.power++; // take time to replenish the magic energy
                    
                    // Casting starts only when the player is in clear line of sight in the
                    // direction the mage already faces and power is back to 30, which takes 30
                    // frames after a cast.
                    if ((a.state != DYING) && (a.face == canISeeThePlayer(gx, gy)) && (a.mode != CASTING) && (a.power == 30)) {
                        // cast!
                        a.mode = CASTING;
                        a.step = 15;
                    }
                    
                    if (a.mode != CASTING) {
                        // stroll around
                        if (a.state == THINKING) { 
                            byte nextface = getRandomStrollDirection(gx, gy, a.face, true); 
                            if (nextface != NO_FACE) {
                                a.face = nextface;
                                a.state = MOVING;
                                a.span = 10;
                            }
                        }
                        if (a.state != MOVING) a.step = 0;
                        else {
                            a.step++;
                            if (a.step == 8) a.step = 0;
                        }
                    }else{
                        // cast
                        a.step--;
                        // Casting counts step down from 15. The fire launches on the fifth frame,
                        // when step reaches 10, and resets power; walking resumes when step
                        // reaches 0 on the fifteenth. Mode CASTING keeps the mage out of the
                        // movement step throughout.
                        if (a.step == 10)
                        {
                            // launch
                            int dx = (a.face == FACE_LEFT) ? -1 : (a.face == FACE_RIGHT) ? 1 : 0;
                            int dy = (a.face == FACE_UP) ? -1 : (a.face == FACE_DOWN) ? 1 : 0;
                            playfield.addFire(Playfield.FIRE_STRAIGHT, gx*10, gy*10, dx*10, dy*10, (byte)4);
                            a.power = 0;
                        }else
                            if (a.step == 0) {
                                // return to walk around
                                a.mode = NORMAL;
                            }
                    }
                }
                
                // A dying enemy is freed in the same frame, so its slot is open for addEnemy and
                // updateGraphics skips it.
                if (a.state == DYING)
                {
                    // die
                    removeEnemy(i);
                }else{
                    if ((a.state == MOVING) && (a.mode == NORMAL))
                    {
                        // Moving by at most the remaining span never overshoots: speed 3 with span
                        // 2 moves 2.
                        int step = Math.min(a.speed, a.span);
                        
                        switch( enemies[i].face )
                        {
                            case FACE_LEFT:
                                // Each direction probes the cell just past the leading edge on the
                                // centre line: one unit left of x, or 10 units right of it
                                // (likewise above and below y).
                                if (!playfield.isPassable(playfield.getGridX(a.x-1), playfield.getGridY(a.y+half), i))
                                {
                                    a.face = FACE_RIGHT;
                                    // A blocked enemy reverses, staying MOVING, with a span that
                                    // realigns x to a multiple of 10: x=32 gives rx=7 and span 8,
                                    // ending at 40; x=38 gives rx=3 and span 2, also ending at 40.
                                    a.span = (rx < half) ? half - rx : half*3 - rx; 
                                }
                                else{
                                    a.x -= step;
                                    a.span -= step;
                                    if (a.span <= 0) a.state = THINKING;
                                }
                                break;
                            case FACE_RIGHT:
                                if (!playfield.isPassable(playfield.getGridX(a.x+10), playfield.getGridY(a.y+half), i))
                                {
                                    a.face = FACE_LEFT;
                                    // Same realignment moving back left: x=32 gives span 2 and
                                    // x=38 gives span 8, both ending at 30.
                                    a.span = (rx > half) ? rx - half : rx + half; 
                                }
                                else{
                                    a.x += step;
                                    a.span -= step;
                                    if (a.span <= 0) a.state = THINKING;
                                }
                                break;
                            case FACE_UP:
                                if (!playfield.isPassable(playfield.getGridX(a.x+half), playfield.getGridY(a.y-1), i))
                                {
                                    a.face = FACE_DOWN;
                                    // The vertical cases mirror the horizontal ones using ry,
                                    // realigning y to a multiple of 10.
                                    a.span = (ry < half) ? half - ry : half*3 - ry; 
                                }
                                else{
                                    a.y -= step;
                                    a.span -= step; 
                                    if (a.span <= 0) a.state = THINKING;
                                }
                                break;
                            case FACE_DOWN:
                                if (!playfield.isPassable(playfield.getGridX(a.x+half), playfield.getGridY(a.y+10), i))
                                {
                                    a.face = FACE_UP;
                                    a.span = (ry > half) ? ry - half : ry + half; 
                                }
                                else{
                                    a.y += step;
                                    a.span -= step;
                                    if (a.span <= 0) a.state = THINKING;
                                }
                                break;
                        }
                    }
                            
                    // mark the position occupation
                    if (a.type == BLOB) playfield.occupy(gx, gy);
                }
            }
        }
        
        return activeEnemies;
    }
    
    /**
     * Screen position is the enemy position plus the camera offset. Sprites more than 8 pixels
     * outside the screen are skipped, and the rest are drawn centred on that point.
     */
    public void updateGraphics(int centerX, int centerY, int width, int height, Graphics g)
    {
        int x, y;
        
        Image current = ghostIm;
        
        Enemy a;
        
        for(int i=0; i<numEnemies; i++)
        {
            if (enemies[i].type != NONE)
            {
                a = enemies[i];
                
                if (a.type == GHOST) current = ghostIm;
                else if (a.type == TROLL) current = trollIm;
                else if ((a.type == BUG) || (a.type == BLUE_BUG)) current = ((a.type == BUG) ? bugIm : bugbIm);
                else if (a.type == YETI) {
                    // A frozen yeti shows yetiDIm until step drops below 15, then alternates with
                    // yetiIm each frame as it nears thawing; a thinking yeti also shows yetiDIm.
                    if (a.mode == FROZEN) current = ((a.step < 15) && (a.step % 2 == 0)) ? yetiIm : yetiDIm;
                    else if (a.state == THINKING) current = yetiDIm;
                    else current = yetiIm;
                }else if (a.type == MAGE) current = mageIm;
                else if (a.type == BLOB) current = blobIm;
                
                x = a.x + centerX;
                y = a.y + centerY;

                if (((x > -8) && (x < width+8)) && ((y > -8) && (y < height+8)))
                {
                    // During invincibility an enemy is drawn only on frames where invinc is even,
                    // so it blinks.
                    if ((a.invinc % 2 == 0) || (a.state == DYING))
                        g.drawImage(current, x, y, Graphics.HCENTER|Graphics.VCENTER);
                }
            }
        }
    }
    
    /**
     * Checks four cells: ahead, one side, the other side and behind, with the random sign l
     * choosing which side comes first. Ahead wins when open, except that with allowchanges an open
     * first side is taken with chance 1/4, then an open second side with chance 1/4 of the rest.
     * Otherwise the first open side, then behind, is returned, or NO_FACE when all four are
     * closed.
     */
    byte getRandomStrollDirection(int gx, int gy, byte face, boolean allowchanges)
    {
        int l = (Math.abs(random.nextInt())%2 == 0) ? 1 : -1;
        boolean[] possible = new boolean[4];
        possible[0] = canMove(gx, gy, face, NO_FACE);
        possible[1] = canMove(gx, gy, turn(face, l), NO_FACE);
        possible[2] = canMove(gx, gy, turn(face, -l), NO_FACE);
        possible[3] = canMove(gx, gy, turn(face, 2), NO_FACE);
        
        if (!possible[0])
        {
            if (!possible[1])
            {
                if (!possible[2])
                {
                    if (!possible[3]) return NO_FACE;
                    else return turn(face, 2);
                }else return turn(face, -l);
            }else return turn(face, l);
        }else
            if (allowchanges)
            {
                if(possible[1] && (Math.abs(random.nextInt())%4 == 0)) return turn(face, l);
                if(possible[2] && (Math.abs(random.nextInt())%4 == 0)) return turn(face, -l);
            }
        return face;
    }
    
    byte turn(byte face, int direction)
    {   // direction has to be 1 or -1 or 2
        // Wrapping once covers offsets from -4 to 4: turn(FACE_RIGHT, 1) gives 4, wrapped to
        // FACE_DOWN, and turn(FACE_LEFT, 2) gives FACE_RIGHT, the opposite facing.
        byte result = (byte)(face + direction);
        if (result > FACE_RIGHT) result -= 4;
        if (result < FACE_DOWN) result += 4;
        return result;
    }
    
    /**
     * Looks only along the enemy's own row or column and returns the direction toward the player;
     * the same cell or a dead player gives NO_FACE.
     */
    byte canISeeThePlayer(int gx, int gy)
    {   //returns NO_FACE or player's direction
        if (player.mode == Player.MODE_DEAD) return NO_FACE;   // invisible player
        int dir, dist;
        if (player.fx == gx)
        {
            if (player.fy == gy) return NO_FACE;
            else {
                // The ends are swapped so the loop runs from the smaller row to the larger, and
                // every cell in between must be passable, both ends included.
                dist = player.fy;
                dir = FACE_UP;
                if (dist > gy) {
                    dist = gy;
                    gy = player.fy;
                    dir = FACE_DOWN;
                }
                for(int i=dist; i<=gy; i++) if (!playfield.isPassable(gx, i, NO_FACE)) return NO_FACE;
                return (byte) dir;
            }
        }else if (player.fy == gy)
        {
            dist = player.fx;
            dir = FACE_LEFT;
            if (dist > gx) {
                dist = gx;
                gx = player.fx;
                dir = FACE_RIGHT;
            }
            for(int i=dist; i<=gx; i++) if (!playfield.isPassable(i, gy, NO_FACE)) return NO_FACE;
            return (byte) dir;
        }
        
        return NO_FACE;
    }
    
    /**
     * The neighbour in direction dir must pass isPassable with the given exception index and must
     * not be occupied; NO_FACE never allows a move.
     */
    boolean canMove(int gx, int gy, int dir, int exception)
    {
        if (dir == NO_FACE) return false;
        int dx = (dir == FACE_LEFT) ? -1 : (dir == FACE_RIGHT) ? 1 : 0;
        int dy = (dir == FACE_UP) ? -1 : (dir == FACE_DOWN) ? 1 : 0;
        return (playfield.isPassable(gx+dx, gy+dy, exception) && !(playfield.isOccupied(gx+dx, gy+dy)));
    }
    
    //-----------------------------------------------------------------------------------
    public class Enemy
    {        
        public static final int DATA_LENGTH = 25;
        
        byte type = NONE;
        int x;
        int y;
        byte face;
        byte state;
        byte speed;
        /**
         * step is the walk animation frame, but a countdown while frozen (from 70) or casting
         * (from 15).
         */
        byte step;
        byte mode;
        byte hits;
        /**
         * span is the distance in position units still to walk before the enemy returns to
         * THINKING.
         */
        int span;
        byte invinc;
        /**
         * Mage charge, raised by one a frame up to 30 and reset to 0 when it fires.
         */
        int power;
        boolean immaterial;
    }
}
