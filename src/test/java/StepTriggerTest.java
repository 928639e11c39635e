/*
 * Walks a new game's hero over three kinds of floor trigger on map 0 and checks what each one
 * does: an effect spawned on arrival, a guided walk with input locked after bumping a solid
 * object, and a variable counted up on stepping off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: floor triggers: arriving (0x10), bumping a solid one (0x10), stepping off (0x02). */
public class StepTriggerTest {

    @Test
    public void arriveBumpAndStepOffTriggersRunTheirScripts() throws Exception {
        GameDriver.startNewGame();
        // Arriving on the hazard at (2,8) spawns its effect on the hero.
        GameDriver.steps(GameDriver.DOWN, 4);
        // Four steps down from (2,3) stop at (2,7), one short of the hazard, so no effect exists
        // yet.
        assertTrue(GameView.effects.isEmpty());
        GameDriver.step(GameDriver.DOWN);
        GameDriver.waitFor("the hazard's effect", new GameDriver.Condition() {
            public boolean holds() {
                return !GameView.effects.isEmpty();
            }
        });
        GameDriver.steps(GameDriver.RIGHT, 1);
        // Bumping the guide at (4,12) starts its script: the hero is led round the wall.
        GameDriver.steps(GameDriver.DOWN, 4);
        // The key is held rather than sent as a step, because walking into a solid object does not
        // move the hero; it is released only once the scripted walk has begun.
        GameDriver.view.keyPressed(GameDriver.code(GameDriver.RIGHT));
        GameDriver.waitFor("the guided walk", new GameDriver.Condition() {
            public boolean holds() {
                return GameView.player.moving;
            }
        });
        GameDriver.view.keyReleased(GameDriver.code(GameDriver.RIGHT));
        // The guide locks the keys for the walk (command 5) and unlocks them at its end.
        assertTrue(((Boolean) GameDriver.field(GameView.player, "inputLocked")).booleanValue());
        GameDriver.scriptsDone();
        // The guided walk ends at (11,12), so two steps right and eight down then reach the plate
        // at (13,20).
        assertEquals(11, GameDriver.footX());
        assertEquals(12, GameDriver.footY());
        assertFalse(((Boolean) GameDriver.field(GameView.player, "inputLocked")).booleanValue());
        // The plate at (13,20) counts variable 2 up when the hero steps off it.
        GameDriver.steps(GameDriver.RIGHT, 2);
        GameDriver.steps(GameDriver.DOWN, 8);
        // Standing on the plate does not count yet; only stepping off it raises the variable.
        assertEquals(0, GameView.variables[1]);
        GameDriver.steps(GameDriver.DOWN, 1);
        GameDriver.scriptsDone();
        assertEquals(1, GameView.variables[1]);
    }
}
