/*
 * Running effects are copies that spawn makes from a template, sharing its frames and sequence
 * arrays by reference. update is meant to run once per game frame: it moves to the next frame
 * every FRAME_TICKS calls, checks the hero again and reports when the frames run out. paint draws
 * the current frame's packed parts from the shared b0.png. Sequence templates are read only for
 * their sequence array, by MapObject.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A short animation at a fixed world point. loadGameData fills two tables of templates from
 * game.dat: effectTypes, which scripts and the end screen spawn, and sequences, lists of frame
 * offsets that map objects play as animations. A running effect is a copy made by spawn.
 */
final class Effect {

    static Effect[] effectTypes;
    static Effect[] sequences;
    /** b0.png: 16x16 cells; may be null when the file is missing. */
    static Image image;
    /** Bit 0 makes the effect harmful to the hero. */
    byte type;
    /** Per frame, the packed parts loadEffectTypes builds: cell in bits 0-7, offsets above. */
    int[][] frames;
    /**
     * Frame offsets that MapObject.animate steps through and MapObject.paint adds to an object's
     * cell.
     */
    int[] sequence;

    /** Each frame stays this many game frames, so an 8-frame effect lasts about half a second. */
    private static final int FRAME_TICKS = 2;
    private int centreX;
    private int centreY;
    /**
     * Index into frames; once it reaches frames.length, update returns false and paint draws
     * nothing.
     */
    private int frame;
    private int tick;

    Effect() {
    }

    /**
     * Returns a new running copy centred on world point (x, y). A harmful one already hurts a hero
     * standing there.
     */
    Effect spawn(final int x, final int y) {
        final Effect effect = new Effect();
        effect.type = this.type;
        effect.frames = this.frames;
        effect.sequence = this.sequence;
        effect.centreX = x;
        effect.centreY = y;
        effect.hurtHero();
        return effect;
    }

    /**
     * Advances the animation; false once the last frame has been shown, which removes it.
     */
    boolean update() {
        // tick runs 0, 1, 0, 1, so the frame advances on every second call and an effect with 8
        // frames returns false on the 16th call.
        if (++this.tick >= Effect.FRAME_TICKS) {
            this.tick = 0;
            this.frame++;
        }
        hurtHero();
        return this.frames != null && this.frame < this.frames.length;
    }

    /**
     * The hero is hit while the effect's point lies in its foot tile and its hurt timer has run
     * out.
     */
    private void hurtHero() {
        final Hero hero = GameView.player;
        // Example: an effect at (40, 70) is in tile (2, 4). It hits a hero with x from 32 to 47
        // and y from 48 to 63, whose foot tile is (2, 4). The cooldown test lets the hero be hit
        // at most once per hurt timer.
        if ((this.type & 1) != 0 && hero != null && Hero.cooldown == 0 && this.centreX >> 4 == hero.x >> 4 && this.centreY >> 4 == (hero.y >> 4) + 1) {
            Hero.hurt();
        }
    }

    void paint(final Graphics g) {
        if (Effect.image == null || this.frames == null || this.frame >= this.frames.length) {
            return;
        }
        final int columns = Effect.image.getWidth() >> 4;
        final int[] parts = this.frames[this.frame];
        for (int i = 0; i < parts.length; i++) {
            final int part = parts[i];
            final int cell = part & 255;
            // The two 7-bit fields are sign-magnitude offsets from the centre: bits 8-14 with
            // sign bit 24 move x, bits 16-22 with sign bit 25 move y.
            final int offsetX = (part & 0x1000000) != 0 ? -(part >> 8 & 127) : part >> 8 & 127;
            final int offsetY = (part & 0x2000000) != 0 ? -(part >> 16 & 127) : part >> 16 & 127;
            if (columns > 0 && (cell / columns + 1) << 4 <= Effect.image.getHeight()) {
                // Anchor 20 is TOP | LEFT, so centre plus offset is the cell's top-left corner.
                // Example: part 0x01030507 draws cell 7 at x - 5, y + 3.
                g.drawRegion(Effect.image, cell % columns << 4, cell / columns << 4, 16, 16, 0, this.centreX + offsetX, this.centreY + offsetY, 20);
            }
        }
    }
}
