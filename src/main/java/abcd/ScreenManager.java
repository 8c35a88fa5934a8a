/*
 * Full-screen canvas that runs the game loop on its own thread and routes painting, keys, touches
 * and visibility changes to a screen chosen by state: 1 a DialogScreen, 3 a MenuScene, 4 a
 * GameScene. setState releases the screen of the old state and builds the one for the new state.
 * The event callbacks null-check the current screen before using it. Each loop pass updates the
 * active screen and requests a repaint, aiming at one pass every 50 ms, until exit clears runFlag
 * and the app quits. Screens draw into an off-screen 240x320 buffer, except while a progress bar
 * is shown.
 */
package abcd;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.DialogScreen;
import unnamed.GameScene;
import unnamed.MenuScene;

public final class ScreenManager extends Canvas implements Runnable {

    public static GameMIDlet midlet = null;
    private int state = 0; //游戏状态
    private Image buffer; //游戏的缓冲图像
    private Graphics bufferGraphics;
    private static boolean runFlag = false;
    private GameScene levelScreen = null;
    private MenuScene menuScreen = null;
    private DialogScreen dialogScreen = null;
    /**
     * -1 means no progress bar; 0 or more counts the bar frames shown before the screen is
     * painted.
     */
    private int splashFrames = -1;
    private long frameStart = 0, frameTime = 0;

    public ScreenManager(GameMIDlet midlet) {
        ScreenManager.midlet = midlet;
        // The buffer is made before the thread starts because paint draws into it.
        buffer = Image.createImage(240, 320);
        bufferGraphics = buffer.getGraphics();
        setFullScreenMode(true);
        runFlag = true;
        (new Thread(this)).start();
        // The thread is already running, so it may repaint once with state 0 before the first
        // screen exists.
        setState(-1, 1);
    }

    /**
     * oldState must name the state being left, or that screen is not released; -1 releases
     * nothing.
     */
    public final void setState(int oldState, int newState) {
        switch (oldState) {
            case 1:
                if (dialogScreen != null) {
                    dialogScreen.release();
                    dialogScreen = null;
                }
                break;
            case 3:
                if (menuScreen != null) {
                    // The menu's image array is cleared slot by slot before System.gc so the
                    // images can be reclaimed.
                    if (menuScreen.images != null) {
                        for (int i = 0; i < menuScreen.images.length; i++) {
                            menuScreen.images[i] = null;
                        }
                        menuScreen.images = null;
                    }
                    System.gc();
                    menuScreen = null;
                }
                break;
            case 4:
                if (levelScreen != null) {
                    levelScreen.release();
                    levelScreen = null;
                }
                break;
        }

        state = newState;
        switch (state) {
            case 1:
                splashFrames = -1;
                dialogScreen = new DialogScreen(this, -6, -7, 240, 320, 0);
                break;
            case 3:
                splashFrames = 0;
                menuScreen = new MenuScene(this);
                break;
            case 4:
                splashFrames = 0;
                levelScreen = new GameScene(this);
                break;
        }
    }

    public final void paint(Graphics g) {
        if (splashFrames != -1) {
            // Each paint grows the red bar by 12 px; the paint that brings the count to 21 is the
            // last, and the -1 then hands painting to the screen.
            splashFrames++;
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.setColor(0xFFFFFF);
            g.drawRect(0, 300, 238, 7);
            g.setColor(0xFF0000);
            g.fillRect(1, 301, splashFrames * 12, 5);
            splashFrames = (splashFrames > 20 ? -1 : splashFrames);
        } else {
            // Screens draw into the 240x320 buffer, cleared to black first, which is then drawn
            // centred on the display.
            bufferGraphics.setColor(0);
            // Resets whatever clip the last frame left, so the fill covers the whole buffer.
            bufferGraphics.setClip(0, 0, 240, 320);
            bufferGraphics.fillRect(0, 0, 240, 320);
            switch (state) {
                case 1:
                    if (dialogScreen != null) {
                        dialogScreen.paint(bufferGraphics);
                    }
                    break;
                case 3:
                    if (menuScreen != null) {
                        menuScreen.paint(bufferGraphics);
                    }
                    break;
                case 4:
                    if (levelScreen != null) {
                        levelScreen.paint(bufferGraphics);
                    }
                    break;
            }
            g.drawImage(buffer, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void keyPressed(int keyCode) {
        switch (state) {
            case 1:
                if (dialogScreen != null) {
                    dialogScreen.keyPressed(keyCode);
                }
                break;
            case 3:
                if (menuScreen != null) {
                    menuScreen.handleKey(keyCode);
                }
                break;
            case 4:
                if (levelScreen != null) {
                    levelScreen.handleKey(keyCode);
                }
                break;
        }
    }

    public final void pointerPressed(int x, int y) {
        switch (state) {
            case 1:
                if (dialogScreen != null) {
                    dialogScreen.pointerPressed(x, y);
                }
                break;
            case 3:
                if (menuScreen == null) {
                    return;
                }
                // On the menu, touches act as soft keys: the bottom-left corner sends -6, the
                // bottom-right corner -7.
                if (GraphicsUtil.contains(x, y, 0, 295, 44, 320)) {
                    menuScreen.handleKey(-6);
                } else if (GraphicsUtil.contains(x, y, 196, 295, 240, 320)) {
                    menuScreen.handleKey(-7);
                }
                break;
            case 4:
                if (levelScreen != null) {
                    levelScreen.handlePointer(x, y);
                }
                break;
        }
    }

    public final void run() {
        while (runFlag) {
            frameStart = System.currentTimeMillis();
            try {
                switch (state) {
                    case 1:
                        if (dialogScreen != null) {
                        }
                        break;
                    case 3:
                        if (menuScreen != null) {
                            menuScreen.update();
                        }
                        break;
                    case 4:
                        if (levelScreen != null) {
                            levelScreen.update();
                        }
                        break;
                }
                repaint();
            } catch (Exception e) {
                // An exception from a screen's update or from the repaint request is printed, and
                // the loop goes on with the next frame.
                e.printStackTrace();
            }
            frameTime = System.currentTimeMillis() - frameStart;
            // Sleeps for the rest of a 50 ms frame: a 30 ms pass sleeps 20 ms, and a pass of 50 ms
            // or more does not sleep.
            if (frameTime < 50) {
                try {
                    Thread.sleep(50 - frameTime);
                } catch (Exception e) {
                }
            }
        }
        // Reached only after exit clears runFlag, once the current pass has finished.
        GameMIDlet.quitApp();
    }

    public static void exit() {
        runFlag = false;
    }

    /**
     * On becoming visible the menu or game shows its dialog; the dialog state gets no call.
     */
    public final void showNotify() {
        switch (state) {
            case 3:
                if (menuScreen != null) {
                    menuScreen.showDialog();
                }
                break;
            case 4:
                if (levelScreen != null) {
                    levelScreen.showDialog();
                }
                break;
        }
    }

    /**
     * When the canvas is hidden, the menu or game is paused.
     */
    public final void hideNotify() {
        switch (state) {
            case 3:
                if (menuScreen != null) {
                    menuScreen.pause();
                }
                break;
            case 4:
                if (levelScreen != null) {
                    levelScreen.pause();
                }
                break;
        }
    }
}
