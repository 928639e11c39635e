/*
 * Walks the hero from the start tile into the fire below it, then checks the first hit, the death,
 * and the reload of the save at the arrival tile with full health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 17: standing in a harmful effect costs health until the hero dies and the save reloads. */
public class DeathTest {

    @Test
    public void heroDiesInTheFireAndTheSaveReloads() throws Exception {
        GameDriver.startNewGame();
        GameDriver.steps(GameDriver.DOWN, 4);
        GameDriver.step(GameDriver.DOWN);
        GameDriver.waitFor("the first hit", new GameDriver.Condition() {
            public boolean holds() {
                return (Hero.health & 65535) < 30;
            }
        });
        // health keeps the maximum in the high 16 bits and the current value in the low 16, so 30
        // << 16 | 20 is 20 of 30 after one 10-point hit.
        assertEquals(30 << 16 | 20, Hero.health);
        GameDriver.waitFor("the reload", new GameDriver.Condition() {
            public boolean holds() {
                return GameView.gameState == 4 && Hero.health == (30 << 16 | 30);
            }
        });
        assertFalse(Hero.dead);
        assertEquals(30 << 16 | 30, Hero.health);
        assertEquals(2, GameDriver.footX());
        assertEquals(3, GameDriver.footY());
        // Ten more frames show that the reload does not fall straight back into death.
        GameDriver.frames(10);
        assertEquals(4, GameView.gameState);
    }
}
