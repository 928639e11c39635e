/*
 * Each map object keeps parallel per-state arrays, indexed by state number and allocated by the
 * constructor. refreshState picks a state with conditionsHold, and show then moves the object's id
 * between the objectMap slots and GameView's sorted list to match. setSlots must run while the old
 * state is still set, since it reads that state's solid and layer values. update, run every
 * gameplay frame, plays the animation, finishes a pixel step, takes the next node of a moveTo
 * path, or runs the state's own patrol or wander. The script interpreter drives it through
 * scriptPos, getScript, isIdle, setState, setAnimation and moveTo.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An object of the current map, built by GameView.loadMap. It has one or more states, each with
 * its own look, layer, movement, triggers and script; refreshState shows the highest-numbered
 * state whose conditions hold. (x, y) is the top-left pixel of its tile.
 *
 * Where it is drawn follows the state: stateSolid puts its id into the solid slot (bits 0-7) of
 * GameView.objectMap, which blocks and can be talked to; stateLayer 0 uses the floor slot (bits
 * 16-23), 1 and 3 make it a depth-sorted sprite in levelObjects, and 2 uses the above slot (bits
 * 8-15).
 */
class MapObject extends Sprite {

    /**
     * es0.png (16x16 cells), es1.png and es2.png (16x32 cells). An image id holds the sheet in bits
     * 8-11 and the cell in bits 0-7; images from es1 and es2 are tall. Hero draws from es2.
     */
    static Image[] images;
    /** GameView's 2-bit direction codes 0-3 stand for the direction bits 8, 1, 2 and 4. */
    private static final byte[] DIRECTIONS = { 8, 1, 2, 4 };
    /** Frames an object waits between two steps of its own movement. */
    private static final int PAUSE = 16;

    /**
     * All state arrays have the length given to the constructor, and stateSolid.length serves as
     * the state count.
     */
    boolean[] stateSolid;
    byte[] stateLayer;
    short[] stateImage;
    /** Index into Effect.sequences that the state loops, or -1. */
    int[] stateAnimation;
    byte[] stateFlags;
    short[] stateVariable;
    /**
     * Story bit number: byte bit >> 3 of GameView.storyFlagBits, and bit bit & 7 inside it.
     */
    short[] stateSwitch;
    short[] stateCompareVariable;
    byte[] stateCompareOp;
    short[] stateCompareValue;
    byte[] stateCharacter;
    /** 0 stands still, 1-3 patrol along stateMoveDirection up to stateMoveRange tiles, 4 and up wander. */
    byte[] stateMovement;
    /**
     * Frames per facing. paint also uses it as the stride between the four facings' cells,
     * counting 0 as 1.
     */
    byte[] stateFrameCount;
    byte[] stateMoveDirection;
    byte[] stateMoveRange;
    byte[] stateTriggers;
    Object[][] stateScripts;
    boolean tall;
    byte triggerFlags;
    /**
     * Non-zero while this object's script runs. refreshState, the state's own movement and the
     * rebinding in getScript all wait until it is back to 0.
     */
    int scriptPos;
    /** Pixels per frame of this object's movement and of every move its script commands. */
    int speed = 2;
    /** Set by script command 8: the object no longer moves by itself. */
    boolean locked;

    /**
     * Masked to 0-255 because it is written into 8-bit objectMap slots.
     */
    private final int id;
    /**
     * The home tile; patrol distance is counted from it.
     */
    private final int homeX;
    private final int homeY;
    /** The state shown, or -1 when no state holds. */
    private int state = -1;
    /** The state the conditions chose last; a state set by a script stays until they change. */
    private int chosenState = -1;
    private Object[] runningScript;
    /** The tile whose objectMap slots hold this object; during a step, the tile it walks to. */
    private int tileX;
    private int tileY;
    /**
     * True while the object is in GameView's depth-sorted list, so show knows to take it out.
     */
    private boolean sorted;
    private boolean inactive;
    private byte direction = 8;
    private int frame;
    /**
     * An index outside Effect.sequences makes animate and paint fall back to the state's frames.
     */
    private int animation = -1;
    private int animationStep;
    /**
     * Plays left of an animation started by setAnimation; 0 means the current one loops.
     */
    private int animationPlays;
    private boolean animationWaits;
    private int targetX;
    private int targetY;
    /**
     * Pixels per frame of the step under way, set by startStep and moveTo.
     */
    private int stepSpeed;
    private Enumeration path;
    private boolean pathCheckNpc;
    /**
     * Whether a patrol heads away from home or back toward it.
     */
    private boolean outward = true;
    /**
     * Frames left before the state's own movement tries another step.
     */
    private int pause;

