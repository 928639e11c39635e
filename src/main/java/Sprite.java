/*
 * Base type for everything painted in depth order: subclasses report the painted area through
 * getX, getY and getHeight, and getDepth turns that area's bottom edge and the field x into one
 * sortable number.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Anything GameView keeps in levelObjects and paints in depth order: the hero and the map objects
 * of the sprite layer. (x, y) is a world pixel position; getX/getY/getHeight give the painted area,
 * which is always 16 pixels wide.
 */
abstract class Sprite {

    int x;
    int y;

    abstract int getX();

    abstract int getY();

    abstract int getHeight();

    /**
     * Sort key: the foot line times the map's pixel width plus x, so it grows with screen y and
     * stays below GameView.viewLimit, which keeps foreground tiles repainted over the sprite.
     * Computed live because GameView moves the hero by writing x and y directly.
     */
    int getDepth() {
        // With mapWidth 16 (a 256-pixel row), a sprite with getY 32, height 32 and x 48 gets (32 +
        // 32) * 256 + 48 = 16432; since x stays below the row width, a sprite one pixel lower
        // always sorts after it, whatever its x.
        return (getY() + getHeight()) * (GameView.mapWidth << 4) + x;
    }

    /**
     * Draws at world coordinates on the translated Graphics; it must leave the clip as it is.
     */
    abstract void paint(Graphics g);
}
