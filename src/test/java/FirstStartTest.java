import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FirstStartTest {

    @Test
    public void languageChoiceThenMusicPrompt() throws Exception {
        GameDriver.start();
        GameDriver.waitForState(32);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(64);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(128);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(1);
        assertEquals(1, GameView.gameState);
    }
}