    MapObject(final int stateCount, final int tileX, final int tileY, final byte id) {
        this.stateSolid = new boolean[stateCount];
        this.stateLayer = new byte[stateCount];
        this.stateImage = new short[stateCount];
        this.stateAnimation = new int[stateCount];
        this.stateFlags = new byte[stateCount];
        this.stateVariable = new short[stateCount];
        this.stateSwitch = new short[stateCount];
        this.stateCompareVariable = new short[stateCount];
        this.stateCompareOp = new byte[stateCount];
        this.stateCompareValue = new short[stateCount];
        this.stateCharacter = new byte[stateCount];
        this.stateMovement = new byte[stateCount];
        this.stateFrameCount = new byte[stateCount];
        this.stateMoveDirection = new byte[stateCount];
        this.stateMoveRange = new byte[stateCount];
        this.stateTriggers = new byte[stateCount];
        this.stateScripts = new Object[stateCount][];
        // A byte id of -1 becomes 255.
        this.id = id & 255;
        this.homeX = this.tileX = tileX;
        this.homeY = this.tileY = tileY;
        // Position and target start equal, so the object begins at rest and idle.
        this.x = this.targetX = tileX << 4;
        this.y = this.targetY = tileY << 4;
    }

    static void setImages(final Image[] images) {
        MapObject.images = images;
    }

    /**
     * Every object lives in GameView.mapObjects, which loadMap replaces, so there is no per-map
     * state here to drop; the images stay, since loadGameData loads them only once.
     */
    static void clearAll() {
    }

    static int directionCode(final byte direction) {
        return direction == 1 ? 1 : direction == 2 ? 2 : direction == 4 ? 3 : 0;
    }

    /**
     * The tileFlags bit GameView.isBlocked tests for a step in a direction: 6 for +x, 4 for -x,
     * 7 for +y and 5 for -y.
     */
    static int flagBit(final byte direction) {
        return direction == 1 ? 6 : direction == 4 ? 4 : direction == 2 ? 7 : 5;
    }

    /**
     * Shows the highest-numbered state whose conditions all hold. While the object's own script
     * runs nothing changes; the interpreter calls this again when the script ends.
     */
    void refreshState() {
        if (this.scriptPos != 0) {
            return;
        }
        // Counts down from the last state. If none holds, chosen ends at -1 and show hides the
        // object.
        int chosen = this.stateSolid.length - 1;
        while (chosen >= 0 && !conditionsHold(chosen)) {
            chosen--;
        }
        // Only a change in the chosen state calls show. Example: the conditions pick 2 and a
        // script sets 0. Later refreshes still pick 2, which equals chosenState, so 0 stays until
        // the conditions pick another state.
        if (chosen != this.chosenState) {
            this.chosenState = chosen;
            show(chosen);
        }
    }

