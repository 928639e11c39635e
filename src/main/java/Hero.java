/*
 * Keeps the party's shared state in statics and moves the player hero. A keyboard walk goes
 * through walk, isBlocked, drawVisibleTiles and step, and each step moves STEP pixels and the
 * camera with it. walkTo takes a path from GameView.findPath. updateMovement then moves one frame
 * at a time toward the target that nextNode set, and asks nextNode for another once it arrives.
 * Effects call hurt, which lowers the low half of health and starts cooldown. recalculate resets
 * health, money, cooldown and dead for a new game.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A playable character. The statics are the party's shared state: the characters read from
 * game.dat, the party, money, health and the hurt timer. GameView.player is the one that walks;
 * (x, y) is the top-left of its 16x32 sprite, so its foot tile is (x >> 4, (y >> 4) + 1).
 */
final class Hero extends Sprite {

    /**
     * Indexed by character id. party holds these same objects, so membership is tested by
     * reference.
     */
    static Hero[] characters;
    static Hero[] party;
    static int money;
    /** Current health in the low 16 bits, maximum in the high 16. */
    static int health;
    static byte level;
    /** Frames left before the hero can be hurt again; GameView counts it down. */
    static int cooldown;
    static boolean dead;
    static boolean equipped;
    /** Ids of the statuses scripts set with commands 29 and 30. */
    static Vector inventory = new Vector();
    static Vector equipment = new Vector();

    /**
     * Both halves of health start at this. With HURT_DAMAGE 10 the hero dies at the third hit: 30,
     * 20, 10, 0.
     */
    private static final int MAX_HEALTH = 30;
    private static final int HURT_DAMAGE = 10;
    /** About one second at 31 frames per second. */
    private static final int HURT_TIME = 31;
    /** Pixels per frame of a keyboard step; a divisor of 16, so steps end on tile edges. */
    private static final int STEP = 2;
    private static boolean inputLocked;

    byte[] name;
    /** Ten abilities, each -1 when absent, else its value; ability 0 fills the right-hand bar. */
    short[][] abilities = new short[10][1];
    /**
     * Direction bits: 1 right, 2 down, 4 left, 8 up. It is 0 before the first turn, which paint
     * draws as facing up.
     */
    byte direction;
    /** True only while walkTo's path is being walked; keyboard steps leave it false. */
    boolean moving;
    private byte appearance;
    /**
     * 0 or 1, the walk frame within the facing's pair of cells.
     */
    private int walkFrame;
    private Enumeration path;
    private int pathSpeed;
    /**
     * Pixel top-left the hero heads for: the current node's foot tile, moved one tile up.
     */
    private int targetX;
    private int targetY;

    /**
     * GameView passes 1 and the character's index; the look comes from init.
     */
    Hero(final byte kind, final byte index) {
    }

    /**
     * Picks the character's row in es2.png. GameView always passes true.
     */
    void init(final byte appearance, final boolean visible) {
        this.appearance = appearance;
    }

    static void joinParty(final int character) {
        // Joining twice does nothing.
        for (int i = 0; i < Hero.party.length; i++) {
            if (Hero.party[i] == Hero.characters[character]) {
                return;
            }
        }
        // The array is replaced by one a member longer, with the new member last.
        final Hero[] members = new Hero[Hero.party.length + 1];
        System.arraycopy(Hero.party, 0, members, 0, Hero.party.length);
        members[Hero.party.length] = Hero.characters[character];
        Hero.party = members;
    }

    static void leaveParty(final int character) {
        for (int i = 0; i < Hero.party.length; i++) {
            if (Hero.party[i] == Hero.characters[character]) {
                final Hero[] members = new Hero[Hero.party.length - 1];
                System.arraycopy(Hero.party, 0, members, 0, i);
                // Example: removing index 1 of 3 copies member 0, then copies member 2 into index
                // 1. A character not in the party changes nothing.
                System.arraycopy(Hero.party, i + 1, members, i, members.length - i);
                Hero.party = members;
                return;
            }
        }
    }

    /**
     * Money never goes below 0, since the status bar draws its digits from it.
     */
    static void addMoney(final int amount) {
        Hero.money = Math.max(0, Hero.money + amount);
    }

