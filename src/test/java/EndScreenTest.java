/*
 * Plays a new game through the elder's talk and the door to map 1. It then uses the guardian from
 * the arrival tile and checks the end screen's particles, score and text, before FIRE returns to
 * the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 18: the guardian ends the game once the elder was met; fire goes back to the title. */
public class EndScreenTest {

    @Test
    public void guardianEndsTheGameWithScoreAndParticles() throws Exception {
        GameDriver.startNewGame();
        GameDriver.talkToElder();
        assertEquals(10, Hero.money);
        GameDriver.doorToMap1();
        // A pause on the way changes nothing.
        GameDriver.press(GameDriver.MENU);
        // MENU opens the pause state 2, and a second MENU returns to play state 4.
        assertEquals(2, GameView.gameState);
        GameDriver.press(GameDriver.MENU);
        assertEquals(4, GameView.gameState);
        // One step right from the arrival tile (2,3), so that the following FIRE acts on the tile
        // the hero faces.
        GameDriver.steps(GameDriver.RIGHT, 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(16);
        GameDriver.frames(5);
        assertFalse(GameView.effects.isEmpty());
        // 10 coins plus 1000, less the minutes played.
        assertEquals(1010, GameDriver.getInt("score"));
        assertEquals(9, ((String) GameDriver.get("scrollText")).length());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(1);
    }
}