    /**
     * 0x80 a variable that is not 0, 0x40 a story bit that is set, 0x20 a comparison with
     * compareVariable's operators (8 << op: <=, >=, <, >, ==, else !=), 0x10 a character in the
     * party.
     */
    private boolean conditionsHold(final int s) {
        final int flags = this.stateFlags[s];
        // The mask turns a negative short into a large id, which variable reads as 0, so the
        // condition fails.
        if ((flags & 0x80) != 0 && variable(this.stateVariable[s] & 65535) == 0) {
            return false;
        }
        final int bit = this.stateSwitch[s] & 65535;
        // Example: bit 19 is bit 3 of byte 2. A byte past the table counts as unset.
        if ((flags & 0x40) != 0 && (bit >> 3 >= GameView.storyFlagBits.length || (GameView.storyFlagBits[bit >> 3] >> (bit & 7) & 1) == 0)) {
            return false;
        }
        if ((flags & 0x20) != 0) {
            final int value = variable(this.stateCompareVariable[s]);
            final int other = this.stateCompareValue[s];
            // Example: op 0 gives 8 (<=) and op 4 gives 128 (==); op 5 and above reach the default
            // (!=).
            switch (8 << this.stateCompareOp[s]) {
                case 8:
                    if (value > other) {
                        return false;
                    }
                    break;
                case 16:
                    if (value < other) {
                        return false;
                    }
                    break;
                case 32:
                    if (value >= other) {
                        return false;
                    }
                    break;
                case 64:
                    if (value <= other) {
                        return false;
                    }
                    break;
                case 128:
                    if (value != other) {
                        return false;
                    }
                    break;
                default:
                    if (value == other) {
                        return false;
                    }
                    break;
            }
        }
        // Checked last, so it can return true at once, because every other required condition has
        // already passed. A character index past the table never matches.
        if ((flags & 0x10) != 0) {
            final int character = this.stateCharacter[s] & 255;
            for (int i = 0; i < Hero.party.length; i++) {
                if (character < Hero.characters.length && Hero.party[i] == Hero.characters[character]) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Variables are 1-based, as in the scripts; an id outside the table reads as 0.
     */
    private static int variable(final int id) {
        return id >= 1 && id <= GameView.variables.length ? GameView.variables[id - 1] : 0;
    }

    /**
     * Leaves the current state's places and takes those of state s.
     */
    private void show(final int s) {
        // The old slots are cleared before the state changes, because setSlots reads this.state to
        // know which slots it filled.
        setSlots(false);
        if (this.sorted) {
            GameView.removeObject(this);
            this.sorted = false;
        }
        this.state = s;
        // A hidden object (s = -1) has no triggers.
        this.triggerFlags = s < 0 ? 0 : this.stateTriggers[s];
        if (s >= 0) {
            // Any sheet other than 0 is one of the tall es1 or es2 sheets.
            this.tall = this.stateImage[s] >> 8 != 0;
            this.animation = this.stateAnimation[s];
            this.animationStep = 0;
            this.animationPlays = 0;
            this.animationWaits = false;
            this.frame = 0;
            setSlots(true);
            // Layer bit 0 is set for layers 1 and 3, the depth-sorted ones.
            if ((this.stateLayer[s] & 1) != 0) {
                GameView.insertSortedObject(this);
                this.sorted = true;
            }
        }
        GameView.needsRedraw = true;
    }

    /**
     * Writes this object's id into the solid and paint slots of its tile, or clears the slots that
     * still hold it: a slot holds one id, so another object may have taken it since.
     */
    private void setSlots(final boolean on) {
        if (this.state < 0 || GameView.objectMap == null) {
            return;
        }
        // shift 0, 8 and 16 visit the solid, above (layer 2) and floor (layer 0) slots. Example:
        // id 5, solid, on layer 0 turns an empty cell into 0x050005.
        int cell = GameView.objectMap[this.tileX][this.tileY];
        int shift = 0;
        while (shift <= 16) {
            final boolean used = shift == 0 ? this.stateSolid[this.state] : shift == 16 ? this.stateLayer[this.state] == 0 : this.stateLayer[this.state] == 2;
            if (used && on) {
                cell = cell & ~(255 << shift) | this.id << shift;
            } else if (used && (cell >> shift & 255) == this.id) {
                cell &= ~(255 << shift);
            }
            shift += 8;
        }
        GameView.objectMap[this.tileX][this.tileY] = cell;
    }

    /**
     * Runs every gameplay frame: the animation, a step under way, the next tile of a commanded
     * move, or the state's own movement when nothing else is going on.
     */
    void update() {
        if (this.state < 0 || this.inactive) {
            return;
        }
        animate();
        // A step is still under way. Both axes move by at most stepSpeed pixels and land exactly
        // on the target.
        if (this.x != this.targetX || this.y != this.targetY) {
            final int dx = this.targetX - this.x;
            final int dy = this.targetY - this.y;
            this.x += Math.max(-this.stepSpeed, Math.min(this.stepSpeed, dx));
            this.y += Math.max(-this.stepSpeed, Math.min(this.stepSpeed, dy));
            GameView.needsSort |= this.sorted;
            GameView.needsRedraw = true;
            // Reset on every moving frame, so after arriving the object waits PAUSE frames before
            // its own movement steps again.
            this.pause = MapObject.PAUSE;
            return;
        }
        // A commanded path takes its next node only once the current step has ended.
        if (this.path != null) {
            nextPathStep();
            return;
        }
        final int movement = this.stateMovement[this.state];
        // Because of the short circuit, pause counts down only while the object is free to move,
        // so a locked or scripted object keeps its count.
        if (movement <= 0 || this.locked || this.scriptPos != 0 || --this.pause > 0) {
            return;
        }
        this.pause = MapObject.PAUSE;
        if (movement >= 4) {
            startStep((byte) (1 << GameView.randomInt(4)), this.speed, false);
            return;
        }
        final byte out = MapObject.DIRECTIONS[this.stateMoveDirection[this.state]];
        // Tiles from home, counted along both axes. Example: with range 3 the object walks out
        // until it is 3 tiles away, turns back, and heads out again once home.
        final int travelled = Math.abs(this.tileX - this.homeX) + Math.abs(this.tileY - this.homeY);
        if (travelled >= this.stateMoveRange[this.state]) {
            this.outward = false;
        } else if (travelled == 0) {
            this.outward = true;
        }
        // The way back is the opposite bit: 1 and 4, 2 and 8.
        if (!startStep(this.outward ? out : (byte) (out < 4 ? out << 2 : out >> 2), this.speed, false)) {
            // A blocked step flips the way, so the next try, PAUSE frames later, goes the other
            // way.
            this.outward = !this.outward;
        }
    }

    /**
     * Starts a one-tile step. The slots move to the target tile at once, so nothing else walks
     * into it; false when the way is blocked.
     */
    private boolean startStep(final byte direction, final int speed, final boolean checkNpc) {
        setDirection(direction);
        final int toX = this.tileX + (direction == 1 ? 1 : direction == 4 ? -1 : 0);
        final int toY = this.tileY + (direction == 2 ? 1 : direction == 8 ? -1 : 0);
        // The patrol and wander pass checkNpc false, while nextPathStep passes the value moveTo
        // stored.
        if (GameView.isBlocked(this.tileX, this.tileY, toX, toY, flagBit(direction), checkNpc, true)) {
            return false;
        }
        // Slots move to the target before the pixels do, so during a step the object already
        // blocks the tile it enters and frees the one it leaves.
        setSlots(false);
        this.tileX = toX;
        this.tileY = toY;
        setSlots(true);
        this.targetX = toX << 4;
        this.targetY = toY << 4;
        // A speed of 0 or less falls back to the object's own speed.
        this.stepSpeed = speed > 0 ? speed : this.speed;
        return true;
    }

    /**
     * Takes the next tile of a commanded move. A blocked tile ends the move facing it, as when
     * the path ends on an occupied target.
     */
    private void nextPathStep() {
        if (!this.path.hasMoreElements()) {
            this.path = null;
            return;
        }
        final PathNode node = (PathNode) this.path.nextElement();
        // The x axis wins when a node differs on both.
        final byte direction = node.x > this.tileX ? (byte) 1 : node.x < this.tileX ? (byte) 4 : node.y > this.tileY ? (byte) 2 : (byte) 8;
        if (!startStep(direction, this.stepSpeed, this.pathCheckNpc)) {
            this.path = null;
        }
    }

    /**
     * Advances the animation every eighth frame: the sequence being played, else the state's
     * frames. A frozen (inactive) object keeps its frame.
     */
    void animate() {
        // frameCounter & 7 is 0 on every eighth frame.
        if (this.state < 0 || this.inactive || (GameView.frameCounter & 7) != 0) {
            return;
        }
        if (this.animation >= 0 && this.animation < Effect.sequences.length) {
            if (++this.animationStep >= Effect.sequences[this.animation].sequence.length) {
                this.animationStep = 0;
                // A played animation ends after its count; the state's own one loops.
                if (this.animationPlays > 0 && --this.animationPlays == 0) {
                    this.animation = this.stateAnimation[this.state];
                    this.animationWaits = false;
                }
            }
        } else if (this.stateFrameCount[this.state] > 1) {
            // Example: 3 frames cycle 0, 1, 2, 0.
            this.frame = (this.frame + 1) % this.stateFrameCount[this.state];
        } else {
            return;
        }
        GameView.needsRedraw = true;
    }

    /**
     * The script of the state shown when it started: a state change half-way through does not
     * move the interpreter into another script. null for an object without a script, which
     * GameView never queues.
     */
    Object[] getScript() {
        if (this.scriptPos == 0) {
            // The script is bound only while scriptPos is 0, before the script starts. With no
            // state shown, an empty script is returned.
            this.runningScript = this.state < 0 ? new Object[0] : this.stateScripts[this.state];
        }
        return this.runningScript;
    }

    /**
     * Idle means standing on a tile with no commanded move and no animation a script waits for.
     */
    boolean isIdle() {
        return this.path == null && this.x == this.targetX && this.y == this.targetY && !this.animationWaits;
    }

    /**
     * The speaker of a dialog is made inactive until the dialog ends: it keeps its frame and does
     * not move.
     */
    void setActive(final boolean active) {
        this.inactive = !active;
        GameView.needsRedraw = true;
    }

    /**
     * Script command 8: shows state n whatever its conditions; it stays until the conditions
     * choose another state.
     */
    void setState(final int n) {
        // Only the upper bound is checked, and chosenState is left alone, so a later change of
        // conditions can replace this state.
        if (n < this.stateSolid.length) {
            show(n);
        }
    }

    /**
     * Plays Effect.sequences[animation] count times (at least once); with wait the object is
     * not idle until it ends, so its script waits too.
     */
    void setAnimation(final byte animation, final int count, final boolean wait) {
        this.animation = animation;
        this.animationStep = 0;
        this.animationPlays = Math.max(1, count);
        this.animationWaits = wait;
        GameView.needsRedraw = true;
    }

    void setDirection(final byte direction) {
        if (direction != this.direction) {
            this.direction = direction;
            GameView.needsRedraw = true;
        }
    }

    /**
     * Puts the object on another tile at once.
     */
    void setPosition(final int px, final int py) {
        // Any path is dropped, and the slots leave the old tile and fill the new one. px and py
        // are pixels, so a point off the grid lands in the tile that contains it.
        setSlots(false);
        this.path = null;
        this.x = this.targetX = px;
        this.y = this.targetY = py;
        this.tileX = px >> 4;
        this.tileY = py >> 4;
        setSlots(true);
        GameView.needsSort |= this.sorted;
        GameView.needsRedraw = true;
    }

    /**
     * Walks the path GameView.findPath finds to tile (tileX, tileY); mode and checkNpc are passed
     * on to it. flags has no use here.
     */
    void moveTo(final int tileX, final int tileY, final int mode, final int speed, final byte flags, final boolean checkNpc) {
        this.stepSpeed = speed > 0 ? speed : this.speed;
        this.pathCheckNpc = checkNpc;
        // The search starts from tileX, tileY, which during a step is already the tile being
        // entered; the path is followed only once that step ends.
        this.path = GameView.findPath(this.tileX, this.tileY, tileX, tileY, mode, checkNpc);
    }

    /**
     * Like moveTo, to a tile counted from the object's own.
     */
    void moveBy(final int dx, final int dy, final int mode, final int speed, final byte flags, final boolean checkNpc) {
        moveTo(this.tileX + dx, this.tileY + dy, mode, speed, flags, checkNpc);
    }

    int getX() {
        return this.x;
    }

    int getY() {
        // A tall sprite is drawn 16 pixels higher, so its lower half stays on its tile.
        return this.tall ? this.y - 16 : this.y;
    }

    int getHeight() {
        return this.tall ? 32 : 16;
    }

    /**
     * The cell is the state's image plus, for each facing, the state's frames, plus the frame or
     * the animation's current offset.
     */
    void paint(final Graphics g) {
        final int sheet = this.state < 0 ? 0 : this.stateImage[this.state] >> 8;
        final Image image = this.state < 0 || MapObject.images == null || sheet >= MapObject.images.length ? null : MapObject.images[sheet];
        if (image == null) {
            return;
        }
        // Example: image cell 10 with 2 frames, facing down (code 2), gives 10 + 2 * 2 = 14, and
        // frame 1 makes it 15.
        int cell = (this.stateImage[this.state] & 255) + directionCode(this.direction) * Math.max(1, this.stateFrameCount[this.state]);
        if (this.animation >= 0 && this.animation < Effect.sequences.length) {
            cell += Effect.sequences[this.animation].sequence[this.animationStep];
        } else {
            cell += this.frame;
        }
        final int height = getHeight();
        final int columns = image.getWidth() >> 4;
        // Cells are 16 pixels wide and height pixels tall, and a cell whose row lies below the
        // sheet is skipped.
        if (columns > 0 && (cell / columns + 1) * height <= image.getHeight()) {
            g.drawRegion(image, cell % columns << 4, cell / columns * height, 16, height, 0, this.x, getY(), 20);
        }
    }
}
