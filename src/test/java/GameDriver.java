import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real VD MIDlet in MicroEmulator without a window (record stores in memory) and
 * drives GameView through its key callbacks, as the device would.
 */
final class GameDriver {

    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
    static final int MENU = -1;

    static GameView view;

    private GameDriver() {
    }

    /** Starts the game and waits for its canvas. */
    static GameView start() throws Exception {
        VD.instance = null;
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "208", "320", "VD" });
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return VD.instance != null && Display.getDisplay(VD.instance).getCurrent() instanceof GameView;
            }
        });
        GameDriver.view = (GameView) Display.getDisplay(VD.instance).getCurrent();
        return GameDriver.view;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(final String what, final Condition condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (gameState " + GameView.gameState + ")");
            }
            Thread.sleep(10);
        }
    }

    static void waitForState(final int state) throws InterruptedException {
        waitFor("gameState " + state, new Condition() {
            public boolean holds() {
                return GameView.gameState == state;
            }
        });
    }

    /** Lets the game loop run for about n frames. */
    static void frames(final int n) throws InterruptedException {
        final long target = GameView.frameCounter + n;
        waitFor(n + " frames", new Condition() {
            public boolean holds() {
                return GameView.frameCounter >= target;
            }
        });
    }

    private static int code(final int key) {
        return key == GameDriver.MENU ? Canvas.KEY_NUM1 : GameDriver.view.getKeyCode(key);
    }

    /** Presses and releases a key, holding it for a few frames. */
    static void press(final int key) throws InterruptedException {
        GameDriver.view.keyPressed(code(key));
        frames(6);
        GameDriver.view.keyReleased(code(key));
        frames(2);
    }

    static void hold(final int key) {
        GameDriver.view.keyPressed(code(key));
    }

    static void release(final int key) throws InterruptedException {
        GameDriver.view.keyReleased(code(key));
        frames(2);
    }
}
