/*
 * Opens the help panel, page 6, from entry 1 of the title ring and from entry 1 of the pause ring,
 * and checks how each is left. On the title, MENU goes back to the title ring with entry 1 still
 * in front. In the pause ring, FIRE goes back to pause page 1 with the game still paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: the help panel of nine labels, from the title and from the pause ring. */
public class HelpPanelTest {

    @Test
    public void helpPanelOpensFromTitleAndPauseAndCloses() throws Exception {
        GameDriver.start();
        GameDriver.toTitle();
        // The nine labels are already loaded by the time the title shows.
        final byte[][] labels = (byte[][]) GameDriver.get("statLabels");
        assertEquals(9, labels.length);
        assertTrue(labels[0].length > 0);
        GameDriver.menuTo(1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameDriver.getInt("menuPage"));
        GameDriver.press(GameDriver.MENU);
        assertEquals(0, GameDriver.getInt("menuPage"));
        assertEquals(1, GameDriver.getInt("menuIndex"));
        GameDriver.newGame();
        GameDriver.press(GameDriver.MENU);
        GameDriver.waitForState(2);
        GameDriver.menuTo(1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameDriver.getInt("menuPage"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.getInt("menuPage"));
        assertEquals(2, GameView.gameState);
    }
}
