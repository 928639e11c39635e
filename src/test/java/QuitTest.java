/*
 * Quits from the title and checks that GameView.frameCounter stays the same over 300 ms, which
 * shows the game loop has stopped.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: the title's quit entry ends the MIDlet. */
public class QuitTest {

    @Test
    public void quitEndsTheMidletAndItsGameLoop() throws Exception {
        GameDriver.start();
        GameDriver.toTitle();
        GameDriver.quit();
        final long frame = GameView.frameCounter;
        Thread.sleep(300);
        assertEquals(frame, GameView.frameCounter);
    }
}
