/**
 * One tile of GameView.findPath's search. cost is the steps walked plus the Manhattan distance
 * to the target, so the search expands the most promising tile first.
 */
final class PathNode {

    PathNode parent;
    int x;
    int y;
    int steps;
    int cost;

    PathNode(final PathNode parent, final int x, final int y, final int steps, final int targetX, final int targetY) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.steps = steps;
        // For a node 3 steps from the start at (2,5), searching toward (6,4), cost is 3 + 4 + 1 =
        // 8.
        this.cost = steps + Math.abs(x - targetX) + Math.abs(y - targetY);
    }

    /**
     * Compares the tile only, ignoring steps and cost, so two routes that reach the same tile
     * match.
     */
    boolean isAt(final int x, final int y) {
        return this.x == x && this.y == y;
    }
}
