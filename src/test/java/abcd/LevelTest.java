/*
 * Plays levels as a user would: passing, losing on a trap or a partial merge, both kinds of lift,
 * shifting a wide board, the option menu, level order, the background and level number, corner
 * taps, grab rules, cursor limits and the key lock during smoke. Every test enters through
 * Phone.atLevel and moves boxes with Phone.push, which waits for the board to settle before and
 * after. Cells are read as grid[row][column], while moveTo and push take column then row. The
 * waits name level states 0 play, 1 option menu, 2 pass, 3 help, 5 sound, 6 die and 7 main menu
 * question.
 */
package abcd;

import static abcd.Phone.DOWN;
import static abcd.Phone.FIRE;
import static abcd.Phone.LEFT;
import static abcd.Phone.RIGHT;
import static abcd.Phone.SOFT_LEFT;
import static abcd.Phone.SOFT_RIGHT;
import static abcd.Phone.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 9 to 15, 17 and 18: playing the levels of /map.data, and the rules they rest on. */
public class LevelTest {

    @Test
    public void aLevelIsPlayedToItsPassScreen() throws Exception {
        Phone phone = Phone.atLevel(1);
        assertEquals("level 1 is 8 columns wide", 8, phone.grid()[0].length);
        // One push of the box at column 3, row 2 to the right is enough to pass level 1.
        phone.push(3, 2, RIGHT);
        phone.await("the pass screen", () -> phone.levelState() == 2);
        for (byte[] row : phone.grid()) {
            for (byte cell : row) {
                // Values 10 to 17 are the boxes the pass rule counts, so none may remain.
                assertFalse("no counted box is left", cell >= 10 && cell <= 17);
            }
        }
    }

    @Test
    public void aBoxOnATrapLosesAndTheDieScreenReplaysOrLeaves() throws Exception {
        Phone phone = Phone.atLevel(4);
        phone.push(4, 3, LEFT);
        phone.await("the die screen", () -> phone.levelState() == 6);
        phone.press(SOFT_LEFT);
        // The replay has rebuilt the board once row 3, column 4 holds the pushed box, 12, again.
        phone.await("the replay", () -> phone.levelState() == 0 && phone.grid()[3][4] == 12);
        phone.push(4, 3, LEFT);
        phone.await("the die screen", () -> phone.levelState() == 6);
        phone.press(SOFT_RIGHT);
        phone.awaitMenu();
    }

    @Test
    public void mergingTwoOfThreeLosesWhileAllThreeAtOncePass() throws Exception {
        Phone phone = Phone.atLevel(7);
        // Pushing left merges only two of the three boxes and loses; after the replay, pushing
        // right joins all three at once and passes.
        phone.push(3, 2, LEFT);
        phone.await("the die screen", () -> phone.levelState() == 6);
        phone.press(SOFT_LEFT);
        phone.await("the replay", () -> phone.levelState() == 0 && phone.grid()[2][3] == 14);
        phone.push(3, 2, RIGHT);
        phone.await("the pass screen", () -> phone.levelState() == 2);
    }

    @Test
    public void anUpAndDownLiftLiftsABoxToItsTwin() throws Exception {
        Phone phone = Phone.atLevel(8);
        phone.moveTo(5, 3);
        // Standing on the lift lets it raise box 10 to row 3, column 5, with 3 left in the cell
        // below. The box is then grabbed and pushed left to its twin.
        phone.await("the box at the top", () -> phone.grid()[3][5] == 10 && phone.grid()[4][5] == 3);
        phone.press(FIRE);
        phone.press(LEFT);
        phone.await("the pass screen", () -> phone.levelState() == 2);
    }

