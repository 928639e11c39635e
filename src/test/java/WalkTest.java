/*
 * Walks a new game's hero from its start tile (2,3) up to the wall row and back, into the elder,
 * then down far enough to scroll the view. Along the way it checks foot tiles, the facing
 * direction and viewOffsetY.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 11: walking in tile steps, blocked by walls and objects, with the camera following. */
public class WalkTest {

    @Test
    public void heroStepsTileByTileIsBlockedAndTheCameraScrolls() throws Exception {
        GameDriver.startNewGame();
        // Row 0 is wall: two steps up, then the third only turns the hero.
        GameDriver.steps(GameDriver.UP, 2);
        assertEquals(1, GameDriver.footY());
        assertFalse(GameDriver.step(GameDriver.UP));
        assertEquals(1, GameDriver.footY());
        // Two steps down bring the hero back to (2,3).
        GameDriver.steps(GameDriver.DOWN, 2);
        // The elder at (4,3) blocks and is faced.
        GameDriver.steps(GameDriver.RIGHT, 1);
        assertFalse(GameDriver.step(GameDriver.RIGHT));
        assertEquals(3, GameDriver.footX());
        assertEquals(1, GameView.player.direction);
        // Map 0 is 24 tiles high, taller than the 20-tile screen: going down scrolls it.
        assertEquals(0, GameView.viewOffsetY);
        // From (3,3), ten steps down reach row 13, where the view has scrolled.
        GameDriver.steps(GameDriver.DOWN, 10);
        assertEquals(13, GameDriver.footY());
        // The hero's top, 16 * 12, sits 16 pixels above the screen centre: 144 - 192.
        assertEquals(144 - 192, GameView.viewOffsetY);
    }
}
