/*
 * Draws a full-screen scrolling list in one of three layouts chosen by type. Type 1 is a
 * selectable menu whose entries map to action codes, type 2 shows items in pairs as numbered
 * two-column rows, and any other value shows word-wrapped text. setText or the menu methods fill
 * items, sizeChanged derives the layout metrics, and paint draws rows starting at firstVisible.
 * keyPressed moves the selection or the window and then either passes the chosen action to
 * menuScreen.callBack or releases the screen and returns to the menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ScrollableScreen extends Effects.FullScreen {
	private static final int BLACK = 0;
	private static final int COLOR_TEXT = 16776680;
	private static final int COLOR_SELECTED = 16771328;
	private static final int COLOR_BORDER = 13569024;
	/**
	 * These metrics are static, so sizeChanged on any instance changes them for every instance.
	 */
	private static short width = 0;
	private static short height = 0;
	private static short arcSize = 0;
	private static short margin = 0;
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final int lineHeight = font.getHeight() + 2;
	private short textAreaHeight = 0;
	private Vector items;
	private int maxTextWidth;
	private int itemCount = 0;
	private int firstVisible = 0;
	private int visibleLines;
	private Displayable parent;
	private String title;
	private Image topImage;
	private Image bottomImage;
	private int type = 0;
	private int selected = 0;
	private int menuSize = 0;
	private int[] actions;
	/**
	 * Leaves room for a right-aligned row number of up to two digits in type 2.
	 */
	private int numberWidth = font.stringWidth("10. ");

	public ScrollableScreen(Displayable parent, String title, Image topImage, Image bottomImage, int type) {
		this.topImage = topImage;
		this.bottomImage = bottomImage;
		this.type = type;
		// addMenuItem stores each action at its item's index, so it fits at most ten items unless
		// setMenuItems replaces this array.
		this.actions = new int[10];
		this.items = new Vector();
		this.parent = parent;
		this.title = title;
		this.sizeChanged(this.getWidth(), this.getHeight());
	}

	/**
	 * Splits the text at newlines, trims each line and wraps it to maxTextWidth. Empty text, or
	 * text ending in a newline, produces an empty final item. A line without spaces is kept whole,
	 * whatever its width.
	 */
	public void setText(String text) {
		this.items.removeAllElements();
		int start = 0;
		int lineWidth = 0;
		while (true) {
			int lineEnd = text.indexOf('\n', start);
			if (lineEnd == -1) {
				lineEnd = text.length();
			}
			String line = text.substring(start, lineEnd).trim();
			int segmentStart = 0;
			int lastSpace = 0;
			int nextSpace = line.indexOf(' ');
			if (nextSpace == -1) {
				this.items.addElement(line);
			} else {
				// word-wrap the line at spaces so each piece fits maxTextWidth
				while (true) {
					try {
						lineWidth = font.substringWidth(line, segmentStart, nextSpace - segmentStart);
					} catch (Exception exception) {
					}
					// segmentStart begins the current output line, lastSpace is the last break
					// known to fit, and nextSpace is the candidate being measured. If nothing fits
					// yet (segmentStart equals lastSpace), the break moves to nextSpace, so an
					// overlong first word gets a line to itself.
					if (lineWidth > this.maxTextWidth) {
						if (segmentStart == lastSpace) {
							lastSpace = nextSpace;
						}
						this.items.addElement(line.substring(segmentStart, lastSpace));
						segmentStart = lastSpace + 1;
						lastSpace = segmentStart;
						nextSpace = line.indexOf(' ', segmentStart);
						if (nextSpace == -1) {
							this.items.addElement(line.substring(segmentStart, line.length()));
							break;
						}
					} else {
						lastSpace = nextSpace;
						nextSpace = line.indexOf(' ', nextSpace + 1);
						// At the last space, the rest is split once at lastSpace if it is too
						// wide. For example, if "aa bb" fits but "aa bb cc" does not, this adds
						// "aa bb" and then "cc".
						if (nextSpace == -1) {
							lineWidth = font.substringWidth(line, segmentStart, line.length() - segmentStart);
							if (lineWidth > this.maxTextWidth) {
								this.items.addElement(line.substring(segmentStart, lastSpace));
								this.items.addElement(line.substring(lastSpace + 1, line.length()));
							} else {
								this.items.addElement(line.substring(segmentStart, line.length()));
							}
							break;
						}
					}
				}
			}
			start = lineEnd + 1;
			if (start > text.length()) {
				break;
			}
		}
		this.itemCount = this.items.size();
		// Type 2 counts rows of two items each, so with an odd number of items the last one is
		// never shown.
		if (this.type == 1) {
			this.menuSize = this.itemCount;
		} else if (this.type == 2) {
			this.itemCount /= 2;
		}
	}

	/**
	 * Appends to the existing items instead of replacing them. actions needs an entry at every
	 * item's index, because keyPressed looks up the selection there.
	 */
	public void setMenuItems(String[] entries, int[] actions) {
		for (int i = 0; i < entries.length; i++) {
			this.items.addElement(entries[i]);
		}
		this.actions = actions;
		this.itemCount = this.menuSize = this.items.size();
	}

	public void addMenuItem(String label, int action) {
		this.items.addElement(label);
		this.actions[this.items.size() - 1] = action;
		this.itemCount = this.menuSize = this.items.size();
	}

	/**
	 * Relabels only the first item bound to the given action, and does nothing if there is none.
	 */
	public void changeMenuItem(String label, int action) {
		for (int i = 0; i < this.items.size(); i++) {
			if (this.actions[i] == action) {
				this.items.setElementAt(label, i);
				break;
			}
		}
	}

	/**
	 * Example: width 240 gives arcSize 10 and margin 6, so maxTextWidth is 216, or 211 for menus,
	 * whose text is indented past the selection marker. One row is subtracted for the title: with
	 * a 320-pixel text area and lineHeight 14, visibleLines is (320 - 12) / 14 - 1 = 21.
	 */
	public void sizeChanged(int newWidth, int newHeight) {
		width = (short) newWidth;
		height = (short) newHeight;
		arcSize = (short) (width / 22);
		margin = (short) (width / 40);
		if (this.topImage == null) {
			this.textAreaHeight = height;
		} else {
			this.textAreaHeight = (short) (height - this.topImage.getHeight());
		}
		if (this.type == 1) {
			this.maxTextWidth = width - margin * 4 - 5;
		} else {
			this.maxTextWidth = width - margin * 4;
		}
		this.visibleLines = (this.textAreaHeight - margin * 2) / lineHeight - 1;
	}

	public void paint(Graphics g) {
		g.setFont(font);
		g.setColor(BLACK);
		g.fillRect(0, 0, width, height);
		if (this.topImage != null) {
			g.drawImage(this.topImage, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
		}
		// Moves the origin to the top of the text area below topImage; the translate at the end of
		// paint undoes this.
		g.translate(0, height - this.textAreaHeight);
		if (this.bottomImage != null) {
			g.drawImage(this.bottomImage, width / 2, this.textAreaHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		int line = 0;
		g.setColor(COLOR_BORDER);
		g.drawRoundRect(margin, lineHeight + margin, width - margin * 2, this.textAreaHeight - lineHeight - margin * 2,
				arcSize, arcSize);
		g.setColor(COLOR_TEXT);
		g.drawString(this.title, width / 2, 1, Graphics.TOP | Graphics.HCENTER);
		if (this.type == 1) {
			g.setColor(COLOR_TEXT);
			for (int i = this.firstVisible; i < this.itemCount; i++) {
				if (this.selected == i) {
					g.setColor(COLOR_SELECTED);
					g.drawString((String) this.items.elementAt(i), margin * 2 + 2 + 5,
							(line + 1) * lineHeight + margin * 2, Graphics.TOP | Graphics.LEFT);
					g.fillRect(margin * 2 + 1, (line + 1) * lineHeight + margin * 2 + lineHeight / 2 - 4, 3, 3);
					g.setColor(COLOR_TEXT);
				} else {
					g.drawString((String) this.items.elementAt(i), margin * 2 + 2 + 5,
							(line + 1) * lineHeight + margin * 2, Graphics.TOP | Graphics.LEFT);
				}
				line++;
				if (line >= this.visibleLines) {
					break;
				}
			}
			// If more items follow, one extra row is drawn, clipped to the space left inside the
			// border, and then the clip is reset.
			if (this.firstVisible + line < this.itemCount) {
				g.setClip(margin * 2, (line + 1) * lineHeight + margin, this.maxTextWidth,
						this.textAreaHeight - margin * 4 - (line + 1) * lineHeight);
				g.drawString((String) this.items.elementAt(this.firstVisible + line), margin * 2 + 2 + 5,
						(line + 1) * lineHeight + margin * 2, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, width, this.textAreaHeight);
			}
		} else if (this.type == 2) {
			for (int i = this.firstVisible; i < this.itemCount; i++) {
				// Row i shows the number i + 1 right-aligned before the column start, item 2i on
				// the left and item 2i + 1 against the right margin.
				g.drawString((i + 1) + ". ", margin * 2 + this.numberWidth, (line + 1) * lineHeight + margin * 2, Graphics.TOP | Graphics.RIGHT);
				g.drawString((String) this.items.elementAt(i * 2), margin * 2 + this.numberWidth,
						(line + 1) * lineHeight + margin * 2, Graphics.TOP | Graphics.LEFT);
				g.drawString((String) this.items.elementAt(i * 2 + 1), width - margin * 2,
						(line + 1) * lineHeight + margin * 2, Graphics.TOP | Graphics.RIGHT);
				line++;
				if (line >= this.visibleLines) {
					break;
				}
			}
			g.setColor(COLOR_TEXT);
			// The scrollbar thumb fills the whole track when every row fits. Otherwise it is
			// scaled by visibleLines / itemCount, with its top offset scaled by firstVisible /
			// itemCount. With a 320 text area, lineHeight 14, margin 6 and 21 of 42 rows visible,
			// the thumb is 21 * 282 / 42 = 141 pixels.
			int coef = 0;
			if (this.itemCount <= this.visibleLines) {
				coef = this.textAreaHeight - lineHeight - margin * 4;
			} else {
				coef = this.visibleLines * (this.textAreaHeight - lineHeight - margin * 4) / this.itemCount;
			}
			g.fillRect(width - 2, lineHeight + margin * 2
					+ this.firstVisible * (this.textAreaHeight - lineHeight - margin * 2) / this.itemCount, 2, coef);
		} else {
			for (int i = this.firstVisible; i < this.itemCount; i++) {
				g.drawString((String) this.items.elementAt(i), margin * 2, (line + 1) * lineHeight + margin * 2, Graphics.TOP | Graphics.LEFT);
				line++;
				if (line >= this.visibleLines) {
					break;
				}
			}
			if (this.firstVisible + line < this.itemCount) {
				g.setClip(margin * 2, (line + 1) * lineHeight + margin * 2, this.maxTextWidth,
						this.textAreaHeight - margin * 4 - (line + 1) * lineHeight);
				g.drawString((String) this.items.elementAt(this.firstVisible + line), margin * 2,
						(line + 1) * lineHeight + margin * 2, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, width, this.textAreaHeight);
			}
			g.setColor(COLOR_TEXT);
			int coef = 0;
			if (this.itemCount <= this.visibleLines) {
				coef = this.textAreaHeight - lineHeight - margin * 4;
			} else {
				coef = this.visibleLines * (this.textAreaHeight - lineHeight - margin * 4) / this.itemCount;
			}
			g.fillRect(width - 2, lineHeight + margin * 2
					+ this.firstVisible * (this.textAreaHeight - lineHeight - margin * 2) / this.itemCount, 2, coef);
		}
		g.translate(0, this.textAreaHeight - height);
	}

	/**
	 * In menus the selection wraps around and the window scrolls only enough to keep it in view.
	 * For example, with 5 items, 3 visible and item 4 selected, DOWN selects 0 and sets
	 * firstVisible to 0. Other types clamp firstVisible between 0 and itemCount - visibleLines.
	 */
	public void keyPressed(int keyCode) {
		int action = this.getGameAction(keyCode);
		if (this.type == 1) {
			if (action == Canvas.UP) {
				if (this.selected > 0) {
					this.selected--;
				} else {
					this.selected = this.menuSize - 1;
				}
				if (this.selected < this.firstVisible) {
					this.firstVisible = this.selected;
				} else if (this.selected > this.firstVisible + this.visibleLines - 1) {
					this.firstVisible = this.selected - this.visibleLines + 1;
				}
				this.repaint();
			} else if (action == Canvas.DOWN) {
				this.selected++;
				this.selected %= this.menuSize;
				if (this.selected < this.firstVisible) {
					this.firstVisible = this.selected;
				} else if (this.selected > this.firstVisible + this.visibleLines - 1) {
					this.firstVisible = this.selected - this.visibleLines + 1;
				}
				this.repaint();
			} else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				GameMidlet.instance.menuScreen.callBack(this, this.actions[this.selected]);
			}
		} else if (action == Canvas.UP) {
			if (this.firstVisible > 0) {
				this.firstVisible--;
			}
			this.repaint();
		} else if (action == Canvas.DOWN) {
			if (this.firstVisible < this.itemCount - this.visibleLines) {
				this.firstVisible++;
			}
			this.repaint();
		} else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
			this.destroy();
			GameMidlet.instance.menuScreen.showMenu();
			this.firstVisible = 0;
		}
	}

	public void keyRepeated(int keyCode) {
		this.keyPressed(keyCode);
	}

	public void destroy() {
		this.bottomImage = null;
		this.topImage = null;
		this.parent = null;
		this.items.removeAllElements();
		this.items = null;
		this.title = null;
		this.actions = null;
	}
}
