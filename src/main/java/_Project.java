import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp shows the splash (GameCanvas2(MIDlet)); once it has run, the splash calls
 * initMain and startMain, which build and show the game screen.
 */
public class _Project extends MIDlet {
    public static _Project instance;
    public GameScreen screen;
    private boolean started;

    public _Project() {
        instance = this;
    }

    protected void startApp() {
        if (!started) {
            started = true;
            new GameCanvas2(this).start2();
        } else if (screen != null) {
            screen.show();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.running = false;
    }

    // Resources can be opened only after the splash, so the screen is built here and not before.
    public void initMain() {
        screen = new GameScreen();
        screen.display = Display.getDisplay(this);
    }

    public void startMain() {
        screen.show();
        new Thread(screen).start();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
