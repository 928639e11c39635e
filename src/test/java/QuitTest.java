import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 8: the title's quit entry ends the MIDlet. */
public class QuitTest {

    @Test
    public void quitEndsTheMidletAndItsGameLoop() throws Exception {
        GameDriver.start();
        GameDriver.toTitle();
        GameDriver.menuTo(3);
        final VD midlet = VD.instance;
        GameDriver.view.keyPressed(GameDriver.code(GameDriver.FIRE));
        GameDriver.waitFor("the MIDlet to end", new GameDriver.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        final long frame = GameView.frameCounter;
        Thread.sleep(300);
        org.junit.Assert.assertEquals(frame, GameView.frameCounter);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
