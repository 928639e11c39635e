/*
 * Calls Effect directly while the game loop is stopped. It checks that spawn returns a fresh copy
 * of a type and that the copy ends after its frames. It also checks that the harmful type hurts
 * only when placed on the hero's foot tile and only while the cooldown is 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Spawned effects run their frames and end; a harmful one hurts only where the hero stands. */
public class EffectRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.startPaused();
    }

    @Test
    public void spawnedEffectsAreNewAndEndAfterTheirFrames() {
        final Effect sparkle = Effect.effectTypes[0];
        final Effect first = sparkle.spawn(40, 40);
        assertNotSame(first, sparkle.spawn(40, 40));
        assertNotSame(sparkle, first);
        // Starts at 1 so the final call, the one that returns false, is counted too; updates ends
        // equal to the number of update calls.
        int updates = 1;
        while (first.update()) {
            updates++;
        }
        // Six frames of two game frames each.
        assertEquals(12, updates);
    }

    @Test
    public void harmfulEffectHurtsOnTheFootTileWhenTheTimerIsOut() {
        // Restores what a hit needs here: full health of 30, not dead, and a cooldown of 0.
        Hero.recalculate();
        final Hero hero = GameView.player;
        final Effect fire = Effect.effectTypes[1];
        // Next to the foot tile, and on the head's tile: no harm.
        fire.spawn(hero.x + 8 + 16, hero.y + 24);
        fire.spawn(hero.x + 8, hero.y + 8);
        assertEquals(30, Hero.health & 65535);
        // Spawning on the foot tile hits at once, because the cooldown is still 0.
        final Effect onHero = fire.spawn(hero.x + 8, hero.y + 24);
        assertEquals(20, Hero.health & 65535);
        // The hit set the cooldown, so this update does not hurt again.
        onHero.update();
        assertEquals(20, Hero.health & 65535);
        Hero.cooldown = 0;
        onHero.update();
        assertEquals(10, Hero.health & 65535);
        Hero.cooldown = 0;
        // A sparkle on the same tile with the cooldown cleared neither hurts nor starts a new
        // cooldown.
        Effect.effectTypes[0].spawn(hero.x + 8, hero.y + 24).update();
        assertEquals(10, Hero.health & 65535);
        assertTrue(Hero.cooldown == 0);
        assertFalse(Hero.dead);
    }
}
