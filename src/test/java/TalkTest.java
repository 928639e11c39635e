import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: fire facing the elder runs its script: pages, money, story bit, variable, jumps. */
public class TalkTest {

    @Test
    public void elderGivesCoinsOnceThenSaysSomethingElse() throws Exception {
        GameDriver.startNewGame();
        GameDriver.steps(GameDriver.RIGHT, 1);
        GameDriver.press(GameDriver.FIRE);
        // Dialog 0 has two pages: two presses of fire close it.
        assertEquals(2, GameDriver.readDialog());
        GameDriver.scriptsDone();
        assertEquals(10, Hero.money);
        assertEquals(1, GameView.storyFlagBits[0] & 1);
        assertEquals(1, GameView.storyFlags[0]);
        // With bit 0 set the script jumps to the short dialog and a sparkle on the hero, which
        // shows and ends.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.dialogOpen());
        GameDriver.view.keyPressed(GameDriver.code(GameDriver.FIRE));
        GameDriver.waitFor("the sparkle", new GameDriver.Condition() {
            public boolean holds() {
                return !GameView.effects.isEmpty();
            }
        });
        GameDriver.view.keyReleased(GameDriver.code(GameDriver.FIRE));
        GameDriver.waitFor("the sparkle to end", new GameDriver.Condition() {
            public boolean holds() {
                return GameView.effects.isEmpty();
            }
        });
        GameDriver.scriptsDone();
        assertEquals(10, Hero.money);
        assertEquals(1, GameView.storyFlags[0]);
        assertFalse(GameDriver.dialogOpen());
    }
}