    /**
     * loadGameData calls this for every character it reads, so a game starts with full health, no
     * money and no hurt; loadGameState then puts back what a save holds.
     */
    static void recalculate() {
        Hero.health = Hero.MAX_HEALTH << 16 | Hero.MAX_HEALTH;
        Hero.money = 0;
        Hero.cooldown = 0;
        Hero.dead = false;
    }

    /**
     * Sets the player's ability id; ids past the ten abilities have none to set.
     */
    static void setAbility(final int id, final int value) {
        if (id < GameView.player.abilities.length) {
            GameView.player.abilities[id][0] = (short) value;
        }
    }

    /**
     * A status is held while its value is above 0.
     */
    static void setStatus(final int id, final int value) {
        // Vector matches by equals, so a new Integer finds the old entry. Removing first keeps at
        // most one entry per id, and a value of 0 or less only removes it.
        final Integer status = new Integer(id);
        Hero.inventory.removeElement(status);
        if (value > 0) {
            Hero.inventory.addElement(status);
        }
    }

    /**
     * While locked, the walk methods neither turn nor move the hero.
     */
    static void setInputLocked(final boolean locked) {
        Hero.inputLocked = locked;
    }

    /**
     * Ability 0 of the player, 0..100, as 0..64 pixels.
     */
    static int getManaBarWidth() {
        final int value = GameView.player.abilities[0][0];
        // Example: 50 gives 32 pixels; 150 is capped at 100, giving 64.
        return value <= 0 ? 0 : Math.min(value, 100) * 64 / 100;
    }

    /**
     * A harmful effect reached the hero: health drops, the hurt timer starts, and at 0 the hero
     * dies, which GameView answers by reloading the save.
     */
    static void hurt() {
        // Only the low half drops and the maximum in the high half is kept. Example: 25 gives 15,
        // while 5 gives 0, which sets dead.
        final int current = Math.max(0, (Hero.health & 65535) - Hero.HURT_DAMAGE);
        Hero.health = Hero.health & 0xFFFF0000 | current;
        Hero.cooldown = Hero.HURT_TIME;
        Hero.dead = current == 0;
        GameView.needsRedraw = true;
    }

    void setDirection(final byte direction) {
        // A redraw is asked for only when the facing changes.
        if (direction != this.direction) {
            this.direction = direction;
            GameView.needsRedraw = true;
        }
    }

    void resetAnimation() {
        this.walkFrame = 0;
        GameView.needsRedraw = true;
    }

    /**
     * Called after the hero was put somewhere new: any walk ends and the camera centres on it.
     */
    void placeOnMap() {
        this.moving = false;
        this.path = null;
        GameView.setCamera(this.x, this.y);
    }

    boolean walkLeft() {
        // The flag bit passed matches MapObject.flagBit for the same direction.
        return walk((byte) 4, -1, 0, 4);
    }

    boolean walkRight() {
        return walk((byte) 1, 1, 0, 6);
    }

    boolean walkUp() {
        return walk((byte) 8, 0, -1, 5);
    }

    boolean walkDown() {
        return walk((byte) 2, 0, 1, 7);
    }

    /**
     * Turns the hero and, when the neighbour of the foot tile is free, starts a one-tile step with
     * its first pixels. isBlocked with checkNpc and no triggerEvent lets a bumped object with
     * trigger 0x10 start its script.
     */
    private boolean walk(final byte direction, final int dx, final int dy, final int flagBit) {
        // Checked before setDirection, so a locked hero does not even turn.
        if (Hero.inputLocked) {
            return false;
        }
        setDirection(direction);
        // Example: x 32, y 48 gives foot tile (2, 4), which a walk left checks against (1, 4).
        final int footX = this.x >> 4;
        final int footY = (this.y >> 4) + 1;
        if (GameView.isBlocked(footX, footY, footX + dx, footY + dy, flagBit, true, false)) {
            // Blocked: the hero has turned but stays on its tile.
            return false;
        }
        // The strip the step exposes is drawn while hero and camera are still tile-aligned.
        GameView.drawVisibleTiles(dx, dy);
        step();
        return true;
    }

    /**
     * Carries a keyboard step on in the current direction.
     */
    void step() {
        // Only one axis moves. Since STEP divides 16, eight calls carry a step across a whole
        // tile.
        moveBy(this.direction == 1 ? Hero.STEP : this.direction == 4 ? -Hero.STEP : 0, this.direction == 2 ? Hero.STEP : this.direction == 8 ? -Hero.STEP : 0);
    }

