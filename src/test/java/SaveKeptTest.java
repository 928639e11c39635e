/*
 * Plays a new game far enough to get 10 coins from the elder and go through the door to map 1,
 * quits to the title and then out of the MIDlet, restarts, and checks that Continue restores map
 * 1, the money and the foot tile.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 20: the autosave survives a restart and Continue picks it up. */
public class SaveKeptTest {

    @Test
    public void continueAfterARestartLoadsTheSave() throws Exception {
        GameDriver.start(true);
        GameDriver.toTitle();
        GameDriver.newGame();
        GameDriver.talkToElder();
        GameDriver.doorToMap1();
        GameDriver.quitToTitle();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.quit();
        GameDriver.start(true);
        // Volume 0 was saved, so the start goes straight to the splash.
        GameDriver.waitForState(128);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(1);
        // With a save present, the title opens on entry 4, the Continue entry that the next fire
        // picks.
        assertEquals(4, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMap(1);
        assertEquals(10, Hero.money);
        assertEquals(2, GameDriver.footX());
        assertEquals(3, GameDriver.footY());
    }
}
