/*
 * Holds one player's movement, pickups, bombs and death state on a tile grid, and advances it by
 * one tick per update call. update reads the held and one-shot input flags and collects what the
 * playfield reports at the current cell. It then slides the sprite toward tile centres while
 * moving, places bombs, and writes into playfield.trace which way each cell was left. encode and
 * decode save and restore the numeric state as a fixed sequence of ints and bytes. playfield must
 * be set before reset or resetPos, because both convert pixel positions to grid cells through it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public class Player {
	public static final byte FACE_DOWN = 0;
	public static final byte FACE_LEFT = 1;
	public static final byte FACE_UP = 2;
	public static final byte FACE_RIGHT = 3;
	public static final int[] STEPS = { 0, 1, 2, 1, 0, 3, 4, 3 };
	public static final int NONE = 0;
	public static final byte MODE_NORMAL = 0;
	public static final byte MODE_DYING = 1;
	public static final byte MODE_DEAD = 2;
	GameScreen gameScreen;
	int x;
	int y;
	int fx;
	int fy;
	int face;
	int step;
	int startX;
	int startY;
	int lastFX;
	int lastFY;
	int lives;
	int bombs;
	int flames;
	int speed;
	int points;
	int bonus;
	/**
	 * Ticks of invincibility left; kill is ignored while this is positive, and normal-mode updates
	 * count it down.
	 */
	int invinc;
	byte mode;
	byte extra;
	byte exCnt;
	boolean moveUp;
	boolean moveDown;
	boolean moveLeft;
	boolean moveRight;
	boolean fire;
	boolean fireExtra;
	boolean powerUp;
	/**
	 * One-shot counterparts of the held flags: update acts on each once and then clears it, while
	 * a held flag acts on every tick.
	 */
	boolean moveUpOnce;
	boolean moveDownOnce;
	boolean moveLeftOnce;
	boolean moveRightOnce;
	boolean fireOnce;
	boolean fireExtraOnce;
	public Playfield playfield;
	Image image;

	/**
	 * Writes 17 ints and then 3 bytes, 71 bytes in all, and decode must read them in the same
	 * order. Input flags, playfield, image and gameScreen are not saved.
	 */
	public boolean encode(OutputStream stream) {
		try {
			DataOutputStream dataOutputStream = new DataOutputStream(stream);
			dataOutputStream.writeInt(this.x);
			dataOutputStream.writeInt(this.y);
			dataOutputStream.writeInt(this.fx);
			dataOutputStream.writeInt(this.fy);
			dataOutputStream.writeInt(this.face);
			dataOutputStream.writeInt(this.step);
			dataOutputStream.writeInt(this.startX);
			dataOutputStream.writeInt(this.startY);
			dataOutputStream.writeInt(this.lastFX);
			dataOutputStream.writeInt(this.lastFY);
			dataOutputStream.writeInt(this.lives);
			dataOutputStream.writeInt(this.bombs);
			dataOutputStream.writeInt(this.flames);
			dataOutputStream.writeInt(this.speed);
			dataOutputStream.writeInt(this.points);
			dataOutputStream.writeInt(this.bonus);
			dataOutputStream.writeInt(this.invinc);
			dataOutputStream.writeByte(this.mode);
			dataOutputStream.writeByte(this.extra);
			dataOutputStream.writeByte(this.exCnt);
			return true;
		} catch (IOException ioexception) {
			return false;
		}
	}

	/**
	 * If an IOException occurs, this returns false, and the fields read before the failure stay
	 * overwritten.
	 */
	public boolean decode(InputStream stream) {
		try {
			DataInputStream dataInputStream = new DataInputStream(stream);
			this.x = dataInputStream.readInt();
			this.y = dataInputStream.readInt();
			this.fx = dataInputStream.readInt();
			this.fy = dataInputStream.readInt();
			this.face = dataInputStream.readInt();
			this.step = dataInputStream.readInt();
			this.startX = dataInputStream.readInt();
			this.startY = dataInputStream.readInt();
			this.lastFX = dataInputStream.readInt();
			this.lastFY = dataInputStream.readInt();
			this.lives = dataInputStream.readInt();
			this.bombs = dataInputStream.readInt();
			this.flames = dataInputStream.readInt();
			this.speed = dataInputStream.readInt();
			this.points = dataInputStream.readInt();
			this.bonus = dataInputStream.readInt();
			this.invinc = dataInputStream.readInt();
			this.mode = dataInputStream.readByte();
			this.extra = dataInputStream.readByte();
			this.exCnt = dataInputStream.readByte();
			return true;
		} catch (IOException ioexception) {
			return false;
		}
	}

	public Player(GameScreen gameScreen) {
		this.gameScreen = gameScreen;
		this.image = GameMidlet.getImage("aikia");
	}

	public Image getImage() {
		return this.image;
	}

	/**
	 * Each award sets bonus back to 20 rather than adding to it.
	 */
	public void givePoints(int i) {
		this.bonus = 20;
		this.points += i;
	}

	/**
	 * Starts a new game with three lives, three bombs, flame range 2 and two branch-bomb charges.
	 * Because startX and startY are zeroed, resetPos places the player at pixel 0,0.
	 */
	public void reset() {
		this.points = 0;
		this.startX = 0;
		this.startY = 0;
		this.lives = 3;
		this.bombs = 3;
		this.flames = 2;
		this.speed = 6;
		this.extra = Playfield.BRANCHBOMB;
		this.exCnt = 2;
		this.resetPos();
	}

	/**
	 * Keeps lastFX and lastFY equal to the new cell so that update records no trace for the jump.
	 * It clears every input flag so that a key held before the reset does not move the respawned
	 * player. Lives, bombs, flames and invinc are left unchanged.
	 */
	public void resetPos() {
		this.x = this.startX;
		this.y = this.startY;
		this.fx = this.lastFX = this.playfield.getGridX(this.x);
		this.fy = this.lastFY = this.playfield.getGridY(this.y);
		this.face = FACE_DOWN;
		this.step = 0;
		this.speed = 6;
		this.mode = MODE_NORMAL;
		this.powerUp = false;
		this.fireExtra = false;
		this.fire = false;
		this.moveRight = this.moveLeft = this.moveDown = this.moveUp = this.fireExtraOnce = this.fireOnce = this.moveRightOnce = this.moveLeftOnce = this.moveDownOnce = this.moveUpOnce = false;
	}

	/**
	 * step is reused as the death timer that update counts up to 28.
	 */
	public void kill() {
		if (this.invinc > 0) {
			return;
		}
		Effects.playSound2();
		Effects.vibrate();
		this.mode = MODE_DYING;
		this.step = 0;
	}

	public void update() {
		if (this.mode == MODE_DEAD) {
			this.gameScreen.mode = GameScreen.MODE_GAMEOVER;
		} else {
			if (this.mode == MODE_DYING) {
				this.step++;
				// After the 28th dying tick one life is lost. A respawn also drops any special
				// bomb, sets the trace of the death cell to -1 and grants 40 ticks of
				// invincibility.
				if (this.step == 28) {
					this.lives--;
					if (this.lives > 0) {
						this.extra = this.exCnt = 0;
						this.playfield.trace[this.fy][this.fx] = -1;
						this.resetPos();
						this.invinc = 40;
					} else {
						this.mode = MODE_DEAD;
						this.gameScreen.mode = GameScreen.MODE_GAMEOVER;
					}
				}
			} else {
				if (this.invinc > 0) {
					this.invinc--;
				}
				// cellX and cellY give the position of the reference point (x + half, y + half)
				// inside its tile. A value equal to half means the player is aligned with the tile
				// on that axis.
				int half = 5;
				this.fx = this.playfield.getGridX(this.x + half);
				this.fy = this.playfield.getGridY(this.y + half);
				int cellX = (this.x + half) % Playfield.TILESIZE;
				int cellY = (this.y + half) % Playfield.TILESIZE;
				boolean moved = false;
				// Flame and bomb pickups raise their counts only while the count is below 7.
				byte passThrough = this.playfield.passThrough(this.fx, this.fy, true);
				if (passThrough == Playfield.POWER_FLAME && this.flames < 7) {
					this.flames++;
				} else if (passThrough == Playfield.POWER_BOMB && this.bombs < 7) {
					this.bombs++;
				} else if (passThrough == Playfield.EFF_EXIT) {
					this.gameScreen.levelClear();
				} else if (passThrough == Playfield.EFF_BURN) {
					if (!this.gameScreen.godmode) {
						kill();
					}
				} else if (passThrough == Playfield.GOLD) {
					givePoints(50);
				} else if (passThrough >= Playfield.POWER_RINGBOMB && passThrough <= Playfield.POWER_HUGEBOMB) {
					if (this.extra == passThrough - 6) {
						this.exCnt += 3;
					} else {
						this.exCnt = 3;
						this.extra = (byte) (passThrough - 6);
					}
				}
				// powerUp adds one bomb and one flame without the cap of 7, and is used up here.
				if (this.powerUp) {
					this.bombs++;
					this.flames++;
					this.powerUp = false;
				}
				// Directions are tried in the order down, up, right, left. A successful move sets
				// moved and skips the rest, but a blocked direction leaves moved false, so the
				// next held direction is tried. Entering any branch clears all four one-shot
				// direction flags, even if no move happens.
				if (this.moveDown || this.moveDownOnce) {
					this.face = FACE_DOWN;
					this.moveDownOnce = this.moveUpOnce = this.moveLeftOnce = this.moveRightOnce = false;
					// Before reaching the centre of its cell, the player advances by at most the
					// remaining distance, so it stops exactly on the centre: cellY 1 with speed 6
					// moves 4. Beyond that it needs the next cell passable. If it is off-centre on
					// the other axis it slides toward the centre first, so cellX 3 shifts x by
					// min(6, 2) = 2.
					if (cellX == half && cellY < half) {
						this.y += Math.min(this.speed, half - cellY);
						moved = true;
					} else if (this.playfield.isPassable(this.fx, this.fy + 1, -2)) {
						if (cellX == half) {
							this.y += this.speed;
						} else if (cellX > half) {
							this.x -= Math.min(this.speed, cellX - half);
						} else {
							this.x += Math.min(this.speed, half - cellX);
						}
						moved = true;
					}
				}
				if ((this.moveUp || this.moveUpOnce) && !moved) {
					this.face = FACE_UP;
					this.moveDownOnce = this.moveUpOnce = this.moveLeftOnce = this.moveRightOnce = false;
					if (cellX == half && cellY > half) {
						this.y -= Math.min(this.speed, cellY - half);
						moved = true;
					} else if (this.playfield.isPassable(this.fx, this.fy - 1, -2)) {
						if (cellX == half) {
							this.y -= this.speed;
						} else if (cellX > half) {
							this.x -= Math.min(this.speed, cellX - half);
						} else {
							this.x += Math.min(this.speed, half - cellX);
						}
						moved = true;
					}
				}
				if ((this.moveRight || this.moveRightOnce) && !moved) {
					this.face = FACE_RIGHT;
					this.moveDownOnce = this.moveUpOnce = this.moveLeftOnce = this.moveRightOnce = false;
					if (cellY == half && cellX < half) {
						this.x += Math.min(this.speed, half - cellX);
						moved = true;
					} else if (this.playfield.isPassable(this.fx + 1, this.fy, -2)) {
						if (cellY == half) {
							this.x += this.speed;
						} else if (cellY > half) {
							this.y -= Math.min(this.speed, cellY - half);
						} else {
							this.y += Math.min(this.speed, half - cellY);
						}
						moved = true;
					}
				}
				if ((this.moveLeft || this.moveLeftOnce) && !moved) {
					this.face = FACE_LEFT;
					this.moveDownOnce = this.moveUpOnce = this.moveLeftOnce = this.moveRightOnce = false;
					if (cellY == half && cellX > half) {
						this.x -= Math.min(this.speed, cellX - half);
						moved = true;
					} else if (this.playfield.isPassable(this.fx - 1, this.fy, -2)) {
						if (cellY == half) {
							this.x -= this.speed;
						} else if (cellY > half) {
							this.y -= Math.min(this.speed, cellY - half);
						} else {
							this.y += Math.min(this.speed, half - cellY);
						}
						moved = true;
					}
				}
				if (moved) {
					this.step++;
					if (this.step == 8) {
						this.step = 0;
					}
				}
				// Bombs use the fx and fy computed before this tick's movement, so they land in
				// the cell held at the start of the tick. A held fire key retries on every tick.
				if (this.fire || this.fireOnce) {
					this.playfield.setBomb(Playfield.BOMB, this.fx, this.fy, 32);
					this.fireOnce = false;
				}
				if (this.fireExtra || this.fireExtraOnce) {
					// A charge is spent only when setBomb reports that a bomb was placed. The kind
					// is cleared once no charges remain.
					if (this.extra == Playfield.POWERBOMB || this.extra == Playfield.RINGBOMB || this.extra == Playfield.BRANCHBOMB || this.extra == Playfield.HUGEBOMB) {
						if (this.playfield.setBomb(this.extra, this.fx, this.fy, 32)) {
							this.exCnt--;
						}
						if (this.exCnt == 0) {
							this.extra = 0;
						}
					}
					this.fireExtraOnce = false;
				}
				// When the cell changes, the trace of the cell just left records the exit
				// direction. If both axes change in one tick, the vertical write wins because it
				// runs second.
				this.fx = this.playfield.getGridX(this.x + half);
				this.fy = this.playfield.getGridY(this.y + half);
				if (this.fx != this.lastFX) {
					this.playfield.trace[this.lastFY][this.lastFX] = this.lastFX < this.fx ? FACE_RIGHT : FACE_LEFT;
				}
				if (this.fy != this.lastFY) {
					this.playfield.trace[this.lastFY][this.lastFX] = this.lastFY < this.fy ? FACE_DOWN : FACE_UP;
				}
				this.lastFX = this.fx;
				this.lastFY = this.fy;
			}
		}
	}
}