    @Test
    public void aSidewaysLiftCarriesABoxAndTheCursorHoldingIt() throws Exception {
        Phone phone = Phone.atLevel(9);
        phone.moveTo(3, 4);
        phone.await("the box at the left end", () -> phone.grid()[4][3] == 11);
        phone.press(FIRE);
        phone.await("the box to be held", phone::holding);
        // The held box and the cursor ride the lift together: back to column 4, out to column 6,
        // back through column 5, and on to column 3, where pushing left passes.
        phone.await("the lift to carry it back", () -> phone.grid()[4][4] == 11 && phone.grid()[5][4] == 4);
        assertEquals(4, phone.cursorX());
        assertTrue(phone.holding());
        phone.await("the box at the right end", () -> phone.grid()[4][6] == 11 && phone.cursorX() == 6);
        phone.await("the lift to turn below the hanging wall", () -> phone.grid()[4][5] == 11 && phone.cursorX() == 5);
        // The hanging wall at row 4, column 7 keeps its value 1 while the lift turns below it.
        assertEquals("the hanging wall stays", 1, phone.grid()[4][7]);
        phone.await("the box at the left end again", () -> phone.grid()[4][3] == 11 && phone.cursorX() == 3);
        phone.press(LEFT);
        phone.await("the pass screen", () -> phone.levelState() == 2);
    }

