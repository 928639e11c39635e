/*
 * Starts a new game from title entry 0 and checks the state it reaches: map 0, the first character
 * as player at foot tile (2,3) facing direction 8, starting health and money, the mana bar width,
 * the hero among the level objects, and an autosave record whose first byte is 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 5: a new game loads the first map with the hero and the status bar's values. */
public class NewGameTest {

    @Test
    public void newGameShowsTheHeroOnTheFirstMapAndSavesIt() throws Exception {
        GameDriver.start();
        GameDriver.toTitle();
        GameDriver.menuTo(0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(4);
        assertEquals(0, GameView.currentLevel);
        assertSame(Hero.characters[0], GameView.player);
        assertEquals(2, GameDriver.footX());
        assertEquals(3, GameDriver.footY());
        assertEquals(8, GameView.player.direction);
        // Health packs two 16-bit halves, and both hold 30 at the start.
        assertEquals(30 << 16 | 30, Hero.health);
        assertEquals(0, Hero.money);
        // Ability 0 starts at 50 of 100: half of the 64-pixel bar.
        assertEquals(32, Hero.getManaBarWidth());
        final Sprite[] sprites = (Sprite[]) GameDriver.get("levelObjects");
        boolean heroShown = false;
        // The scan compares by identity, so the player object itself must be in the array, not an
        // equal copy.
        for (int i = 0; i < sprites.length; i++) {
            heroShown |= sprites[i] == GameView.player;
        }
        assertEquals(true, heroShown);
        // The autosave at map entry is what Continue and the death reload read.
        assertNotNull(GameDriver.record("VDEMBLOCK2"));
        assertEquals(0, GameDriver.record("VDEMBLOCK2")[0]);
    }
}
