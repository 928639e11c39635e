/*
 * Drives a fresh start through the first choice screen to the music prompt, checks that left and
 * right move the selection between entries 0 and 1, and that confirming entry 1 writes the options
 * record before the splash state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 2: the music prompt; "off" stores volume 0 with the language. */
public class MusicPromptTest {

    @Test
    public void offSavesVolumeZeroInTheOptions() throws Exception {
        GameDriver.start();
        GameDriver.waitForState(32);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(64);
        // No options record exists before the prompt is answered, so the record checked at the end
        // is written by this choice.
        assertNull(GameDriver.record("VDEMOPTIONS"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(128);
        assertArrayEquals(new byte[] { 1, 0, 0 }, GameDriver.record("VDEMOPTIONS"));
    }
}