    @Test
    public void keysOneAndThreeShiftAWideBoardAndAMergeThereDropsTheBoxAboveIt() throws Exception {
        Phone phone = Phone.atLevel(10);
        // Keys 49 and 51 are the 1 and 3 keys. Three presses of 1 take offsetX to -1, -2 and -2,
        // so the shift stops at -2 here, and one press of 3 moves it back to -1.
        int[] keys = {49, 49, 49, 51};
        int[] shifts = {-1, -2, -2, -1};
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
            final int shift = shifts[i];
            phone.await("a shift of " + shift, () -> (Integer) Phone.get(phone.board(), "offsetX") == shift);
        }
        phone.push(8, 3, RIGHT);
        // Checked without a wait because push has already let the board settle; box 11 fell from
        // row 4 to row 5 in column 10.
        assertEquals("the box above the merge fell", 11, phone.grid()[5][10]);
        assertEquals(0, phone.grid()[4][10]);
        phone.push(10, 5, RIGHT);
        phone.await("the pass screen", () -> phone.levelState() == 2);
    }

    @Test
    public void theOptionMenuContinuesReplaysShowsHelpTogglesSoundAndLeaves() throws Exception {
        Phone phone = Phone.atLevel(6);
        // This push gives the replay something to undo: the board is restored once row 4, column 3
        // holds 18 again.
        phone.push(3, 4, RIGHT);
        phone.press(SOFT_LEFT);
        phone.await("the option menu", () -> phone.levelState() == 1);
        // From option 0, UP wraps to option 4 and DOWN wraps back to 0, so there are five options;
        // option 1 replays.
        int[] moves = {UP, DOWN, DOWN};
        int[] options = {4, 0, 1};
        for (int i = 0; i < moves.length; i++) {
            phone.press(moves[i]);
            final int option = options[i];
            phone.await("option " + option, () -> (Integer) Phone.get(phone.level(), "selectedOption") == option);
        }
        phone.press(FIRE);
        phone.await("the replay", () -> phone.levelState() == 0 && phone.grid()[4][3] == 18);

        choose(phone, 0);
        phone.await("play", () -> phone.levelState() == 0);
        phone.press(SOFT_LEFT);
        phone.await("the option menu", () -> phone.levelState() == 1);
        phone.press(SOFT_RIGHT);
        phone.await("play", () -> phone.levelState() == 0);

        // Help closes back to the option menu with fire or either soft key. Right soft then
        // returns to play, so the next choose opens the menu afresh.
        for (int closer : new int[] {FIRE, SOFT_LEFT, SOFT_RIGHT}) {
            choose(phone, 2);
            phone.await("help", () -> phone.levelState() == 3);
            phone.press(closer);
            phone.await("the option menu", () -> phone.levelState() == 1);
            phone.press(SOFT_RIGHT);
        }

        choose(phone, 3);
        phone.await("the sound screen", () -> phone.levelState() == 5);
        // Sound starts off because atLevel answers the question with right soft. Fire turns it on,
        // left soft turns it off, and right soft leaves.
        phone.press(FIRE);
        phone.await("the music", () -> phone.musicState() == Player.STARTED && phone.soundOn());
        phone.press(SOFT_LEFT);
        phone.await("silence", () -> phone.musicState() == Player.PREFETCHED && !phone.soundOn());
        phone.press(SOFT_RIGHT);
        phone.await("the option menu", () -> phone.levelState() == 1);
        phone.press(SOFT_RIGHT);

        choose(phone, 4);
        phone.await("the main menu question", () -> phone.levelState() == 7);
        phone.press(SOFT_RIGHT);
        phone.await("the option menu", () -> phone.levelState() == 1);
        // Right soft at the question returns to the option menu with option 4 still selected, so
        // fire asks again; left soft confirms and leaves to the main menu.
        phone.press(FIRE);
        phone.await("the main menu question", () -> phone.levelState() == 7);
        phone.press(SOFT_LEFT);
        phone.awaitMenu();
    }

    /** Opens the option menu and picks an option by moving down to it. */
    private static void choose(Phone phone, int option) throws Exception {
        phone.press(SOFT_LEFT);
        phone.await("the option menu", () -> phone.levelState() == 1);
        // Counts downs from the first option, so it relies on the menu opening with option 0
        // selected.
        for (int i = 0; i < option; i++) {
            phone.press(DOWN);
        }
        phone.press(FIRE);
    }

    @Test
    public void passingLeadsToTheNextLevelAndLevelTwentyToLevelOne() throws Exception {
        Phone phone = Phone.atLevel(20);
        // Each move is column, row and direction, a negative direction pushing left; together they
        // pass level 20.
        int[][] moves = {{2, 2, 1}, {9, 2, -1}, {7, 4, -1}, {6, 5, -1}, {4, 4, 1}, {5, 5, 1}, {3, 6, 1}, {6, 6, -1}, {6, 6, 1}};
        for (int[] move : moves) {
            phone.push(move[0], move[1], move[2] < 0 ? LEFT : RIGHT);
        }
        phone.await("the pass screen", () -> phone.levelState() == 2);
        // Fire on the pass screen after level 20 wraps to index 0, whose box 10 sits at row 2,
        // column 3. Left soft on a pass screen also advances, here to level 2.
        phone.press(FIRE);
        phone.await("level 1", () -> phone.levelIndex() == 0 && phone.levelState() == 0);
        assertEquals(10, phone.grid()[2][3]);
        phone.push(3, 2, RIGHT);
        phone.await("the pass screen", () -> phone.levelState() == 2);
        phone.press(SOFT_LEFT);
        phone.await("level 2", () -> phone.levelIndex() == 1 && phone.levelState() == 0);
        assertEquals(11, phone.grid()[2][4]);
    }

    @Test
    public void bubblesAndFishCrossTheBackgroundAndTheCornerShowsTheLevel() throws Exception {
        Phone phone = Phone.atLevel(1);
        Object stage = Phone.get(phone.level(), "stage");
        Object bubble = ((Object[]) Phone.get(stage, "bubbles"))[0];
        Object fish = ((Object[]) Phone.get(stage, "fishes"))[0];
        int y = (Integer) Phone.get(bubble, "y");
        int x = (Integer) Phone.get(fish, "x");
        // A bubble rises, so its y falls, while a fish only has to change its x.
        phone.await("them to move", () -> (Integer) Phone.get(bubble, "y") < y && (Integer) Phone.get(fish, "x") != x);
        int interval = (Integer) Phone.get(stage, "spawnInterval");
        assertTrue("next spawn in " + interval, interval >= 90 && interval <= 120);
        // Level 1 shows digits 0 and 1 without the markers; level 11 shows 1 and 1 with both.
        assertHud(phone, 0, 1, false);

        Phone eleven = Phone.atLevel(11);
        assertHud(eleven, 1, 1, true);
    }

    /** The two digits of the level number, and whether the two markers show. */
    private static void assertHud(Phone phone, int tens, int units, boolean markers) throws Exception {
        Image[] images = (Image[]) Phone.get(Phone.get(phone.level(), "stage"), "images");
        // The pause lets a paint of the level reach the display before its pixels are read.
        Thread.sleep(200);
        // Digits in images[1] are 11 pixels apart and sampled 5 pixels in on row 8, against the
        // screen at x 220 and 233, y 13; for level 11 both samples come from x 16.
        assertEquals(colour(images[1], tens * 11 + 5, 8), Phone.pixel(215 + 5, 13));
        assertEquals(colour(images[1], units * 11 + 5, 8), Phone.pixel(215 + 13 + 5, 13));
        // Markers show when images[2] at (1, 1) and (60, 1) match the screen at (3, 21) and (236,
        // 21).
        assertEquals(markers, colour(images[2], 1, 1) == Phone.pixel(3, 21));
        assertEquals(markers, colour(images[2], 60, 1) == Phone.pixel(236, 21));
    }

    private static int colour(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped to match Phone.pixel.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void tapsOnTheBottomCornersActAsTheSoftKeys() throws Exception {
        Phone phone = Phone.atLevel(1);
        // Taps at the bottom centre and at x 60 change nothing; near the left edge a tap opens the
        // option menu, and near the right edge one closes it.
        phone.tap(120, 310);
        phone.tap(60, 300);
        Thread.sleep(200);
        assertEquals(0, phone.levelState());
        phone.tap(10, 300);
        phone.await("the option menu", () -> phone.levelState() == 1);
        phone.tap(230, 300);
        phone.await("play", () -> phone.levelState() == 0);
    }

    @Test
    public void aBoxWithNoFreeSideOrNothingBelowCannotBeGrabbed() throws Exception {
        Phone phone = Phone.atLevel(3);
        // Fire must grab neither the box at column 7, row 5 nor the one at column 4, row 1, but
        // must grab the one at column 4, row 5.
        int[][] cells = {{7, 5}, {4, 1}};
        for (int[] cell : cells) {
            phone.moveTo(cell[0], cell[1]);
            phone.press(FIRE);
            Thread.sleep(200);
            assertFalse(phone.holding());
        }
        phone.moveTo(4, 5);
        phone.press(FIRE);
        phone.await("the box to be held", phone::holding);
    }

    @Test
    public void theCursorStaysOffTheBorderAndANarrowBoardDoesNotShift() throws Exception {
        Phone phone = Phone.atLevel(1);
        // Up, left and number keys 50, 52 and 49 leave the cursor at (1, 1), one cell in from the
        // border, and 49 does not shift this 8-column board.
        int[] keys = {UP, 50, LEFT, 52, 49};
        for (int key : keys) {
            phone.press(key);
        }
        Thread.sleep(200);
        assertEquals(1, phone.cursorX());
        assertEquals(1, phone.cursorY());
        assertEquals(0, Phone.get(phone.board(), "offsetX"));
        // Each round sends 54 and RIGHT, or DOWN and 56, which is more than needed, so the cursor
        // must come to rest at column 6 and row 4.
        for (int i = 0; i < 8; i++) {
            phone.press(i % 2 == 0 ? 54 : DOWN);
            phone.press(i % 2 == 0 ? RIGHT : 56);
        }
        Thread.sleep(200);
        assertEquals(6, phone.cursorX());
        assertEquals(4, phone.cursorY());
    }

    @Test
    public void keysAreIgnoredWhileTheSmokeLasts() throws Exception {
        Phone phone = Phone.atLevel(5);
        phone.moveTo(3, 3);
        phone.press(FIRE);
        phone.press(LEFT);
        // The push moves the cursor to column 2 and starts the smoke; arrows sent while animating
        // is true must leave it at (2, 3).
        phone.await("the smoke", () -> (Boolean) Phone.get(phone.board(), "animating"));
        phone.press(DOWN);
        phone.press(RIGHT);
        assertTrue((Boolean) Phone.get(phone.board(), "animating"));
        assertEquals(2, phone.cursorX());
        assertEquals(3, phone.cursorY());
    }
}
