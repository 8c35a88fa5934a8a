/*
 * Moving platform on the GameBoard grid that steps one cell every eighth update call and turns
 * round when blocked. axis 0 moves up and down as grid value 3, and axis 1 moves sideways as value
 * 4; both start in the positive direction, down or right. Along the way it can lift or carry a
 * block of value 10 to 18 resting on it, and moves the hero with the block when the hero holds it.
 * It then refreshes the hero's free sides.
 */
package unnamed;

public final class Walker {
    private byte x;
    private byte y;
    private byte direction;
    private byte axis;
    private byte tick = 0;

    public Walker(byte axis, byte x, byte y) {
        this.axis = axis;
        this.direction = 1;
        this.x = x;
        this.y = y;
    }

    public final void update(GameBoard board) {
        // tick runs from 0 to 7, so calls 1, 9, 17 and so on move the walker.
        if ((tick % 8) == 0) {
            if (axis == 0) {
                if (direction > 0) {
                    // Moves down only into an empty cell, and queueFallingTiles is then told about
                    // the cell it left.
                    if (board.grid[y + 1][x] == 0) {
                        board.grid[y + 1][x] = 3;
                        board.grid[y][x] = 0;
                        board.queueFallingTiles(x, y);
                        y++;
                    } else {
                        direction = (byte) -direction;
                    }
                } else if (board.grid[y - 1][x] >= 10 && board.grid[y - 1][x] <= 18 && board.grid[y - 2][x] == 0) {
                    // A hero holding the lifted block rises with it.
                    if (board.cursor.onBlock && y - 1 == board.cursor.y && x == board.cursor.x) {
                        board.cursor.y--;
                    }
                    board.grid[y - 2][x] = board.grid[y - 1][x];
                    board.grid[y - 1][x] = 3;
                    board.grid[y][x] = 0;
                    board.queueFallingTiles(x, (byte) (y - 1));
                    y--;
                } else if (board.grid[y - 1][x] == 0) {
                    board.grid[y - 1][x] = 3;
                    board.grid[y][x] = 0;
                    y--;
                } else {
                    direction = (byte) -direction;
                }
            }
            if (axis == 1) {
                if (direction > 0) {
                    if (board.grid[y][x + 1] == 0 && (board.grid[y - 1][x] < 10 || board.grid[y - 1][x] > 18 || board.grid[y - 1][x + 1] == 0)) {
                        // Moving sideways carries a block resting on top along with it, together
                        // with a hero holding that block. A carried block whose next cell is taken
                        // blocks the lift like a full cell below.
                        if (board.grid[y - 1][x] >= 10 && board.grid[y - 1][x] <= 18) {
                            if (board.cursor.onBlock && y - 1 == board.cursor.y && x == board.cursor.x) {
                                board.cursor.x++;
                            }
                            board.grid[y - 1][x + 1] = board.grid[y - 1][x];
                            board.grid[y - 1][x] = 0;
                        }
                        board.grid[y][x + 1] = 4;
                        board.grid[y][x] = 0;
                        x++;
                    } else {
                        direction = (byte) -direction;
                    }
                } else if (board.grid[y][x - 1] == 0 && (board.grid[y - 1][x] < 10 || board.grid[y - 1][x] > 18 || board.grid[y - 1][x - 1] == 0)) {
                    if (board.grid[y - 1][x] >= 10 && board.grid[y - 1][x] <= 18) {
                        if (board.cursor.onBlock && y - 1 == board.cursor.y && x == board.cursor.x) {
                            board.cursor.x--;
                        }
                        board.grid[y - 1][x - 1] = board.grid[y - 1][x];
                        board.grid[y - 1][x] = 0;
                    }
                    board.grid[y][x - 1] = 4;
                    board.grid[y][x] = 0;
                    x--;
                } else {
                    direction = (byte) -direction;
                }
            }
            // Runs after every step, so the hero's arrows follow the new grid.
            board.cursor.checkNeighbors(board);
        }
        tick = (++tick > 7) ? (byte) 0 : tick;
    }
}
