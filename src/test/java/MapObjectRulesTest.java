/*
 * Builds MapObjects by hand on map 0 while the game loop is stopped. It checks how refreshState
 * picks a state from story bits, variables, comparisons and the party, and how setState fills
 * objectMap and the sorted sprite list. It also checks how a running script is kept, and how
 * patrols and commanded moves travel. Each test ends with setState(-1), which frees tile (10,20)
 * for the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules map objects rest on: which state shows, where it is placed, how it moves. */
public class MapObjectRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.startPaused();
    }

    /** A new object on the free tile (10, 20) of map 0, one state per entry of flags. */
    private static MapObject object(final int index, final int[] flags) {
        // The last argument is the id that objectMap stores, so index 32 appears there as 33.
        final MapObject object = new MapObject(flags.length, 10, 20, (byte) (index + 1));
        for (int s = 0; s < flags.length; s++) {
            // Every state starts solid on layer 1, with no animation and a script of one command,
            // 12 followed by two zero bytes; each test changes only what it examines.
            object.stateFlags[s] = (byte) flags[s];
            object.stateSolid[s] = true;
            object.stateLayer[s] = 1;
            object.stateAnimation[s] = -1;
            object.stateScripts[s] = new Object[] { new byte[] { 12, 0, 0 } };
        }
        return object;
    }

    private static boolean sorted(final Sprite sprite) throws Exception {
        // True when the sprite is in levelObjects, the array that GameView sorts and paints.
        final Sprite[] sprites = (Sprite[]) GameDriver.get("levelObjects");
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == sprite) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void highestStateWhoseConditionsHoldIsShown() throws Exception {
        final MapObject object = object(30, new int[] { 0, 0x40, 0x80 });
        // Flag 0x40 makes state 1 depend on switch 13, and flag 0x80 makes state 2 depend on
        // variable 7.
        object.stateSwitch[1] = 13;
        object.stateVariable[2] = 7;
        object.refreshState();
        assertEquals(0, GameDriver.state(object));
        // Switch 13 is bit 13 & 7 = 5 of byte 13 >> 3 = 1.
        GameView.storyFlagBits[1] |= 1 << 5;
        object.refreshState();
        assertEquals(1, GameDriver.state(object));
        // Variable ids count from 1, so variable 7 is variables[6]; with both conditions true, the
        // higher state 2 is shown.
        GameView.variables[6] = 4;
        object.refreshState();
        assertEquals(2, GameDriver.state(object));
        // With both cleared, the result falls back to state 0, which has no conditions.
        GameView.storyFlagBits[1] = 0;
        GameView.variables[6] = 0;
        object.refreshState();
        assertEquals(0, GameDriver.state(object));
        // Takes the object off objectMap and out of levelObjects before the next test.
        object.setState(-1);
    }

    @Test
    public void comparisonsUseCheckFlagsOperators() throws Exception {
        // Operator codes 0-5 stand for <=, >=, <, >, == and !=; variable 9 is tested against 3.
        final boolean[] atThree = { true, true, false, false, true, false };
        final boolean[] atTwo = { true, false, true, false, false, true };
        for (int op = 0; op < 6; op++) {
            final MapObject object = object(31, new int[] { 0x20 });
            // Flag 0x20 puts state 0 under the comparison, so state 0 shows only while the
            // comparison holds.
            object.stateCompareVariable[0] = 9;
            object.stateCompareOp[0] = (byte) op;
            object.stateCompareValue[0] = 3;
            // Variable 9 is variables[8].
            GameView.variables[8] = 3;
            object.refreshState();
            assertEquals("operator " + op + " at 3", atThree[op], GameDriver.state(object) == 0);
            GameView.variables[8] = 2;
            object.refreshState();
            assertEquals("operator " + op + " at 2", atTwo[op], GameDriver.state(object) == 0);
            object.setState(-1);
        }
        // A value above 127 is compared whole, not cut to a byte.
        final MapObject object = object(31, new int[] { 0x20 });
        object.stateCompareVariable[0] = 9;
        object.stateCompareOp[0] = 4;
        // 200 does not fit a signed byte; cut to one, it would read -56 and the == test would
        // fail.
        object.stateCompareValue[0] = 200;
        GameView.variables[8] = 200;
        object.refreshState();
        assertEquals(0, GameDriver.state(object));
        object.setState(-1);
        GameView.variables[8] = 0;
    }

    @Test
    public void withNoStateHoldingTheObjectLeavesTheMap() throws Exception {
        final MapObject object = object(32, new int[] { 0x10 });
        // Flag 0x10 with character 1 shows the state only while character 1 is in the party.
        object.stateCharacter[0] = 1;
        object.refreshState();
        assertEquals(-1, GameDriver.state(object));
        // With no state shown, the object frees its tile, leaves levelObjects and keeps no trigger
        // flags or script.
        assertEquals(0, GameView.objectMap[10][20]);
        assertFalse(sorted(object));
        assertEquals(0, object.triggerFlags);
        assertEquals(0, object.getScript().length);
        Hero.joinParty(1);
        object.refreshState();
        assertEquals(0, GameDriver.state(object));
        assertEquals(33, GameView.objectMap[10][20] & 255);
        assertTrue(sorted(object));
        // Leaving the party hides the object again at the next refreshState.
        Hero.leaveParty(1);
        object.refreshState();
        assertEquals(0, GameView.objectMap[10][20]);
        assertFalse(sorted(object));
    }

    @Test
    public void solidAndLayerChooseTheSlots() throws Exception {
        final MapObject object = object(33, new int[] { 0, 0, 0, 0 });
        object.stateLayer[0] = 0;
        object.stateSolid[1] = false;
        object.stateLayer[1] = 2;
        object.stateLayer[3] = 3;
        // State 0, solid on layer 0, writes id 34 into the low byte and into bits 16 to 23, and
        // does not enter levelObjects.
        object.setState(0);
        assertEquals(34 << 16 | 34, GameView.objectMap[10][20]);
        assertFalse(sorted(object));
        // State 1, not solid on layer 2, puts 34 only into bits 8 to 15 and leaves the low byte at
        // 0.
        object.setState(1);
        assertEquals(34 << 8, GameView.objectMap[10][20]);
        // State 2, solid on layer 1, writes only the low byte and enters levelObjects.
        object.setState(2);
        assertEquals(34, GameView.objectMap[10][20]);
        assertTrue(sorted(object));
        // A state on layer 3 is also kept in levelObjects.
        object.setState(3);
        assertTrue(sorted(object));
        // A sprite's depth grows with its foot line and stays under viewLimit.
        assertTrue(object.getDepth() > GameView.player.getDepth());
        assertTrue(object.getDepth() < GameView.viewLimit);
        object.setState(-1);
        assertEquals(0, GameView.objectMap[10][20]);
        assertFalse(sorted(object));
    }

    @Test
    public void scriptStateStaysUntilConditionsChangeAndKeepsItsScript() throws Exception {
        final MapObject object = object(34, new int[] { 0, 0x40 });
        object.stateSwitch[1] = 14;
        object.refreshState();
        // Switch 14 is off, so state 0 shows and getScript returns that state's script.
        final Object[] first = object.getScript();
        assertSame(object.stateScripts[0], first);
        // Mid-script, command 8 changes the state but not the commands being run.
        object.scriptPos = 1;
        object.setState(1);
        assertSame(first, object.getScript());
        object.scriptPos = 0;
        assertSame(object.stateScripts[1], object.getScript());
        // Switch 14 is still off, yet refreshState keeps the state that setState chose, because no
        // condition has changed.
        object.refreshState();
        assertEquals(1, GameDriver.state(object));
        // Switch 14 is bit 6 of byte 1; turning it on and then off counts as a change, and state 0
        // is chosen again.
        GameView.storyFlagBits[1] |= 1 << 6;
        object.refreshState();
        GameView.storyFlagBits[1] = 0;
        object.refreshState();
        assertEquals(0, GameDriver.state(object));
        object.setState(-1);
    }

    @Test
    public void patrolGoesOutByItsRangeAndBack() throws Exception {
        final MapObject object = object(35, new int[] { 0 });
        // Movement 1 patrols in direction 1 over a range of 2, which here runs from column 10 out
        // to column 12 and back.
        object.stateMovement[0] = 1;
        object.stateMoveDirection[0] = 1;
        object.stateMoveRange[0] = 2;
        object.refreshState();
        int furthest = 10;
        boolean back = false;
        for (int i = 0; i < 400; i++) {
            object.update();
            // x + 15 >> 4 is the column of the right edge, so a column counts as soon as the
            // object enters it partway.
            furthest = Math.max(furthest, object.x + 15 >> 4);
            // Set once the object has reached column 12 and then stands at its starting x of 160
            // again.
            back |= furthest == 12 && object.x == 10 << 4;
        }
        assertEquals(12, furthest);
        assertTrue(back);
        // Command 8's lock stops it where it stands.
        object.locked = true;
        while (!object.isIdle()) {
            object.update();
        }
        final int x = object.x;
        for (int i = 0; i < 100; i++) {
            object.update();
        }
        assertEquals(x, object.x);
        object.setState(-1);
    }

    @Test
    public void commandedMoveGoesRoundTheWallAndStopsAtABlockedEnd() throws Exception {
        final MapObject object = object(36, new int[] { 0 });
        object.setPosition(7 << 4, 10 << 4);
        object.refreshState();
        object.moveTo(9, 10, 0, 4, (byte) 0, false);
        assertFalse(object.isIdle());
        for (int i = 0; i < 400 && !object.isIdle(); i++) {
            object.update();
            // The check allows column 8 only above row 6 or below row 14, so the path from (7,10)
            // to (9,10) must go round.
            assertTrue((object.x >> 4 != 8 && object.x + 15 >> 4 != 8) || object.y < 6 << 4 || object.y > 14 << 4);
        }
        assertTrue(object.isIdle());
        assertEquals(9 << 4, object.x);
        assertEquals(10 << 4, object.y);
        // On arrival, id 37 has moved in objectMap from (7,10) to (9,10).
        assertEquals(37, GameView.objectMap[9][10] & 255);
        assertEquals(0, GameView.objectMap[7][10] & 255);
        // The elder's tile is a path's end but occupied: the object stops beside it.
        object.setPosition(6 << 4, 3 << 4);
        // The target (4,3) is occupied, so the object ends on column 5, the last free tile of its
        // path.
        object.moveTo(4, 3, 0, 4, (byte) 0, false);
        for (int i = 0; i < 400 && !object.isIdle(); i++) {
            object.update();
        }
        assertEquals(5 << 4, object.x);
        object.setState(-1);
    }
}
