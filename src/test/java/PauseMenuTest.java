/*
 * Takes one step right in a new game, then drives the pause ring with MENU and FIRE: MENU opens
 * page 1 with four entries, MENU again returns to play, entry 2 opens a two-item yes/no page, and
 * entry 0 reloads the map-entry save, which puts the hero back on (2,3).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 16: key 1 opens the pause ring of four; it resumes, asks before quitting and reloads. */
public class PauseMenuTest {

    @Test
    public void pauseRingResumesAsksAndLoadsTheSave() throws Exception {
        GameDriver.startNewGame();
        GameDriver.steps(GameDriver.RIGHT, 1);
        GameDriver.press(GameDriver.MENU);
        assertEquals(2, GameView.gameState);
        assertEquals(1, GameDriver.getInt("menuPage"));
        assertEquals(4, GameDriver.getInt("menuItemCount"));
        assertEquals(0, GameDriver.getInt("menuIndex"));
        // The ring stays open through 30 frames before the second MENU press returns the game to
        // state 4.
        GameDriver.frames(30);
        GameDriver.press(GameDriver.MENU);
        assertEquals(4, GameView.gameState);
        // Entry 2 asks yes/no with "no" chosen; fire on it resumes.
        GameDriver.press(GameDriver.MENU);
        GameDriver.menuTo(2);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.getInt("menuPage"));
        assertEquals(2, GameDriver.getInt("menuItemCount"));
        assertEquals(1, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, GameView.gameState);
        // Entry 0 reloads the save made when the map was entered.
        assertEquals(3, GameDriver.footX());
        GameDriver.press(GameDriver.MENU);
        GameDriver.press(GameDriver.FIRE);
        // Loading takes several frames, so the test polls until play resumes with the hero back at
        // x 2.
        GameDriver.waitFor("the save to load", new GameDriver.Condition() {
            public boolean holds() {
                return GameView.gameState == 4 && GameDriver.footX() == 2;
            }
        });
        assertEquals(3, GameDriver.footY());
    }
}
