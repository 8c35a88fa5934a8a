package abcd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * The suite running in the headless emulator at 240x320, driven through the emulator's key and
 * pointer calls. The game's classes live in the MIDlet class loader, so their state is read by
 * reflection.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Messages the emulator showed, platform requests among them. */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    /** For each paint of the display, the width of the red loading bar (0 when there is none). */
    static final List<Integer> bars = Collections.synchronizedList(new ArrayList<Integer>());
    private static Object previous;

    final Object canvas;

    private Phone(Object canvas) {
        this.canvas = canvas;
    }

    /** Ends the suite a test before left running and starts a fresh one. */
    static Phone start() throws Exception {
        if (previous != null) {
            // the game's own exit: its loop ends and the emulator shows its launcher
            previous.getClass().getMethod("exit").invoke(null);
            await("the previous suite to end", () -> current() != null && current() != previous
                    && !current().getClass().getName().equals("abcd.ScreenManager"));
        }
        Headless.main(new String[] {"--resizableDevice", "240", "320", System.getProperty("suite.jar")});
        await("the game canvas", () -> current() != null && current() != previous
                && current().getClass().getName().equals("abcd.ScreenManager"));
        if (previous == null) {
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable e) {
                    messages.add(text);
                }
            });
        }
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        NoUiDisplayComponent component = (NoUiDisplayComponent) ((org.microemu.EmulatorContext) context.get(display)).getDisplayComponent();
        component.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                int[] row = new int[240];
                image.getRGB(row, 0, 240, 0, 303, 240, 1);
                int width = 0;
                while (width < 239 && (row[1 + width] & 0xFFFFFF) == 0xFF0000) {
                    width++;
                }
                bars.add(width);
            }
        });
        previous = current();
        return new Phone(previous);
    }

    /** Starts the suite and waits for the sound question. */
    static Phone atQuestion() throws Exception {
        Phone phone = start();
        phone.await("the sound question", () -> phone.dialogState() == 1);
        return phone;
    }

    /** Starts the suite and answers the sound question with the right soft key. */
    static Phone atMenu() throws Exception {
        return atMenu(SOFT_RIGHT);
    }

    /** Starts the suite and answers the sound question with the given soft key. */
    static Phone atMenu(int answer) throws Exception {
        Phone phone = atQuestion();
        phone.press(answer);
        phone.awaitMenu();
        return phone;
    }

    /** Starts the suite and the level with the given 1-based number, picked as a user does. */
    static Phone atLevel(int number) throws Exception {
        Phone phone = atMenu();
        phone.press(FIRE);
        phone.await("the level pick", () -> phone.menuState() == 0);
        while (phone.levelIndex() != number - 1) {
            final int from = phone.levelIndex();
            phone.press((number - 1 - from + 20) % 20 <= 10 ? DOWN : UP);
            phone.await("the level pick to move", () -> phone.levelIndex() != from);
        }
        phone.press(FIRE);
        phone.awaitLevel();
        return phone;
    }

    static Object current() {
        if (MIDletBridge.getMIDletAccess() == null) {
            return null;
        }
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return access == null ? null : access.getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Sends a key as the phone does. */
    void press(int keyCode) throws Exception {
        awaitMenuTakesKeys();
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(60);
    }

    void tap(int x, int y) throws Exception {
        awaitMenuTakesKeys();
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        Thread.sleep(60);
    }

    /** The running main menu drops keys within 4 ticks of the last one it took. */
    private void awaitMenuTakesKeys() throws Exception {
        if (menu() != null && (Integer) get(menu(), "pauseState") == 0) {
            await("the menu to take keys", () -> menu() == null || (Integer) get(menu(), "inputDelay") >= 4);
        }
    }

    /** The colour at a point of the display as last painted, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    int state() throws Exception {
        return (Integer) get(canvas, "state");
    }

    Object dialog() throws Exception {
        return get(canvas, "dialogScreen");
    }

    int dialogState() throws Exception {
        return dialog() == null ? -1 : (Integer) get(dialog(), "state");
    }

    Object menu() throws Exception {
        return get(canvas, "menuScreen");
    }

    int menuState() throws Exception {
        return (Integer) get(menu(), "screenState");
    }

    Object level() throws Exception {
        return get(canvas, "levelScreen");
    }

    int levelState() throws Exception {
        return (Integer) get(level(), "state");
    }

    Object board() throws Exception {
        return get(level(), "board");
    }

    byte[][] grid() throws Exception {
        return (byte[][]) get(board(), "grid");
    }

    Object cursor() throws Exception {
        return get(board(), "cursor");
    }

    int cursorX() throws Exception {
        return (Byte) get(cursor(), "x");
    }

    int cursorY() throws Exception {
        return (Byte) get(cursor(), "y");
    }

    boolean holding() throws Exception {
        return (Boolean) get(cursor(), "onBlock");
    }

    /** A static field of one of the game's classes, as the MIDlet class loader holds it. */
    Object gameStatic(String className, String name) throws Exception {
        Field field = canvas.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    int levelIndex() throws Exception {
        return (Integer) gameStatic("unnamed.GameScene", "level");
    }

    boolean soundOn() throws Exception {
        return (Boolean) gameStatic("unnamed.GameScene", "soundOn");
    }

    /** The state of the shared music player: 300 stopped, 400 playing, 0 closed or none. */
    int musicState() throws Exception {
        Object music = gameStatic("unnamed.GameScene", "music");
        return music == null ? 0 : ((javax.microedition.media.Player) get(music, "player")).getState();
    }

    void awaitMenu() throws Exception {
        await("the main menu", () -> state() == 3 && menu() != null && (Integer) get(canvas, "splashFrames") == -1);
    }

    void awaitLevel() throws Exception {
        await("the level", () -> state() == 4 && level() != null && get(level(), "stage") != null
                && (Integer) get(canvas, "splashFrames") == -1);
    }

    /**
     * Waits until the level has left play, or nothing falls and no smoke is left on the board, two
     * ticks apart.
     */
    void awaitStill() throws Exception {
        for (int i = 0; i < 2; i++) {
            Thread.sleep(120);
            await("the board to settle", () -> levelState() != 0 || still());
        }
    }

    private boolean still() throws Exception {
        if (pending() > 0 || (Boolean) get(board(), "animating")) {
            return false;
        }
        for (byte[] row : grid()) {
            for (byte cell : row) {
                if (cell == 50) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Moves the cursor to a cell with the arrow keys. */
    void moveTo(int x, int y) throws Exception {
        while (cursorX() != x || cursorY() != y) {
            final int fromX = cursorX(), fromY = cursorY();
            press(cursorX() < x ? RIGHT : cursorX() > x ? LEFT : cursorY() < y ? DOWN : UP);
            await("the cursor to move", () -> cursorX() != fromX || cursorY() != fromY);
        }
    }

    /**
     * Grabs the box at a cell, pushes it one cell (LEFT or RIGHT), waits for the board and lets go
     * of the box if it is still held.
     */
    void push(int x, int y, int direction) throws Exception {
        awaitStill();
        moveTo(x, y);
        press(FIRE);
        await("the box to be held", this::holding);
        final int from = cursorX();
        press(direction);
        await("the box to move", () -> cursorX() != from);
        awaitStill();
        if (levelState() == 0 && holding()) {
            press(FIRE);
            await("the box to be let go", () -> !holding());
        }
    }

    int pending() throws Exception {
        return ((Vector<?>) get(board(), "pendingTiles")).size();
    }

    static Object get(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (NullPointerException e) {
                // a screen is being built or released
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
