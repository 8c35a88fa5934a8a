/*
 * Runs one puzzle level on a byte grid of cell codes. loadMap reads the level from /map.data, draw
 * paints the cells, handleKey moves the Hero cursor and pushes boxes, and update drops and clears
 * boxes. A pushed box, or a stack above an emptied cell, is queued in pendingTiles. update retries
 * each entry until tryMoveDown returns true, then moves it to mergingTiles. Once nothing is left
 * pending, each landed box and any same-type neighbours become code 50. Code 50 cells play a smoke
 * animation that suspends input, updates and the cursor; the next draw after it ends empties them
 * and queues the boxes above to fall. Outcomes are signalled by writing GameScene.state and tick.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {

    /**
     * Indexed grid[row][column]. Codes: 0 empty; 1, 2, and 3–4 are drawn with gs.wall, gs.trap and
     * gs.lift; 10–18 are box types; 50 is a cell being cleared.
     */
    public byte[][] grid = null;
    private Vector walkers = null;
    private Vector pendingTiles = null;
    private Vector mergingTiles = null;
    public Hero cursor = new Hero();
    /**
     * True while code 50 cells play their smoke. While set, update only advances the animation,
     * handleKey ignores keys and the cursor is not drawn.
     */
    private boolean animating = false;
    private GameScene game = null;
    /**
     * Set to 0 or -45 by the left and right keys depending on the cursor column; static, so it is
     * shared by every board.
     */
    public static int scrollOffset = 0;
    /**
     * Smoke frame 0–3; reaching 4 ends the animation.
     */
    private byte animFrame = 0;
    /**
     * Horizontal scroll in whole columns, kept between -2 and 0 and only changed on boards of 14
     * or more columns.
     */
    public int offsetX = 0;
    private int frameCount = 0;
    /**
     * Boxes of codes 10–17 still on the board; code 18 is never counted. When it reaches 0 after a
     * clear, the level ends with state 2.
     */
    private int tileCount = 0;
    /* box tile types of the loaded level */
    private byte[] boxTypes = null;
    /**
     * Boxes removed by the most recent clear, including the landed box itself.
     */
    private int removedCount = 0;

    public GameBoard(GameScene gs) {
        game = gs;
        walkers = new Vector();
        pendingTiles = new Vector();
        mergingTiles = new Vector();
        loadMap(gs.level);
    }

    /**
     * Rows are painted from the bottom up. Tiles are 26 by 25 pixels on a 20 by 19 pitch, so each
     * row overlaps the one below it. Box codes pick frame code - 10 from the box strip.
     */
    public final void draw(Graphics g, GameScene gs) {
        for (int i = this.grid.length - 1; i >= 0; i--) {
            for (int j = 0; j < this.grid[0].length; j++) {
                switch (this.grid[i][j]) {
                    case 1:
                        drawTile(g, gs.wall, j + this.offsetX, i);
                        break;

                    case 3:
                    case 4:
                        drawTile(g, gs.lift, j + this.offsetX, i);
                        break;

                    case 2:
                        drawTile(g, gs.trap, j + this.offsetX, i);
                        break;

                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        drawTile(g, gs.box, j + this.offsetX,
                                i, this.grid[i][j] - 10);
                        break;

                    case 50:
                        if (!this.animating) {
                            // Once the smoke has finished, the cell is emptied here in draw and
                            // the boxes stacked above it are queued to fall, so clearing completes
                            // on the first paint after animating ends.
                            this.grid[i][j] = 0;
                            queueFallingTiles((byte) j, (byte) i);
                            break;
                        }

                        drawSmoke(g, gs.smoke, j + this.offsetX,
                                i, this.animFrame);
                        break;
                }
            }
        }


        if (!this.animating) {
            cursor.draw(g, gs);
        }
    }

    /**
     * Steps one frame. When idle it updates walkers, tries to drop every pending box and resolves
     * landed boxes once nothing is still falling; when animating it only advances the smoke.
     */
    public final void update() {
        if (!this.animating) {
            for (int i = 0; i < this.walkers.size(); i++) {
                ((Walker) this.walkers.elementAt(i)).update(this);
            }
            for (int i = 0; i < this.pendingTiles.size(); i++) {
                // An entry whose tryMoveDown returns true moves from pendingTiles to mergingTiles.
                // The i-- stops the next entry from being skipped after the removal shifts the
                // vector.
                if (((Pending) this.pendingTiles.elementAt(i)).tryMoveDown(this)) {
                    this.mergingTiles.addElement(this.pendingTiles.elementAt(i));
                    this.pendingTiles.removeElementAt(i);
                    i--;
                }

                // Matches are checked only after the last pending box lands, so a whole cascade
                // settles first.
                if (this.pendingTiles.isEmpty()) {
                    for (int fi = 0; fi < this.mergingTiles.size(); fi++) {
                        byte fx = ((Pending) this.mergingTiles.elementAt(fi)).column;
                        byte fy = ((Pending) this.mergingTiles.elementAt(fi)).row;
                        // A box of any code 10–18 resting on a trap sets state 6 at once.
                        if (this.grid[fy][fx] >= 10 && this.grid[fy][fx] <= 18 && this.grid[fy + 1][fx] == 2) {
                            this.game.state = 6;
                            this.game.tick = 0;
                        } else if (this.grid[fy][fx] >= 10 && this.grid[fy][fx] <= 17) {
                            boolean merged = false;
                            int oldCount = this.tileCount;
                            if (this.grid[fy][fx - 1] == this.grid[fy][fx]) {
                                this.grid[fy][fx - 1] = 50;
                                merged = true;
                                this.tileCount--;
                            }
                            if (this.grid[fy][fx + 1] == this.grid[fy][fx]) {
                                this.grid[fy][fx + 1] = 50;
                                merged = true;
                                this.tileCount--;
                            }
                            if (this.grid[fy + 1][fx] == this.grid[fy][fx]) {
                                this.grid[fy + 1][fx] = 50;
                                merged = true;
                                this.tileCount--;
                            }
                            if (this.grid[fy - 1][fx] == this.grid[fy][fx]) {
                                this.grid[fy - 1][fx] = 50;
                                merged = true;
                                this.tileCount--;
                            }

                            if (merged) {
                                // The landed box itself counts too: with one matching neighbour,
                                // tileCount drops by 2 and removedCount becomes 2.
                                this.tileCount--;
                                this.removedCount = oldCount - this.tileCount;
                                byte type = this.grid[fy][fx];
                                this.grid[fy][fx] = 50;
                                // Support is recomputed because cells around the cursor may have
                                // just changed.
                                this.cursor.updateSupport(this);
                                this.animating = true;
                                boolean lost = false;
                                // boxTypes lists the level's box types as loaded, not what remains
                                // on the board.
                                if (this.boxTypes != null) {
                                    int count = 0;
                                    for (int k = 0; k < this.boxTypes.length; k++) {
                                        if (this.boxTypes[k] == type) {
                                            count++;
                                        }
                                    }
                                    // Example: a level loaded with three boxes of type 12, where
                                    // two meet, gives count 3 and removedCount 2, so the third can
                                    // never be matched and state 6 is set. Clearing all three
                                    // together leaves removedCount 3 and play continues.
                                    if (count == 3 && count > this.removedCount) {
                                        lost = true;
                                    }
                                }

                                if (lost) {
                                    this.game.state = 6;
                                    this.game.tick = 0;
                                }
                            }
                        }
                    }

                    // Emptied after each pass so every landed box is checked only once.
                    this.mergingTiles.removeAllElements();
                }
            }

            if (this.pendingTiles.isEmpty()) {
                // The cursor's timer advances only while no box is pending.
                this.cursor.advanceTimer();
            }
        } else {
            // frameCount is not reset when the smoke starts, so the four steps to animFrame 4 take
            // between 16 and 20 updates.
            if (this.frameCount % 5 == 0) {
                this.animFrame++;
            }

            if (this.animFrame > 3) {
                this.animating = false;
                this.animFrame = 0;
                this.frameCount = 0;
                // When the last counted box is cleared, state 2 is set only after the animation
                // finishes.
                if (this.tileCount <= 0) {
                    this.game.state = 2;
                    this.game.tick = 0;
                }
            }
        }
        this.frameCount++;
    }

    /**
     * Ignored while animating. Number keys and the codes -1 to -5 share cases. Without onBlock,
     * the direction keys only move the cursor. With onBlock, left and right move the box under the
     * cursor and the cursor with it.
     */
    public final void handleKey(int key, GameScene gs) {
        if (!this.animating) {
            Hero cur = this.cursor;
            switch (key) {
                case Canvas.KEY_NUM1:
                    // Scrolling works only on boards at least 14 columns wide, and offsetX stays
                    // within -2 to 0.
                    if (gs.board.grid[0].length >= 14) {
                        gs.board.offsetX--;
                        if (gs.board.offsetX < -2) {
                            gs.board.offsetX = -2;
                        }
                    }
                    return;
                case Canvas.KEY_NUM3:
                    if (gs.board.grid[0].length >= 14) {
                        gs.board.offsetX++;
                        if (gs.board.offsetX > 0) {
                            gs.board.offsetX = 0;
                        }
                    }
                    return;
                case Canvas.KEY_NUM2:
                case -1:
                    if (!cur.onBlock) {
                        cur.y--;
                        // Cursor rows are kept within 1 to height - 2, off the edge rows.
                        if (cur.y <= 0) {
                            cur.y = 1;
                        }
                    }
                    return;
                case Canvas.KEY_NUM8:
                case -2:
                    if (!cur.onBlock) {
                        cur.y++;
                        if (cur.y > gs.board.grid.length - 2) {
                            cur.y = (byte) (gs.board.grid.length - 2);
                        }
                    }
                    return;
                case Canvas.KEY_NUM4:
                case -3:
                    // scrollOffset becomes 0 when moving left from a column below 6; the right key
                    // sets -45 from a column above 6.
                    GameBoard.scrollOffset = (cur.x < 6 ? 0 : GameBoard.scrollOffset);
                    if (!cur.onBlock) {
                        cur.x--;
                        if (cur.x <= 0) {
                            cur.x = 1;
                        }
                        return;
                    }

                    // With onBlock set, the box moves only if canMoveLeft allows it, and the
                    // cursor follows one column.
                    if (cur.canMoveLeft) {
                        gs.board.moveTile(cur.x, cur.y, (byte) -1);
                        cur.x--;
                    } else {
                        return;
                    }
                    break;
                case Canvas.KEY_NUM6:
                case -4:
                    GameBoard.scrollOffset = (cur.x > 6 ? -45 : GameBoard.scrollOffset);
                    if (!cur.onBlock) {
                        cur.x++;
                        if (cur.x > gs.board.grid[0].length - 2) {
                            cur.x = (byte) (gs.board.grid[0].length - 2);
                        }

                        return;
                    }

                    if (cur.canMoveRight) {
                        gs.board.moveTile(cur.x, cur.y, (byte) 1);
                        cur.x++;
                    } else {
                        return;
                    }
                    break;
                case Canvas.KEY_NUM5:
                case -5:
                    // Key 5 clears onBlock and both move flags, then returns without calling
                    // updateSupport; when onBlock is already clear it breaks out to updateSupport
                    // instead.
                    if (cur.onBlock) {
                        cur.onBlock = false;
                        cur.canMoveLeft = false;
                        cur.canMoveRight = false;
                        return;
                    }
                    break;
                default:
                    return;
            }
            // Reached only after a push, or after key 5 without onBlock; plain cursor moves return
            // before this.
            cur.updateSupport(gs.board);
        }
    }

    /**
     * Restarts the current level. The map is reparsed, which also replaces the cursor, and the old
     * Stage is released before a new one is built; state and selectedOption are reset to 0 last.
     */
    public final void reloadLevel() {
        this.game.board.offsetX = 0;
        this.loadMap(this.game.level);

        if (this.game.stage != null) {
            this.game.stage.release();
            this.game.stage = null;
        }
        this.game.stage = new Stage();

        this.game.selectedOption = 0;

        this.game.state = 0;
    }

    /**
     * Copies the cell at (x, y) into the neighbour column given by the sign of dir, overwriting
     * what is there, then empties the source. The moved box is queued, and so is any stack above
     * the emptied cell; dir 0 only empties the cell. handleKey calls it only when canMoveLeft or
     * canMoveRight is set.
     */
    public final void moveTile(byte x, byte y, byte dir) {
        if (dir < 0) {
            this.grid[y][x - 1] = this.grid[y][x];
            this.queueFallingTiles((byte) (x - 1), y);
        } else if (dir > 0) {
            this.grid[y][x + 1] = this.grid[y][x];
            this.queueFallingTiles((byte) (x + 1), y);
        }

        this.grid[y][x] = 0;
        this.queueFallingTiles(x, y);
    }

    /**
     * Queues a Pending for the box at (x, y). If that cell is not a box, it queues every box in
     * the unbroken stack directly above it instead, walking up to the first non-box cell. Example:
     * boxes at rows 4 and 3 above an emptied row 5 are queued as row 4, then row 3. A non-box cell
     * needs y >= 1.
     */
    public final void queueFallingTiles(byte x, byte y) {
        if (this.grid[y][x] >= 10 && this.grid[y][x] <= 18) {
            this.pendingTiles.addElement(new Pending(x, y, this.grid[y][x]));
            return;
        } else {
            if (this.grid[y - 1][x] >= 10 && this.grid[y - 1][x] <= 18) {
                for (byte row = (byte) (y - 1); this.grid[row][x] >= 10 && this.grid[row][x] <= 18; row--) {
                    this.pendingTiles.addElement(new Pending(x, row, this.grid[row][x]));
                }
            }
            return;
        }
    }

    /**
     * boardX and boardY hold the board's pixel origin, set in loadMap.
     */
    private static void drawTile(Graphics graphics, Image image, int i, int j) {
        // Cell (column i, row j) sits on a 20 by 19 pixel pitch with a 26 by 25 clip. With boardX
        // 20 and boardY 45, cell (3, 2) is clipped at (81, 83).
        graphics.setClip(GameScene.boardX + i * 20 + 1, GameScene.boardY + j * 19, 26, 25);
        graphics.drawImage(image, GameScene.boardX + i * 20 + 1, GameScene.boardY + j * 19, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawTile(Graphics graphics, Image image, int i, int j, int k) {
        graphics.setClip(GameScene.boardX + i * 20 + 1, GameScene.boardY + j * 19, 26, 25);
        // Shifting the strip by k * 26 brings box frame k into the clip; code 13 gives k 3 and a
        // 78-pixel shift.
        graphics.drawImage(image, GameScene.boardX + i * 20 + 1 - k * 26, GameScene.boardY + j * 19, Graphics.TOP | Graphics.LEFT);
    }

    /* smoke frames are 32x32, drawn slightly offset around the tile */
    private static void drawSmoke(Graphics graphics, Image image, int i, int j, byte frame) {
        graphics.setClip(GameScene.boardX + i * 20 - 4, GameScene.boardY + j * 19 - 6, 32, 32);
        // frame << 5 equals frame * 32, so frame 2 shifts the smoke strip 64 pixels left.
        graphics.drawImage(image, GameScene.boardX + i * 20 - (frame << 5) - 4, GameScene.boardY + j * 19 - 6, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads /map.data level by level until index equals level. Each level is a width byte, a
     * height byte, an int entry count, then that many (type, column, row) byte triples; unlisted
     * cells stay 0. Only the requested level's box types are kept in boxTypes.
     */
    private void loadMap(int level) {
        try {
            InputStream input = this.getClass().getResourceAsStream("/map.data");
            DataInputStream data = new DataInputStream(input);
            int index = 0;
            this.tileCount = 0;
            do {
                this.walkers.removeAllElements();
                byte width = data.readByte();
                byte height = data.readByte();
                // Every skipped level is parsed and allocated too, so walkers and tileCount must
                // be reset each pass.
                this.grid = new byte[height][width];
                int entryCount = data.readInt();
                byte types[] = new byte[entryCount];
                int typeCount = 0;
                for (int i1 = 0; i1 < entryCount; i1++) {
                    byte type = data.readByte();
                    byte col = data.readByte();
                    byte row = data.readByte();
                    this.grid[row][col] = type;
                    // Codes 10–17 count as boxes and are recorded in types; code 18 is placed but
                    // not counted.
                    if (type >= 10 && type <= 17) {
                        types[typeCount] = type;
                        typeCount++;
                        this.tileCount++;
                    }
                    // Codes 3 and 4 also add a Walker, with 0 or 1 as its first argument.
                    if (type == 3) {
                        this.walkers.addElement(new Walker((byte) 0, col, row));
                    } else if (type == 4) {
                        this.walkers.addElement(new Walker((byte) 1, col, row));
                    }
                }

                if (index == level) {
                    // tileCount equals typeCount here, so the copy holds exactly the boxes read
                    // for this level.
                    this.boxTypes = new byte[this.tileCount];
                    System.arraycopy(types, 0, this.boxTypes, 0, this.tileCount);
                    data.close();
                    input.close();
                    break;
                }
                this.boxTypes = null;
                this.tileCount = 0;
                index++;
            } while (true);
        } catch (IOException ignored) {
        }

        // Boards wider than 240 pixels start at x 5 and rely on offsetX. Narrower ones are
        // centred: 10 columns give (240 - 200) / 2 = 20.
        if (this.grid[0].length * 20 > 240) {
            GameScene.boardX = 5;
        } else {
            GameScene.boardX = (240 - this.grid[0].length * 20) / 2;
        }

        // Vertical centring uses 20 pixels per row: 12 rows give 5 + (320 - 240) / 2 = 45.
        GameScene.boardY = 5 + (320 - this.grid.length * 20) / 2;
        // A fresh Hero is made on every load, so no cursor state carries over between levels.
        this.cursor = new Hero();
    }

    /**
     * Drops the board's references and requests garbage collection. grid and the vectors are then
     * null, so the board cannot be drawn, updated or reloaded afterwards.
     */
    public final void release() {
        this.grid = null;
        this.walkers = null;
        this.pendingTiles = null;
        this.mergingTiles = null;
        this.cursor = null;
        this.animating = false;
        this.frameCount = 0;

        System.gc();
    }
}
