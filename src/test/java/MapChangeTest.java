/*
 * Walks through the door from map 0 to map 1 and back again. It checks the arrival tile and
 * facing, the new map's size, that money and story survive, and that the autosave records map 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 15: a door loads the other map, keeps the story and autosaves; the way back works too. */
public class MapChangeTest {

    @Test
    public void doorsChangeMapsKeepTheStoryAndSave() throws Exception {
        GameDriver.startNewGame();
        GameDriver.talkToElder();
        GameDriver.doorToMap1();
        assertEquals(2, GameDriver.footX());
        assertEquals(3, GameDriver.footY());
        assertEquals(2, GameView.player.direction);
        // Map 1 covers the whole 13x20-tile screen, so nothing of map 0 stays painted.
        assertEquals(16, GameView.mapWidth);
        // 24 rows are 384 pixels, more than the 320-pixel screen height; 16 columns are 256
        // pixels, more than its 208-pixel width.
        assertEquals(24, GameDriver.getInt("mapHeight"));
        // game.dat was not read again: money and story survive the change.
        assertEquals(10, Hero.money);
        assertEquals(1, GameView.variables[0]);
        // The save holds map 1: byte 113 follows 48 variables and 3 bit bytes.
        assertEquals(1, GameDriver.record("VDEMBLOCK2")[113]);
        GameDriver.steps(GameDriver.DOWN, 3);
        GameDriver.steps(GameDriver.RIGHT, 4);
        // Back on map 0, the hero arrives at (6,7), one row below the door at (6,6).
        GameDriver.waitForMap(0);
        assertEquals(6, GameDriver.footX());
        assertEquals(7, GameDriver.footY());
    }
}
