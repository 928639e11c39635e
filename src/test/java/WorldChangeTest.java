/*
 * Steers a new game's hero next to two scripted objects and talks to each. The mover walks two
 * tiles, takes state 1 and turns, and objectMap is updated to match; the friend joins the party
 * and becomes the player, and the music switches to track 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 14: scripts move objects, change their state, lead the hero, change the party and music. */
public class WorldChangeTest {

    @Test
    public void scriptsMoveObjectsChangeStatesPartyAndMusic() throws Exception {
        GameDriver.startNewGame();
        GameDriver.steps(GameDriver.DOWN, 1);
        GameDriver.steps(GameDriver.RIGHT, 7);
        GameDriver.steps(GameDriver.UP, 1);
        // Down to (2,4), right to (9,4) and up to (9,3), then a single step right only faces the
        // mover at (10,3).
        GameDriver.step(GameDriver.RIGHT);
        // The mover at (10,3) walks two tiles right, takes state 1 and turns the hero's way.
        final MapObject mover = GameDriver.object(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.scriptsDone();
        GameDriver.waitFor("the mover to arrive", new GameDriver.Condition() {
            public boolean holds() {
                return mover.isIdle();
            }
        });
        // Positions are in pixels, the tile number times 16, so the mover now stands on tile
        // (12,3).
        assertEquals(12 << 4, mover.x);
        assertEquals(3 << 4, mover.y);
        assertEquals(1, GameDriver.state(mover));
        assertEquals(1, ((Number) GameDriver.field(mover, "direction")).intValue());
        // Its old tile is free now and its new one blocks.
        assertEquals(0, GameView.objectMap[10][3] & 255);
        assertEquals(4, GameView.objectMap[12][3] & 255);
        // The friend at (12,16) joins, becomes the player and pins track 1.
        GameDriver.steps(GameDriver.DOWN, 13);
        GameDriver.steps(GameDriver.RIGHT, 2);
        GameDriver.step(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.scriptsDone();
        assertSame(Hero.characters[1], GameView.player);
        assertEquals(2, Hero.party.length);
        // The new player stands on (11,16), the tile the hero talked from.
        assertEquals(11, GameDriver.footX());
        assertEquals(16, GameDriver.footY());
        assertEquals(1, GameView.currentMusicId);
        // The new player's mana bar has width 0, unlike the 32 the first hero starts with.
        assertEquals(0, Hero.getManaBarWidth());
    }
}
