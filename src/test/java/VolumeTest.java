/*
 * Adjusts the music volume on the title's options page and on the pause ring's volume page. It
 * checks the lower clamp at 0, steps of 5, the mute flag, and that leaving either page writes the
 * volume into byte 1 of the options record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: the volume bar moves by 5 within 0..120 and is saved with the options. */
public class VolumeTest {

    @Test
    public void volumeChangesInStepsOfFiveAndIsSaved() throws Exception {
        GameDriver.start();
        GameDriver.toTitle();
        assertEquals(0, GameDriver.getInt("musicVolume"));
        GameDriver.menuTo(2);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.getInt("menuPage"));
        // Left at 0 stays at 0, because the bar is clamped at its lower end.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.getInt("musicVolume"));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(10, GameDriver.getInt("musicVolume"));
        assertEquals(false, ((Boolean) GameDriver.get("musicMuted")).booleanValue());
        // Fire leaves the options page for page 0 and saves, so byte 1 of the record then holds
        // 10.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.getInt("menuPage"));
        assertEquals(10, GameDriver.record("VDEMOPTIONS")[1]);
        // The pause ring's entry 3 is the same bar.
        GameDriver.newGame();
        GameDriver.press(GameDriver.MENU);
        GameDriver.waitForState(2);
        GameDriver.menuTo(3);
        GameDriver.press(GameDriver.FIRE);
        // Entry 3 opens page 7, where two presses of left take the volume from 10 to 0 and set
        // musicMuted at 0.
        assertEquals(7, GameDriver.getInt("menuPage"));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.getInt("musicVolume"));
        assertEquals(true, ((Boolean) GameDriver.get("musicMuted")).booleanValue());
        // Here MENU, not FIRE, leaves the page, returning to the ring's page 1, and it still saves
        // 0.
        GameDriver.press(GameDriver.MENU);
        assertEquals(1, GameDriver.getInt("menuPage"));
        assertEquals(0, GameDriver.record("VDEMOPTIONS")[1]);
    }
}
