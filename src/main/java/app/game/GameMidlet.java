/*
 * Runs the MIDlet lifecycle: the constructor builds the canvas and the game thread and records
 * itself as the static instance, and startApp shows the canvas and starts that thread.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    protected Display display;
    private MemoryCanvas canvas = null;
    GameThread gameThread = null;
    private static GameMidlet instance = null;

    public GameMidlet() {
        display = Display.getDisplay(this);
        canvas = new MemoryCanvas(display, this);
        instance = this;
        gameThread = new GameThread(display, canvas, this);
    }

    public void startApp() {
        canvas.show();
        // startApp runs again after each resume, and a Thread cannot be started twice, so the
        // alive check keeps the second call from throwing.
        if (!gameThread.isAlive()) {
            gameThread.start();
        }
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        canvas = null;
        gameThread = null;
        display.setCurrent(null);
        notifyDestroyed();
    }
}
