/*
 * Raises the volume one step on the title's options page, quits, starts again with start(true),
 * and checks after two frames that the saved language and volume were read back; the second start
 * must see the records the first run wrote.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 19: a second start finds the options: no language choice, the same volume. */
public class OptionsKeptTest {

    @Test
    public void secondStartSkipsTheLanguageAndKeepsTheVolume() throws Exception {
        GameDriver.start(true);
        GameDriver.toTitle();
        GameDriver.menuTo(2);
        GameDriver.press(GameDriver.FIRE);
        // One press of right raises the volume from 0 to 5, the value asserted after the restart.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.quit();
        GameDriver.start(true);
        GameDriver.frames(2);
        // A volume above 0 brings the music prompt on every start, in the saved language.
        assertEquals(64, GameView.gameState);
        assertEquals(1, GameDriver.getInt("language"));
        assertEquals(5, GameDriver.getInt("musicVolume"));
    }
}
