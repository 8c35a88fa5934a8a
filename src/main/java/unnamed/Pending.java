/*
 * A single grid cell that falls one row per tryMoveDown call until it is blocked, at which point
 * the call returns true. While falling, it moves its kind value through GameBoard.grid and
 * refreshes the cursor's movement state when the cursor is near the falling column.
 */
package unnamed;

public final class Pending {

    public final boolean tryMoveDown(GameBoard board) {
        // The block moves only if the cell below holds 0 and its own current cell holds neither 3
        // nor 4. row + 1 must be inside the grid, or the array access throws.
        if (board.grid[row + 1][column] == 0 && board.grid[row][column] != 3 && board.grid[row][column] != 4) {
            // 清除原位置并下落
            board.grid[row][column] = 0;
            row++;
            board.grid[row][column] = kind;

            // 光标在相邻列时，更新支撑状态
            if (board.cursor.onBlock) {
                // Applies when the cursor stands on a block within one column of this one.
                // Sideways moves are blocked, and updateSupport recomputes the cursor's support
                // from the changed grid.
                if (board.cursor.x == column || board.cursor.x == column + 1 || board.cursor.x == column - 1) {
                    board.cursor.canMoveLeft = false;
                    board.cursor.canMoveRight = false;
                    board.cursor.updateSupport(board);
                } else if (board.cursor.x == column && board.cursor.y == row - 1) {
                    board.cursor.y++;
                    board.cursor.canMoveLeft = false;
                    board.cursor.canMoveRight = false;
                    board.cursor.updateSupport(board);
                }
            }
            return false;   // 未结束（还在下落）
        }
        return true;        // 已静止
    }
    /**
     * Stored as bytes, so grid coordinates must stay at or below 127. Both are public so callers
     * can read where the cell currently is.
     */
    public byte column, row;
    private byte kind;

    public Pending(byte col, byte row, byte type) {
        column = col;
        this.row = row;
        kind = type;
    }
}
