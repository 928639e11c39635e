import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 18: the guardian ends the game once the elder was met; fire goes back to the title. */
public class EndScreenTest {

    @Test
    public void guardianEndsTheGameWithScoreAndParticles() throws Exception {
        GameDriver.startNewGame();
        GameDriver.steps(GameDriver.RIGHT, 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.readDialog();
        GameDriver.scriptsDone();
        GameDriver.steps(GameDriver.DOWN, 3);
        GameDriver.steps(GameDriver.RIGHT, 2);
        GameDriver.step(GameDriver.RIGHT);
        GameDriver.waitForMap(1);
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
