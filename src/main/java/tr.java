/*
 * MIDlet entry point that creates the Game when constructed, starts it whenever the platform calls
 * startApp, and keeps itself in a static field so quitApp can end the application.
 */
import javax.microedition.midlet.MIDlet;

public final class tr extends MIDlet {

    static tr instance;
    /** The running game. */
    static Game game;

    public tr() {
        tr.instance = this;
        game = new Game();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    @Override
    public void pauseApp() {
        notifyPaused();
    }

    /** Exit Game. */
    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    @Override
    public void startApp() {
        // The platform calls startApp again when resuming after a pause, so game_start can run
        // more than once.
        game.game_start();
    }
}
