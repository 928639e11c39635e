/*
 * MIDlet entry point that creates the single GameView on the first start, shows it and runs or
 * stops its game thread as the host starts, pauses and destroys the program. The static instance
 * gives game code a handle on the running MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. GameView loads its resources through VD.instance's class, and the title menu's quit
 * entry ends the program through quitApp.
 */
public class VD extends MIDlet {

    /**
     * Set by the constructor and read by quitApp; it refers to the most recently constructed
     * MIDlet.
     */
    static VD instance;
    private GameView canvas;

    public VD() {
        VD.instance = this;
    }

    /**
     * The canvas is created once: its constructor picks the first screen, so a resume must keep
     * it. startGameThread starts the game thread and resumes a paused player.
     */
    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameView();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.startGameThread();
    }

    /**
     * Only pauses the player; GameView.stopMusic would forget the track that startApp resumes.
     */
    protected void pauseApp() {
        if (this.canvas != null) {
            this.canvas.stopGameThread();
        }
    }

    protected void destroyApp(final boolean unconditional) {
        // Null when the host destroys the MIDlet before the first startApp has run.
        if (this.canvas != null) {
            this.canvas.stopGameThread();
        }
        // Unlike pauseApp, this also stops the music, because no resume follows a destroy.
        GameView.stopMusic();
    }

    /**
     * Runs on the game thread. The host does not call destroyApp after notifyDestroyed, so the
     * clean-up is done here first.
     */
    static void quitApp() {
        // Runs destroyApp first because notifyDestroyed only tells the host the MIDlet has ended.
        VD.instance.destroyApp(true);
        VD.instance.notifyDestroyed();
    }
}
