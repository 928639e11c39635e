/*
 * Reaches the title and checks that its ring starts on entry 0 of page 0 and holds six non-empty
 * captions. It then checks that right wraps from entry 5 to 0 and left wraps back, that the
 * credits ticker's scroll position moves, and that the game stays in the title state throughout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the title ring of six entries with its caption and the credits ticker. */
public class TitleMenuTest {

    @Test
    public void ringTurnsThroughSixEntriesAndTheTickerScrolls() throws Exception {
        GameDriver.start();
        GameDriver.toTitle();
        assertEquals(0, GameDriver.getInt("menuIndex"));
        assertEquals(0, GameDriver.getInt("menuPage"));
        // The captions came from st1.dat: six entries, each with text.
        final byte[][] captions = (byte[][]) GameDriver.get("menuTexts");
        assertEquals(6, captions.length);
        for (int i = 0; i < 6; i++) {
            assertTrue(captions[i].length > 0);
        }
        final int ticker = GameDriver.getInt("textScrollX");
        // The index is read 20 frames after each key so the ring's turn has finished.
        GameDriver.menuTo(5);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.frames(20);
        assertEquals(0, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.frames(20);
        assertEquals(5, GameDriver.getInt("menuIndex"));
        assertNotEquals(ticker, GameDriver.getInt("textScrollX"));
        assertEquals(1, GameView.gameState);
    }
}
