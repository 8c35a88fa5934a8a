/*
 * Drives the game from a fresh start through its sound question and the loading bar. Every test
 * starts a new suite through Phone, which first ends the one left running. It then reads the
 * game's fields by reflection and polls with Phone.await for each change. Fixed sleeps are used
 * only where nothing should change or where paints must land first.
 */
package abcd;

import static abcd.Phone.FIRE;
import static abcd.Phone.SOFT_LEFT;
import static abcd.Phone.SOFT_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 1 (start), 2 (intro) and 19 (loading bar). */
public class IntroTest {

    @Test
    public void theSuiteStartsTheCanvasWhoseLoopLeadsFromTheLogoToTheSoundQuestion() throws Exception {
        Phone phone = Phone.start();
        // The game's classes come from their own loader, so Phone must reach them by reflection
        // rather than by a cast.
        assertNotSame("the game runs in the MIDlet class loader", ClassLoader.getSystemClassLoader(),
                phone.canvas.getClass().getClassLoader());
        assertEquals(1, phone.state());
        phone.await("the sound question", () -> phone.dialogState() == 1);
        assertTrue((Integer) Phone.get(phone.dialog(), "frameCounter") == 0);
    }

    @Test
    public void leftSoftKeyTurnsSoundOnAndStartsTheLogoTune() throws Exception {
        Phone phone = Phone.atQuestion();
        phone.press(SOFT_LEFT);
        phone.await("the logo animation", () -> phone.dialogState() == 2);
        assertTrue(phone.soundOn());
        // Left soft turns sound on, so the dialog's own player plays during the logo and the
        // shared music later plays at the menu.
        assertEquals(Player.STARTED, ((Player) Phone.get(phone.dialog(), "musicPlayer")).getState());
        phone.awaitMenu();
        assertEquals("the menu music plays", Player.STARTED, phone.musicState());
    }

    @Test
    public void rightSoftKeyTurnsSoundOff() throws Exception {
        Phone phone = Phone.atQuestion();
        phone.press(SOFT_RIGHT);
        phone.await("the logo animation", () -> phone.dialogState() == 2);
        assertFalse(phone.soundOn());
        // Sound off leaves the players loaded but stopped, which Player reports as PREFETCHED.
        assertEquals(Player.PREFETCHED, ((Player) Phone.get(phone.dialog(), "musicPlayer")).getState());
        phone.awaitMenu();
        assertEquals(Player.PREFETCHED, phone.musicState());
    }

    @Test
    public void tapsOnTheBottomCornersAnswerAsTheSoftKeys() throws Exception {
        Phone phone = Phone.atQuestion();
        // A tap at the bottom left answers as left soft, and one at (236, 292), near the bottom
        // right, answers as right soft.
        phone.tap(3, 318);
        phone.await("the logo animation", () -> phone.dialogState() == 2);
        assertTrue(phone.soundOn());

        Phone again = Phone.atQuestion();
        again.tap(236, 292);
        again.await("the logo animation", () -> again.dialogState() == 2);
        assertFalse(again.soundOn());
    }

    @Test
    public void otherKeysAndTapsChangeNothing() throws Exception {
        Phone phone = Phone.atQuestion();
        phone.press(FIRE);
        // Key 49 is the 1 key, and both taps fall outside the soft-key corners, so the question
        // must stay open with sound off.
        phone.press(49);
        phone.tap(120, 310);
        phone.tap(36, 318);
        // There is no change to wait for, so a fixed pause lets the input be handled before the
        // checks.
        Thread.sleep(300);
        assertEquals(1, phone.dialogState());
        assertFalse(phone.soundOn());
    }

    @Test
    public void theMenuAndALevelOpenBehindTwentyOnePaintsOfTheLoadingBar() throws Exception {
        Phone phone = Phone.atQuestion();
        Phone.bars.clear();
        phone.press(SOFT_RIGHT);
        phone.awaitMenu();
        Thread.sleep(200);
        // Copied because the repaint listener keeps appending from another thread.
        assertBarBeforeTheScreen(new ArrayList<Integer>(Phone.bars));

        Phone.bars.clear();
        phone.press(FIRE);
        phone.await("the level pick", () -> phone.menuState() == 0);
        phone.press(FIRE);
        phone.awaitLevel();
        Thread.sleep(200);
        assertBarBeforeTheScreen(new ArrayList<Integer>(Phone.bars));
    }

    /**
     * After the first 12-pixel bar, which must not be the first paint recorded, 21 paints grow by
     * 12 up to the 239 pixels the listener can count. That gives 12, 24 and so on to 228, then 239
     * for both 240 and 252. The paint after them must have no bar.
     */
    private static void assertBarBeforeTheScreen(List<Integer> bars) {
        int first = bars.indexOf(12);
        assertTrue("the bar shows: " + bars, first > 0);
        for (int paint = 1; paint <= 21; paint++) {
            assertEquals("paint " + paint + " of " + bars, Math.min(12 * paint, 239), (int) bars.get(first + paint - 1));
        }
        assertEquals("the screen follows the bar: " + bars, 0, (int) bars.get(first + 21));
    }
}
