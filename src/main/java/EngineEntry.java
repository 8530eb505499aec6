import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the canvas once, shows it and starts its loop. Score calls reach the canvas here.
public final class EngineEntry extends MIDlet {

    /**
     * Set in the constructor so the game loop can call notifyDestroyed on this MIDlet when it
     * ends.
     */
    public static EngineEntry instance;
    public GameCanvas canvas;

    public EngineEntry() {
        instance = this;
    }

    // A resume after a pause shows the game again
    protected void startApp() {
        // startApp runs again after every pause, so the canvas and its thread are created only on
        // the first call.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.startGameLoop();
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    // The host's pause hides the game
    protected void pauseApp() {
        canvas.hideNotify();
    }

    // Ends the canvas loop
    protected void destroyApp(boolean unconditional) {
        canvas.stopGameLoop();
    }
}
