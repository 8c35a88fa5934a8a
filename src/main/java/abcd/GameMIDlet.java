/*
 * Builds the ScreenManager canvas, which starts the game loop, and shows it during construction;
 * the static instance lets quitApp end the app from anywhere.
 */
package abcd;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    private static GameMIDlet instance = null;
    private ScreenManager canvas = null;
    private Display display = null;

    public GameMIDlet() {
        instance = this;
        canvas = new ScreenManager(this);
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Needs the constructor to have run, since it uses the static instance and then clears it.
     */
    public static void quitApp() {
        instance.notifyDestroyed();
        instance.destroyApp(true);
        instance = null;
    }

    public void showWap() {
        try {
            this.platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch (Exception e) {
        }
    }
}
