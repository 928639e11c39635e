/*
 * Runs a first start with no stored options. State 32 is the language page, which opens on entry 1
 * and wraps round its five entries. State 64 is the music prompt, and answering it leads on to
 * state 128.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the first start asks for the language. */
public class FirstStartTest {

    @Test
    public void languageIsChosenFromFiveThenTheMusicPromptFollows() throws Exception {
        GameDriver.start();
        GameDriver.waitForState(32);
        assertEquals(1, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, GameDriver.getInt("menuIndex"));
        // Left from German wraps round to French.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(4, GameDriver.getInt("menuIndex"));
        // Two RIGHTs from 4 wrap past 0 to 1, the language that FIRE then stores.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(64);
        assertEquals(1, GameDriver.getInt("language"));
        // Music left on also stores the language, so the next start does not ask again.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(128);
        // The options record begins with the chosen language, 1.
        assertArrayEquals(new byte[] { 1, 60, 0 }, GameDriver.record("VDEMOPTIONS"));
    }
}