    private void moveBy(final int dx, final int dy) {
        this.x += dx;
        this.y += dy;
        // Bit 3 of x + y flips every 8 pixels, so the two walk frames alternate twice per tile.
        // Example: x + y = 40 gives 1, and 48 gives 0.
        this.walkFrame = (this.x + this.y & 8) >> 3;
        GameView.setCamera(this.x, this.y);
        GameView.needsRedraw = true;
        GameView.needsSort = true;
    }

    /**
     * Walks the path GameView.findPath finds from the foot tile to foot tile (tileX, tileY).
     * moving stays false when there is no path.
     */
    void walkTo(final int tileX, final int tileY, final int mode, final int speed, final byte flags) {
        this.path = GameView.findPath(this.x >> 4, (this.y >> 4) + 1, tileX, tileY, mode, true);
        // A speed of 0 or less falls back to STEP.
        this.pathSpeed = speed > 0 ? speed : Hero.STEP;
        this.moving = nextNode();
    }

    /**
     * One frame of walkTo: up to pathSpeed pixels toward the current node, then the next node.
     */
    void updateMovement() {
        // nextNode is asked only after the hero has reached the current target, so nodes are taken
        // one at a time.
        if (this.x == this.targetX && this.y == this.targetY && !nextNode()) {
            this.moving = false;
            this.path = null;
            resetAnimation();
            return;
        }
        // x is settled before y, each by at most pathSpeed pixels and clamped to land exactly.
        // Example: with 3 pixels left at speed 2, the hero moves 2, then 1.
        if (this.x != this.targetX) {
            moveBy(Math.max(-this.pathSpeed, Math.min(this.pathSpeed, this.targetX - this.x)), 0);
        } else {
            moveBy(0, Math.max(-this.pathSpeed, Math.min(this.pathSpeed, this.targetY - this.y)));
        }
    }

    /**
     * Turns toward the next node and makes it the target. The path may end on an occupied tile,
     * and something may have stepped into it since the search, so a blocked node ends the walk.
     */
    private boolean nextNode() {
        if (this.path == null || !this.path.hasMoreElements()) {
            return false;
        }
        final PathNode node = (PathNode) this.path.nextElement();
        final int footX = this.x >> 4;
        final int footY = (this.y >> 4) + 1;
        final int dx = node.x - footX;
        // dy counts only when dx is 0, so the direction follows the x axis first.
        final int dy = dx != 0 ? 0 : node.y - footY;
        setDirection(dx > 0 ? (byte) 1 : dx < 0 ? (byte) 4 : dy > 0 ? (byte) 2 : (byte) 8);
        if (GameView.isBlocked(footX, footY, node.x, node.y, MapObject.flagBit(this.direction), true, true)) {
            return false;
        }
        GameView.drawVisibleTiles(dx, dy);
        this.targetX = node.x << 4;
        // Precedence makes this (node.y - 1) << 4. Example: node (3, 5) gives target (48, 64).
        this.targetY = node.y - 1 << 4;
        return true;
    }

    int getX() {
        return this.x;
    }

    int getY() {
        return this.y;
    }

    int getHeight() {
        return 32;
    }

    /**
     * es2.png holds a row of eight 16x32 cells per appearance: two walk frames for each facing,
     * in the order up, right, down, left.
     */
    void paint(final Graphics g) {
        final Image sheet = MapObject.images == null ? null : MapObject.images[2];
        if (sheet == null) {
            return;
        }
        // Example: appearance 2 facing left (code 3) on walk frame 1 gives 16 + 6 + 1 = 23.
        final int cell = (this.appearance << 3) + (MapObject.directionCode(this.direction) << 1) + this.walkFrame;
        final int columns = sheet.getWidth() >> 4;
        // Rows are 32 pixels tall, and a cell whose row lies below the sheet is not drawn.
        if (columns > 0 && (cell / columns + 1) << 5 <= sheet.getHeight()) {
            g.drawRegion(sheet, cell % columns << 4, cell / columns << 5, 16, 32, 0, this.x, this.y, 20);
        }
    }
}
