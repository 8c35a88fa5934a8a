/*
 * Board cursor at grid cell x, y of a GameBoard, drawn relative to GameScene's board origin.
 * updateSupport and checkNeighbors read the grid to decide whether the hero holds a block and
 * which sides are free. draw shows side arrows for free sides, a marker from cursors[1] on a held
 * block with no free side, or a bobbing cursor otherwise. advanceTimer drives the two-frame
 * animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Hero {

    public byte x;
    public byte y;
    private byte frame = 0;
    private byte timer = 0;
    public boolean onBlock = false;
    public boolean canMoveLeft = false;
    public boolean canMoveRight = false;

    public Hero() {
        this.x = 1;
        this.y = 1;
    }

    public final void draw(Graphics g, GameScene gameScene) {
        // Pixels are 20 per column and 19 per row, with GameScene.boardX and
        // GameScene.boardY as the origin. Column 2 lands at boardX + 40.
        int drawX = x + gameScene.board.offsetX;

        if (onBlock) {
            if (canMoveLeft) {
                g.setClip(GameScene.boardX + drawX * 20 - 18 + frame, GameScene.boardY + y * 19 + 5, 18, 18);
                g.drawImage(gameScene.cursors[0], GameScene.boardX + drawX * 20 - 18 - 18 * frame + frame, GameScene.boardY + y * 19 + 5 - 36, Graphics.TOP | Graphics.LEFT);
            }
            if (canMoveRight) {
                g.setClip(GameScene.boardX + drawX * 20 + 18 - frame + 4, GameScene.boardY + y * 19 + 5, 18, 18);
                g.drawImage(gameScene.cursors[0], GameScene.boardX + drawX * 20 + 36 - frame + 18 * frame - 36 + 4, GameScene.boardY + y * 19 + 5 - 18, Graphics.TOP | Graphics.LEFT);
            }
            if (!canMoveLeft && !canMoveRight) {
                g.setClip(GameScene.boardX + drawX * 20 + 2, GameScene.boardY + y * 19 + 5 + 2, 18, 18);
                // The marker strip in cursors[1] moves 16 px left per frame.
                g.drawImage(gameScene.cursors[1], GameScene.boardX + drawX * 20 - (frame << 4) + 2, GameScene.boardY + y * 19 + 5 + 2, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Without a held block, the cursor sits 1 px higher on frame 1 than on frame 0.
            g.setClip(GameScene.boardX + drawX * 20 + 2, GameScene.boardY + y * 19 + 15 - frame, 18, 18);
            g.drawImage(gameScene.cursors[0], GameScene.boardX + drawX * 20 + 2, GameScene.boardY + y * 19 + 15 - frame, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void advanceTimer() {
        // timer counts from 0 to 89 and wraps; frame flips between 0 and 1 on each multiple of 5.
        timer = (++timer > 89) ? (byte) 0 : timer;
        if ((timer % 5) == 0) {
            frame = (++frame > 1) ? (byte) 0 : frame;
        }
    }

    public final void updateSupport(GameBoard board) {
        // Grid values 10 to 18 are blocks; on a block with no free side, onBlock keeps its earlier
        // value.
        if (board.grid[y][x] >= 10 && board.grid[y][x] <= 18) {
            checkNeighbors(board);
            if (canMoveRight || canMoveLeft) {
                onBlock = true;
                return;
            }
        } else {
            onBlock = false;
        }
    }

    public final void checkNeighbors(GameBoard board) {
        canMoveLeft = false;
        canMoveRight = false;
        // A side is free only when the cell below is filled and that side's cell is empty; reading
        // x - 1, x + 1 and y + 1 requires the hero to stay off the grid's edges.
        if (board.grid[y + 1][x] != 0) {
            if (board.grid[y][x - 1] == 0) {
                canMoveLeft = true;
            }
            if (board.grid[y][x + 1] == 0) {
                canMoveRight = true;
            }
        }
    }
}
