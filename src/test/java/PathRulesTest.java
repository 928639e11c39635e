/*
 * Exercises GameView.findPath on map 0 without the game loop running: startPaused loads the map
 * once for the whole class, and the helper drains the returned Enumeration into a Vector so tests
 * can index the nodes. The checks cover a detour round the wall in column 8, a null result for an
 * unreachable corner, a path allowed to end on an occupied tile, and the node cost formula.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The path search on map 0: round its inner wall, none into a walled corner, onto objects. */
public class PathRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.startPaused();
    }

    private static Vector path(final int fromX, final int fromY, final int toX, final int toY) {
        // A null Enumeration means no path; it is passed on as null so a test can assertNull it.
        final Enumeration nodes = GameView.findPath(fromX, fromY, toX, toY, 0, true);
        if (nodes == null) {
            return null;
        }
        final Vector path = new Vector();
        while (nodes.hasMoreElements()) {
            path.addElement(nodes.nextElement());
        }
        return path;
    }

    @Test
    public void pathGoesRoundTheWallInSingleSteps() {
        // The straight line from (7,10) to (9,10) crosses the wall in column 8, so the path has to
        // detour.
        final Vector path = path(7, 10, 9, 10);
        assertNotNull(path);
        int x = 7;
        int y = 10;
        for (int i = 0; i < path.size(); i++) {
            final PathNode node = (PathNode) path.elementAt(i);
            assertEquals(1, Math.abs(node.x - x) + Math.abs(node.y - y));
            // No node may lie in column 8 between rows 6 and 14, the span the wall covers.
            assertTrue(node.x != 8 || node.y < 6 || node.y > 14);
            // steps counts moves from the start, so the node at index i is i + 1 steps away.
            assertEquals(i + 1, node.steps);
            x = node.x;
            y = node.y;
        }
        assertTrue(((PathNode) path.lastElement()).isAt(9, 10));
        // Round the wall's lower end at row 15: down five, across two, up five.
        assertEquals(12, path.size());
    }

    @Test
    public void noPathIntoAWalledCorner() {
        assertNull(path(2, 3, 0, 0));
    }

    @Test
    public void pathMayEndOnAnOccupiedTile() {
        final Vector path = path(2, 3, 4, 3);
        assertEquals(2, path.size());
        assertTrue(((PathNode) path.lastElement()).isAt(4, 3));
    }

    @Test
    public void costIsStepsPlusDistanceToTheTarget() {
        // The expected 9 is the 3 steps already taken plus the distance 4 + 2 to the target.
        assertEquals(3 + 4 + 2, new PathNode(null, 1, 1, 3, 5, 3).cost);
    }
}
