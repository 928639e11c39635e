/*
 * Checks the title ring's entry 4 (Continue). With no save it opens pop-up 1 and stays on the
 * title. After a game saved on map 1, it restores the map, the foot tile, the money, variable 1
 * and story bit 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: Continue without a save shows pop-up 1; with one it restores the saved game. */
public class ContinueTest {

    @Test
    public void continueRestoresMapPlaceMoneyAndStory() throws Exception {
        GameDriver.start();
        GameDriver.toTitle();
        GameDriver.menuTo(4);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.getInt("popupId"));
        assertEquals(1, GameView.gameState);
        // LEFT closes the pop-up, and popupId then reads -1.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(-1, GameDriver.getInt("popupId"));
        GameDriver.newGame();
        GameDriver.talkToElder();
        // Map 1 saves on arrival.
        GameDriver.doorToMap1();
        GameDriver.quitToTitle();
        // The title comes back with entry 4 already in front, so one FIRE picks Continue.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(4);
        assertEquals(1, GameView.currentLevel);
        assertEquals(2, GameDriver.footX());
        assertEquals(3, GameDriver.footY());
        assertEquals(10, Hero.money);
        assertEquals(1, GameView.variables[0]);
        assertEquals(1, GameView.storyFlagBits[0] & 1);
    }
}
