/*
 * Creates, initialises and threads the game screen at construction, shows it on the first
 * startApp, and tracks lifecycle in appState: 1 before start, 2 once shown, 0 after destroy.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public Display display;
    public GameScreen gameCanvas;
    public byte appState = 1;

    public GameMidlet() {
        display = Display.getDisplay(this);
        if (appState == 1) {
            gameCanvas = new GameScreen(this);
            gameCanvas.init();
            new Thread(gameCanvas).start();
        }
    }

    public void startApp() {
        if (appState == 1) {
            display.setCurrent(gameCanvas);
            // Later startApp calls, such as after a pause, skip setCurrent.
            appState = 2;
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        appState = 0;
    }
}
