/*
 * Checks the main menu and what opens from it: item and level wrapping, the dropped fast key,
 * corner taps, the platform request for more games, help and about, the sound screen, the exit
 * path, and the pause while another screen is shown. The waits name menu states 0 level pick, 2
 * main menu, 3 sound, 4 help, 5 about, 6 exit question and 8 exit screen. The highlighted item is
 * read from selectedItem.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 3 to 8 (main menu, level pick, more games, help, about, sound, exit) and 16 (pause). */
public class MenuTest {

    /**
     * The tests only check that some message the emulator showed contains this address, which is
     * how a platform request appears in Phone.messages.
     */
    private static final String PORTAL = "http://portal.example/gamecms/go/jpgd";

    @Test
    public void theSixItemsWrapBothWays() throws Exception {
        Phone phone = Phone.atMenu();
        // UP from item 0 wraps to 5 and DOWN goes back to 0; LEFT and RIGHT step and wrap the same
        // way.
        int[] keys = {UP, DOWN, LEFT, RIGHT, RIGHT};
        int[] items = {5, 0, 5, 0, 1};
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
            final int item = items[i];
            phone.await("item " + item, () -> selected(phone) == item);
        }
    }

    @Test
    public void aKeyWithinFourTicksOfTheLastIsDropped() throws Exception {
        Phone phone = Phone.atMenu();
        phone.press(DOWN);
        // Sent straight to the display, skipping press's wait for inputDelay to reach 4, so this
        // second DOWN lands too soon and is dropped.
        Phone.display().keyPressed(DOWN);
        Thread.sleep(300);
        assertEquals(1, selected(phone));
        phone.press(DOWN);
        phone.await("the next item", () -> selected(phone) == 2);
    }

    @Test
    public void tapsOnTheBottomCornersActAsTheSoftKeys() throws Exception {
        Phone phone = Phone.atMenu();
        // Taps at the bottom centre and at the middle of the left edge do nothing; the bottom left
        // opens the level pick, and the bottom right returns.
        phone.tap(120, 310);
        phone.tap(10, 200);
        Thread.sleep(300);
        assertEquals(2, phone.menuState());
        phone.tap(10, 300);
        phone.await("the level pick", () -> phone.menuState() == 0);
        phone.tap(230, 310);
        phone.await("the main menu", () -> phone.menuState() == 2);
    }

    @Test
    public void theLevelPickWrapsStartsWithLeftSoftAndGoesBackToLevelOne() throws Exception {
        Phone phone = Phone.atMenu();
        phone.press(FIRE);
        phone.await("the level pick", () -> phone.menuState() == 0);
        // UP from the first level wraps to index 19, so there are 20 levels; RIGHT and LEFT step
        // like DOWN and UP.
        int[] keys = {UP, DOWN, RIGHT, RIGHT, LEFT};
        int[] levels = {19, 0, 1, 2, 1};
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
            final int level = levels[i];
            phone.await("level index " + level, () -> phone.levelIndex() == level);
        }
        phone.press(SOFT_RIGHT);
        phone.await("the main menu", () -> phone.menuState() == 2);
        // Leaving the pick with right soft resets the level index to 0.
        assertEquals(0, phone.levelIndex());

        phone.press(SOFT_LEFT);
        phone.await("the level pick", () -> phone.menuState() == 0);
        phone.press(DOWN);
        phone.await("level 2", () -> phone.levelIndex() == 1);
        // Left soft starts the picked level, as fire does.
        phone.press(SOFT_LEFT);
        phone.awaitLevel();
        assertEquals("level 2 holds a box at column 4, row 2", 11, phone.grid()[2][4]);
    }

    @Test
    public void moreGamesAsksThePlatformForThePortal() throws Exception {
        Phone phone = Phone.atMenu();
        // Cleared so that only messages from this press can match.
        Phone.messages.clear();
        phone.press(DOWN);
        phone.await("more games", () -> selected(phone) == 1);
        phone.press(FIRE);
        Phone.await("the platform request", () -> Phone.messages.toString().contains(PORTAL));
        assertEquals(2, phone.menuState());
    }

    @Test
    public void helpAndAboutShowAndCloseWithFireOrEitherSoftKey() throws Exception {
        Phone phone = Phone.atMenu();
        int[] items = {2, 2, 4};
        int[] screens = {4, 4, 5};
        int[] closers = {FIRE, SOFT_RIGHT, SOFT_LEFT};
        for (int i = 0; i < items.length; i++) {
            // Presses DOWN until the item is highlighted; in the second round help is still
            // selected, so no key is sent.
            while (selected(phone) != items[i]) {
                phone.press(DOWN);
            }
            phone.press(FIRE);
            final int screen = screens[i];
            phone.await("screen " + screen, () -> phone.menuState() == screen);
            phone.press(closers[i]);
            phone.await("the main menu", () -> phone.menuState() == 2);
        }
    }

    @Test
    public void theSoundScreenTurnsTheMusicOffAndOn() throws Exception {
        // With sound on, three UPs from item 0 pass 5 and 4 to reach the sound item, 3. Fire there
        // turns the music off, and left soft turns it on again.
        Phone phone = soundOnAtMenu();
        phone.press(UP);
        phone.press(UP);
        phone.press(UP);
        phone.await("sound", () -> selected(phone) == 3);
        phone.press(FIRE);
        phone.await("the sound screen", () -> phone.menuState() == 3);
        phone.press(FIRE);
        phone.await("the music to stop", () -> phone.musicState() == Player.PREFETCHED);
        assertFalse(phone.soundOn());
        phone.press(SOFT_LEFT);
        phone.await("the music to play", () -> phone.musicState() == Player.STARTED);
        assertTrue(phone.soundOn());
        phone.press(SOFT_RIGHT);
        phone.await("the main menu", () -> phone.menuState() == 2);

        // a player whose tune cannot be loaded stays silent instead of failing
        Class<?> type = phone.canvas.getClass().getClassLoader().loadClass("unnamed.MidiPlayer");
        // The player is built from a tune that is not there. Play, stop and release must each
        // return without throwing, since invoke would wrap any exception and fail the test.
        Object silent = type.getConstructor(String.class, int.class, int.class).newInstance("/sound/none.mid", 0, -1);
        for (String call : new String[] {"play", "stop", "release"}) {
            type.getMethod(call).invoke(silent);
        }
    }

    @Test
    public void exitConfirmsClosesTheMusicAndTheRightSoftKeyEndsTheApplication() throws Exception {
        Phone phone = atExitScreen();
        // Once the exit is confirmed, the shared music field is null.
        assertNull("the music is closed", phone.gameStatic("unnamed.GameScene", "music"));
        phone.press(SOFT_RIGHT);
        // Ending shows another displayable in place of the canvas.
        Phone.await("the application to end", () -> Phone.current() != phone.canvas);
    }

    @Test
    public void theLeftSoftKeyOnTheExitScreenOpensThePortalAndEnds() throws Exception {
        Phone phone = atExitScreen();
        Phone.messages.clear();
        // Left soft both ends the application and sends the platform request.
        phone.press(SOFT_LEFT);
        Phone.await("the application to end", () -> Phone.current() != phone.canvas);
        Phone.await("the platform request", () -> Phone.messages.toString().contains(PORTAL));
    }

    @Test
    public void hidingPausesTheMenuUntilTheRightSoftKey() throws Exception {
        Phone phone = soundOnAtMenu();
        assertPausesAndResumes(phone, () -> selected(phone) == 0);
        phone.press(DOWN);
        phone.await("the menu to take keys again", () -> selected(phone) == 1);
    }

    @Test
    public void hidingPausesALevelUntilTheRightSoftKey() throws Exception {
        Phone phone = soundOnAtMenu();
        phone.press(FIRE);
        phone.await("the level pick", () -> phone.menuState() == 0);
        phone.press(FIRE);
        phone.awaitLevel();
        // The level must still be in play, with its cursor at column 1, where it started.
        assertPausesAndResumes(phone, () -> phone.levelState() == 0 && phone.cursorX() == 1);
        phone.press(RIGHT);
        phone.await("the cursor to move", () -> phone.cursorX() == 2);
    }

    /** Hides the canvas behind another screen and shows it again; keys but right soft wait. */
    private static void assertPausesAndResumes(Phone phone, Phone.Check unchanged) throws Exception {
        // Whichever screen is live holds pauseState. It is 1 while the canvas is hidden, with the
        // music stopped, 2 once the canvas is shown again, and 0 after right soft, with the music
        // playing again.
        Object screen = phone.menu() != null ? phone.menu() : phone.level();
        Form other = new Form("other");
        Phone.display().setCurrent(other);
        phone.await("the pause", () -> pauseState(screen) == 1);
        phone.await("the music to stop", () -> phone.musicState() == Player.PREFETCHED);
        Phone.display().setCurrent((javax.microedition.lcdui.Displayable) phone.canvas);
        phone.await("the paused screen", () -> pauseState(screen) == 2);
        // While paused, press skips its wait for the menu's input delay, because that wait applies
        // only at pauseState 0; each of these keys must be ignored.
        for (int key : new int[] {FIRE, SOFT_LEFT, DOWN, RIGHT}) {
            phone.press(key);
        }
        Thread.sleep(300);
        assertTrue(unchanged.holds());
        assertEquals(2, pauseState(screen));
        phone.press(SOFT_RIGHT);
        phone.await("the screen to resume", () -> pauseState(screen) == 0);
        phone.await("the music to play again", () -> phone.musicState() == Player.STARTED);
    }

    private static int pauseState(Object screen) throws Exception {
        // Read through Number so the field converts whatever its numeric type.
        return ((Number) Phone.get(screen, "pauseState")).intValue();
    }

    private static Phone atExitScreen() throws Exception {
        Phone phone = soundOnAtMenu();
        // UP wraps from item 0 to exit, 5. Right soft on the question cancels back to the menu
        // with exit still selected, fire asks again, and left soft confirms.
        phone.press(UP);
        phone.await("exit", () -> selected(phone) == 5);
        phone.press(FIRE);
        phone.await("the exit question", () -> phone.menuState() == 6);
        phone.press(SOFT_RIGHT);
        phone.await("the main menu", () -> phone.menuState() == 2);
        phone.press(FIRE);
        phone.await("the exit question", () -> phone.menuState() == 6);
        phone.press(SOFT_LEFT);
        phone.await("the exit screen", () -> phone.menuState() == 8);
        return phone;
    }

    private static Phone soundOnAtMenu() throws Exception {
        // Answering the question with left soft turns sound on, so the menu music plays.
        Phone phone = Phone.atMenu(SOFT_LEFT);
        phone.await("the music", () -> phone.musicState() == Player.STARTED);
        return phone;
    }

    private static int selected(Phone phone) throws Exception {
        return (Integer) Phone.get(phone.menu(), "selectedItem");
    }
}
