/*
 * Goes through the first choice screen and the music prompt into the splash state, then checks
 * that menuIndex counts the splash images, moving on by itself within 70 frames or on fire, and
 * that the title state begins with loading complete.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: two splash images, each until fire or about two seconds, then the title loads. */
public class SplashTest {

    @Test
    public void splashImagesAdvanceByTimeOrFireThenTheTitleLoads() throws Exception {
        GameDriver.start();
        GameDriver.waitForState(32);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(64);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(128);
        assertEquals(0, GameDriver.getInt("menuIndex"));
        // No key: the first image gives way after 62 frames.
        GameDriver.frames(70);
        assertEquals(128, GameView.gameState);
        assertEquals(1, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(1);
        // loadProgress has reached 100 by the time state 1 is entered.
        assertEquals(100, GameView.loadProgress);
    }
}
