/*
 * Faces the elder in a new game and talks twice: the first talk reads a two-page dialog, then
 * gives money, sets story bit 0 and variable 1; the second takes the jump to the short dialog with
 * a sparkle and changes nothing. Finally it builds a separate map object whose state-0 script
 * holds four variable commands, queues it, and checks the values those commands leave.
 */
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
        // Story bits are kept in an int array, and bit 0 of its first element records that the
        // first talk happened.
        assertEquals(1, GameView.storyFlagBits[0] & 1);
        assertEquals(1, GameView.variables[0]);
        // With bit 0 set the script jumps to the short dialog and a sparkle on the hero, which
        // shows and ends.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.dialogOpen());
        // Fire is held down through the wait and released only after the sparkle appears, rather
        // than sent as one press.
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
        // Money still at 10 and variable 1 still at 1 show that the coin branch was skipped on the
        // second talk.
        assertEquals(10, Hero.money);
        assertEquals(1, GameView.variables[0]);
        assertFalse(GameDriver.dialogOpen());
        // Variable commands: 5 = random 3..7, 2 = 6, then the variable that 2 names (6) = 9, and
        // the range form sets 10, 9 and 8 to random 3..7.
        final MapObject caller = new MapObject(1, 10, 20, (byte) 31);
        // State 0 is given animation -1 and the four commands below, one byte array each, which
        // run in order.
        caller.stateAnimation[0] = -1;
        caller.stateScripts[0] = new Object[] { new byte[] { -106, 0x40, 0, 5, 0x20, 0, 3, 0, 7 }, new byte[] { -106, 0x40, 0, 2, -128, 0, 6 },
                new byte[] { -106, 0x41, 0, 2, -128, 0, 9 }, new byte[] { -106, 0x42, 0, 7, 0, 10, 0x20, 0, 3, 0, 7 } };
        // The object is placed in slot 30 and refreshed into its state before it is queued, in
        // that order.
        GameView.mapObjects[30] = caller;
        caller.refreshState();
        GameView.queueScript(caller);
        GameDriver.scriptsDone();
        // variables[n - 1] holds variable n, so these are variables 5, 8, 9 and 10, the ones given
        // random values from 3 to 7.
        final int[] randomVariables = { 5, 8, 9, 10 };
        for (int i = 0; i < randomVariables.length; i++) {
            final int value = GameView.variables[randomVariables[i] - 1];
            assertTrue("variable " + randomVariables[i] + " is " + value, value >= 3 && value <= 7);
        }
        // Variable 2 holds 6, and variable 6, the one it names, holds 9.
        assertEquals(6, GameView.variables[1]);
        assertEquals(9, GameView.variables[5]);
        caller.setState(-1);
    }
}
