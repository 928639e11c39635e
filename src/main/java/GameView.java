/*
 * Runs a tile-based game on one full-screen canvas: a frame thread reads key state, turns it into
 * menu choices, player steps and script triggers, and draws through a wrapped off-screen tile
 * cache. Almost all state sits in static fields shared by that thread, a separate loader thread
 * and helper methods, so gameState, dialogState, loadProgress and needsRedraw coordinate them. Map
 * objects queued in activeScripts run byte-coded commands inside the play state; these change
 * variables, story flags, positions, money, music and dialog. Data comes from packed resource
 * files and images, while options, dialogs and saved games go through record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * GameCanvas subclass: menus, input, game loop, script interpreter, audio and resource loading.
 * All rendering goes through LCDUI Graphics.
 */
public final class GameView extends GameCanvas implements Runnable {

    /**
     * Sprites drawn each frame, kept in descending getDepth order by insertSortedObject and
     * sortObjects. renderFrame walks the array from its end, so lower depths are painted first and
     * higher depths over them.
     */
    private static Sprite[] levelObjects = new Sprite[0];
    /**
     * Depth bound set by loadMap to mapWidth·16 + mapHeight·16·mapWidth·16; renderFrame repaints
     * foreground tiles only over sprites whose depth is below it. A 32 by 32 tile map gives 512 +
     * 512·512 = 262656.
     */
    protected static int viewLimit = 0;
    /**
     * Set when the hero dies and the saved game is reloaded; readable through isDeathReload and
     * cleared by clearDeathReload.
     */
    private static boolean deathReload = false;
    /**
     * Suffix of the record store used for saved games. hasSaveGame always looks at VDEMBLOCK2,
     * which matches this default.
     */
    protected static byte saveSlot = 2;
    /**
     * Live effect instances. The play and end-screen states update them from the last index down
     * and drop any whose update returns false.
     */
    protected static Vector effects = new Vector();
    private static Effect currentEffectType = null;
    private static Effect pendingEffectType = null;
    /**
     * Index of the pop-up text pair on screen, or -1. While it is set, run draws only the pop-up
     * and keyPressed spends the next key on closing it.
     */
    private static int popupId = -1;
    /**
     * Packed place: level in bits 16-23, tile y in bits 8-15 and tile x in bits 0-7. loadGameData,
     * loadCharacters and script command 26 write it, and it is stored in saves.
     */
    private static int storedPlace = 0;
    /**
     * Screen mode as a single bit: 1 title menu, 2 in-game menu, 4 play, 8 loading, 16 end screen,
     * 32 language choice, 64 music prompt, 128 image screens. run switches on the exact value, so
     * only one bit may be set.
     */
    protected static short gameState = 0;
    /**
     * Script variables addressed by 1-based ids, so id n lives at index n - 1. Sized from game.dat
     * and only grown by loadGameState.
     */
    protected static short[] variables;
    /**
     * Story flags packed eight per byte: flag n is bit n % 8 of byte n / 8, so flag 13 is bit 5 of
     * byte 1.
     */
    protected static byte[] storyFlagBits;
    private static boolean waitForScripts = true;
    private final Graphics screenGraphics;
    private static Graphics offscreenGraphics = null;
    private static int loopX = 0;
    private static int loopY = 0;
    /**
     * Indexed [x][y]. The low byte is the base tile; the high byte is an overlay index where 0
     * means none and k means tileset tile k - 1 + tileSetOffset.
     */
    private static short[][] tileMap = null;
    /**
     * Per-tile object ids, each 1-based so 0 means empty: bits 0-7 a blocking object, bits 8-15 an
     * object painted after sprites, bits 16-23 a walkable object painted before sprites and used
     * for step triggers.
     */
    protected static int[][] objectMap = null;
    protected static short currentLevel = -1;
    /**
     * loadMap allocates 255 slots indexed by the object byte in the map data; unused slots stay
     * null, so each loop over it checks for null.
     */
    protected static MapObject[] mapObjects;
    private static int tempObjectId;
    /**
     * Tile sheet eight tiles wide: tile t sits at column t & 7 and row t >> 3, 16 pixels each, so
     * tile 19 is at pixel (48, 32).
     */
    protected static Image tileset;
    /**
     * Count of base tiles from the .rts header; overlay tiles follow them both in tileFlags and in
     * the sheet.
     */
    private static int tileSetOffset;
    private static int tileValue;
    private static int overlayTile;
    /**
     * Pixel offset added to map coordinates to get screen coordinates; setCamera keeps both
     * offsets at 0 or below.
     */
    protected static int viewOffsetX = 0;
    protected static int viewOffsetY = 0;
    /**
     * Off-screen ring buffer of cacheTilesX by cacheTilesY tiles: map tile (x, y) is drawn into
     * cell (x % cacheTilesX, y % cacheTilesY). The title menu also uses this image for its
     * backdrop.
     */
    private static Image levelImage = null;
    /**
     * Between draws these hold the screen position of the cache image, viewOffset modulo the cache
     * size. The cache drawers reuse them as cell cursors: renderTileCache restores them at its
     * end, drawVisibleTiles does not, and syncCameraOffset or setCamera puts them back.
     */
    private static int tileCursorX;
    private static int tileCursorY;
    private static int tileStartX;
    private static int regionX;
    private static int regionY;
    private static int regionOffsetX;
    private static int regionOffsetY;
    private static int regionCols;
    private static int regionRows;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static int regionColIndex;
    private static int regionRowIndex;
    /**
     * One flag byte per base tile, then per overlay tile. Bit 0 marks a tile repainted over
     * sprites and treated as open by isBlocked; the other bits are read by the direction index
     * that isBlocked receives.
     */
    private static byte[] tileFlags;
    /**
     * Scratch result of the tile test in isBlocked: 1 lets the move check continue, 0 refuses the
     * move.
     */
    private static byte blockedFlag;
    protected static int mapWidth;
    private static int mapHeight;
    /**
     * Cache width in pixels: 13 screen tiles plus two spare ones, 13·16 + 32 = 240.
     */
    private static final short tileWidthPx = (short) (Math.ceil(13) * 16 + 32);
    /**
     * Cache height in pixels: 20 screen rows plus two spare ones, 20·16 + 32 = 352.
     */
    private static final short tileHeightPx = (short) (Math.ceil(20) * 16 + 32);
    /**
     * Cache size in tiles, 240 / 16 = 15 columns and 352 / 16 = 22 rows.
     */
    private static final short cacheTilesX = (short) (tileWidthPx >> 4);
    private static final short cacheTilesY = (short) (tileHeightPx >> 4);
    /**
     * Tile value last drawn into each cache cell; -1 forces a draw, and drawVisibleTiles skips
     * cells already holding the map's value.
     */
    private static short[][] tileCache = null;
    /**
     * Bit flags: 0x80 a dialog box is open, 0x40 freezes objects, scripts and the player while
     * drawing goes on, bits 0x0E wait for fire. Play logic runs only while no bit other than 0x40
     * is set.
     */
    private static byte dialogState = 0;
    protected static Hero player;
    /**
     * Set wherever the picture changes; each state handler draws only when it is set and clears it
     * afterwards.
     */
    protected static boolean needsRedraw = false;
    protected static boolean needsSort = false;
    /**
     * Volatile so run() sees stopGameThread clearing it.
     */
    private volatile Thread gameThread = null;
    private long frameStartTime;
    private long frameElapsed;
    /**
     * Frames since the game began. It is stored in saves and feeds key repeat, blinking, splash
     * timing and the play time of script command 32.
     */
    protected static long frameCounter = 0;
    private static int loopIndex = 0;
    private static byte language = 0;
    private static Image logoImage = null;
    private static boolean scriptWaiting = false;
    private static int menuSelectCount = 0;
    /**
     * Held keys as bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 key 1. Handlers clear the fire
     * and key 1 bits after acting, so holding them acts only once.
     */
    private static int keyMask = 0;
    /**
     * Tile range, end exclusive, that the cache drawers and renderFrame work on, clamped to the
     * map.
     */
    private static int viewTileStartX = 0;
    private static int viewTileStartY = 0;
    private static int viewTileEndX = 0;
    private static int viewTileEndY = 0;
    private static int scanX = 0;
    private static int scanY = 0;
    private int drawLoopIndex = 0;
    private int cameraPixelX = 0;
    private int cameraPixelY = 0;
    private static MapObject currentMapObject = null;
    /**
     * Index into mapObjects of a floor object whose step trigger fires when the current step ends
     * on a tile boundary, or -1.
     */
    private static int pendingStepTrigger = -1;
    /**
     * Map objects whose script is running. queueScript adds each object at most once; run removes
     * it when its script has no commands left.
     */
    private static Vector activeScripts = new Vector();
    private byte[] currentScriptCommand = null;
    /**
     * Set once per frame before scripts run. Any command that has to wait clears it, which also
     * keeps the remaining queued objects from running until the next frame.
     */
    private boolean scriptRunning = false;
    private MapObject currentScriptTarget = null;
    private Enumeration scriptEnumeration = null;
    private Object[] scriptCommands = null;
    private MapObject currentMapObjectRef = null;
    /**
     * Final score set by script command 32 and shown on the end screen.
     */
    private static short score = 0;
    /**
     * Result code string built by script command 32 and drawn on the end screen.
     */
    private static String scrollText = "";
    /**
     * Tells the loader thread what to load: loadTitle 1, loadGame 2 or loadSave 4.
     */
    protected static byte loadMode = 0;
    /**
     * Asks run to start the loader thread at the beginning of its next frame.
     */
    private static boolean loaderRequested = false;
    protected static byte loadTitle = 1;
    private static byte loadGame = 2;
    protected static byte loadSave = 4;
    private static byte loadSlot = 0;
    private static int savedMoney = 0;
    /**
     * Shared Runnable; each load request starts it on a new thread.
     */
    private static Runnable loader = new Loader();
    private static Player musicPlayer = null;
    protected static int currentMusicId = -1;
    private static boolean musicMuted = false;
    private static int musicTrackId = -1;
    private static int pendingMusicId = -1;
    /**
     * 0 to 120, moved in steps of 5 by the menus; 0 also mutes.
     */
    private static int musicVolume = 60;
    private static byte currentTileSetId = -1;
    private static Image transitionImage = null;
    private static DataInputStream resourceStream = null;
    private static byte[] loadedData = null;
    private static Image uiImage = null;
    private static Random random = new Random(System.currentTimeMillis());
    private static int loopCounter = 0;
    /**
     * A held direction repeats only when more than this many frames passed since the last one, so
     * at most once every 4 frames.
     */
    private static short inputRepeatDelay = 3;
    private static int cursorX = 0;
    private static int cursorY = 0;
    private static boolean soundEffectsOn = true;
    private static boolean optionA = true;
    private static boolean optionB = true;
    private static boolean optionC = true;
    private static boolean optionD = true;
    private static boolean optionE = true;
    private static boolean optionF = true;
    private static boolean optionG = true;
    private static boolean optionH = true;
    protected static Image fadeImage = null;
    /**
     * Selected entry of whichever menu or prompt is on screen; each state reads it its own way.
     */
    private static byte menuIndex = 0;
    /**
     * Rotation of the in-game menu ring in twelfths. setMenuIndex sets it to (menuItemCount -
     * index)·(12 / menuItemCount), which puts the selected item at ring position 0.
     */
    private static byte menuAnimPhase = 0;
    private static byte menuItemCount = 0;
    /**
     * Sub-page of the current menu. On the title, 1 is volume, 5 language, 6 statistics and 7 the
     * new-game confirmation; in the in-game menu, 1 and 2 are rings, 6 statistics and 7 volume.
     */
    private static byte menuPage = 0;
    /**
     * Distance the title ticker has scrolled in pixels.
     */
    private static short textScrollX = 0;
    /**
     * Current credit line of the title ticker; drawMenu also uses it as its loop counter.
     */
    private static int menuSlot = 0;
    protected static long lastInputTime = 0;
    /**
     * 0 to 100 for the loading bar, written by the loaders while the frame thread redraws.
     */
    protected static byte loadProgress = 0;
    private static boolean showBackdrop = true;
    private static byte blinkPhase = 0;
    /**
     * Twelve (x, y) pairs around the in-game menu center; ring position p reads ringOffsets[2p]
     * and [2p + 1].
     */
    private static final int[] ringOffsets = { -12, -54, 6, -47, 22, -32, 28, -12, 22, 6, 6, 22, -12, 28, -32, 22, -47, 6, -54, -12, -47, -32, -32, -47 };
    /**
     * One row per in-game menu page and one byte per item: the low nibble picks the icon cell in
     * sys.png and the high nibble a badge, 0 meaning none.
     */
    private static final byte[][] menuSlotLayout = { { 3, 7, 9, 4 }, { 0, 1 } };
    /**
     * Filled by loadMenuTexts; these sizes match the counts it reads.
     */
    private static byte[][] menuTexts = new byte[6][0];
    private static byte[][] popupTexts = new byte[6][0];
    private static byte[][] captionTexts = new byte[8][0];
    private static byte[][] creditLines = new byte[29][0];
    private static byte[][] statLabels = new byte[9][0];
    private static byte[][] endTexts = new byte[2][0];
    /**
     * Frame of the running menu slide, or -1 while no slide runs.
     */
    private static int menuSlideFrame = 0;
    /**
     * Slide direction, +1 or -1.
     */
    private static int menuScrollStep = 0;
    private static int screenOffsetY = 160;
    private static int pathSearchIndex = 0;
    private static Vector openPathNodes = null;
    private static Vector closedPathNodes = null;
    private static PathNode pathCurrentNode = null;
    private static PathNode pathBestNode = null;
    private static int measuredWidth = 0;
    /**
     * Height of the dialog panel at the bottom of the screen; text rows start at 320 - 72 + 4 =
     * 252.
     */
    private static int bottomPanelHeight = 72;
    /**
     * Encoded text of the open dialog as read from the VDEMDialog store; null when no dialog is
     * open.
     */
    private static byte[] scriptDialogData = null;
    private static MapObject scriptDialogTarget = null;
    /**
     * penX and penY are where the next glyph goes, wordEndX the right edge after the word being
     * measured, wordStart the first byte not yet drawn, dialogPos and dialogEnd the start of the
     * page on screen and of the next one.
     */
    private static int penX = 0;
    private static int penY = 0;
    private static int wordEndX = 0;
    private static int wordStart = 0;
    private static int glyphIndex = 0;
    private static int dialogPos = 0;
    private static int dialogEnd = 0;
    /* Packed glyph metrics: low nibble width, second nibble row, high byte x offset in sys.png. */
    private static final short[] glyphWidths = { 5, 1285, 2565, 3845, 5125, 6405, 7685, 8965, 10241, 10501, 11781, 13061, 14343,
            16134, 17669, 18949, 20230, 21765, 23045, 24325, 25605, 26885, 28169, 30469, 31749, -32507, -31227, -29947,
            -28667, -27387, -26107, -24827, -23547, -22267, -20988, -19963, -18683, -17407, -17150, 21, 1297, 1561,
            3861, 5141, 6421, 7701, 8980, 10005, 11284, 12309, 13589, 14871, 16661, 17941, 19221, 20501, 21781, 23061,
            24341, 25621, 26899, 27669, 28949, 30229, 31509, -32747, -31467, -30187, -28907, -27630, -27119, -26863,
            -26603, -25327, -25069, -24302, -23790, -23277, -22507, -21228, -20201, -18414, -17902, -17391, 37, 1317,
            2597, 3877, 5157, 6434, 6946, 7462, 8997, 10277, 11557, 12837, 14117, -29947, 15396, 16420, 17441, 17701,
            18981, 20261, 21541, 22821, 24098, 24610, 25123, 25891, 26661, 27941, 29221, 30501, 31269, -32475, -31192,
            -29143, -26843, -25563, -24283, -23003, -21723, -20445, -19677, -18907, -17627, 57, 2361, 4661, 5941, 7221,
            8501, 9782, 11318, 12853, 14133, 15413, 16693, 17973, 19253, 20533, 21813 };
    private static int textIndex = 0;
    private static int textWidth = 0;
    /**
     * The caller's clip, saved before glyphs are drawn and restored after each one.
     */
    private static int savedClipX = 0;
    private static int savedClipY = 0;
    private static int savedClipWidth = 0;
    private static int savedClipHeight = 0;

    /**
     * Builds the canvas, loads the images every screen needs, reads the options and picks the
     * first screen. super(false) keeps key events flowing to keyPressed and keyReleased.
     */
    GameView() {
        super(false);
        this.setFullScreenMode(true);
        this.screenGraphics = this.getGraphics();
        // The logo loads in its own try, so a missing logo does not stop sys.png and trans.png
        // from loading.
        try {
            GameView.logoImage = Image.createImage("/v.png");
        } catch (final IOException e) {
        } finally {
            System.gc();
        }
        try {
            GameView.uiImage = null;
            GameView.transitionImage = null;
            GameView.fadeImage = null;
            System.gc();
            GameView.uiImage = Image.createImage("/sys.png");
            GameView.transitionImage = Image.createImage("/trans.png");
            loadFadeImage();
        } catch (final IOException e) {
            GameView.uiImage = null;
        } finally {
            System.gc();
        }
        loadOptions();
        // loadOptions sets language to -1 when no options record exists, which sends a first start
        // to the language choice.
        if (GameView.language == -1) {
            GameView.menuIndex = 1;
            GameView.gameState = 32;
            GameView.needsRedraw = true;
        } else if (GameView.musicVolume <= 0) {
            GameView.fadeImage = null;
            try {
                GameView.fadeImage = Image.createImage("/m.png");
            } catch (final IOException e2) {
            }
            GameView.menuIndex = 0;
            GameView.gameState = 128;
            GameView.needsRedraw = true;
        } else {
            // Otherwise the music prompt comes first, with index 1 preselected.
            GameView.menuIndex = 1;
            GameView.gameState = 64;
            GameView.needsRedraw = true;
        }
        GameView.lastInputTime = 0;
    }

    private static void startNewGame() {
        // Starts a fresh game: the loading screen appears without backdrop and the loader thread
        // starts at once in loadGame mode.
        GameView.loadProgress = 0;
        GameView.gameState = 8;
        GameView.showBackdrop = false;
        stopMusic();
        GameView.loadMode = GameView.loadGame;
        new Thread(GameView.loader).start();
        // Resetting frameCounter makes the play time measured by script command 32 start at zero.
        GameView.frameCounter = 0L;
    }

    /**
     * Like startNewGame, except the run loop starts the loader through loaderRequested. slot is
     * kept as loadSlot, readable through getLoadSlot.
     */
    private void loadSavedGame(final int slot) {
        // The screen is blanked so the last frame does not stay visible until the loading state
        // draws its bar.
        GameView.loadProgress = 0;
        this.screenGraphics.setClip(0, 0, 208, 320);
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(0, 0, 208, 320);
        GameView.gameState = 8;
        stopMusic();
        GameView.loadSlot = (byte) slot;
        GameView.showBackdrop = false;
        GameView.loadMode = GameView.loadSave;
        // The loader starts at the beginning of run's next frame rather than here.
        GameView.loaderRequested = true;
    }

    protected static void resetLevelData() {
        // Drops the level's sprites, object map, map objects, tiles and flags; loadMap calls it
        // before reading a new map.
        GameView.levelObjects = null;
        GameView.levelObjects = new Sprite[0];
        GameView.objectMap = null;
        MapObject.clearAll();
        GameView.tileMap = null;
        GameView.tileFlags = null;
        System.gc();
    }

    public synchronized void startGameThread() {
        // Resumes the held music player, then starts a new frame thread; run keeps looping only
        // while gameThread refers to that thread.
        startPlayer();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public synchronized void stopGameThread() {
        // Clearing gameThread ends run after its current frame; the music player is paused, not
        // closed.
        this.gameThread = null;
        stopPlayer();
    }

    private static final void setMenuIndex(final int index) {
        // Selects an in-game ring item without animation: the slide stops and the ring is turned
        // so the item sits at ring position 0, under the highlight frame. With 4 items, index 2
        // gives phase (4 - 2)·3 = 6.
        GameView.menuSlideFrame = -1;
        GameView.menuIndex = (byte) index;
        GameView.menuAnimPhase = (byte) ((GameView.menuItemCount - index) * (12 / GameView.menuItemCount));
    }

    /*
     * Input handling
     */

    protected final void keyReleased(final int keyCode) {
        // Clears the bit keyPressed set for the same key; each negative mask is a bit's
        // complement, so -2 clears 1, -3 clears 2, -5 clears 4, -9 clears 8, -17 clears 16 and -33
        // clears 32.
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                GameView.keyMask &= -2;
                break;
            case Canvas.LEFT:
                GameView.keyMask &= -5;
                break;
            case Canvas.RIGHT:
                GameView.keyMask &= -9;
                break;
            case Canvas.DOWN:
                GameView.keyMask &= -3;
                break;
            case Canvas.FIRE:
                GameView.keyMask &= -17;
                break;
            default:
                if (keyCode == Canvas.KEY_NUM1) {
                    GameView.keyMask &= -33;
                }
                break;
        }
    }

    protected final void keyPressed(final int keyCode) {
        // Keys are ignored while loading, so no stale bit is set when a loader finishes.
        if (GameView.gameState == 8) {
            return;
        }
        // Any key only closes an open pop-up, and that key is not recorded in keyMask.
        if (GameView.popupId != -1) {
            GameView.popupId = -1;
            GameView.needsRedraw = true;
            return;
        }
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                GameView.keyMask |= 1;
                break;
            case Canvas.LEFT:
                GameView.keyMask |= 4;
                break;
            case Canvas.RIGHT:
                GameView.keyMask |= 8;
                break;
            case Canvas.DOWN:
                GameView.keyMask |= 2;
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                GameView.keyMask |= 16;
                break;
            default:
                if (keyCode == Canvas.KEY_NUM1) {
                    GameView.keyMask |= 32;
                }
                break;
        }
    }

    /*
     * Tile/camera rendering
     */

    private static final synchronized void renderTileCache() {
        // Redraws the whole cache around the view: every cell is marked empty, then each map tile
        // in range is drawn into its wrapped cell, base tile first and overlay on top. Needed
        // after a new map or a camera jump, since drawVisibleTiles only refreshes edge strips.
        if (GameView.levelImage == null) {
            GameView.levelImage = Image.createImage(GameView.tileWidthPx, GameView.tileHeightPx);
        }
        GameView.offscreenGraphics = GameView.levelImage.getGraphics();
        GameView.tileCache = null;
        GameView.tileCache = new short[GameView.cacheTilesX][GameView.cacheTilesY];
        for (int i = GameView.tileCache.length - 1; i != -1; i--) {
            for (int i2 = GameView.tileCache[0].length - 1; i2 != -1; i2--) {
                GameView.tileCache[i][i2] = -1;
            }
        }
        // -viewOffsetX >> 4 is the map column at the screen's left edge; the range covers one
        // cache width and height from there and is then clipped to the map.
        GameView.viewTileStartX = -GameView.viewOffsetX >> 4;
        GameView.viewTileStartY = -GameView.viewOffsetY >> 4;
        GameView.viewTileEndX = GameView.viewTileStartX + GameView.cacheTilesX;
        GameView.viewTileEndY = GameView.viewTileStartY + GameView.cacheTilesY;
        if (GameView.viewTileStartX < 0) {
            GameView.viewTileStartX = 0;
        }
        if (GameView.viewTileEndX > GameView.mapWidth) {
            GameView.viewTileEndX = GameView.mapWidth;
        }
        if (GameView.viewTileStartY < 0) {
            GameView.viewTileStartY = 0;
        }
        if (GameView.viewTileEndY > GameView.mapHeight) {
            GameView.viewTileEndY = GameView.mapHeight;
        }
        // The starting cells wrap the same way as later ones: map column 20 goes to cell 20 % 15 =
        // 5.
        GameView.tileStartX = GameView.viewTileStartX % GameView.cacheTilesX;
        GameView.tileCursorY = GameView.viewTileStartY % GameView.cacheTilesY;
        for (int i = GameView.viewTileStartY; i < GameView.viewTileEndY; i++) {
            if (GameView.tileCursorY == GameView.cacheTilesY) {
                GameView.tileCursorY = 0;
            }
            GameView.tileCursorX = GameView.tileStartX;
            for (int i2 = GameView.viewTileStartX; i2 < GameView.viewTileEndX; i2++) {
                // The cursor passes the last cell at most once per row, so a reset replaces a
                // modulo on every step.
                if (GameView.tileCursorX == GameView.cacheTilesX) {
                    GameView.tileCursorX = 0;
                }
                GameView.tileCache[GameView.tileCursorX][GameView.tileCursorY] = GameView.tileMap[i2][i];
                GameView.tileValue = GameView.tileMap[i2][i] & 255;
                GameView.offscreenGraphics.setClip(GameView.tileCursorX << 4, GameView.tileCursorY << 4, 16, 16);
                // The whole sheet is drawn shifted so the wanted 16-pixel tile lands under the
                // clip: tile v comes from column v & 7, row v >> 3. Anchor 20 is TOP | LEFT.
                GameView.offscreenGraphics.drawImage(GameView.tileset, GameView.tileCursorX - (GameView.tileValue & 7) << 4, GameView.tileCursorY - (GameView.tileValue >> 3) << 4, 20);
                GameView.tileValue = GameView.tileMap[i2][i] >> 8 & 255;
                if (GameView.tileValue > 0) {
                    GameView.tileValue += GameView.tileSetOffset - 1;
                    // An overlay is skipped only when it lacks flag bit 0 while the base tile has
                    // it.
                    if ((GameView.tileFlags[GameView.tileValue] & 1) == 1 || (GameView.tileFlags[GameView.tileMap[i2][i] & 255] & 1) != 1) {
                        GameView.offscreenGraphics.setClip(GameView.tileCursorX << 4, GameView.tileCursorY << 4, 16, 16);
                        GameView.offscreenGraphics.drawImage(GameView.tileset, GameView.tileCursorX - (GameView.tileValue & 7) << 4, GameView.tileCursorY - (GameView.tileValue >> 3) << 4, 20);
                    }
                }
                GameView.tileCursorX++;
            }
            GameView.tileCursorY++;
        }
        // Restores the cache origin for renderFrame, since the loops above used these fields as
        // cell cursors.
        GameView.tileCursorX = GameView.viewOffsetX % GameView.tileWidthPx;
        GameView.tileCursorY = GameView.viewOffsetY % GameView.tileHeightPx;
    }

    protected static final void drawVisibleTiles(int dx, int dy) {
        // Refreshes the strip the camera has just scrolled into: dx columns at the right or left,
        // or dy rows below or above, each across the full cache on the other axis. The sign picks
        // the side, and only cells whose stored value differs from the map are drawn.
        if (dx != 0) {
            GameView.viewTileStartY = -GameView.viewOffsetY >> 4;
            dy = GameView.cacheTilesY;
            if (dx > 0) {
                // The last column of the 15-column window that starts at the screen's left edge:
                // with viewOffsetX -32, (32 + 240 - 16) >> 4 = 16.
                GameView.viewTileStartX = -GameView.viewOffsetX + GameView.tileWidthPx - 16 >> 4;
            } else {
                // Scrolling the other way refreshes the column just left of the screen.
                GameView.viewTileStartX = (-GameView.viewOffsetX >> 4) - 1;
                dx = -dx;
            }
        } else if (dy != 0) {
            GameView.viewTileStartX = -GameView.viewOffsetX >> 4;
            dx = GameView.cacheTilesX;
            if (dy > 0) {
                GameView.viewTileStartY = -GameView.viewOffsetY + GameView.tileHeightPx - 16 >> 4;
            } else {
                GameView.viewTileStartY = (-GameView.viewOffsetY >> 4) - 1;
                dy = -dy;
            }
        }
        GameView.viewTileEndX = GameView.viewTileStartX + dx;
        GameView.viewTileEndY = GameView.viewTileStartY + dy;
        if (GameView.viewTileStartX < 0) {
            GameView.viewTileStartX = 0;
        }
        if (GameView.viewTileEndX > GameView.mapWidth) {
            GameView.viewTileEndX = GameView.mapWidth;
        }
        if (GameView.viewTileStartY < 0) {
            GameView.viewTileStartY = 0;
        }
        if (GameView.viewTileEndY > GameView.mapHeight) {
            GameView.viewTileEndY = GameView.mapHeight;
        }
        GameView.tileStartX = GameView.viewTileStartX % GameView.cacheTilesX;
        GameView.tileCursorY = GameView.viewTileStartY % GameView.cacheTilesY;
        for (GameView.scanY = GameView.viewTileStartY; GameView.scanY < GameView.viewTileEndY; GameView.scanY++) {
            if (GameView.tileCursorY == GameView.cacheTilesY) {
                GameView.tileCursorY = 0;
            }
            GameView.tileCursorX = GameView.tileStartX;
            for (GameView.scanX = GameView.viewTileStartX; GameView.scanX < GameView.viewTileEndX; GameView.scanX++) {
                if (GameView.tileCursorX == GameView.cacheTilesX) {
                    GameView.tileCursorX = 0;
                }
                // Cells already holding the map value keep their pixels.
                if (GameView.tileCache[GameView.tileCursorX][GameView.tileCursorY] != GameView.tileMap[GameView.scanX][GameView.scanY]) {
                    GameView.tileCache[GameView.tileCursorX][GameView.tileCursorY] = GameView.tileMap[GameView.scanX][GameView.scanY];
                    GameView.tileValue = GameView.tileMap[GameView.scanX][GameView.scanY] & 255;
                    GameView.offscreenGraphics.setClip(GameView.tileCursorX << 4, GameView.tileCursorY << 4, 16, 16);
                    GameView.offscreenGraphics.drawImage(GameView.tileset, GameView.tileCursorX - (GameView.tileValue & 7) << 4, GameView.tileCursorY - (GameView.tileValue >> 3) << 4, 20);
                    GameView.tileValue = GameView.tileMap[GameView.scanX][GameView.scanY] >> 8 & 255;
                    if (GameView.tileValue > 0) {
                        GameView.tileValue += GameView.tileSetOffset - 1;
                        if ((GameView.tileFlags[GameView.tileValue] & 1) == 1 || (GameView.tileFlags[GameView.tileMap[GameView.scanX][GameView.scanY] & 255] & 1) != 1) {
                            GameView.offscreenGraphics.setClip(GameView.tileCursorX << 4, GameView.tileCursorY << 4, 16, 16);
                            GameView.offscreenGraphics.drawImage(GameView.tileset, GameView.tileCursorX - (GameView.tileValue & 7) << 4, GameView.tileCursorY - (GameView.tileValue >> 3) << 4, 20);
                        }
                    }
                }
                GameView.tileCursorX++;
            }
            GameView.tileCursorY++;
        }
        // The next frame shows the new pixels.
        GameView.needsRedraw = true;
    }

    protected static final void syncCameraOffset() {
        // Recomputes the cache origin after a camera change. Java's % keeps the sign, so offset
        // -300 gives -60, and renderFrame's second copies start at 180.
        GameView.tileCursorX = GameView.viewOffsetX % GameView.tileWidthPx;
        GameView.tileCursorY = GameView.viewOffsetY % GameView.tileHeightPx;
    }

    private void drawTileRegion(final int pixelX, final int pixelY, final int width, final int height) {
        // Repaints, in map pixel space, the foreground parts (flag bit 0) of the tiles under a
        // sprite's box so the sprite appears behind them. The box starts at pixelX and pixelY,
        // spans one tile width and height pixels, and is split into whole and partial tiles.
        GameView.regionX = pixelX;
        GameView.regionY = pixelY;
        GameView.regionOffsetX = (pixelX & 15);
        GameView.regionOffsetY = (pixelY & 15);
        final int tileX = pixelX >> 4;
        final int tileY = pixelY >> 4;
        // One column when pixelX sits on a tile edge, two otherwise: offset 0 gives (15 >> 4) + 1
        // = 1, offset 5 gives (20 >> 4) + 1 = 2.
        GameView.regionCols = (15 + GameView.regionOffsetX >> 4) + 1;
        // Rows touched by the box: height 32 at offset 0 gives (31 >> 4) + 1 = 2, at offset 5 it
        // gives (36 >> 4) + 1 = 3.
        GameView.regionRows = (height - 1 + GameView.regionOffsetY >> 4) + 1;
        for (GameView.regionColIndex = 0; GameView.regionColIndex < GameView.regionCols; GameView.regionColIndex++) {
            int srcW;
            // The first column draws from the offset to the tile's right edge and the last partial
            // one the remaining offset pixels: for pixelX 37 that is 11 pixels of tile 2 at x 37,
            // then 5 pixels of tile 3 at x 48.
            if (GameView.regionColIndex == 0) {
                srcW = 16 - GameView.regionOffsetX;
                GameView.drawOffsetX = GameView.regionOffsetX;
            } else if (GameView.regionColIndex == GameView.regionCols - 1 && GameView.regionOffsetX != 0) {
                srcW = GameView.regionOffsetX;
                GameView.drawOffsetX = 0;
                GameView.regionX = tileX + GameView.regionColIndex << 4;
            } else {
                srcW = 16;
                GameView.drawOffsetX = 0;
                GameView.regionX = tileX + GameView.regionColIndex << 4;
            }
            for (GameView.regionRowIndex = 0; GameView.regionRowIndex < GameView.regionRows; GameView.regionRowIndex++) {
                // Rows above the map are skipped, which happens for tall sprites on the top row.
                if (tileY + GameView.regionRowIndex >= 0) {
                    int srcH;
                    if (GameView.regionRowIndex == 0) {
                        srcH = 16 - GameView.regionOffsetY;
                        GameView.drawOffsetY = GameView.regionOffsetY;
                        GameView.regionY = (tileY << 4) + GameView.regionOffsetY;
                    } else if (GameView.regionRowIndex == GameView.regionRows - 1 && GameView.regionOffsetY != 0) {
                        srcH = GameView.regionOffsetY;
                        GameView.drawOffsetY = 0;
                        GameView.regionY = tileY + GameView.regionRowIndex << 4;
                    } else {
                        srcH = 16;
                        GameView.drawOffsetY = 0;
                        GameView.regionY = tileY + GameView.regionRowIndex << 4;
                    }
                    GameView.tileValue = (GameView.tileMap[tileX + GameView.regionColIndex][tileY + GameView.regionRowIndex] & 255);
                    GameView.overlayTile = GameView.tileMap[tileX + GameView.regionColIndex][tileY + GameView.regionRowIndex] >> 8 & 255;
                    // Only base tiles with bit 0 are drawn over the sprite; the rest is already in
                    // the cache image below.
                    if ((GameView.tileFlags[GameView.tileValue] & 1) != 0) {
                        this.screenGraphics.drawRegion(GameView.tileset, ((GameView.tileValue & 7) << 4) + GameView.drawOffsetX, (GameView.tileValue >> 3 << 4) + GameView.drawOffsetY, srcW, srcH, 0, GameView.regionX, GameView.regionY, 20);
                    }
                    // The flag is read at the overlay's place in tileFlags before overlayTile is
                    // turned into a sheet index.
                    if (GameView.overlayTile > 0 && (GameView.tileFlags[GameView.overlayTile + GameView.tileSetOffset - 1] & 1) != 0) {
                        GameView.overlayTile += GameView.tileSetOffset - 1;
                        this.screenGraphics.drawRegion(GameView.tileset, ((GameView.overlayTile & 7) << 4) + GameView.drawOffsetX, (GameView.overlayTile >> 3 << 4) + GameView.drawOffsetY, srcW, srcH, 0, GameView.regionX, GameView.regionY, 20);
                    }
                }
            }
        }
    }

    private void renderFrame() {
        // Four copies of the wrapped cache image cover the screen from the cache origin. With
        // viewOffsetX -100, map column 16 belongs at 16·16 - 100 = 156; its cell 16 % 15 = 1 lands
        // at -100 + 240 + 16 = 156 through the second copy.
        this.screenGraphics.setClip(0, 0, 208, 320);
        this.screenGraphics.drawImage(GameView.levelImage, GameView.tileCursorX, GameView.tileCursorY, 20);
        this.screenGraphics.drawImage(GameView.levelImage, GameView.tileCursorX + (GameView.cacheTilesX << 4), GameView.tileCursorY, 20);
        this.screenGraphics.drawImage(GameView.levelImage, GameView.tileCursorX, GameView.tileCursorY + (GameView.cacheTilesY << 4), 20);
        this.screenGraphics.drawImage(GameView.levelImage, GameView.tileCursorX + (GameView.cacheTilesX << 4), GameView.tileCursorY + (GameView.cacheTilesY << 4), 20);
        this.cameraPixelX = GameView.viewOffsetX;
        this.cameraPixelY = GameView.viewOffsetY;
        // From here on drawing uses map coordinates; the translate is undone before the dialog
        // panel and HUD.
        this.screenGraphics.translate(this.cameraPixelX, this.cameraPixelY);
        // The object scan covers one column left of the screen and spare columns and rows beyond
        // it, clipped to the map.
        GameView.scanX = (-this.cameraPixelX - 16 >> 4);
        GameView.scanY = -this.cameraPixelY >> 4;
        GameView.scanX = ((GameView.scanX < 0) ? 0 : GameView.scanX);
        GameView.scanY = ((GameView.scanY < 0) ? 0 : GameView.scanY);
        GameView.viewTileEndX = GameView.scanX + 13 + 2;
        GameView.viewTileEndY = GameView.scanY + 20 + 2;
        GameView.viewTileEndX = ((GameView.viewTileEndX < GameView.mapWidth) ? GameView.viewTileEndX : GameView.mapWidth);
        GameView.viewTileEndY = ((GameView.viewTileEndY < GameView.mapHeight) ? GameView.viewTileEndY : GameView.mapHeight);
        for (GameView.loopY = GameView.scanY; GameView.loopY < GameView.viewTileEndY; GameView.loopY++) {
            for (GameView.loopX = GameView.scanX; GameView.loopX < GameView.viewTileEndX; GameView.loopX++) {
                // First pass: floor-layer objects from bits 16-23, each followed by a repaint of
                // foreground tiles over it, 32 pixels high for tall objects.
                if (((GameView.tempObjectId = GameView.objectMap[GameView.loopX][GameView.loopY]) & 16711680) != 0) {
                    (GameView.currentMapObject = GameView.mapObjects[(GameView.tempObjectId >> 16 & 255) - 1]).paint(this.screenGraphics);
                    if (GameView.currentMapObject.tall) {
                        drawTileRegion(GameView.currentMapObject.x, GameView.currentMapObject.y - 16, 16, 32);
                    } else {
                        drawTileRegion(GameView.currentMapObject.x, GameView.currentMapObject.y, 16, 16);
                    }
                }
            }
        }
        // Second pass: sprites from the end of the depth-sorted array, so higher-depth sprites are
        // painted over lower ones.
        for (GameView.loopCounter = GameView.levelObjects.length - 1; GameView.loopCounter != -1; GameView.loopCounter--) {
            GameView.loopX = GameView.levelObjects[GameView.loopCounter].getX();
            GameView.loopY = GameView.levelObjects[GameView.loopCounter].getY();
            if (GameView.loopX >= GameView.viewOffsetX && GameView.loopX < -GameView.viewOffsetX + 208 && GameView.loopY <= -GameView.viewOffsetY + 320 && GameView.loopY + 32 >= GameView.viewOffsetY) {
                GameView.levelObjects[GameView.loopCounter].paint(this.screenGraphics);
                if (GameView.levelObjects[GameView.loopCounter].getDepth() < GameView.viewLimit) {
                    drawTileRegion(GameView.loopX, GameView.loopY, 16, GameView.levelObjects[GameView.loopCounter].getHeight());
                }
            } else if (GameView.loopY - 16 >= -GameView.viewOffsetY + 320) {
                break;
            }
        }
        // Third pass: objects from bits 8-15, painted after all sprites with no tile repaint.
        for (GameView.loopY = GameView.scanY; GameView.loopY < GameView.viewTileEndY; GameView.loopY++) {
            for (GameView.loopX = GameView.scanX; GameView.loopX < GameView.viewTileEndX; GameView.loopX++) {
                if (((GameView.tempObjectId = GameView.objectMap[GameView.loopX][GameView.loopY]) & 65280) != 0) {
                    GameView.mapObjects[(GameView.tempObjectId >> 8 & 255) - 1].paint(this.screenGraphics);
                }
            }
        }
        if (!GameView.effects.isEmpty()) {
            // The clip is the screen rectangle in translated coordinates, so effects are cut at
            // the screen edges.
            this.screenGraphics.setClip(-this.cameraPixelX, -this.cameraPixelY, 208, 320);
            for (this.drawLoopIndex = GameView.effects.size() - 1; this.drawLoopIndex != -1; this.drawLoopIndex--) {
                ((Effect) GameView.effects.elementAt(this.drawLoopIndex)).paint(this.screenGraphics);
            }
        }
        this.screenGraphics.translate(-this.cameraPixelX, -this.cameraPixelY);
        // With a dialog open, the panel and its text take the HUD's place and the method returns
        // early.
        if ((GameView.dialogState & 128) != 0) {
            this.screenGraphics.setClip(0, 0, 208, 320);
            // The logo image sits centered just above the panel.
            this.screenGraphics.drawImage(GameView.logoImage, 208 - GameView.logoImage.getWidth() >> 1, 320 - GameView.bottomPanelHeight - GameView.logoImage.getHeight(), 20);
            this.screenGraphics.setClip(0, 320 - GameView.bottomPanelHeight, 208, GameView.bottomPanelHeight);
            drawFrame(this.screenGraphics, 0, 320 - GameView.bottomPanelHeight, 208, GameView.bottomPanelHeight, 1);
            final Graphics graphics = this.screenGraphics;
            final byte[] text = GameView.scriptDialogData;
            // Lay out the current dialog page word by word, wrapping at the panel edge.
            GameView.penX = 4;
            GameView.penY = 252;
            GameView.wordEndX = 4;
            GameView.wordStart = GameView.dialogPos;
            GameView.dialogEnd = GameView.dialogPos;
            while (true) {
                // Bytes 1 to 191 are glyphs that extend the current word; byte 0 and bytes from
                // 192 up end it.
                if (GameView.dialogEnd < text.length && (text[GameView.dialogEnd] & 255) - 1 >= 0 && (text[GameView.dialogEnd] & 192) != 192) {
                    // wordEndX measures the word before it is drawn. If the word would pass x =
                    // 204, the whole word moves to a new row, so words never split across rows.
                    if ((GameView.wordEndX += (GameView.glyphWidths[(text[GameView.dialogEnd] & 255) - 1] & 15) + 1) > 204) {
                        GameView.penX = 4;
                        GameView.wordEndX = 4;
                        GameView.penY += 16;
                    }
                    // When the page is full, wordStart still points at the first undrawn word,
                    // which becomes the start of the next page.
                    if (GameView.penY + 16 > 316) {
                        break;
                    }
                } else {
                    while (GameView.wordStart < GameView.dialogEnd) {
                        if ((GameView.glyphIndex = (text[GameView.wordStart] & 0xFF) - 1) < 0) {
                            GameView.penX += 4;
                        } else {
                            graphics.setClip(GameView.penX, GameView.penY, GameView.glyphWidths[GameView.glyphIndex] & 0xF, 14);
                            graphics.drawImage(GameView.uiImage, GameView.penX - (GameView.glyphWidths[GameView.glyphIndex] >> 8 & 0xFF), GameView.penY - (((GameView.glyphWidths[GameView.glyphIndex] & 0xF0) >> 4) * 14 + 48), 20);
                            GameView.penX += (GameView.glyphWidths[GameView.glyphIndex] & 0xF) + 1;
                        }
                        GameView.wordStart++;
                    }
                    // Past the end of the data, wordStart becomes text.length + 1, which
                    // advanceDialog treats as the end of the dialog.
                    GameView.wordStart = GameView.dialogEnd + 1;
                    if (GameView.dialogEnd >= text.length) {
                        break;
                    }
                    // Control bytes: 0 is a 4-pixel space, 192 starts a new row, 255 pushes penY
                    // to the bottom so the next word fails the page check and starts the next
                    // page. Other bytes from 193 to 254 only end the word. Rows sit at 252, 268,
                    // 284 and 300, so a page holds four.
                    switch (text[GameView.dialogEnd] & 255) {
                        case 0:
                            GameView.wordEndX = GameView.penX += 4;
                            break;
                        case 192:
                            GameView.penX = 4;
                            GameView.wordEndX = 4;
                            GameView.penY += 16;
                            break;
                        case 255:
                            GameView.penY = 316;
                            break;
                        default:
                            break;
                    }
                }
                GameView.dialogEnd++;
            }
            // dialogEnd now marks where the next page begins; advanceDialog copies it into
            // dialogPos.
            GameView.dialogEnd = GameView.wordStart;
            return;
        }
        // HUD during play: health bar and numbers at the left, mana bar and money at the right.
        if (GameView.gameState == 4) {
            final Graphics screenGraphics2 = this.screenGraphics;
            screenGraphics2.setClip(12, 306, 16, 8);
            screenGraphics2.drawImage(GameView.uiImage, 12, 266, 20);
            screenGraphics2.setClip(28, 306, 16, 8);
            screenGraphics2.drawImage(GameView.uiImage, 20, 266, 20);
            screenGraphics2.setClip(44, 306, 20, 8);
            screenGraphics2.drawImage(GameView.uiImage, 36, 266, 20);
            screenGraphics2.setClip(64, 306, 16, 8);
            screenGraphics2.drawImage(GameView.uiImage, 48, 266, 20);
            // Health packs the current value in bits 0-15 and the maximum in bits 16-31. The bar
            // is current·64 / maximum pixels, so 30 of 120 gives 16, drawn in 16-pixel pieces and
            // one partial piece.
            GameView.measuredWidth = ((Hero.health & 65535) << 6) / (Hero.health >> 16 & 65535);
            while (GameView.measuredWidth >= 16) {
                screenGraphics2.setClip(14 + GameView.measuredWidth - 16, 308, 16, 4);
                screenGraphics2.drawImage(GameView.uiImage, 14 + GameView.measuredWidth - 16, 276, 20);
                GameView.measuredWidth -= 16;
            }
            if (GameView.measuredWidth > 0) {
                screenGraphics2.setClip(14, 308, GameView.measuredWidth, 4);
                screenGraphics2.drawImage(GameView.uiImage, 14, 276, 20);
            }
            screenGraphics2.setClip(27, 294, 7, 11);
            // Digits are 7-pixel cells in a strip of sys.png starting 32 pixels in; digit d shows
            // when the image is shifted left by d·7 + 32. Only the tens and ones of the current
            // value and the maximum are shown.
            screenGraphics2.drawImage(GameView.uiImage, 27 - (Hero.health & 65535) / 10 % 10 * 7 - 32, 262, 20);
            screenGraphics2.setClip(35, 294, 7, 11);
            screenGraphics2.drawImage(GameView.uiImage, 35 - (Hero.health & 65535) % 10 * 7 - 32, 262, 20);
            screenGraphics2.setClip(43, 294, 7, 11);
            screenGraphics2.drawImage(GameView.uiImage, -59, 262, 20);
            screenGraphics2.setClip(51, 294, 7, 11);
            screenGraphics2.drawImage(GameView.uiImage, 51 - (Hero.health >> 16 & 65535) / 10 % 10 * 7 - 32, 262, 20);
            screenGraphics2.setClip(59, 294, 7, 11);
            screenGraphics2.drawImage(GameView.uiImage, 59 - (Hero.health >> 16 & 65535) % 10 * 7 - 32, 262, 20);
            screenGraphics2.setClip(2, 302, 16, 16);
            screenGraphics2.drawImage(GameView.uiImage, -46, 286, 20);
            screenGraphics2.setClip(138, 306, 16, 8);
            screenGraphics2.drawImage(GameView.uiImage, 138, 282, 20);
            screenGraphics2.setClip(154, 306, 16, 8);
            screenGraphics2.drawImage(GameView.uiImage, 146, 282, 20);
            screenGraphics2.setClip(170, 306, 20, 8);
            screenGraphics2.drawImage(GameView.uiImage, 162, 282, 20);
            screenGraphics2.setClip(190, 306, 16, 8);
            screenGraphics2.drawImage(GameView.uiImage, 174, 282, 20);
            // Hero.getManaBarWidth supplies the width directly, drawn in the same piece-wise way.
            GameView.measuredWidth = Hero.getManaBarWidth();
            while (GameView.measuredWidth >= 16) {
                screenGraphics2.setClip(136 + GameView.measuredWidth - 16, 308, 16, 4);
                screenGraphics2.drawImage(GameView.uiImage, 136 + GameView.measuredWidth - 16, 272, 20);
                GameView.measuredWidth -= 16;
            }
            if (GameView.measuredWidth > 0) {
                screenGraphics2.setClip(136, 308, GameView.measuredWidth, 4);
                screenGraphics2.drawImage(GameView.uiImage, 136, 272, 20);
            }
            screenGraphics2.setClip(128, 302, 16, 16);
            screenGraphics2.drawImage(GameView.uiImage, 80, 302, 20);
            screenGraphics2.setClip(168, 294, 7, 11);
            // Money shows its last four digits, so 12345 appears as 2345.
            screenGraphics2.drawImage(GameView.uiImage, 168 - Hero.money / 1000 % 10 * 7 - 32, 262, 20);
            screenGraphics2.setClip(176, 294, 7, 11);
            screenGraphics2.drawImage(GameView.uiImage, 176 - Hero.money / 100 % 10 * 7 - 32, 262, 20);
            screenGraphics2.setClip(184, 294, 7, 11);
            screenGraphics2.drawImage(GameView.uiImage, 184 - Hero.money / 10 % 10 * 7 - 32, 262, 20);
            screenGraphics2.setClip(192, 294, 7, 11);
            screenGraphics2.drawImage(GameView.uiImage, 192 - Hero.money % 10 * 7 - 32, 262, 20);
        }
    }

    /*
     * Camera and collision detection
     */

    protected static void setCamera(final int targetX, final int targetY) {
        // Centers the camera on a 16 by 32 pixel sprite and clamps it to the map; a map no wider
        // than the screen keeps offset 0. For a 40-tile, 640-pixel map, targetX 300 gives 104 -
        // 300 - 8 = -204, and targetX 600 hits the right edge, 208 - 640 = -432.
        if (208 >= GameView.mapWidth << 4) {
            GameView.viewOffsetX = 0;
        } else if (targetX + 8 <= 104) {
            GameView.viewOffsetX = 0;
        } else if (targetX + 8 >= (GameView.mapWidth << 4) - 104) {
            GameView.viewOffsetX = 208 - (GameView.mapWidth << 4);
        } else {
            GameView.viewOffsetX = 104 - targetX - 8;
        }
        if (320 >= GameView.mapHeight << 4) {
            GameView.viewOffsetY = 0;
        } else if (targetY + 16 <= 160) {
            GameView.viewOffsetY = 0;
        } else if (targetY + 16 >= (GameView.mapHeight << 4) - 160) {
            GameView.viewOffsetY = 320 - (GameView.mapHeight << 4);
        } else {
            GameView.viewOffsetY = 160 - targetY - 16;
        }
        // Also updates the cache origin, as syncCameraOffset does.
        GameView.tileCursorX = GameView.viewOffsetX % GameView.tileWidthPx;
        GameView.tileCursorY = GameView.viewOffsetY % GameView.tileHeightPx;
    }

    protected static boolean isBlocked(final int sx, final int sy, final int tx, final int ty, final int direction, final boolean checkNpc, final boolean triggerEvent) {
        // Returns true when a move from tile (sx, sy) to (tx, ty) is refused: off the map, onto
        // the player's foot tile, onto a blocking object, or when flags refuse entering the target
        // in direction or leaving the source the opposite way. Columns at mapWidth and rows at
        // mapHeight count as off the map.
        if (tx == GameView.mapWidth || ty == GameView.mapHeight || tx < 0 || ty < 0) {
            return true;
        }
        // With checkNpc false, the player's foot tile, one row below its y tile, counts as
        // blocked, so other movers avoid the player.
        if (!checkNpc && tx == GameView.player.x >> 4 && ty - 1 == GameView.player.y >> 4) {
            return true;
        }
        if ((GameView.objectMap[tx][ty] & 255) != 0) {
            // Bumping into a blocking object whose triggerFlags has 0x10 queues its script, but
            // only for player checks outside path searches and while the player stands still.
            if (checkNpc && !triggerEvent && !GameView.player.moving && ((GameView.currentMapObject = GameView.mapObjects[(GameView.objectMap[tx][ty] & 255) - 1]).triggerFlags & 16) != 0) {
                queueScript(GameView.currentMapObject);
            }
            return true;
        }
        // A floor-layer object makes its tile passable whatever the tile flags say.
        if ((GameView.objectMap[tx][ty] & 16711680) == 0) {
            GameView.tileValue = GameView.tileMap[tx][ty] & 255;
            GameView.overlayTile = (GameView.tileMap[tx][ty] >> 8 & 255) - 1 + GameView.tileSetOffset;
            if ((GameView.tileFlags[GameView.tileValue] & 1) == 1) {
                GameView.blockedFlag = 1;
            } else {
                // Without bit 0, the bit at position direction of the base tile's flags decides; 1
                // lets the check continue.
                GameView.blockedFlag = (byte) (GameView.tileFlags[GameView.tileValue] >> direction & 1);
            }
            // An overlay exists only when its index is above 0, which puts overlayTile at
            // tileSetOffset or more. An overlay without bit 0 then replaces a passable base with
            // its own direction bit.
            if (GameView.blockedFlag == 1 && GameView.overlayTile >= GameView.tileSetOffset && (GameView.tileFlags[GameView.overlayTile] & 1) != 1) {
                GameView.blockedFlag = (byte) (GameView.tileFlags[GameView.overlayTile] >> direction & 1);
            }
        } else {
            GameView.blockedFlag = 1;
        }
        if (GameView.blockedFlag == 0) {
            return true;
        }
        // Flipping bit 1 of the index pairs 6 with 4 and 7 with 5, the values findPath passes, so
        // the source tile must also allow leaving in the opposite direction.
        final int reverse = direction ^ 2;
        if ((GameView.objectMap[sx][sy] & 16711680) == 0) {
            GameView.tileValue = (GameView.tileMap[sx][sy] & 255);
            GameView.overlayTile = (GameView.tileMap[sx][sy] >> 8 & 255) - 1 + GameView.tileSetOffset;
            if ((GameView.tileFlags[GameView.tileValue] & 1) == 1) {
                GameView.blockedFlag = 1;
            } else {
                GameView.blockedFlag = (byte) (GameView.tileFlags[GameView.tileValue] >> reverse & 1);
            }
            if (GameView.blockedFlag == 1 && GameView.overlayTile >= GameView.tileSetOffset && (GameView.tileFlags[GameView.overlayTile] & 1) != 1) {
                GameView.blockedFlag = (byte) (GameView.tileFlags[GameView.overlayTile] >> reverse & 1);
            }
        } else {
            GameView.blockedFlag = 1;
        }
        if (GameView.blockedFlag == 0) {
            return true;
        }
        return false;
    }

    /*
     * Main game loop
     */

    public final void run() {
        // One frame: input, loader start, the handler for the current gameState, then a wait so
        // each frame takes at least 32 ms. That is about 31 frames per second, the rate script
        // command 32 uses to turn frames into minutes. The loop stops when stopGameThread clears
        // gameThread.
        try {
            while (this.gameThread == Thread.currentThread()) {
                this.frameStartTime = System.currentTimeMillis();
                ++GameView.frameCounter;
                handleInput: {
                    // Input here is handled only on the music prompt or when fire, key 1 or bit
                    // 0x40 is held, and never while loading or on the image screens; directions
                    // alone are left to the state handlers below.
                    if (((GameView.gameState & 64) != 0 || (GameView.keyMask & 0x70) != 0)
                            && (GameView.gameState & 8) == 0 && (GameView.gameState & 128) == 0) {
                        // On the end screen fire returns to the title; the fire bit is cleared
                        // either way.
                        if ((GameView.gameState & 16) != 0) {
                            if ((GameView.keyMask & 16) != 0) {
                                returnToTitle();
                            }
                            GameView.keyMask &= -17;
                        } else {
                            if (!GameView.effects.isEmpty()) {
                                GameView.needsRedraw = true;
                            }
                            if ((GameView.gameState & 64) != 0) {
                                if ((GameView.keyMask & 16) != 0) {
                                    // On the music prompt, index 1 sets the volume to 0. Either
                                    // choice saves the options, with the language just picked,
                                    // before the splash starts.
                                    if (GameView.menuIndex == 1) {
                                        GameView.menuIndex = 0;
                                        setMusicVolume(0);
                                    }
                                    saveOptions();
                                    try {
                                        GameView.fadeImage = null;
                                        GameView.fadeImage = Image.createImage("/m.png");
                                    } catch (IOException ex) {
                                    }
                                    GameView.lastInputTime = GameView.frameCounter;
                                    GameView.menuIndex = 0;
                                    GameView.gameState = 128;
                                    GameView.needsRedraw = true;
                                    GameView.keyMask &= -17;
                                } else if ((GameView.keyMask & 8) != 0) {
                                    // Left and right both toggle between the two choices through
                                    // (i + 1) & 1.
                                    GameView.menuIndex = (byte) (GameView.menuIndex + 1 & 1);
                                    GameView.needsRedraw = true;
                                    GameView.keyMask &= -9;
                                } else if ((GameView.keyMask & 4) != 0) {
                                    GameView.menuIndex = (byte) (GameView.menuIndex + 1 & 1);
                                    GameView.needsRedraw = true;
                                    GameView.keyMask &= -5;
                                }
                            } else if ((GameView.gameState & 4) != 0) {
                                // While scriptWaiting is set, fire only turns dialog pages.
                                if (GameView.scriptWaiting) {
                                    if ((GameView.keyMask & 16) != 0) {
                                        GameView.keyMask &= -17;
                                        GameView.scriptWaiting = advanceDialog();
                                    }
                                } else if (GameView.dialogState == 0) {
                                    // Fire and key 1 act only while the player stands still and no
                                    // script object is mid-command.
                                    if (!GameView.player.moving && this.currentScriptTarget == null) {
                                        if ((GameView.keyMask & 16) != 0) {
                                            GameView.keyMask &= -17;
                                            // First the floor object under the player's feet, if
                                            // its triggerFlags has 0x20; otherwise the blocking
                                            // object on the tile the player faces.
                                            if ((GameView.tempObjectId = GameView.objectMap[GameView.player.x >> 4][(GameView.player.y >> 4) + 1] & 16711680) != 0
                                                    && (GameView.mapObjects[(GameView.tempObjectId >> 16) - 1].triggerFlags & 32) != 0) {
                                                queueScript(GameView.mapObjects[(GameView.tempObjectId >> 16) - 1]);
                                            } else {
                                                // Look at the tile the player is facing.
                                                switch (GameView.player.direction) {
                                                    case 1:
                                                        if ((GameView.player.x >> 4) + 1 < GameView.mapWidth) {
                                                            GameView.tempObjectId = GameView.objectMap[(GameView.player.x >> 4) + 1][(GameView.player.y >> 4) + 1] & 255;
                                                            break;
                                                        }
                                                        // Facing the map edge leaves the input block without
                                                        // queueing anything.
                                                        break handleInput;
                                                    case 2:
                                                        if ((GameView.player.y >> 4) + 2 < GameView.mapHeight) {
                                                            GameView.tempObjectId = GameView.objectMap[GameView.player.x >> 4][(GameView.player.y >> 4) + 2] & 255;
                                                            break;
                                                        }
                                                        break handleInput;
                                                    case 4:
                                                        if ((GameView.player.x >> 4) - 1 >= 0) {
                                                            GameView.tempObjectId = GameView.objectMap[(GameView.player.x >> 4) - 1][(GameView.player.y >> 4) + 1] & 255;
                                                            break;
                                                        }
                                                        break handleInput;
                                                    case 8:
                                                        if (GameView.player.y >> 4 >= 0) {
                                                            GameView.tempObjectId = GameView.objectMap[GameView.player.x >> 4][GameView.player.y >> 4] & 255;
                                                            break;
                                                        }
                                                        break handleInput;
                                                    default:
                                                        break;
                                                }
                                                // A nonzero id from bits 0-7 is 1-based, so id 3
                                                // queues mapObjects[2].
                                                if (GameView.tempObjectId != 0) {
                                                    queueScript(GameView.mapObjects[GameView.tempObjectId - 1]);
                                                }
                                            }
                                        } else if ((GameView.keyMask & 32) != 0) {
                                            // Key 1 opens the in-game menu on its first page with
                                            // four items, the first selected.
                                            GameView.gameState = 2;
                                            GameView.lastInputTime = GameView.frameCounter;
                                            GameView.menuPage = 1;
                                            GameView.menuItemCount = 4;
                                            setMenuIndex(0);
                                            GameView.needsRedraw = true;
                                            GameView.keyMask &= -33;
                                        }
                                    }
                                } else if ((GameView.dialogState & 128) != 0) {
                                    if ((GameView.keyMask & 16) != 0) {
                                        GameView.keyMask &= -17;
                                        // Fire turns the dialog page; bit 0x80 stays set while
                                        // advanceDialog finds more text and is cleared at the end.
                                        GameView.dialogState = advanceDialog() ? (byte) (0x80 | GameView.dialogState & 0x7F) : (byte) (GameView.dialogState & 0x7F);
                                        GameView.needsRedraw = true;
                                    }
                                } else if ((GameView.dialogState & 0xE) != 0 && (GameView.keyMask & 16) != 0) {
                                    GameView.keyMask &= -17;
                                    // 0xF1 clears bits 1-3 and keeps the others.
                                    GameView.dialogState &= 0xF1;
                                    GameView.needsRedraw = true;
                                }
                            }
                        }
                    }
                }
                // Loads requested by the script interpreter or by loadSavedGame start here, with one
                // new loader thread per request.
                if (GameView.loaderRequested) {
                    // The flag is cleared after the thread starts, so each request starts exactly
                    // one loader.
                    new Thread(GameView.loader).start();
                    GameView.loaderRequested = false;
                }
                if (GameView.popupId != -1) {
                    if (GameView.needsRedraw) {
                        final Graphics graphics = this.screenGraphics;
                        // popupId a selects the text pair popupTexts[2a] and [2a + 1];
                        // a value past the table closes the pop-up.
                        if (GameView.popupId << 1 >= GameView.popupTexts.length) {
                            GameView.popupId = -1;
                        } else if (GameView.popupTexts[(GameView.popupId << 1) + 1] != null && GameView.popupTexts[(GameView.popupId << 1) + 1].length > 0) {
                            final int firstWidth = measureText(GameView.popupTexts[GameView.popupId << 1]);
                            final int secondWidth = measureText(GameView.popupTexts[(GameView.popupId << 1) + 1]);
                            // A two-line box is as wide as the longer line plus 12 and centered:
                            // lines of 60 and 80 pixels give a 92-pixel box at x (208 - 80 - 12)
                            // >> 1 = 58.
                            drawFrame(graphics, 208 - ((firstWidth < secondWidth) ? secondWidth : firstWidth) - 12 >> 1, 142, ((firstWidth < secondWidth) ? secondWidth : firstWidth) + 12, 36, 1);
                            graphics.setClip(0, 0, 208, 320);
                            drawEncodedText(graphics, GameView.popupTexts[GameView.popupId << 1], 208 - firstWidth >> 1, 146);
                            drawEncodedText(graphics, GameView.popupTexts[(GameView.popupId << 1) + 1], 208 - secondWidth >> 1, 160);
                        } else {
                            final int lineWidth = measureText(GameView.popupTexts[GameView.popupId << 1]);
                            // A one-line box is 22 pixels high, centered between y 149 and 171.
                            drawFrame(graphics, 208 - lineWidth - 12 >> 1, 149, lineWidth + 12, 22, 1);
                            graphics.setClip(0, 0, 208, 320);
                            drawEncodedText(graphics, GameView.popupTexts[GameView.popupId << 1], 208 - lineWidth >> 1, 153);
                        }
                        GameView.needsRedraw = false;
                        this.flushGraphics();
                    }
                } else {
                    switch (GameView.gameState) {
                        case 1: {
                            // On the main title page the ticker moves 2 pixels every other frame;
                            // once the leading line and its 12-pixel gap have left the screen, the
                            // next line leads and the distance restarts at 208.
                            if ((GameView.frameCounter & 1L) == 0L && GameView.menuPage == 0) {
                                if ((GameView.textScrollX += 2) >= 208 + measureText(GameView.creditLines[GameView.menuSlot]) + 12) {
                                    GameView.textScrollX = 208;
                                    GameView.menuSlot = (GameView.menuSlot + 1) % GameView.creditLines.length;
                                }
                                GameView.needsRedraw = true;
                            }
                            // A running slide takes all frames until advanceMenuScroll ends it.
                            if (GameView.menuSlideFrame > -1) {
                                advanceMenuScroll();
                                GameView.needsRedraw = true;
                            } else if ((GameView.keyMask & 15) != 0 && GameView.frameCounter - GameView.lastInputTime > GameView.inputRepeatDelay) {
                                // On the volume page left and right change volume by 5, on the
                                // language page they cycle five entries, and on the new-game
                                // confirmation they choose index 1 (right) or 0 (left).
                                if ((GameView.keyMask & 8) != 0) {
                                    GameView.lastInputTime = GameView.frameCounter;
                                    if (GameView.menuPage == 0) {
                                        scrollMenuRight();
                                        GameView.needsRedraw = true;
                                    } else if (GameView.menuPage == 1) {
                                        setMusicVolume(GameView.musicVolume + 5);
                                        GameView.needsRedraw = true;
                                    } else if (GameView.menuPage == 5) {
                                        // (i + 1) % 5 steps forward and (i + 4) % 5 steps back, so
                                        // 0 goes back to 4.
                                        GameView.menuIndex = (byte) (++GameView.menuIndex % 5);
                                        GameView.needsRedraw = true;
                                    } else if (GameView.menuPage == 7) {
                                        GameView.menuIndex = 1;
                                        GameView.needsRedraw = true;
                                    }
                                } else if ((GameView.keyMask & 4) != 0) {
                                    GameView.lastInputTime = GameView.frameCounter;
                                    if (GameView.menuPage == 0) {
                                        scrollMenuLeft();
                                        GameView.needsRedraw = true;
                                    } else if (GameView.menuPage == 1) {
                                        setMusicVolume(GameView.musicVolume - 5);
                                        GameView.needsRedraw = true;
                                    } else if (GameView.menuPage == 5) {
                                        GameView.menuIndex = (byte) ((GameView.menuIndex += 4) % 5);
                                        GameView.needsRedraw = true;
                                    } else if (GameView.menuPage == 7) {
                                        GameView.menuIndex = 0;
                                        GameView.needsRedraw = true;
                                    }
                                }
                            } else if ((GameView.keyMask & 16) != 0) {
                                if (GameView.menuPage == 0) {
                                    // Title entries by index: 0 new game, 1 statistics, 2 volume,
                                    // 3 quit, 4 continue, 5 language.
                                    switch (GameView.menuIndex) {
                                        case 0:
                                            // With a save present, a new game first asks on page
                                            // 7, with index 1 preselected.
                                            if (!hasSaveGame()) {
                                                GameView.menuIndex = 0;
                                                System.gc();
                                                startNewGame();
                                            } else {
                                                GameView.menuPage = 7;
                                                GameView.menuIndex = 1;
                                            }
                                            GameView.needsRedraw = true;
                                            break;
                                        case 1:
                                            GameView.menuPage = 6;
                                            GameView.menuIndex = 0;
                                            GameView.needsRedraw = true;
                                            break;
                                        case 2:
                                            GameView.menuPage = 1;
                                            GameView.needsRedraw = true;
                                            break;
                                        case 3:
                                            VD.quitApp();
                                            GameView.needsRedraw = false;
                                            break;
                                        case 4:
                                            // With a save, Continue goes through loadSavedGame(saveSlot);
                                            // otherwise pop-up 1 is shown.
                                            if (hasSaveGame()) {
                                                this.loadSavedGame(GameView.saveSlot);
                                                GameView.menuPage = 0;
                                                GameView.menuIndex = 0;
                                            } else {
                                                GameView.popupId = 1;
                                            }
                                            GameView.needsRedraw = true;
                                            break;
                                        case 5:
                                            GameView.menuPage = 5;
                                            GameView.menuIndex = GameView.language;
                                            GameView.needsRedraw = true;
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (GameView.menuPage == 5) {
                                    // Choosing a language stores it and reloads the menu texts and
                                    // the dialog store in that language.
                                    GameView.language = GameView.menuIndex;
                                    saveOptions();
                                    loadMenuTexts();
                                    loadStoryRecords();
                                    GameView.menuIndex = 5;
                                    GameView.menuPage = 0;
                                    GameView.needsRedraw = true;
                                } else if (GameView.menuPage == 6) {
                                    GameView.menuPage = 0;
                                    GameView.menuIndex = 1;
                                    GameView.needsRedraw = true;
                                } else if (GameView.menuPage == 1) {
                                    GameView.menuPage = 0;
                                    GameView.menuIndex = 2;
                                    saveOptions();
                                    GameView.needsRedraw = true;
                                } else if (GameView.menuPage == 7) {
                                    if (GameView.menuIndex == 0) {
                                        GameView.menuIndex = 0;
                                        System.gc();
                                        startNewGame();
                                    } else {
                                        GameView.menuPage = 0;
                                        GameView.menuIndex = 0;
                                    }
                                    GameView.needsRedraw = true;
                                }
                                GameView.keyMask &= -17;
                            } else if ((GameView.keyMask & 32) != 0) {
                                // Key 1 backs out of a sub-page to the title entry that opened it.
                                if (GameView.menuPage == 5) {
                                    GameView.menuIndex = 5;
                                    GameView.menuPage = 0;
                                    GameView.needsRedraw = true;
                                } else if (GameView.menuPage == 6) {
                                    GameView.menuIndex = 1;
                                    GameView.menuPage = 0;
                                    GameView.needsRedraw = true;
                                } else if (GameView.menuPage == 1) {
                                    GameView.menuPage = 0;
                                    GameView.menuIndex = 2;
                                    saveOptions();
                                    GameView.needsRedraw = true;
                                } else if (GameView.menuPage == 7) {
                                    GameView.menuPage = 0;
                                    GameView.menuIndex = 0;
                                    GameView.needsRedraw = true;
                                }
                                GameView.keyMask &= -33;
                            }
                            // Drawing happens only while still on the title, since a choice above
                            // may have started loading.
                            if (GameView.needsRedraw && GameView.gameState == 1) {
                                // needsRedraw stays set while a pop-up is open, so the pop-up
                                // branch draws it next frame.
                                GameView.needsRedraw = GameView.popupId != -1;
                                final Graphics graphics = this.screenGraphics;
                                graphics.setClip(0, 0, 208, 320);
                                // The backdrop drawn into levelImage by showTitleMenu is reused on
                                // each redraw.
                                graphics.drawImage(GameView.levelImage, 0, 0, 20);
                                if (GameView.menuPage == 0) {
                                    drawScrollingText(graphics);
                                    drawFrame(graphics, 40, 296, 128, 24, 1);
                                    drawEncodedText(graphics, GameView.menuTexts[GameView.menuIndex], 208 - measureText(GameView.menuTexts[GameView.menuIndex]) >> 1, 300);
                                    // Slide offset of the icon row during a scroll: (menuSlideFrame
                                    // + 1) * 7 pixels, signed by the scroll step. It is 0 when
                                    // idle and at most 8 * 7 = 56.
                                    GameView.cursorX = (GameView.menuSlideFrame + 1) * 7 * GameView.menuScrollStep;
                                    drawFrame(graphics, 88, GameView.screenOffsetY + 32, 32, 32, -1);
                                    // Five icons: the selected one in the middle and two on each
                                    // side, wrapped modulo the six entries.
                                    drawTitleIcon(graphics, (GameView.menuIndex + 4) % 6, GameView.cursorX - 24, GameView.screenOffsetY + 36);
                                    drawTitleIcon(graphics, (GameView.menuIndex + 5) % 6, GameView.cursorX + 104 - 52 - 18, GameView.screenOffsetY + 36);
                                    drawTitleIcon(graphics, GameView.menuIndex % 6, GameView.cursorX + 104 - 12, GameView.screenOffsetY + 36);
                                    drawTitleIcon(graphics, (GameView.menuIndex + 1) % 6, GameView.cursorX + 104 + 52 - 6, GameView.screenOffsetY + 36);
                                    drawTitleIcon(graphics, (GameView.menuIndex + 2) % 6, GameView.cursorX + 104 + 104, GameView.screenOffsetY + 36);
                                } else if (GameView.menuPage == 1) {
                                    drawBar(graphics, GameView.screenOffsetY + 48);
                                } else if (GameView.menuPage == 6) {
                                    drawStatsPanel(graphics);
                                } else if (GameView.menuPage == 5) {
                                    this.drawLanguageMenu(280);
                                } else if (GameView.menuPage == 7) {
                                    drawFrame(graphics, 40, 124, 128, 72, 1);
                                    drawEncodedText(graphics, GameView.menuTexts[0], 208 - measureText(GameView.menuTexts[0]) >> 1, 128);
                                    drawEncodedText(graphics, GameView.popupTexts[0], 208 - measureText(GameView.popupTexts[0]) >> 1, 144);
                                    drawEncodedText(graphics, GameView.popupTexts[1], 208 - measureText(GameView.popupTexts[1]) >> 1, 160);
                                    if (GameView.menuIndex == 0) {
                                        drawFrame(graphics, 80 - measureText(GameView.captionTexts[4]), 174, 8 + measureText(GameView.captionTexts[4]), 20, 1);
                                    } else if (GameView.menuIndex == 1) {
                                        drawFrame(graphics, 120, 174, 8 + measureText(GameView.captionTexts[5]), 20, 1);
                                    }
                                    graphics.setClip(40, 124, 128, 72);
                                    drawEncodedText(graphics, GameView.captionTexts[4], 84 - measureText(GameView.captionTexts[4]), 176);
                                    drawEncodedText(graphics, GameView.captionTexts[5], 124, 176);
                                }
                                this.flushGraphics();
                            }
                            break;
                        }
                        case 2: {
                            // With four items a slide advances every other frame, so it takes 6
                            // frames instead of 3.
                            if (GameView.menuSlideFrame > -1) {
                                if (GameView.menuItemCount < 4 || (GameView.frameCounter & 1L) == 0L) {
                                    advanceMenuScroll();
                                    GameView.needsRedraw = true;
                                }
                            } else if (GameView.menuPage != 6 && (GameView.keyMask & 15) != 0 && GameView.frameCounter - GameView.lastInputTime > GameView.inputRepeatDelay) {
                                if ((GameView.keyMask & 8) != 0) {
                                    GameView.lastInputTime = GameView.frameCounter;
                                    // On the volume page left and right change the volume; on ring
                                    // pages they turn the ring.
                                    if (GameView.menuPage == 7) {
                                        setMusicVolume(GameView.musicVolume + 5);
                                    } else {
                                        scrollMenuRight();
                                    }
                                    GameView.needsRedraw = true;
                                } else if ((GameView.keyMask & 4) != 0) {
                                    GameView.lastInputTime = GameView.frameCounter;
                                    if (GameView.menuPage == 7) {
                                        setMusicVolume(GameView.musicVolume - 5);
                                    } else {
                                        scrollMenuLeft();
                                    }
                                    GameView.needsRedraw = true;
                                }
                            } else if ((GameView.keyMask & 16) != 0) {
                                // Page 1 items: 0 reloads the save, 1 shows statistics, 2 opens
                                // page 2, 3 shows volume. On page 2 any index but 0 resumes play.
                                switch (GameView.menuPage) {
                                    case 1:
                                        if (GameView.menuIndex == 0) {
                                            // Level and tileset are forgotten so the loader reads
                                            // both again.
                                            GameView.currentLevel = -1;
                                            GameView.currentTileSetId = -1;
                                            GameView.activeScripts.removeAllElements();
                                            this.loadSavedGame(GameView.saveSlot);
                                            break;
                                        }
                                        if (GameView.menuIndex == 1) {
                                            GameView.menuPage = 6;
                                            break;
                                        }
                                        if (GameView.menuIndex == 2) {
                                            GameView.menuPage = 2;
                                            GameView.menuItemCount = 2;
                                            setMenuIndex(1);
                                            break;
                                        }
                                        if (GameView.menuIndex == 3) {
                                            GameView.menuPage = 7;
                                        }
                                        break;
                                    case 2:
                                        if (GameView.menuIndex == 0) {
                                            // On pause page 2, index 0 shows pop-up 2 and returns
                                            // to the title through returnToTitle.
                                            GameView.popupId = 2;
                                            returnToTitle();
                                            break;
                                        }
                                        GameView.gameState = 4;
                                        break;
                                    case 6:
                                        GameView.menuPage = 1;
                                        break;
                                    case 7:
                                        GameView.menuPage = 1;
                                        saveOptions();
                                        break;
                                    default:
                                        break;
                                }
                                GameView.keyMask &= -17;
                                GameView.needsRedraw = true;
                            } else if ((GameView.keyMask & 32) != 0) {
                                switch (GameView.menuPage) {
                                    case 1:
                                        GameView.gameState = 4;
                                        break;
                                    // After setting page 1 and index 2, execution continues into
                                    // the next case, which sets page 1 again.
                                    case 2:
                                        GameView.menuPage = 1;
                                        GameView.menuItemCount = 4;
                                        setMenuIndex(2);
                                    case 6:
                                        GameView.menuPage = 1;
                                        break;
                                    case 7:
                                        GameView.menuPage = 1;
                                        saveOptions();
                                        break;
                                    default:
                                        break;
                                }
                                GameView.keyMask &= -33;
                                GameView.needsRedraw = true;
                            }
                            if (GameView.needsRedraw && GameView.gameState == 2) {
                                // The game scene is redrawn under the menu each time.
                                renderFrame();
                                drawMenu(this.screenGraphics);
                                GameView.needsRedraw = GameView.popupId != -1;
                                this.flushGraphics();
                            }
                            break;
                        }
                        case 4: {
                            // Effects advance first; those whose update returns false are removed,
                            // iterating backwards so removal keeps the remaining indices valid.
                            if (!GameView.effects.isEmpty() && !GameView.effects.isEmpty()) {
                                for (this.drawLoopIndex = GameView.effects.size() - 1; this.drawLoopIndex != -1; this.drawLoopIndex--) {
                                    if (!((Effect) GameView.effects.elementAt(this.drawLoopIndex)).update()) {
                                        GameView.effects.removeElementAt(this.drawLoopIndex);
                                    }
                                }
                                GameView.needsRedraw = true;
                            }
                            // Logic runs only while dialogState holds no bit besides 0x40; 0x40
                            // itself then skips object updates, scripts and movement while drawing
                            // still happens.
                            if ((GameView.dialogState & 0xBF) == 0) {
                                if ((GameView.dialogState & 0x40) == 0) {
                                    for (GameView.loopIndex = GameView.mapObjects.length - 1; GameView.loopIndex != -1; GameView.loopIndex--) {
                                        this.currentMapObjectRef = GameView.mapObjects[GameView.loopIndex];
                                        if (this.currentMapObjectRef != null) {
                                            this.currentMapObjectRef.update();
                                        }
                                    }
                                    if (!GameView.activeScripts.isEmpty()) {
                                        this.scriptEnumeration = GameView.activeScripts.elements();
                                        this.scriptRunning = true;
                                        while (this.scriptEnumeration.hasMoreElements()) {
                                            this.currentScriptTarget = (MapObject) this.scriptEnumeration.nextElement();
                                            // One object's commands run back to back in the same
                                            // frame until a command yields or the object becomes
                                            // busy.
                                            while (this.scriptRunning && this.currentScriptTarget.isIdle()) {
                                                this.scriptCommands = this.currentScriptTarget.getScript();
                                                // An object with an empty script is unqueued at
                                                // once.
                                                if (this.scriptCommands.length == 0) {
                                                    this.currentScriptTarget.scriptPos = 0;
                                                    GameView.activeScripts.removeElement(this.currentScriptTarget);
                                                    this.scriptRunning = false;
                                                    this.currentScriptTarget = null;
                                                    continue;
                                                }
                                                // Each command is a byte array, byte 0 the opcode
                                                // and the rest operands; scriptPos already points at
                                                // the next command when it runs.
                                                this.currentScriptCommand = (byte[]) this.scriptCommands[this.currentScriptTarget.scriptPos++];
                                                switch (this.currentScriptCommand[0]) {
                                                    // Opcode 0x8C changes story flags: byte 1 bit 0x08
                                                    // sets, 0x04 toggles, otherwise clears. Bit 0x02
                                                    // works on a range, bit 0x01 takes the id from a
                                                    // variable, and otherwise bytes 2-3 hold the id.
                                                    case -116: {
                                                        if ((this.currentScriptCommand[1] & 0x2) != 0) {
                                                            int flagId = (this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255);
                                                            final int lastFlagId = (this.currentScriptCommand[4] & 255) << 8 | (this.currentScriptCommand[5] & 255);
                                                            // Range form: ids from bytes 2-3 through bytes 4-5
                                                            // inclusive, each plus 1, so 10 to 12 changes flags
                                                            // 11, 12 and 13.
                                                            for (; flagId < lastFlagId + 1; flagId++) {
                                                                if ((this.currentScriptCommand[1] & 0x8) != 0) {
                                                                    setStoryFlag(flagId + 1);
                                                                } else if ((this.currentScriptCommand[1] & 0x4) != 0) {
                                                                    toggleStoryFlag(flagId + 1);
                                                                } else {
                                                                    clearStoryFlag(flagId + 1);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        if ((this.currentScriptCommand[1] & 0x1) != 0) {
                                                            if ((this.currentScriptCommand[1] & 0x8) != 0) {
                                                                setStoryFlag(GameView.variables[((this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255)) - 1]);
                                                                break;
                                                            }
                                                            if ((this.currentScriptCommand[1] & 0x4) != 0) {
                                                                toggleStoryFlag(GameView.variables[((this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255)) - 1]);
                                                                break;
                                                            }
                                                            clearStoryFlag(GameView.variables[((this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255)) - 1]);
                                                            break;
                                                        }
                                                        if ((this.currentScriptCommand[1] & 0x8) != 0) {
                                                            setStoryFlag((this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255));
                                                            break;
                                                        }
                                                        if ((this.currentScriptCommand[1] & 0x4) != 0) {
                                                            toggleStoryFlag((this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255));
                                                            break;
                                                        }
                                                        clearStoryFlag((this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255));
                                                        break;
                                                    }
                                                    // Opcode 0x96 is variable arithmetic, and modifyVariable
                                                    // decodes the operation bits in byte 1. Bit 0x02 of
                                                    // byte 1 selects the range form, whose operand
                                                    // description starts at byte 6 instead of byte 4.
                                                    case -106: {
                                                        int value = 0;
                                                        if ((this.currentScriptCommand[1] & 0x2) != 0) {
                                                            // Operand kind by bit: 0x80 a signed constant, 0x20
                                                            // a random value in a range, 0x10 a variable, 0x08 a
                                                            // variable through a pointer, 0x04 a tile coordinate
                                                            // of an object. Any other kind leaves value at 0.
                                                            if ((this.currentScriptCommand[6] & 0x80) != 0) {
                                                                // Constants take bits 3-6 of the high byte and all
                                                                // of the low byte, with bit 7 as the sign: 0x88,
                                                                // 0x05 gives -((0x08 << 8) | 5) = -2053.
                                                                final int magnitude = (this.currentScriptCommand[7] & 120) << 8 | (this.currentScriptCommand[8] & 255);
                                                                value = ((this.currentScriptCommand[7] & 128) != 0) ? -magnitude : magnitude;
                                                            } else if ((this.currentScriptCommand[6] & 0x20) != 0) {
                                                                final int first = (this.currentScriptCommand[7] & 120) << 8 | (this.currentScriptCommand[8] & 255);
                                                                final int second = (this.currentScriptCommand[9] & 120) << 8 | (this.currentScriptCommand[10] & 255);
                                                                final int high = ((this.currentScriptCommand[7] & 128) != 0) ? -second : second;
                                                                final int low = ((this.currentScriptCommand[9] & 128) != 0) ? -first : first;
                                                                // With both sign bits clear, first 3 and second 7
                                                                // give high 7, low 3 and randomInt(5) + 3, a value
                                                                // from 3 to 7.
                                                                value = randomInt(Math.abs(high - low) + 1) + low;
                                                            } else if ((this.currentScriptCommand[6] & 0x10) != 0) {
                                                                value = GameView.variables[((this.currentScriptCommand[7] & 255) << 8 | (this.currentScriptCommand[8] & 255)) - 1];
                                                            } else if ((this.currentScriptCommand[6] & 0x8) != 0) {
                                                                // The indirect read happens only when the named
                                                                // variable holds a 1-based id, 1..variables.length;
                                                                // otherwise the value stays 0.
                                                                final int pointer = GameView.variables[((this.currentScriptCommand[7] & 255) << 8 | (this.currentScriptCommand[8] & 255)) - 1];
                                                                if (pointer > 0 && pointer <= GameView.variables.length) {
                                                                    value = GameView.variables[pointer - 1];
                                                                }
                                                            } else if ((this.currentScriptCommand[6] & 0x4) != 0) {
                                                                if ((this.currentScriptCommand[7] & 128) != 0) {
                                                                    // Low nibble 1 takes the tile column and 2 the tile
                                                                    // row; bit 7 reads the script's own object, bit 6
                                                                    // the object at the index in the next two bytes.
                                                                    switch (this.currentScriptCommand[7] & 15) {
                                                                        case 1:
                                                                            value = this.currentScriptTarget.x >> 4;
                                                                            break;
                                                                        case 2:
                                                                            value = this.currentScriptTarget.y >> 4;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                } else if ((this.currentScriptCommand[7] & 64) != 0) {
                                                                    final int objectId = (this.currentScriptCommand[8] & 255) << 8 | (this.currentScriptCommand[9] & 255);
                                                                    if (GameView.mapObjects[objectId] != null) {
                                                                        switch (this.currentScriptCommand[7] & 15) {
                                                                            case 1:
                                                                                value = GameView.mapObjects[objectId].x >> 4;
                                                                                break;
                                                                            case 2:
                                                                                value = GameView.mapObjects[objectId].y >> 4;
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            final int first = (this.currentScriptCommand[2] & 120) << 8 | (this.currentScriptCommand[3] & 255);
                                                            final int second = (this.currentScriptCommand[4] & 120) << 8 | (this.currentScriptCommand[5] & 255);
                                                            final int start = ((this.currentScriptCommand[2] & 128) != 0) ? -second : second;
                                                            final int end = ((this.currentScriptCommand[4] & 128) != 0) ? -first : first;
                                                            // Walks from start down to end + 1: first 2 and
                                                            // second 5 modify ids 5, 4 and 3.
                                                            for (int flagId = start; flagId > end; flagId--) {
                                                                modifyVariable(flagId, this.currentScriptCommand[1], value);
                                                            }
                                                            break;
                                                        }
                                                        // Single form: the same operand kinds, with the kind
                                                        // byte at 4 and its data from byte 5.
                                                        if ((this.currentScriptCommand[4] & 128) != 0) {
                                                            final int magnitude = (this.currentScriptCommand[5] & 120) << 8 | (this.currentScriptCommand[6] & 255);
                                                            value = ((this.currentScriptCommand[5] & 128) != 0) ? -magnitude : magnitude;
                                                        } else if ((this.currentScriptCommand[4] & 32) != 0) {
                                                            final int first = (this.currentScriptCommand[5] & 120) << 8 | (this.currentScriptCommand[6] & 255);
                                                            final int second = (this.currentScriptCommand[7] & 120) << 8 | (this.currentScriptCommand[8] & 255);
                                                            final int high = ((this.currentScriptCommand[5] & 128) != 0) ? -second : second;
                                                            final int low = ((this.currentScriptCommand[7] & 128) != 0) ? -first : first;
                                                            value = randomInt(Math.abs(high - low) + 1) + low;
                                                        } else if ((this.currentScriptCommand[4] & 16) != 0) {
                                                            value = GameView.variables[((this.currentScriptCommand[5] & 255) << 8 | (this.currentScriptCommand[6] & 255)) - 1];
                                                        } else if ((this.currentScriptCommand[4] & 8) != 0) {
                                                            final int pointer = GameView.variables[((this.currentScriptCommand[5] & 255) << 8 | (this.currentScriptCommand[6] & 255)) - 1];
                                                            if (pointer > 0 && pointer <= GameView.variables.length) {
                                                                value = GameView.variables[pointer - 1];
                                                            }
                                                        } else if ((this.currentScriptCommand[4] & 4) != 0) {
                                                            if ((this.currentScriptCommand[5] & 128) != 0) {
                                                                switch (this.currentScriptCommand[5] & 15) {
                                                                    case 1:
                                                                        value = this.currentScriptTarget.x >> 4;
                                                                        break;
                                                                    case 2:
                                                                        value = this.currentScriptTarget.y >> 4;
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            } else if ((this.currentScriptCommand[5] & 64) != 0) {
                                                                final int objectId = (this.currentScriptCommand[6] & 255) << 8 | (this.currentScriptCommand[7] & 255);
                                                                if (GameView.mapObjects[objectId] != null) {
                                                                    switch (this.currentScriptCommand[5] & 15) {
                                                                        case 1:
                                                                            value = GameView.mapObjects[objectId].x >> 4;
                                                                            break;
                                                                        case 2:
                                                                            value = GameView.mapObjects[objectId].y >> 4;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // Bit 0x01 of byte 1 names the target variable
                                                        // indirectly, through variables.
                                                        if ((this.currentScriptCommand[1] & 0x1) != 0) {
                                                            modifyVariable(GameView.variables[((this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255)) - 1], this.currentScriptCommand[1], value);
                                                            break;
                                                        }
                                                        modifyVariable((this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255), this.currentScriptCommand[1], value);
                                                        break;
                                                    }
                                                    // Byte 1 picks the test: 0x40 a story flag, 0x20 a
                                                    // variable comparison, 0x01 the cooldown, and 0 with
                                                    // byte 3 choosing a party, level or facing test.
                                                    // Because scriptPos is incremented after the jump, a
                                                    // target byte of 4 resumes at command 5.
                                                    case -56: {
                                                        // Conditional jump: skip to the target index stored in the last byte when the test fails.
                                                        if ((this.currentScriptCommand[1] & 64) != 0) {
                                                            final int flagId = (this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255);
                                                            // Bit 0 of byte 4 clear expects the flag set, set
                                                            // expects it clear; the jump happens when the flag
                                                            // disagrees.
                                                            final boolean expectSet = (this.currentScriptCommand[4] & 0x1) == 0;
                                                            // Flag id 752 is answered by soundEffectsOn instead
                                                            // of the flag bits.
                                                            if (flagId == 752 ? !GameView.soundEffectsOn
                                                                    : !(expectSet && (GameView.storyFlagBits[flagId / 8] >> flagId % 8 & 1) != 0
                                                                    || !expectSet && (GameView.storyFlagBits[flagId / 8] >> flagId % 8 & 1) == 0)) {
                                                                this.currentScriptTarget.scriptPos = (this.currentScriptCommand[this.currentScriptCommand.length - 1] & 255);
                                                                this.currentScriptTarget.scriptPos++;
                                                            }
                                                            break;
                                                        }
                                                        // In the variable comparison, byte 4 without bit 0
                                                        // is the compareVariable operator. With bit 0 set, the
                                                        // right-hand side is the variable named in bytes 5-6
                                                        // instead of the constant stored there.
                                                        if ((this.currentScriptCommand[1] & 32) != 0) {
                                                            if ((this.currentScriptCommand[4] & 0x1) != 0) {
                                                                if (!compareVariable((this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255), this.currentScriptCommand[4] & 0xFE, GameView.variables[((this.currentScriptCommand[5] & 255) << 8 | (this.currentScriptCommand[6] & 255)) - 1])) {
                                                                    this.currentScriptTarget.scriptPos = (this.currentScriptCommand[this.currentScriptCommand.length - 1] & 255);
                                                                    this.currentScriptTarget.scriptPos++;
                                                                }
                                                                break;
                                                            }
                                                            if (!compareVariable((this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255), this.currentScriptCommand[4] & 0xFE, (this.currentScriptCommand[5] & 255) << 8 | (this.currentScriptCommand[6] & 255))) {
                                                                this.currentScriptTarget.scriptPos = (this.currentScriptCommand[this.currentScriptCommand.length - 1] & 255);
                                                                this.currentScriptTarget.scriptPos++;
                                                            }
                                                            break;
                                                        }
                                                        if ((this.currentScriptCommand[1] & 1) != 0) {
                                                            // With byte 2 bit 7, the script jumps while the
                                                            // hero's cooldown is above 0.
                                                            if ((this.currentScriptCommand[2] & 128) != 0 && Hero.cooldown > 0) {
                                                                this.currentScriptTarget.scriptPos = (this.currentScriptCommand[this.currentScriptCommand.length - 1] & 255);
                                                                this.currentScriptTarget.scriptPos++;
                                                            }
                                                            break;
                                                        }
                                                        if ((this.currentScriptCommand[1] & 127) == 0) {
                                                            // Jumps when the character numbered by byte 2 is not
                                                            // in the party.
                                                            if ((this.currentScriptCommand[3] & 128) != 0) {
                                                                boolean found = false;
                                                                for (int i = 0; i < Hero.party.length; i++) {
                                                                    if (Hero.party[i] == Hero.characters[this.currentScriptCommand[2] & 255]) {
                                                                        found = true;
                                                                        break;
                                                                    }
                                                                }
                                                                if (!found) {
                                                                    this.currentScriptTarget.scriptPos = (this.currentScriptCommand[this.currentScriptCommand.length - 1] & 255);
                                                                    this.currentScriptTarget.scriptPos++;
                                                                }
                                                                break;
                                                            }
                                                            if ((this.currentScriptCommand[3] & 64) != 0) {
                                                                // Jumps when Hero.level is at most byte 4, so the
                                                                // script falls through only above that level.
                                                                if (Hero.level <= (this.currentScriptCommand[4] & 255)) {
                                                                    this.currentScriptTarget.scriptPos = (this.currentScriptCommand[this.currentScriptCommand.length - 1] & 255);
                                                                    this.currentScriptTarget.scriptPos++;
                                                                }
                                                                break;
                                                            }
                                                            if ((this.currentScriptCommand[3] & 0x2) != 0) {
                                                                // Facing test: player direction 1 needs byte 4 = 1,
                                                                // 4 needs 3, 8 needs 0 and 2 needs 2; a mismatch
                                                                // jumps.
                                                                if (GameView.player.direction == 1 && this.currentScriptCommand[4] != 1) {
                                                                    this.currentScriptTarget.scriptPos = (this.currentScriptCommand[this.currentScriptCommand.length - 1] & 255);
                                                                    this.currentScriptTarget.scriptPos++;
                                                                    break;
                                                                }
                                                                if (GameView.player.direction == 4 && this.currentScriptCommand[4] != 3) {
                                                                    this.currentScriptTarget.scriptPos = (this.currentScriptCommand[this.currentScriptCommand.length - 1] & 255);
                                                                    this.currentScriptTarget.scriptPos++;
                                                                    break;
                                                                }
                                                                if (GameView.player.direction == 8 && this.currentScriptCommand[4] != 0) {
                                                                    this.currentScriptTarget.scriptPos = (this.currentScriptCommand[this.currentScriptCommand.length - 1] & 255);
                                                                    this.currentScriptTarget.scriptPos++;
                                                                    break;
                                                                }
                                                                if (GameView.player.direction == 2 && this.currentScriptCommand[4] != 2) {
                                                                    this.currentScriptTarget.scriptPos = (this.currentScriptCommand[this.currentScriptCommand.length - 1] & 255);
                                                                    this.currentScriptTarget.scriptPos++;
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    // Opcode 0xF8 jumps unconditionally, resuming after
                                                    // the target index in the last byte.
                                                    case -8: {
                                                        this.currentScriptTarget.scriptPos = (this.currentScriptCommand[this.currentScriptCommand.length - 1] & 255);
                                                        this.currentScriptTarget.scriptPos++;
                                                        break;
                                                    }
                                                    case 1: {
                                                        // Waits for the player's step to end by undoing the
                                                        // fetch and yielding.
                                                        if (GameView.player.moving) {
                                                            this.scriptRunning = false;
                                                            this.currentScriptTarget.scriptPos--;
                                                            continue;
                                                        }
                                                        // Byte 2 is the tile column and byte 3 the foot row;
                                                        // player y is one row above the foot row that run's
                                                        // tile checks use.
                                                        GameView.player.x = this.currentScriptCommand[2] << 4;
                                                        GameView.player.y = this.currentScriptCommand[3] - 1 << 4;
                                                        // Byte 4 picks the facing: 1 gives up (8), 2 left
                                                        // (4), 3 down (2) and 4 right (1).
                                                        switch (this.currentScriptCommand[4]) {
                                                            case 1:
                                                                GameView.player.setDirection((byte) 8);
                                                                break;
                                                            case 2:
                                                                GameView.player.setDirection((byte) 4);
                                                                break;
                                                            case 3:
                                                                GameView.player.setDirection((byte) 2);
                                                                break;
                                                            case 4:
                                                                GameView.player.setDirection((byte) 1);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        // A different level stops all scripts and hands the
                                                        // move to the loader through loaderRequested; the
                                                        // position set above is where the player appears.
                                                        if (GameView.currentLevel != this.currentScriptCommand[1]) {
                                                            GameView.currentLevel = (short) (this.currentScriptCommand[1] & 255);
                                                            GameView.gameState = 8;
                                                            GameView.showBackdrop = false;
                                                            GameView.activeScripts.removeAllElements();
                                                            GameView.showBackdrop = false;
                                                            this.currentScriptTarget.scriptPos = 0;
                                                            this.scriptRunning = false;
                                                            this.currentScriptTarget = null;
                                                            GameView.loadProgress = 0;
                                                            GameView.loadMode = GameView.loadGame;
                                                            GameView.loaderRequested = true;
                                                            continue;
                                                        }
                                                        // On the same level the camera jumps and the whole
                                                        // cache is rebuilt.
                                                        setCamera(GameView.player.x, GameView.player.y);
                                                        renderTileCache();
                                                        this.scriptRunning = false;
                                                        break;
                                                    }
                                                    case 2: {
                                                        // Opcode 2 moves something: bit 0x01 the object at
                                                        // the mapObjects index in bytes 2-3, bit 0x02 the
                                                        // player, otherwise the script's own object. Bit
                                                        // 0x20 places directly in tiles, 0x04 moves
                                                        // relatively, else to an absolute tile.
                                                        if ((this.currentScriptCommand[1] & 0x1) != 0) {
                                                            final int objectId = (this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255);
                                                            if (GameView.mapObjects[objectId] != null) {
                                                                this.scriptRunning = false;
                                                                // A busy target makes the command wait for a later
                                                                // frame.
                                                                if (!GameView.mapObjects[objectId].isIdle()) {
                                                                    this.currentScriptTarget.scriptPos--;
                                                                    continue;
                                                                }
                                                                if ((this.currentScriptCommand[1] & 0x20) != 0) {
                                                                    GameView.mapObjects[objectId].setPosition((this.currentScriptCommand[5] & 255) << 4, (this.currentScriptCommand[6] & 255) << 4);
                                                                    GameView.needsRedraw = true;
                                                                    break;
                                                                }
                                                                if ((this.currentScriptCommand[1] & 0x4) != 0) {
                                                                    // Bits 6-7 and bit 0x08 of byte 1 go to moveBy
                                                                    // unchanged; bit 0x10 becomes bit 7 of the byte
                                                                    // passed with byte 4.
                                                                    GameView.mapObjects[objectId].moveBy(this.currentScriptCommand[5], this.currentScriptCommand[6], (this.currentScriptCommand[1] & 0xC0) >> 6, this.currentScriptTarget.speed, (byte) ((((this.currentScriptCommand[1] & 0x10) != 0) ? 128 : 0) | this.currentScriptCommand[4]), (this.currentScriptCommand[1] & 0x8) != 0);
                                                                    break;
                                                                }
                                                                GameView.mapObjects[objectId].moveTo(this.currentScriptCommand[5] & 255, this.currentScriptCommand[6] & 255, (this.currentScriptCommand[1] & 0xC0) >> 6, this.currentScriptTarget.speed, (byte) ((((this.currentScriptCommand[1] & 0x10) != 0) ? 128 : 0) | this.currentScriptCommand[4]), (this.currentScriptCommand[1] & 0x8) != 0);
                                                            }
                                                            break;
                                                        }
                                                        if ((this.currentScriptCommand[1] & 0x2) != 0) {
                                                            this.scriptRunning = false;
                                                            if (GameView.player.moving) {
                                                                this.currentScriptTarget.scriptPos--;
                                                                continue;
                                                            }
                                                            if ((this.currentScriptCommand[1] & 0x20) != 0) {
                                                                GameView.player.x = (this.currentScriptCommand[3] & 255) << 4;
                                                                GameView.player.y = (this.currentScriptCommand[4] & 255) << 4;
                                                                setCamera(GameView.player.x, GameView.player.y);
                                                                renderTileCache();
                                                                GameView.needsRedraw = true;
                                                                break;
                                                            }
                                                            if ((this.currentScriptCommand[1] & 0x4) != 0) {
                                                                // Relative player walks count from the foot tile, (y
                                                                // + 16) >> 4.
                                                                GameView.player.walkTo((GameView.player.x >> 4) + this.currentScriptCommand[3], (GameView.player.y + 16 >> 4) + this.currentScriptCommand[4], 0, this.currentScriptTarget.speed, (byte) ((((this.currentScriptCommand[1] & 0x10) != 0) ? 128 : 0) | this.currentScriptCommand[2]));
                                                                break;
                                                            }
                                                            GameView.player.walkTo(this.currentScriptCommand[3] & 255, this.currentScriptCommand[4] & 255, 0, this.currentScriptTarget.speed, (byte) ((((this.currentScriptCommand[1] & 0x10) != 0) ? 128 : 0) | this.currentScriptCommand[2]));
                                                            break;
                                                        }
                                                        this.scriptRunning = false;
                                                        if (!this.currentScriptTarget.isIdle()) {
                                                            this.currentScriptTarget.scriptPos--;
                                                            continue;
                                                        }
                                                        if ((this.currentScriptCommand[1] & 0x20) != 0) {
                                                            this.currentScriptTarget.setPosition((this.currentScriptCommand[3] & 255) << 4, (this.currentScriptCommand[4] & 255) << 4);
                                                            GameView.needsRedraw = true;
                                                            break;
                                                        }
                                                        if ((this.currentScriptCommand[1] & 0x4) != 0) {
                                                            this.currentScriptTarget.moveBy(this.currentScriptCommand[3], this.currentScriptCommand[4], (this.currentScriptCommand[1] & 0xC0) >> 6, this.currentScriptTarget.speed, (byte) ((((this.currentScriptCommand[1] & 0x10) != 0) ? 128 : 0) | this.currentScriptCommand[2]), (this.currentScriptCommand[1] & 0x8) != 0);
                                                            break;
                                                        }
                                                        this.currentScriptTarget.moveTo(this.currentScriptCommand[3] & 255, this.currentScriptCommand[4] & 255, (this.currentScriptCommand[1] & 0xC0) >> 6, this.currentScriptTarget.speed, (byte) ((((this.currentScriptCommand[1] & 0x10) != 0) ? 128 : 0) | this.currentScriptCommand[2]), (this.currentScriptCommand[1] & 0x8) != 0);
                                                        break;
                                                    }
                                                    case 3: {
                                                        this.scriptRunning = false;
                                                        // Opens a dialog from the VDEMDialog store; while
                                                        // another dialog is open the command waits.
                                                        if ((GameView.dialogState & 0x80) != 0) {
                                                            this.currentScriptTarget.scriptPos--;
                                                            continue;
                                                        }
                                                        final int dialogId = (this.currentScriptCommand[1] & 255) << 8 | (this.currentScriptCommand[2] & 255);
                                                        final MapObject speaker = this.currentScriptTarget;
                                                        GameView.dialogPos = 0;
                                                        // readRecord adds 1, so dialog id 0 is record 1, the
                                                        // first record loadStoryRecords wrote.
                                                        GameView.scriptDialogData = readRecord("VDEMDialog", dialogId);
                                                        GameView.dialogEnd = 0;
                                                        advanceDialog();
                                                        GameView.scriptDialogTarget = speaker;
                                                        if (speaker != null) {
                                                            // The speaking object stays inactive until
                                                            // advanceDialog reaches the end of the text and
                                                            // reactivates it.
                                                            GameView.scriptDialogTarget.setActive(false);
                                                        }
                                                        GameView.needsRedraw = true;
                                                        GameView.dialogState |= 0x80;
                                                        GameView.needsRedraw = true;
                                                        break;
                                                    }
                                                    case 5: {
                                                        // Bit 0 of byte 1 locks or unlocks player input.
                                                        Hero.setInputLocked((this.currentScriptCommand[1] & 0x1) == 0x1);
                                                        break;
                                                    }
                                                    // Command 8 with bit 0 set: 0x02 turns
                                                    // waitForScripts on, 0x04 turns it off, and
                                                    // otherwise this object is locked. Without bit 0,
                                                    // bits 1-7 of byte 1 are the new state number.
                                                    case 8: {
                                                        if ((this.currentScriptCommand[1] & 0x1) != 0) {
                                                            if ((this.currentScriptCommand[1] & 0x2) != 0) {
                                                                // While waitForScripts is true, the player cannot
                                                                // start a step as long as any script is active; see
                                                                // the movement code further down.
                                                                GameView.waitForScripts = true;
                                                            } else if ((this.currentScriptCommand[1] & 0x4) != 0) {
                                                                GameView.waitForScripts = false;
                                                            } else {
                                                                this.currentScriptTarget.locked = true;
                                                            }
                                                        } else {
                                                            // Byte 1 = 6 selects state 3.
                                                            this.currentScriptTarget.setState(this.currentScriptCommand[1] >> 1 & 127);
                                                        }
                                                        this.scriptRunning = false;
                                                        break;
                                                    }
                                                    case 12: {
                                                        // Byte 2 bit 7 ends this frame's script run and
                                                        // redraws.
                                                        if ((this.currentScriptCommand[2] & 128) != 0) {
                                                            this.scriptRunning = false;
                                                            GameView.needsRedraw = true;
                                                        }
                                                        if ((this.currentScriptCommand[1] & 128) != 0) {
                                                        }
                                                        break;
                                                    }
                                                    case 13: {
                                                        this.currentScriptTarget.setAnimation((byte) (this.currentScriptCommand[1] >> 1 & 127), this.currentScriptCommand[2] & 255, (this.currentScriptCommand[1] & 0x1) != 0);
                                                        this.scriptRunning = false;
                                                        GameView.needsRedraw = true;
                                                        break;
                                                    }
                                                    case 17: {
                                                        // The amount is 22 bits: bits 0-5 of byte 1, then
                                                        // bytes 2 and 3. Bit 7 adds it, otherwise it is
                                                        // subtracted; bytes 0x80, 0x01, 0x2C add 300. Bit 6
                                                        // also yields for a redraw.
                                                        if ((this.currentScriptCommand[1] & 128) != 0) {
                                                            Hero.addMoney((this.currentScriptCommand[1] & 63) << 16 | (this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255));
                                                        } else {
                                                            Hero.addMoney(-((this.currentScriptCommand[1] & 63) << 16 | (this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[3] & 255)));
                                                        }
                                                        if ((this.currentScriptCommand[1] & 64) != 0) {
                                                            this.scriptRunning = false;
                                                            GameView.needsRedraw = true;
                                                        }
                                                        break;
                                                    }
                                                    case 20: {
                                                        // Bit 7 of byte 1 adds character byte 2 to the
                                                        // party; otherwise the character leaves it.
                                                        if ((this.currentScriptCommand[1] & 128) != 0) {
                                                            Hero.joinParty(this.currentScriptCommand[2] & 255);
                                                            break;
                                                        }
                                                        Hero.leaveParty(this.currentScriptCommand[2] & 255);
                                                        break;
                                                    }
                                                    case 21: {
                                                        // Switches the controlled character: the new one
                                                        // joins the party and takes the old one's place,
                                                        // position and facing in the sprite list.
                                                        Hero.joinParty(this.currentScriptCommand[1] & 255);
                                                        final int oldX = GameView.player.x;
                                                        final int oldY = GameView.player.y;
                                                        final byte oldDirection = GameView.player.direction;
                                                        removeObject(GameView.player);
                                                        (GameView.player = Hero.characters[this.currentScriptCommand[1] & 255]).x = oldX;
                                                        GameView.player.y = oldY;
                                                        // direction becomes -1 first so setDirection
                                                        // receives a value unlike the stored one.
                                                        GameView.player.direction = -1;
                                                        GameView.player.setDirection(oldDirection);
                                                        GameView.player.resetAnimation();
                                                        GameView.player.placeOnMap();
                                                        insertSortedObject(GameView.player);
                                                        GameView.needsRedraw = true;
                                                        this.scriptRunning = false;
                                                        break;
                                                    }
                                                    case 22: {
                                                        break;
                                                    }
                                                    case 23: {
                                                        // Byte 1 picks the effect type. With byte 2 bit 0,
                                                        // bytes 3-4 choose the origin: 0 the script's own
                                                        // object, 1 the player, n above 1 the map object at
                                                        // index n - 2; otherwise bytes 3 and 4 name a tile
                                                        // and the effect starts at its center.
                                                        GameView.currentEffectType = Effect.effectTypes[this.currentScriptCommand[1] & 255];
                                                        if ((this.currentScriptCommand[2] & 0x1) != 0) {
                                                            if (((this.currentScriptCommand[3] & 255) << 8 | (this.currentScriptCommand[4] & 255)) == 0) {
                                                                // Effects start 8 pixels into the object, and 8
                                                                // pixels lower for objects that are not tall.
                                                                GameView.effects.addElement(GameView.currentEffectType.spawn(this.currentScriptTarget.x + 8, this.currentScriptTarget.y + (this.currentScriptTarget.tall ? 0 : 8)));
                                                                break;
                                                            }
                                                            if (((this.currentScriptCommand[3] & 255) << 8 | (this.currentScriptCommand[4] & 255)) == 1) {
                                                                GameView.effects.addElement(GameView.currentEffectType.spawn(GameView.player.x + 8, GameView.player.y + 24));
                                                                break;
                                                            }
                                                            GameView.effects.addElement(GameView.currentEffectType.spawn(GameView.mapObjects[((this.currentScriptCommand[3] & 255) << 8 | (this.currentScriptCommand[4] & 255)) - 2].x + 8, GameView.mapObjects[((this.currentScriptCommand[3] & 255) << 8 | (this.currentScriptCommand[4] & 255)) - 2].y + (GameView.mapObjects[((this.currentScriptCommand[3] & 255) << 8 | (this.currentScriptCommand[4] & 255)) - 2].tall ? 0 : 8)));
                                                            break;
                                                        }
                                                        GameView.effects.addElement(GameView.currentEffectType.spawn(((this.currentScriptCommand[3] & 255) << 4) + 8, ((this.currentScriptCommand[4] & 255) << 4) + 8));
                                                        break;
                                                    }
                                                    case 25: {
                                                        break;
                                                    }
                                                    case 26: {
                                                        // This uses the same layout loadCharacters writes:
                                                        // level in bits 16-23, then byte 2 in bits 8-15 and
                                                        // byte 1 in bits 0-7.
                                                        GameView.storedPlace = (GameView.currentLevel & 255) << 16 | (this.currentScriptCommand[2] & 255) << 8 | (this.currentScriptCommand[1] & 255);
                                                        break;
                                                    }
                                                    // Command 27 with 0x80 plays track bits 0-4 and pins
                                                    // it in currentMusicId, so playMusicForLevel leaves it
                                                    // alone. 0x40 stops the music. Anything else unpins
                                                    // the track and plays the level's music.
                                                    case 27: {
                                                        if ((this.currentScriptCommand[1] & 128) != 0) {
                                                            playTrack(this.currentScriptCommand[1] & 31, false);
                                                            GameView.currentMusicId = (this.currentScriptCommand[1] & 31);
                                                            break;
                                                        }
                                                        if ((this.currentScriptCommand[1] & 64) != 0) {
                                                            GameView.currentMusicId = -1;
                                                            stopMusic();
                                                            break;
                                                        }
                                                        GameView.currentMusicId = -1;
                                                        playMusicForLevel(GameView.currentLevel);
                                                        break;
                                                    }
                                                    case 28: {
                                                        this.currentScriptTarget.setDirection(GameView.player.direction);
                                                        break;
                                                    }
                                                    case 29: {
                                                        if ((this.currentScriptCommand[1] & 128) != 0) {
                                                            // The index is bits 0-1 of byte 1 times 4 plus byte
                                                            // 2: byte 1 = 0x81 and byte 2 = 2 set ability 6 to
                                                            // 100, while bit 7 clear sets a status instead.
                                                            Hero.setAbility((this.currentScriptCommand[1] & 0x3) << 2 | (this.currentScriptCommand[2] & 255), 100);
                                                            break;
                                                        }
                                                        Hero.setStatus((this.currentScriptCommand[1] & 0x3) << 2 | (this.currentScriptCommand[2] & 255), 100);
                                                        break;
                                                    }
                                                    case 30: {
                                                        if ((this.currentScriptCommand[1] & 128) != 0) {
                                                            // Same index rule, setting the ability or status to
                                                            // 0.
                                                            Hero.setAbility((this.currentScriptCommand[1] & 0x3) << 2 | (this.currentScriptCommand[2] & 255), 0);
                                                            break;
                                                        }
                                                        Hero.setStatus((this.currentScriptCommand[1] & 0x3) << 2 | (this.currentScriptCommand[2] & 255), 0);
                                                        break;
                                                    }
                                                    case 32: {
                                                        // Final score and the encoded result code shown on the end screen.
                                                        final short storyValue = GameView.variables[45];
                                                        // 31 frames a second and 60 seconds a minute: 186000
                                                        // frames make 100 minutes.
                                                        final long minutes = GameView.frameCounter / 31L / 60L;
                                                        // Money plus 1000 minus minutes, cut to 16 bits:
                                                        // money 500 after 100 minutes scores 1400.
                                                        GameView.score = (short) (Hero.money + (1000L - minutes));
                                                        // Bit 39 is random, so one result has two possible
                                                        // codes. Score nibbles sit at bits 0, 10, 20 and 31,
                                                        // and bits of variable 46 (variables[45]) sit at 8,
                                                        // 18, 24 and 29, with constant bits in between.
                                                        final long code = (long) randomInt(2) << 39 | 0x6000000000L
                                                                | (long) (GameView.score >> 12 & 0xf) << 31
                                                                | (long) (storyValue >> 8 & 3) << 29 | 0x10000000L
                                                                | (storyValue >> 4 & 0xf) << 24 | (GameView.score >> 8 & 0xf) << 20
                                                                | (storyValue >> 2 & 3) << 18 | 0x34000L
                                                                | (GameView.score >> 4 & 0xf) << 10 | (storyValue & 3) << 8 | 0x10L
                                                                | GameView.score & 0xf;
                                                        GameView.scrollText = "";
                                                        // Eight 5-bit groups from bits 35-39 down to bits
                                                        // 0-4 each become a character, with a hyphen after
                                                        // the fourth. Values 0-25 take table positions 1-26
                                                        // and values 26-31 take positions 30-35.
                                                        for (GameView.loopCounter = 35; GameView.loopCounter >= 0; GameView.loopCounter -= 5) {
                                                            if ((code >> GameView.loopCounter & 0x1fL) + 1L > 26L) {
                                                                GameView.scrollText = new StringBuffer().append(GameView.scrollText).append(" ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e".charAt((int) ((code >> GameView.loopCounter & 0x1fL) + 4L))).toString();
                                                            } else {
                                                                GameView.scrollText = new StringBuffer().append(GameView.scrollText).append(" ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e".charAt((int) ((code >> GameView.loopCounter & 0x1fL) + 1L))).toString();
                                                            }
                                                            if (GameView.loopCounter == 20) {
                                                                GameView.scrollText = new StringBuffer().append(GameView.scrollText).append("-").toString();
                                                            }
                                                        }
                                                        // Switches to the end screen, which keeps animating
                                                        // particles over the scene.
                                                        GameView.gameState = 16;
                                                        GameView.needsRedraw = true;
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                                // Running past the last command ends the script,
                                                // unqueues the object and lets it refresh its state.
                                                if (this.currentScriptTarget.scriptPos > this.scriptCommands.length - 1) {
                                                    this.currentScriptTarget.scriptPos = 0;
                                                    GameView.activeScripts.removeElement(this.currentScriptTarget);
                                                    this.scriptRunning = false;
                                                    this.currentScriptTarget.refreshState();
                                                    this.currentScriptTarget = null;
                                                }
                                            }
                                        }
                                    }
                                    if (GameView.gameState != 8) {
                                        // Hero.cooldown drops by one each frame and stops at 0.
                                        if (Hero.cooldown >= 0) {
                                            if (--Hero.cooldown < 0) {
                                                Hero.cooldown = 0;
                                            }
                                            GameView.needsRedraw = true;
                                        }
                                        // A moving player continues its step; a new step starts
                                        // only with no dialog and, when waitForScripts is on, no
                                        // active scripts.
                                        if (GameView.player.moving) {
                                            GameView.player.updateMovement();
                                        } else if (GameView.dialogState == 0 && (!GameView.waitForScripts || GameView.activeScripts.isEmpty())) {
                                            final Hero hero = GameView.player;
                                            // Steps begin only on a tile boundary. Keys are tested
                                            // left, right, up, down, so only one direction applies
                                            // per frame.
                                            if ((hero.x & 0xF) == 0 && (hero.y & 0xF) == 0) {
                                                if ((GameView.keyMask & 0x4) != 0) {
                                                    // If the walk starts and the tested tile holds a
                                                    // floor object whose triggerFlags has 0x02, its
                                                    // index waits in pendingStepTrigger until the step
                                                    // ends.
                                                    if (hero.walkLeft() && (GameView.objectMap[(hero.x >> 4) + 1][(hero.y >> 4) + 1] & 0xFF0000) != 0 && (GameView.mapObjects[(GameView.objectMap[(hero.x >> 4) + 1][(hero.y >> 4) + 1] >> 16 & 0xFF) - 1].triggerFlags & 0x2) != 0) {
                                                        GameView.pendingStepTrigger = (GameView.objectMap[(hero.x >> 4) + 1][(hero.y >> 4) + 1] >> 16 & 0xFF) - 1;
                                                    }
                                                } else if ((GameView.keyMask & 0x8) != 0) {
                                                    if (hero.walkRight() && (GameView.objectMap[hero.x >> 4][(hero.y >> 4) + 1] & 0xFF0000) != 0 && (GameView.mapObjects[(GameView.objectMap[hero.x >> 4][(hero.y >> 4) + 1] >> 16 & 0xFF) - 1].triggerFlags & 0x2) != 0) {
                                                        GameView.pendingStepTrigger = (GameView.objectMap[hero.x >> 4][(hero.y >> 4) + 1] >> 16 & 0xFF) - 1;
                                                    }
                                                } else if ((GameView.keyMask & 0x1) != 0) {
                                                    if (hero.walkUp() && (GameView.objectMap[hero.x >> 4][(hero.y >> 4) + 2] & 0xFF0000) != 0 && (GameView.mapObjects[(GameView.objectMap[hero.x >> 4][(hero.y >> 4) + 2] >> 16 & 0xFF) - 1].triggerFlags & 0x2) != 0) {
                                                        GameView.pendingStepTrigger = (GameView.objectMap[hero.x >> 4][(hero.y >> 4) + 2] >> 16 & 0xFF) - 1;
                                                    }
                                                } else if ((GameView.keyMask & 0x2) != 0 && hero.walkDown()
                                                        && (GameView.objectMap[hero.x >> 4][(hero.y >> 4) + 1] & 0xFF0000) != 0
                                                        && (GameView.mapObjects[(GameView.objectMap[hero.x >> 4][(hero.y >> 4) + 1] >> 16 & 0xFF) - 1].triggerFlags & 0x2) != 0) {
                                                    GameView.pendingStepTrigger = (GameView.objectMap[hero.x >> 4][(hero.y >> 4) + 1] >> 16 & 0xFF) - 1;
                                                }
                                            } else {
                                                // Off the grid the player keeps stepping, and
                                                // arrival on a boundary fires the pending trigger
                                                // and any floor object with bit 0x10 under the feet.
                                                hero.step();
                                                GameView.loopX = hero.x;
                                                GameView.loopY = hero.y;
                                                // Directions 2 and 8 move vertically and 1 and 4
                                                // horizontally, so only the moving axis has to be
                                                // aligned.
                                                if (((hero.direction & 0xA) != 0 && (GameView.loopY & 0xF) == 0) || ((hero.direction & 0x5) != 0 && (GameView.loopX & 0xF) == 0)) {
                                                    if (GameView.pendingStepTrigger > -1) {
                                                        queueScript(GameView.mapObjects[GameView.pendingStepTrigger]);
                                                        GameView.pendingStepTrigger = -1;
                                                    }
                                                    GameView.loopX >>= 4;
                                                    GameView.loopY >>= 4;
                                                    if ((GameView.objectMap[GameView.loopX][GameView.loopY + 1] & 0xFF0000) != 0 && (GameView.mapObjects[(GameView.objectMap[GameView.loopX][GameView.loopY + 1] >> 16 & 0xFF) - 1].triggerFlags & 0x10) != 0) {
                                                        queueScript(GameView.mapObjects[(GameView.objectMap[GameView.loopX][GameView.loopY + 1] >> 16 & 0xFF) - 1]);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (GameView.gameState == 4 && (GameView.needsRedraw || GameView.scriptWaiting || !GameView.effects.isEmpty())) {
                                    // needsSort asks for levelObjects to be re-sorted by depth
                                    // before this draw.
                                    if (GameView.needsSort) {
                                        GameView.needsSort = false;
                                        sortObjects();
                                    }
                                    renderFrame();
                                    this.flushGraphics();
                                    GameView.needsRedraw = false;
                                }
                            } else if ((GameView.dialogState & 0x80) != 0) {
                                // While a dialog is open, map objects only animate and the scene
                                // redraws when needed.
                                for (GameView.loopIndex = GameView.mapObjects.length - 1; GameView.loopIndex != -1; GameView.loopIndex--) {
                                    if (GameView.mapObjects[GameView.loopIndex] != null) {
                                        GameView.mapObjects[GameView.loopIndex].animate();
                                    }
                                }
                                if (GameView.needsRedraw) {
                                    renderFrame();
                                    GameView.needsRedraw = false;
                                    this.flushGraphics();
                                }
                            }
                            // On death the game returns through loadSavedGame with the current
                            // saveSlot and sets deathReload.
                            if (Hero.dead) {
                                // Level and tileset are forgotten so the save reload rebuilds
                                // both.
                                GameView.deathReload = true;
                                GameView.currentLevel = -1;
                                GameView.currentTileSetId = -1;
                                GameView.activeScripts.removeAllElements();
                                this.loadSavedGame(GameView.saveSlot);
                            }
                            break;
                        }
                        case 8: {
                            // The loading icon flips every 4 frames, about 8 times a second.
                            if ((GameView.frameCounter & 0x3L) == 0L) {
                                GameView.blinkPhase = (byte) (++GameView.blinkPhase & 0x1);
                                GameView.needsRedraw = true;
                            }
                            if (GameView.needsRedraw) {
                                GameView.needsRedraw = false;
                                final Graphics graphics = this.screenGraphics;
                                graphics.setClip(0, 0, 208, 320);
                                if (GameView.showBackdrop) {
                                    drawBackground(graphics, 104, 160);
                                }
                                GameView.loopY = 155;
                                // 6553600 is 100 << 16: a maximum of 100 in the high half and
                                // loadProgress in the low half, as drawLoadingBar expects.
                                drawLoadingBar(graphics, 10, GameView.loopY, true, 6553600 | (GameView.loadProgress & 65535), false, false, false, 0, 188);
                                graphics.setClip(0, 0, 208, 320);
                                // blinkPhase picks one of two icon frames, 16 pixels apart in
                                // sys.png.
                                graphics.drawRegion(GameView.uiImage, 160 + (GameView.blinkPhase << 4), 90, 16, 14, 0, 10, GameView.loopY, 20);
                                this.flushGraphics();
                            }
                            break;
                        }
                        case 16: {
                            // Keeps up to 8 effects alive, adding at most one per frame.
                            spawnParticles();
                            for (GameView.loopIndex = GameView.mapObjects.length - 1; GameView.loopIndex != -1; GameView.loopIndex--) {
                                this.currentMapObjectRef = GameView.mapObjects[GameView.loopIndex];
                                if (this.currentMapObjectRef != null) {
                                    this.currentMapObjectRef.update();
                                }
                            }
                            if (!GameView.effects.isEmpty()) {
                                for (this.drawLoopIndex = GameView.effects.size() - 1; this.drawLoopIndex != -1; this.drawLoopIndex--) {
                                    if (!((Effect) GameView.effects.elementAt(this.drawLoopIndex)).update()) {
                                        GameView.effects.removeElementAt(this.drawLoopIndex);
                                    }
                                    GameView.needsRedraw = true;
                                }
                            }
                            if (GameView.needsRedraw) {
                                GameView.needsRedraw = false;
                                renderFrame();
                                final Graphics graphics = this.screenGraphics;
                                drawFrame(graphics, 40, 124, 128, 72, 1);
                                drawEncodedText(graphics, GameView.endTexts[0], 208 - measureText(GameView.endTexts[0]) >> 1, 128);
                                // Score label per language index, in drawLanguageMenu's order.
                                if (GameView.language == 0) {
                                    drawString(graphics, new StringBuffer().append("Punkte:").append(GameView.score).toString(), 208 - measureString(new StringBuffer().append("Punkte:").append(GameView.score).toString()) >> 1, 144, 20);
                                } else if (GameView.language == 1) {
                                    drawString(graphics, new StringBuffer().append("Score:").append(GameView.score).toString(), 208 - measureString(new StringBuffer().append("Score:").append(GameView.score).toString()) >> 1, 144, 20);
                                } else if (GameView.language == 2) {
                                    drawString(graphics, new StringBuffer().append("Punteggio:").append(GameView.score).toString(), 208 - measureString(new StringBuffer().append("Punteggio:").append(GameView.score).toString()) >> 1, 144, 20);
                                } else if (GameView.language == 3) {
                                    drawString(graphics, new StringBuffer().append("Puntuaci\u00f3n:").append(GameView.score).toString(), 208 - measureString(new StringBuffer().append("Puntuaci\u00f3n:").append(GameView.score).toString()) >> 1, 144, 20);
                                } else if (GameView.language == 4) {
                                    drawString(graphics, new StringBuffer().append("Points:").append(GameView.score).toString(), 208 - measureString(new StringBuffer().append("Points:").append(GameView.score).toString()) >> 1, 144, 20);
                                }
                                drawEncodedText(graphics, GameView.endTexts[1], 208 - measureText(GameView.endTexts[1]) >> 1, 160);
                                drawString(graphics, GameView.scrollText, 208 - measureString(GameView.scrollText) >> 1, 176, 20);
                                this.flushGraphics();
                            }
                            break;
                        }
                        case 32: {
                            // Language choice: left and right cycle five languages; fire keeps the
                            // choice and moves on to the music prompt with index 1 preselected.
                            if ((GameView.keyMask & 15) != 0 && GameView.frameCounter - GameView.lastInputTime > GameView.inputRepeatDelay) {
                                if ((GameView.keyMask & 8) != 0) {
                                    GameView.lastInputTime = GameView.frameCounter;
                                    GameView.menuIndex = (byte) (++GameView.menuIndex % 5);
                                    GameView.needsRedraw = true;
                                } else if ((GameView.keyMask & 0x4) != 0) {
                                    GameView.lastInputTime = GameView.frameCounter;
                                    GameView.menuIndex = (byte) ((GameView.menuIndex += 4) % 5);
                                    GameView.needsRedraw = true;
                                }
                            } else if ((GameView.keyMask & 16) != 0 && GameView.frameCounter - GameView.lastInputTime > GameView.inputRepeatDelay) {
                                GameView.keyMask &= -17;
                                GameView.lastInputTime = GameView.frameCounter;
                                GameView.language = GameView.menuIndex;
                                GameView.menuIndex = 1;
                                GameView.gameState = 64;
                                GameView.needsRedraw = true;
                            }
                            if (GameView.needsRedraw) {
                                GameView.needsRedraw = false;
                                drawOptionsMenuScreen();
                                this.flushGraphics();
                            }
                            break;
                        }
                        case 64: {
                            if (GameView.needsRedraw) {
                                GameView.needsRedraw = false;
                                drawOptionsMenuScreen();
                                this.flushGraphics();
                            }
                            break;
                        }
                        case 128: {
                            // Each image stays until fire or for 62 frames, about two seconds. The
                            // first (menuIndex 0) is drawn on white and loads h.png next; the
                            // second is drawn on black, then t.png is loaded and the title loader
                            // starts.
                            if ((GameView.keyMask & 16) != 0 || GameView.frameCounter - GameView.lastInputTime > 62L) {
                                GameView.keyMask &= -17;
                                if (GameView.menuIndex == 0) {
                                    try {
                                        GameView.fadeImage = null;
                                        GameView.fadeImage = Image.createImage("/h.png");
                                    } catch (IOException ex2) {
                                    }
                                    GameView.menuIndex = 1;
                                    GameView.lastInputTime = GameView.frameCounter;
                                    GameView.needsRedraw = true;
                                } else {
                                    try {
                                        GameView.fadeImage = null;
                                        GameView.fadeImage = Image.createImage("/t.png");
                                    } catch (IOException ex3) {
                                    }
                                    GameView.menuIndex = 0;
                                    GameView.loadProgress = 0;
                                    GameView.showBackdrop = true;
                                    GameView.gameState = 8;
                                    GameView.loadMode = GameView.loadTitle;
                                    new Thread(GameView.loader).start();
                                }
                            }
                            if (GameView.needsRedraw) {
                                GameView.needsRedraw = false;
                                this.screenGraphics.setClip(0, 0, 208, 320);
                                if (GameView.menuIndex == 0) {
                                    this.screenGraphics.setColor(16777215);
                                } else {
                                    this.screenGraphics.setColor(0);
                                }
                                this.screenGraphics.fillRect(0, 0, 208, 320);
                                this.screenGraphics.drawImage(GameView.fadeImage, 104, 160, 3);
                                this.flushGraphics();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                this.frameElapsed = System.currentTimeMillis() - this.frameStartTime;
                if (this.frameElapsed < 32L) {
                    synchronized (this) {
                        this.wait(32L - this.frameElapsed);
                    }
                } else {
                    // A late frame yields instead of waiting, so other threads such as the loader
                    // still get time.
                    Thread.yield();
                }
            }
        } catch (InterruptedException ex4) {
        }
    }

    /*
     * Particle and script system
     */

    protected static void queueScript(final MapObject object) {
        // Adds an object once and ignores objects without a script; the script continues from the
        // object's scriptPos on the next play frame.
        if (GameView.activeScripts.indexOf(object) <= -1 && object.getScript() != null) {
            GameView.activeScripts.addElement(object);
        }
    }

    private static void modifyVariable(int id, final int op, final int value) {
        // Ids are 1-based. The highest op bit wins: 0x40 assigns, 0x20 divides, 0x10 multiplies,
        // 0x08 subtracts, 0x04 adds, and none takes the remainder. Results are cut to 16 bits.
        --id;
        if ((op & 0x40) != 0) {
            GameView.variables[id] = (short) value;
        } else if ((op & 0x20) != 0) {
            GameView.variables[id] /= (short) value;
        } else if ((op & 0x10) != 0) {
            GameView.variables[id] *= (short) value;
        } else if ((op & 0x8) != 0) {
            GameView.variables[id] -= (short) value;
        } else if ((op & 0x4) != 0) {
            GameView.variables[id] += (short) value;
        } else {
            GameView.variables[id] %= (short) value;
        }
        // Map object states can depend on variables and flags, so every change re-evaluates them.
        refreshObjects();
    }

    protected static final int randomInt(final int bound) {
        final int nextInt;
        // Folds a negative random int to positive before %, giving 0 to bound - 1 for a bound
        // above 0.
        if ((nextInt = GameView.random.nextInt()) < 0) {
            return -nextInt % bound;
        }
        return nextInt % bound;
    }

    private static final void spawnParticles() {
        // The loop runs once when fewer than 8 effects exist and not at all otherwise, since it
        // stops at count + 1; each spawn is effect type 10 at a random point of the visible area
        // in map coordinates.
        final int count;
        for (int i = count = ((GameView.effects != null) ? GameView.effects.size() : 0); i < 8 && i < count + 1; ++i) {
            GameView.currentEffectType = Effect.effectTypes[10];
            GameView.effects.addElement(GameView.currentEffectType.spawn(-GameView.viewOffsetX + randomInt(208), -GameView.viewOffsetY + randomInt(320)));
        }
    }

    /**
     * Returns to the title through the loader and empties inventory and equipment. showBackdrop
     * makes the loading screen draw the background.
     */
    private static void returnToTitle() {
        GameView.gameState = 8;
        // Running scripts and the level are dropped so the next game loads everything again.
        GameView.activeScripts.removeAllElements();
        GameView.currentLevel = -1;
        GameView.currentTileSetId = -1;
        Hero.inventory.removeAllElements();
        Hero.equipment.removeAllElements();
        GameView.loadProgress = 0;
        GameView.showBackdrop = true;
        GameView.loadMode = GameView.loadTitle;
        new Thread(GameView.loader).start();
        GameView.needsRedraw = true;
    }

    private static void toggleStoryFlag(final int id) {
        // Flag id n is bit n % 8 of byte n / 8; each change refreshes all map objects.
        GameView.storyFlagBits[id / 8] ^= 1 << id % 8;
        refreshObjects();
    }

    private static void setStoryFlag(final int id) {
        GameView.storyFlagBits[id / 8] |= 1 << id % 8;
        refreshObjects();
    }

    private static void clearStoryFlag(final int id) {
        GameView.storyFlagBits[id / 8] &= ~(1 << id % 8);
        refreshObjects();
    }

    private static void refreshObjects() {
        // Runs refreshState on every present map object.
        for (int i = GameView.mapObjects.length - 1; i != -1; --i) {
            if (GameView.mapObjects[i] != null) {
                GameView.mapObjects[i].refreshState();
            }
        }
    }

    private static boolean compareVariable(int id, final int op, final int value) {
        // 1-based id with the variable on the left. Operators: 8 <=, 16 >=, 32 <, 64 >, 128 ==,
        // anything else !=.
        --id;
        switch (op) {
            case 8: {
                return GameView.variables[id] <= value;
            }
            case 16: {
                return GameView.variables[id] >= value;
            }
            case 32: {
                return GameView.variables[id] < value;
            }
            case 64: {
                return GameView.variables[id] > value;
            }
            case 128: {
                return GameView.variables[id] == value;
            }
            default: {
                return GameView.variables[id] != value;
            }
        }
    }

    /*
     * Audio management
     */

    private static void playMusic(final int trackId) {
        // The track id is recorded first so resumeMusic can restart it, and becomes -1 on failure.
        // Tracks are MIDI resources named by their number, looped forever with the current mute
        // state and volume.
        GameView.musicTrackId = trackId;
        try {
            final InputStream resourceAsStream = VD.instance.getClass().getResourceAsStream(new StringBuffer().append(trackId).append(".mid").toString());
            (GameView.musicPlayer = Manager.createPlayer(resourceAsStream, "audio/midi")).realize();
            ((VolumeControl) GameView.musicPlayer.getControl("VolumeControl")).setMute(GameView.musicMuted);
            ((VolumeControl) GameView.musicPlayer.getControl("VolumeControl")).setLevel(GameView.musicVolume);
            GameView.musicPlayer.setLoopCount(-1);
            GameView.musicPlayer.start();
            try {
                Thread.sleep(250L);
            } catch (Exception ex) {
            }
        } catch (Exception ex2) {
            GameView.musicTrackId = -1;
            new StringBuffer().append("Player konnte nicht erstellt werden: ").append(ex2.toString()).toString();
        } finally {
            System.gc();
        }
    }

    protected static void resumeMusic() {
        // Restarts the remembered track from its beginning unless muted or nothing was playing.
        if (GameView.musicMuted || GameView.musicTrackId < 0) {
            return;
        }
        final int musicTrackId = GameView.musicTrackId;
        if (GameView.musicPlayer != null) {
            stopMusic();
        }
        playMusic(musicTrackId);
    }

    protected static void playTrack(final int trackId, final boolean immediate) {
        // Nothing happens when the track is already playing. While muted only the id is kept, so a
        // later resumeMusic plays it.
        if (GameView.musicTrackId == trackId && GameView.musicPlayer != null) {
            return;
        }
        if (immediate) {
            // immediate also stores the id in pendingMusicId, which saves keep.
            GameView.pendingMusicId = trackId;
        }
        if (GameView.musicMuted) {
            GameView.musicTrackId = trackId;
            return;
        }
        if (GameView.musicPlayer != null) {
            stopMusic();
        }
        playMusic(trackId);
    }

    protected static void stopMusic() {
        // The track id is cleared even without a player, so a later resumeMusic does nothing.
        GameView.musicTrackId = -1;
        if (GameView.musicPlayer != null) {
            try {
                GameView.musicPlayer.stop();
                GameView.musicPlayer.close();
                try {
                    Thread.sleep(250L);
                } catch (Exception ex) {
                }
            } catch (MediaException ex2) {
                new StringBuffer().append("Player konnte nicht gestopt werden: ").append(ex2.toString()).toString();
            } finally {
                // The player is dropped whether or not stopping and closing succeeded.
                GameView.musicPlayer = null;
                System.gc();
            }
        }
    }

    private static void setMusicVolume(final int volume) {
        // Clamps to 0-120 and mutes at 0. Without a player, a volume above 0 restarts the
        // remembered track through resumeMusic.
        GameView.musicVolume = volume;
        if (GameView.musicVolume < 0) {
            GameView.musicVolume = 0;
        }
        if (GameView.musicVolume > 120) {
            GameView.musicVolume = 120;
        }
        GameView.musicMuted = (GameView.musicVolume <= 0);
        if (GameView.musicPlayer != null) {
            ((VolumeControl) GameView.musicPlayer.getControl("VolumeControl")).setMute(GameView.musicMuted);
            ((VolumeControl) GameView.musicPlayer.getControl("VolumeControl")).setLevel(GameView.musicVolume);
        } else if (!GameView.musicMuted) {
            resumeMusic();
        }
    }

    protected static void playMusicForLevel(final int level) {
        // A track pinned by script command 27 overrides the level's music.
        if (GameView.currentMusicId >= 0) {
            return;
        }
        // Levels 0-14 and 49 use track 0, 15-25 and 48 track 1, 26-36 and 50 track 2, 37-47 track
        // 3; other levels leave the music unchanged.
        if ((level >= 0 && level <= 14) || level == 49) {
            playTrack(0, true);
        }
        if ((level >= 15 && level <= 25) || level == 48) {
            playTrack(1, true);
        }
        if ((level >= 26 && level <= 36) || level == 50) {
            playTrack(2, true);
        }
        if (level >= 37 && level <= 47) {
            playTrack(3, true);
        }
    }

    /*
     * Resource loading
     */

    private static void loadResource(final String path) {
        // Reads a whole resource into loadedData, sized by available(), for the parser that
        // follows.
        GameView.resourceStream = new DataInputStream(VD.instance.getClass().getResourceAsStream(path));
        try {
            GameView.loadedData = new byte[GameView.resourceStream.available()];
            GameView.resourceStream.read(GameView.loadedData);
            GameView.resourceStream.close();
        } catch (IOException ex) {
        } finally {
            GameView.resourceStream = null;
            System.gc();
        }
    }

    private static final void loadMenuTexts() {
        // Parses st<language>.dat, a run of strings each led by a length byte, in this order: six
        // menu texts, captions 4, 5 and 2, six pop-up texts, 29 credit lines, nine stat labels and
        // two end texts. A length byte 5 means the next 5 bytes are the string.
        byte[] array = null;
        int n = 0;
        GameView.resourceStream = new DataInputStream(VD.instance.getClass().getResourceAsStream(new StringBuffer().append("/st").append(GameView.language).append(".dat").toString()));
        try {
            array = new byte[GameView.resourceStream.available()];
            GameView.resourceStream.read(array);
            GameView.resourceStream.close();
        } catch (IOException ex) {
        } finally {
            GameView.resourceStream = null;
        }
        for (int i = 0; i < 6; ++i) {
            GameView.menuTexts[i] = new byte[array[n++] & 0xFF];
            System.arraycopy(array, n, GameView.menuTexts[i], 0, GameView.menuTexts[i].length);
            n += GameView.menuTexts[i].length;
        }
        // captionTexts 0, 1 and 3 share arrays with menu texts instead of reading their own.
        GameView.captionTexts[0] = GameView.menuTexts[4];
        GameView.captionTexts[1] = GameView.menuTexts[1];
        GameView.captionTexts[3] = GameView.menuTexts[2];
        GameView.captionTexts[4] = new byte[array[n++] & 0xFF];
        System.arraycopy(array, n, GameView.captionTexts[4], 0, GameView.captionTexts[4].length);
        n += GameView.captionTexts[4].length;
        GameView.captionTexts[5] = new byte[array[n++] & 0xFF];
        System.arraycopy(array, n, GameView.captionTexts[5], 0, GameView.captionTexts[5].length);
        n += GameView.captionTexts[5].length;
        GameView.captionTexts[2] = new byte[array[n++] & 0xFF];
        System.arraycopy(array, n, GameView.captionTexts[2], 0, GameView.captionTexts[2].length);
        n += GameView.captionTexts[2].length;
        for (int j = 0; j < 6; ++j) {
            GameView.popupTexts[j] = new byte[array[n++] & 0xFF];
            System.arraycopy(array, n, GameView.popupTexts[j], 0, GameView.popupTexts[j].length);
            n += GameView.popupTexts[j].length;
        }
        for (int k = 0; k < 29; ++k) {
            GameView.creditLines[k] = new byte[array[n++] & 0xFF];
            System.arraycopy(array, n, GameView.creditLines[k], 0, GameView.creditLines[k].length);
            n += GameView.creditLines[k].length;
        }
        for (int l = 0; l < 9; ++l) {
            GameView.statLabels[l] = new byte[array[n++] & 0xFF];
            System.arraycopy(array, n, GameView.statLabels[l], 0, GameView.statLabels[l].length);
            n += GameView.statLabels[l].length;
        }
        for (int m = 0; m < 2; ++m) {
            GameView.endTexts[m] = new byte[array[n++] & 0xFF];
            System.arraycopy(array, n, GameView.endTexts[m], 0, GameView.endTexts[m].length);
            n += GameView.endTexts[m].length;
        }
    }

    private static final synchronized void deleteRecordStore(final String name) {
        // Deletes the named store when listRecordStores shows it; failures are ignored.
        final String[] listRecordStores = RecordStore.listRecordStores();
        for (int i = 0; listRecordStores != null && i < listRecordStores.length; ++i) {
            if (listRecordStores[i].equals(name)) {
                try {
                    RecordStore.deleteRecordStore(name);
                    return;
                } catch (RecordStoreException ex) {
                }
                return;
            }
        }
    }

    private static final void loadStoryRecords() {
        // Copies each dialog of story<language>.dat into a fresh VDEMDialog store. The file starts
        // with a 2-byte count, then per dialog a 2-byte length and a 3-byte offset into the same
        // file.
        byte[] array = null;
        int n = 0;
        GameView.resourceStream = new DataInputStream(VD.instance.getClass().getResourceAsStream(new StringBuffer().append("/story").append(GameView.language).append(".dat").toString()));
        try {
            array = new byte[GameView.resourceStream.available()];
            GameView.resourceStream.read(array);
            GameView.resourceStream.close();
        } catch (IOException ex) {
        } finally {
            GameView.resourceStream = null;
        }
        ++n;
        ++n;
        final int recordCount = (array[0] & 255) << 8 | (array[1] & 255);
        // Deleting first makes record ids start at 1 again in file order, so dialog i is record i
        // + 1, as readRecord expects.
        deleteRecordStore("VDEMDialog");
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("VDEMDialog", true);
            for (int i = 0; i < recordCount; ++i) {
                // An entry with length 0x0010 and offset 0x000200 copies 16 bytes from position
                // 512.
                final int length = (array[n++] & 255) << 8 | (array[n++] & 255);
                final int offset = (array[n++] & 255) << 16 | (array[n++] & 255) << 8 | (array[n++] & 255);
                recordStore.addRecord(array, offset, length);
            }
        } catch (Exception ex3) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException ex2) {
            }
        }
    }

    protected static void loadGameData(final boolean loadImages) {
        // Loads game.dat and what is built from it: the variable and flag arrays, optional object
        // and effect images, characters, effect types and sequences. The loadProgress steps feed
        // the loading bar, which the frame thread draws meanwhile.
        Effect.sequences = null;
        Effect.effectTypes = null;
        Hero.characters = null;
        Hero.party = null;
        System.gc();
        GameView.needsRedraw = true;
        GameView.needsRedraw = true;
        GameView.loadProgress = 5;
        GameView.needsRedraw = true;
        loadResource("/game.dat");
        GameView.loadProgress = 8;
        GameView.needsRedraw = true;
        GameView.variables = null;
        GameView.storyFlagBits = null;
        // Header bytes 3-4 give the variable count and bytes 5-6 the flag count, stored eight per
        // byte plus one, so 700 flags take 700 / 8 + 1 = 88 bytes.
        GameView.variables = new short[(GameView.loadedData[3] & 255) << 8 | (GameView.loadedData[4] & 255)];
        GameView.storyFlagBits = new byte[((GameView.loadedData[5] & 255) << 8 | (GameView.loadedData[6] & 255)) / 8 + 1];
        if (loadImages) {
            GameView.loadProgress = 10;
            GameView.needsRedraw = true;
            final Image[] images = new Image[3];
            // Images load from es2 down to es0, and a missing one stays null.
            for (int i = images.length - 1; i != -1; --i) {
                try {
                    images[i] = null;
                    System.gc();
                    images[i] = Image.createImage(new StringBuffer().append("/es").append(i).append(".png").toString());
                } catch (IOException ex) {
                    System.err.println(new StringBuffer().append("Image/es").append(i).append(".png").append(" konnte nicht geladen werden").toString());
                    images[i] = null;
                } finally {
                    System.gc();
                }
            }
            MapObject.setImages(images);
            System.gc();
            GameView.loadProgress = 40;
            GameView.needsRedraw = true;
        }
        GameView.needsRedraw = true;
        if (loadImages) {
            Effect.image = null;
            try {
                Effect.image = Image.createImage("/b0.png");
            } catch (IOException ex2) {
                System.err.println("Image/b0.png konnte nicht geladen werden oder gibt es nicht");
            } finally {
                System.gc();
            }
        }
        GameView.loadProgress = 55;
        GameView.needsRedraw = true;
        GameView.loadProgress = 85;
        GameView.needsRedraw = true;
        // Header byte 0 is the starting level.
        GameView.currentLevel = GameView.loadedData[0];
        // Puts the start level into bits 16-23 of storedPlace.
        GameView.storedPlace = GameView.storedPlace & 0xFFFF | (GameView.loadedData[0] & 255) << 16;
        GameView.loadProgress = 87;
        GameView.needsRedraw = true;
        GameView.loadProgress = 90;
        GameView.needsRedraw = true;
        GameView.loadProgress = 92;
        GameView.needsRedraw = true;
        GameView.loadProgress = 94;
        GameView.needsRedraw = true;
        // Character records start after the header, and each parser returns the position after its
        // part so the next one starts there.
        final int afterPlayers = loadCharacters(11);
        GameView.loadProgress = 96;
        GameView.needsRedraw = true;
        GameView.loadProgress = 98;
        GameView.needsRedraw = true;
        final int afterEffects = loadEffectTypes(afterPlayers);
        GameView.loadProgress = 100;
        GameView.needsRedraw = true;
        loadEffectSequences(afterEffects);
        System.gc();
    }

    private static int loadEffectTypes(int pos) {
        // Each type has a type byte, a frame count, and per frame a count of 3-byte parts.
        Effect.effectTypes = new Effect[GameView.loadedData[pos++] & 255];
        for (int i = 0; i < Effect.effectTypes.length; ++i) {
            final Effect effect = new Effect();
            Effect.effectTypes[i] = effect;
            effect.type = GameView.loadedData[pos++];
            effect.frames = new int[GameView.loadedData[pos++] & 255][0];
            for (int j = 0; j < effect.frames.length; ++j) {
                effect.frames[j] = new int[GameView.loadedData[pos++] & 255];
                for (int k = 0; k < effect.frames[j].length; ++k) {
                    final int low = GameView.loadedData[pos++] & 255;
                    final byte middle = GameView.loadedData[pos++];
                    // Parts are packed: byte 0 into bits 0-7, the middle byte's bits 0-6 into bits
                    // 16-22 and its bit 7 into bit 25, the last byte's bits 0-6 into bits 8-14 and
                    // its bit 7 into bit 24.
                    final int partial = low | (middle & 128) << 18 | (middle & 127) << 16;
                    final byte high = GameView.loadedData[pos++];
                    effect.frames[j][k] = partial | (high & 128) << 17 | (high & 127) << 8;
                }
            }
        }
        System.gc();
        return pos;
    }

    private static int loadEffectSequences(int pos) {
        // Each sequence has a type byte, a length byte and one unsigned byte per step.
        Effect.sequences = new Effect[GameView.loadedData[pos++] & 255];
        for (int i = 0; i < Effect.sequences.length; ++i) {
            final Effect effect = new Effect();
            Effect.sequences[i] = effect;
            effect.type = GameView.loadedData[pos++];
            effect.sequence = new int[GameView.loadedData[pos++]];
            for (int j = 0; j < effect.sequence.length; ++j) {
                effect.sequence[j] = GameView.loadedData[pos++] & 255;
            }
        }
        System.gc();
        return pos;
    }

    private static int readShorts(final short[] array, int pos) {
        // Reads big-endian 16-bit values into array and returns the position after them; bytes
        // 0x01, 0x2C read as 300.
        for (int i = 0; i < array.length; ++i) {
            array[i] = (short) ((GameView.loadedData[pos] & 255) << 8 | (GameView.loadedData[pos + 1] & 255));
            pos += 2;
        }
        return pos;
    }

    /**
     * Loads map mapId from m.dat, whose entries are an id byte, a 2-byte length and that many
     * bytes; entries before the wanted id are skipped. GameView.player must already be set, for
     * example by loadGameData.
     */
    protected static void loadMap(final int mapId) {
        GameView.needsSort = false;
        GameView.loadProgress = 5;
        resetLevelData();
        GameView.mapObjects = new MapObject[255];
        GameView.loadProgress = 20;
        GameView.resourceStream = new DataInputStream(VD.instance.getClass().getResourceAsStream("m.dat"));
        try {
            // Each unwanted entry is skipped by its 2-byte length, whose low byte is read
            // unsigned.
            while (mapId != GameView.resourceStream.readByte()) {
                final int skip = GameView.resourceStream.readByte() << 8 | GameView.resourceStream.readByte() & 255;
                GameView.resourceStream.skipBytes(skip);
            }
            GameView.loadedData = new byte[GameView.resourceStream.readByte() << 8 | GameView.resourceStream.readByte() & 255];
            GameView.resourceStream.read(GameView.loadedData);
            GameView.resourceStream.close();
        } catch (IOException ex) {
        } finally {
            GameView.resourceStream = null;
            System.gc();
        }
        final byte[] mapData = GameView.loadedData;
        GameView.loadProgress = 25;
        GameView.loadedData = null;
        System.gc();
        // Map header: byte 0 tileset id, bytes 1 and 2 width and height in units of 8 tiles, byte
        // 3 object count; width byte 4 gives 32 columns.
        final int width = (mapData[1] & 255) << 3;
        final int height = (mapData[2] & 255) << 3;
        final int objectCount = mapData[3] & 255;
        // The tileset image reloads only when the id changed; currentTileSetId -1 forces a reload.
        if ((mapData[0] & 255) != GameView.currentTileSetId) {
            GameView.currentTileSetId = (byte) (mapData[0] & 127);
            try {
                GameView.tileset = null;
                GameView.tileset = Image.createImage(new StringBuffer().append("/").append(GameView.currentTileSetId).append("t.png").toString());
            } catch (IOException ex2) {
                new StringBuffer().append("Image/").append(GameView.currentTileSetId).append("t.png").append(" konnte nicht geladen werden").toString();
                GameView.tileset = null;
            } finally {
                System.gc();
            }
        }
        // The .rts file: byte 0 base tile count, byte 2 overlay tile count, and the flags from
        // byte 3 on.
        loadResource(new StringBuffer().append("/").append(mapData[0] & 255).append(".rts").toString());
        final byte[] tileData = GameView.loadedData;
        final int baseTileCount = tileData[0] & 255;
        final byte[] flags = new byte[baseTileCount + (tileData[2] & 255)];
        System.arraycopy(tileData, 3, flags, 0, flags.length);
        GameView.loadedData = null;
        final short[][] tiles = new short[width][height];
        GameView.objectMap = new int[width][height];
        int pos = 4;
        for (short y = 0; y < height; ++y) {
            for (short x = 0; x < width; ++x) {
                // Tiles come row by row: bits 0-6 of a byte give the base tile, and when bit 7 is
                // set the next byte is the overlay index.
                tiles[x][y] = (byte) (mapData[pos] & 127);
                if ((mapData[pos] & 128) != 0) {
                    pos++;
                    tiles[x][y] = (short) (tiles[x][y] | mapData[pos] << 8);
                }
                pos++;
            }
        }
        if (objectCount > 0) {
            for (GameView.loopCounter = 0; GameView.loopCounter < objectCount; GameView.loopCounter++) {
                final int objectIndex = mapData[pos++] & 255;
                final int objectX = mapData[pos++] & 255;
                final int objectY = mapData[pos++] & 255;
                final byte header = mapData[pos++];
                // Header bit 7 marks a single-state object: bit 6 solid, bits 4-5 layer, bits 0-3
                // with the next byte a 12-bit image, then an animation byte where 128 means none.
                if ((header & 128) != 0) {
                    final MapObject object = new MapObject(1, objectX, objectY, (byte) (objectIndex + 1));
                    object.stateSolid[0] = (header & 64) != 0;
                    object.stateLayer[0] = (byte) (header >> 4 & 3);
                    object.stateImage[0] = (short) ((header & 15) << 8 | mapData[pos++] & 255);
                    object.stateAnimation[0] = ((mapData[pos] & 255) == 128) ? -1 : (mapData[pos] & 255);
                    pos++;
                    GameView.mapObjects[objectIndex] = object;
                } else {
                    // Otherwise bits 0-6 count the states, each with its own record.
                    final byte stateCount = (byte) (header & 127);
                    final MapObject object = new MapObject(stateCount, objectX, objectY, (byte) (objectIndex + 1));
                    GameView.mapObjects[objectIndex] = object;
                    for (byte state = 0; state < stateCount; state++) {
                        final byte stateHeader = mapData[pos++];
                        // State header: bits 4-7 say which optional fields follow, bit 3 solid,
                        // bits 1-2 layer.
                        object.stateFlags[state] = (byte) (stateHeader & 240);
                        object.stateSolid[state] = (stateHeader & 8) != 0;
                        object.stateLayer[state] = (byte) (stateHeader >> 1 & 3);
                        if ((object.stateFlags[state] & 128) != 0) {
                            object.stateVariable[state] = (short) ((mapData[pos++] & 255) << 8 | mapData[pos++] & 255);
                        }
                        if ((object.stateFlags[state] & 64) != 0) {
                            object.stateSwitch[state] = (short) ((mapData[pos++] & 255) << 8 | mapData[pos++] & 255);
                        }
                        if ((object.stateFlags[state] & 32) != 0) {
                            object.stateCompareVariable[state] = (short) (mapData[pos++] & 255);
                            // Comparison fields: a 3-bit operator in bits 5-7 of the second byte,
                            // and a 13-bit value from its low 5 bits and the third byte.
                            object.stateCompareOp[state] = (byte) (mapData[pos] >> 5 & 7);
                            object.stateCompareValue[state] = (short) ((mapData[pos++] & 31) << 8 | mapData[pos++] & 255);
                        }
                        if ((object.stateFlags[state] & 16) != 0) {
                            object.stateCharacter[state] = mapData[pos++];
                        }
                        object.stateAnimation[state] = ((mapData[pos] & 255) == 128) ? -1 : (mapData[pos] & 255);
                        pos++;
                        object.stateMovement[state] = mapData[pos++];
                        final byte imageHeader = mapData[pos++];
                        object.stateFrameCount[state] = (byte) (imageHeader >> 4 & 7);
                        object.stateImage[state] = (short) ((imageHeader & 15) << 8 | mapData[pos++] & 255);
                        // Movement kinds 1-3 carry one more byte: direction in bits 6-7, range in
                        // bits 0-5.
                        if (object.stateMovement[state] > 0 && object.stateMovement[state] < 4) {
                            object.stateMoveDirection[state] = (byte) (mapData[pos] >> 6 & 3);
                            object.stateMoveRange[state] = (byte) (mapData[pos] & 63);
                            pos++;
                        }
                        final byte triggerHeader = mapData[pos++];
                        object.stateTriggers[state] = (byte) (triggerHeader & 254);
                        Object[] script;
                        // Trigger byte: bits 1-7 are trigger flags; bit 0 means a script follows
                        // as a command count and length-prefixed commands.
                        if ((triggerHeader & 1) != 0) {
                            final int commandCount = mapData[pos++] & 255;
                            script = new Object[commandCount];
                            for (int j = 0; j < commandCount; ++j) {
                                final byte length = mapData[pos];
                                pos++;
                                final byte[] command = new byte[length & 255];
                                System.arraycopy(mapData, pos, command, 0, length & 255);
                                pos += length & 255;
                                script[j] = command;
                            }
                        } else {
                            script = new Object[0];
                        }
                        object.stateScripts[state] = script;
                    }
                }
            }
        }
        GameView.loadProgress = 75;
        GameView.loadProgress = 80;
        GameView.loadProgress = 90;
        GameView.loadedData = null;
        System.gc();
        GameView.tileMap = tiles;
        GameView.tileFlags = flags;
        System.gc();
        // Sizes come from the arrays, after tileMap and tileFlags are replaced together.
        GameView.mapWidth = GameView.tileMap.length;
        GameView.mapHeight = GameView.tileMap[0].length;
        GameView.tileSetOffset = baseTileCount;
        GameView.loadProgress = 97;
        GameView.viewLimit = (GameView.mapWidth << 4) + (GameView.mapHeight << 4) * (GameView.mapWidth << 4);
        // Objects pick their starting states only after tiles, flags and sizes are in place.
        for (int i = GameView.mapObjects.length - 1; i != -1; i--) {
            if (GameView.mapObjects[i] != null) {
                GameView.mapObjects[i].refreshState();
            }
        }
        // The player keeps the position set by loadCharacters, loadGameState or a script; here it
        // is only placed and inserted.
        GameView.player.placeOnMap();
        insertSortedObject(GameView.player);
        System.gc();
        GameView.loadProgress = 100;
    }

    private static final synchronized void loadOptions() {
        final byte[] record;
        // Record 0 of VDEMOPTIONS: byte 0 language, byte 1 volume read unsigned. Without a record
        // language becomes -1, which sends the constructor to the language choice.
        if ((record = readRecord("VDEMOPTIONS", 0)) != null) {
            GameView.language = record[0];
            GameView.musicVolume = (record[1] & 255);
            GameView.musicMuted = (GameView.musicVolume <= 0);
        } else {
            GameView.language = -1;
        }
    }

    private static final synchronized void saveOptions() {
        final byte[] array;
        (array = new byte[3])[0] = GameView.language;
        array[1] = (byte) GameView.musicVolume;
        writeRecord("VDEMOPTIONS", array, 0, array.length, true);
    }

    private static boolean hasSaveGame() {
        // A save exists when VDEMBLOCK2 holds record 1.
        return readRecord("VDEMBLOCK2", 0) != null;
    }

    protected static void loadGameState(final int slot) {
        // Reads the saveGameState layout from VDEMBLOCK<slot> and gives control to the stored
        // character; fields are read in the order saveGameState writes them.
        final byte[] record = readRecord(new StringBuffer().append("VDEMBLOCK").append(slot).toString(), 0);
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
        final DataInputStream in = new DataInputStream(byteStream);
        try {
            removeObject(GameView.player);
            (GameView.player = Hero.characters[in.readByte() & 255]).direction = -1;
            GameView.player.setDirection(in.readByte());
            GameView.player.resetAnimation();
            GameView.frameCounter = in.readLong();
            final short flagCount = in.readShort();
            // Arrays take the larger of the saved and current sizes, so 100 saved variables load
            // into a 120-slot array and the last 20 stay 0.
            GameView.variables = new short[flagCount < GameView.variables.length ? GameView.variables.length : flagCount];
            for (int i = 0; i < flagCount; ++i) {
                GameView.variables[i] = in.readShort();
            }
            final short bitCount = in.readShort();
            GameView.storyFlagBits = new byte[bitCount < GameView.storyFlagBits.length ? GameView.storyFlagBits.length : bitCount];
            for (int j = 0; j < bitCount; ++j) {
                GameView.storyFlagBits[j] = in.readByte();
            }
            GameView.currentLevel = (short) (in.readByte() & 255);
            // Position is stored in tiles and restored in pixels.
            GameView.player.x = (in.readByte() & 255) << 4;
            GameView.player.y = (in.readByte() & 255) << 4;
            Hero.money = in.readInt();
            GameView.storedPlace = in.readInt();
            GameView.optionA = in.readBoolean();
            GameView.optionB = in.readBoolean();
            GameView.optionC = in.readBoolean();
            GameView.optionD = in.readBoolean();
            GameView.optionE = in.readBoolean();
            GameView.optionF = in.readBoolean();
            GameView.optionG = in.readBoolean();
            GameView.optionH = in.readBoolean();
            GameView.musicTrackId = in.readInt();
            GameView.pendingMusicId = in.readInt();
            GameView.currentMusicId = in.readInt();
            Hero.health = in.readInt();
            Hero.equipped = in.readBoolean();
            Hero.level = in.readByte();
            GameView.player.placeOnMap();
            insertSortedObject(GameView.player);
        } catch (IOException ex) {
        } finally {
            try {
                byteStream.close();
                in.close();
            } catch (IOException ex2) {
            }
        }
        System.gc();
    }

    private static void writeRecord(final String name, final byte[] data, final int offset, final int length, final boolean replace) {
        // Replaces a whole store: an existing one is deleted and recreated with a single record of
        // length bytes from the array start, or the whole array when length is 0 or less.
        RecordStore recordStore = null;
        boolean exists = false;
        final String[] listRecordStores = RecordStore.listRecordStores();
        int n;
        for (n = 0; listRecordStores != null && n < listRecordStores.length; ++n) {
            if (listRecordStores[n].equals(name)) {
                exists = true;
                break;
            }
        }
        if (exists) {
            try {
                RecordStore.deleteRecordStore(listRecordStores[n]);
                (recordStore = RecordStore.openRecordStore(name, true)).addRecord(data, 0, length > 0 ? length : data.length);
            } catch (RecordStoreException ex2) {
                ex2.printStackTrace();
            }
        } else {
            try {
                (recordStore = RecordStore.openRecordStore(name, true)).addRecord(data, 0, length > 0 ? length : data.length);
            } catch (RecordStoreException ex4) {
                ex4.printStackTrace();
            }
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex6) {
                ex6.printStackTrace();
            }
        }
        System.gc();
    }

    private static synchronized byte[] readRecord(final String name, final int index) {
        // Returns the record with id index + 1, or null when the store is missing or reading
        // fails; the store is opened without being created.
        RecordStore recordStore = null;
        byte[] record = null;
        boolean exists = false;
        final String[] listRecordStores = RecordStore.listRecordStores();
        for (int i = 0; listRecordStores != null && i < listRecordStores.length; ++i) {
            if (listRecordStores[i].equals(name)) {
                exists = true;
                break;
            }
        }
        if (exists) {
            try {
                recordStore = RecordStore.openRecordStore(name, false);
                record = recordStore.getRecord(index + 1);
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex3) {
                ex3.printStackTrace();
            }
        }
        System.gc();
        return record;
    }

    /**
     * Writes the saveSlot record whatever slot says. Field order must match loadGameState.
     */
    protected static void saveGameState(final int slot) {
        // Layout: character index, direction, frame count, variables and flag bytes each led by a
        // 16-bit count, level, tile x and y, money, storedPlace, eight options, three music ids,
        // health, equipped flag and level.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            int characterIndex = 0;
            // Index of the controlled character, 0 when not found.
            for (int i = 0; i < Hero.characters.length; ++i) {
                if (Hero.characters[i] == GameView.player) {
                    characterIndex = i;
                    break;
                }
            }
            dataOutputStream.writeByte(characterIndex);
            dataOutputStream.writeByte(GameView.player.direction);
            dataOutputStream.writeLong(GameView.frameCounter);
            dataOutputStream.writeShort(GameView.variables.length);
            for (GameView.loopCounter = 0; GameView.loopCounter < GameView.variables.length; GameView.loopCounter++) {
                dataOutputStream.writeShort(GameView.variables[GameView.loopCounter]);
            }
            dataOutputStream.writeShort(GameView.storyFlagBits.length);
            for (GameView.loopCounter = 0; GameView.loopCounter < GameView.storyFlagBits.length; GameView.loopCounter++) {
                dataOutputStream.writeByte(GameView.storyFlagBits[GameView.loopCounter]);
            }
            dataOutputStream.writeByte(GameView.currentLevel);
            dataOutputStream.writeByte(GameView.player.x >> 4);
            dataOutputStream.writeByte(GameView.player.y >> 4);
            dataOutputStream.writeInt(Hero.money);
            dataOutputStream.writeInt(GameView.storedPlace);
            dataOutputStream.writeBoolean(GameView.optionA);
            dataOutputStream.writeBoolean(GameView.optionB);
            dataOutputStream.writeBoolean(GameView.optionC);
            dataOutputStream.writeBoolean(GameView.optionD);
            dataOutputStream.writeBoolean(GameView.optionE);
            dataOutputStream.writeBoolean(GameView.optionF);
            dataOutputStream.writeBoolean(GameView.optionG);
            dataOutputStream.writeBoolean(GameView.optionH);
            dataOutputStream.writeInt(GameView.musicTrackId);
            dataOutputStream.writeInt(GameView.pendingMusicId);
            dataOutputStream.writeInt(GameView.currentMusicId);
            dataOutputStream.writeInt(Hero.health);
            dataOutputStream.writeBoolean(Hero.equipped);
            dataOutputStream.writeByte(Hero.level);
            dataOutputStream.flush();
            dataOutputStream.close();
        } catch (IOException ex) {
        }
        writeRecord(new StringBuffer().append("VDEMBLOCK").append(GameView.saveSlot).toString(), byteArrayOutputStream.toByteArray(), 0, -1, true);
        try {
            dataOutputStream.close();
            byteArrayOutputStream.close();
            System.gc();
        } catch (Exception ex2) {
        }
        // Remembers the money at save time, readable through getSavedMoney.
        GameView.savedMoney = Hero.money;
    }

    private static int loadCharacters(int pos) {
        // Builds every character from game.dat: byte 11 holds the count and records start right
        // after it. Each record has a length-prefixed name, fixed fields stepped over, ability
        // bits and three tables; the method returns the position after the last record.
        final byte[] data = GameView.loadedData;
        pos++;
        Hero.characters = new Hero[data[11] & 255];
        Hero.party = new Hero[0];
        for (int i = 0; i < Hero.characters.length; ++i) {
            final Hero hero = new Hero((byte) 1, (byte) i);
            Hero.characters[i] = hero;
            // The name length uses bits 0-6 of its byte.
            hero.name = new byte[GameView.loadedData[pos] & 127];
            ++pos;
            System.arraycopy(GameView.loadedData, pos, hero.name, 0, hero.name.length);
            int next = pos + hero.name.length;
            ++next;
            ++next;
            ++next;
            ++next;
            ++next;
            ++next;
            ++next;
            ++next;
            ++next;
            ++next;
            ++next;
            next += 3;
            ++next;
            // The first five characters get init with their own index; later ones are not
            // initialized here.
            switch (i) {
                case 0: {
                    hero.init((byte) 0, true);
                    break;
                }
                case 1: {
                    hero.init((byte) 1, true);
                    break;
                }
                case 2: {
                    hero.init((byte) 2, true);
                    break;
                }
                case 3: {
                    hero.init((byte) 3, true);
                    break;
                }
                case 4: {
                    hero.init((byte) 4, true);
                    break;
                }
                default:
                    break;
            }
            ++next;
            ++next;
            ++next;
            ++next;
            // Each ability uses two bits: "present" and "initial value".
            if ((GameView.loadedData[next] & 8) != 0) {
                hero.abilities[0][0] = ((GameView.loadedData[next] & 4) != 0) ? (short) 1 : (short) 0;
            } else {
                hero.abilities[0][0] = -1;
            }
            if ((GameView.loadedData[next] & 2) != 0) {
                hero.abilities[1][0] = ((GameView.loadedData[next] & 1) != 0) ? (short) 1 : (short) 0;
            } else {
                hero.abilities[1][0] = -1;
            }
            ++next;
            if ((GameView.loadedData[next] & 128) != 0) {
                hero.abilities[2][0] = ((GameView.loadedData[next] & 64) != 0) ? (short) 1 : (short) 0;
            } else {
                hero.abilities[2][0] = -1;
            }
            if ((GameView.loadedData[next] & 32) != 0) {
                hero.abilities[3][0] = ((GameView.loadedData[next] & 16) != 0) ? (short) 1 : (short) 0;
            } else {
                hero.abilities[3][0] = -1;
            }
            if ((GameView.loadedData[next] & 8) != 0) {
                hero.abilities[4][0] = ((GameView.loadedData[next] & 4) != 0) ? (short) 1 : (short) 0;
            } else {
                hero.abilities[4][0] = -1;
            }
            if ((GameView.loadedData[next] & 2) != 0) {
                hero.abilities[5][0] = ((GameView.loadedData[next] & 1) != 0) ? (short) 1 : (short) 0;
            } else {
                hero.abilities[5][0] = -1;
            }
            ++next;
            if ((GameView.loadedData[next] & 128) != 0) {
                hero.abilities[6][0] = ((GameView.loadedData[next] & 64) != 0) ? (short) 1 : (short) 0;
            } else {
                hero.abilities[6][0] = -1;
            }
            if ((GameView.loadedData[next] & 32) != 0) {
                hero.abilities[7][0] = ((GameView.loadedData[next] & 16) != 0) ? (short) 1 : (short) 0;
            } else {
                hero.abilities[7][0] = -1;
            }
            if ((GameView.loadedData[next] & 8) != 0) {
                hero.abilities[8][0] = ((GameView.loadedData[next] & 4) != 0) ? (short) 1 : (short) 0;
            } else {
                hero.abilities[8][0] = -1;
            }
            if ((GameView.loadedData[next] & 2) != 0) {
                hero.abilities[9][0] = ((GameView.loadedData[next] & 1) != 0) ? (short) 1 : (short) 0;
            } else {
                hero.abilities[9][0] = -1;
            }
            ++next;
            // Each ability starting at 1 reads one more byte, stored plus 1, so byte 4 gives 5.
            for (int j = 0; j < hero.abilities.length; ++j) {
                if (hero.abilities[j][0] > 0) {
                    hero.abilities[j][0] = (short) ((GameView.loadedData[next++] & 255) + 1);
                }
            }
            final short[] firstTable = new short[GameView.loadedData[next++] & 255];
            int afterFirst = readShorts(firstTable, next);
            final short[] secondTable = new short[GameView.loadedData[afterFirst++] & 255];
            pos = readShorts(secondTable, afterFirst);
            final short[] thirdTable = new short[GameView.loadedData[pos++] & 255];
            for (int k = 0; k < thirdTable.length; ++k) {
                // Third table entries are single bytes scaled by 16.
                thirdTable[k] = (short) ((GameView.loadedData[pos++] & 255) << 4);
            }
            Hero.recalculate();
        }
        // Character 0 joins and starts at the header position facing up, with y one tile above the
        // start row.
        Hero.joinParty(0);
        Hero.party[0].x = GameView.loadedData[1] << 4;
        Hero.party[0].y = GameView.loadedData[2] - 1 << 4;
        Hero.party[0].setDirection((byte) 8);
        // Start x and y go into bits 0-7 and 8-15 of storedPlace; script command 26 writes the
        // same layout.
        GameView.storedPlace = GameView.storedPlace & 0xFF0000 | (GameView.loadedData[2] & 255) << 8 | (GameView.loadedData[1] & 255);
        (GameView.player = Hero.characters[0]).resetAnimation();
        System.gc();
        return pos;
    }

    /*
     * Menu rendering
     */

    private static final void scrollMenuLeft() {
        // On the title, left slides the icons right over 8 frames and selects the previous entry
        // when done. In the in-game ring the slide starts at 12 / menuItemCount and counts down to
        // 0, then selects the next item.
        if (GameView.gameState == 1) {
            GameView.menuSlideFrame = 0;
            GameView.menuScrollStep = 1;
            return;
        }
        GameView.menuScrollStep = -1;
        GameView.menuSlideFrame = (byte) (12 / GameView.menuItemCount);
    }

    private static final void scrollMenuRight() {
        // In the ring the index moves back one at once and the slide counts up; with 4 items,
        // index 0 becomes 3.
        if (GameView.gameState == 1) {
            GameView.menuSlideFrame = 0;
            GameView.menuScrollStep = -1;
            return;
        }
        GameView.menuSlideFrame = 0;
        GameView.menuScrollStep = 1;
        GameView.menuIndex = (byte) ((GameView.menuIndex + GameView.menuItemCount - 1) % GameView.menuItemCount);
    }

    private static final void advanceMenuScroll() {
        // Title slides end after 8 frames, when the counter reaches a multiple of 8; step -1
        // selects the next of six entries and step 1 the previous.
        if (GameView.gameState == 1) {
            if ((++GameView.menuSlideFrame & 0x7) == 0) {
                GameView.menuSlideFrame = -1;
                if (GameView.menuScrollStep < 0) {
                    GameView.menuIndex = (byte) ((GameView.menuIndex + 1) % 6);
                } else {
                    GameView.menuIndex = (byte) ((GameView.menuIndex + 5) % 6);
                }
            }
        } else if ((GameView.menuSlideFrame += GameView.menuScrollStep) % (12 / GameView.menuItemCount) == 0) {
            GameView.menuSlideFrame = -1;
            if (GameView.menuScrollStep < 0) {
                GameView.menuIndex = (byte) ((GameView.menuIndex + 1) % GameView.menuItemCount);
            }
        }
        // The ring turns one twelfth per frame; adding 12 keeps it non-negative, so phase 0 with
        // step -1 gives 11.
        GameView.menuAnimPhase = (byte) ((GameView.menuAnimPhase + GameView.menuScrollStep + 12) % 12);
    }

    private static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int fillColumn) {
        // Fills the box with 16-pixel tiles from trans.png column fillColumn, skipped when it is
        // negative, then draws the border from sys.png: four corners, top and bottom edges and
        // 4-pixel side edges.
        if (fillColumn > -1) {
            for (int i = x; i < x + width; i += 16) {
                for (int j = y; j < y + height; j += 16) {
                    // The last row and column are cut to the remainder, so a 72-pixel height ends
                    // with an 8-pixel strip.
                    graphics.setClip(i, j, (i + 16 <= x + width) ? 16 : (width & 0xF), (j + 16 <= y + height) ? 16 : (height & 0xF));
                    graphics.drawImage(GameView.transitionImage, i - (fillColumn << 4), j, 20);
                }
            }
        }
        graphics.setClip(x, y, width, height);
        graphics.drawRegion(GameView.uiImage, 0, 0, 16, 16, 0, x, y, 20);
        graphics.drawRegion(GameView.uiImage, 16, 0, 16, 16, 0, x + width - 16, y, 20);
        graphics.drawRegion(GameView.uiImage, 0, 8, 16, 16, 0, x, y + height - 16, 20);
        graphics.drawRegion(GameView.uiImage, 16, 8, 16, 16, 0, x + width - 16, y + height - 16, 20);
        final int innerWidth = width - 16;
        final int innerHeight = height - 16;
        for (int k = 16; k < innerWidth; k += 16) {
            graphics.drawRegion(GameView.uiImage, 8, 0, 16, 16, 0, x + k, y, 20);
            graphics.drawRegion(GameView.uiImage, 8, 8, 16, 16, 0, x + k, y + innerHeight, 20);
        }
        for (int l = 16; l < innerHeight; l += 16) {
            graphics.drawRegion(GameView.uiImage, 0, 4, 4, 16, 0, x, y + l, 20);
            graphics.drawRegion(GameView.uiImage, 28, 4, 4, 16, 0, x + innerWidth + 12, y + l, 20);
        }
    }

    private static void loadFadeImage() {
        try {
            GameView.fadeImage = null;
            System.gc();
            GameView.fadeImage = Image.createImage("/t.png");
        } catch (IOException ex) {
        } finally {
            System.gc();
        }
    }

    private static void drawBackground(final Graphics graphics, final int centerX, final int centerY) {
        // Fills the screen with a fixed color and centers fadeImage on the given point, loading
        // t.png when no image is held.
        if (GameView.fadeImage == null) {
            loadFadeImage();
        }
        graphics.setColor(1574920);
        graphics.fillRect(0, 0, 208, 320);
        graphics.drawImage(GameView.fadeImage, centerX, centerY, 3);
    }

    private void drawOptionsMenuScreen() {
        // Draws the language choice or the two-choice music prompt; the highlight frame follows
        // menuIndex to x (128 + 96·i) >> 1, which is 64 or 112.
        this.screenGraphics.setClip(0, 0, 208, 320);
        drawBackground(this.screenGraphics, 104, 160);
        if (GameView.gameState == 32) {
            drawLanguageMenu(140);
            return;
        }
        drawFrame(this.screenGraphics, 40, 136, 128, 48, 1);
        drawFrame(this.screenGraphics, 128 + 96 * GameView.menuIndex >> 1, 156, 32, 24, -1);
        drawSlot(this.screenGraphics, 68, 156, 0, -1);
        drawSlot(this.screenGraphics, 116, 156, 1, -1);
        this.screenGraphics.setClip(40, 136, 128, 48);
        // Prompt title per language index 0 to 4.
        if (GameView.language == 0) {
            drawString(this.screenGraphics, "Musik", 208 - measureString("Musik") >> 1, 140, 20);
        } else if (GameView.language == 1) {
            drawString(this.screenGraphics, "Music", 208 - measureString("Music") >> 1, 140, 20);
        } else if (GameView.language == 2) {
            drawString(this.screenGraphics, "Musica", 208 - measureString("Musica") >> 1, 140, 20);
        } else if (GameView.language == 3) {
            drawString(this.screenGraphics, "M\u00fasica", 208 - measureString("M\u00fasica") >> 1, 140, 20);
        } else if (GameView.language == 4) {
            drawString(this.screenGraphics, "Musique", 208 - measureString("Musique") >> 1, 140, 20);
        }
    }

    private static void drawMenu(final Graphics graphics) {
        // Draws the in-game menu: the statistics or volume page, or the item ring with its
        // highlight frame and the caption of the selected item.
        if (GameView.menuPage == 6) {
            drawStatsPanel(graphics);
            return;
        }
        if (GameView.menuPage == 7) {
            drawBar(graphics, 160);
            return;
        }
        // The highlight frame sits at ring position 0, where setMenuIndex turns the selected item.
        drawFrame(graphics, 104 + GameView.ringOffsets[0] - 4, GameView.screenOffsetY + GameView.ringOffsets[1] - 4, 32, 32, 1);
        // Slots sit on a ring of twelve positions; each item is spaced evenly around it.
        for (GameView.menuSlot = 0; GameView.menuSlot < GameView.menuItemCount; ++GameView.menuSlot) {
            // With four items, slots sit at phase + 0, 3, 6 and 9. Ring position p reads its
            // offsets from ringOffsets[2p] and [2p + 1].
            final int ringPos = GameView.menuAnimPhase + GameView.menuSlot * 12 / GameView.menuItemCount;
            drawSlot(graphics, 104 + GameView.ringOffsets[(ringPos << 1) % GameView.ringOffsets.length], GameView.screenOffsetY + GameView.ringOffsets[((ringPos << 1) + 1) % GameView.ringOffsets.length], GameView.menuSlotLayout[GameView.menuPage - 1][GameView.menuSlot] & 0xF, GameView.menuSlotLayout[GameView.menuPage - 1][GameView.menuSlot] >> 4);
        }
        drawFrame(graphics, 40, 296, 128, 24, 1);
        // The caption index is (menuPage - 1) * 4 + menuIndex, so page 1 uses captionTexts 0-3 and
        // page 2 uses 4-5.
        drawEncodedText(graphics, GameView.captionTexts[(GameView.menuPage - 1 << 2) + GameView.menuIndex], 208 - measureText(GameView.captionTexts[(GameView.menuPage - 1 << 2) + GameView.menuIndex]) >> 1, 300);
    }

    private static final void drawSlot(final Graphics graphics, final int x, final int y, final int icon, final int badge) {
        // Icon cells are 24 pixels, five per row, starting 64 pixels into sys.png, so icon 7 is
        // column 2 of row 1. A badge above 0 adds a 16-pixel mark in the cell's lower right.
        graphics.setClip(x, y, 24, 24);
        graphics.drawImage(GameView.uiImage, x - icon % 5 * 24 - 64, y - icon / 5 * 24, 20);
        if (badge > 0) {
            graphics.setClip(x + 8, y + 8, 16, 16);
            graphics.drawImage(GameView.uiImage, x + 8 - (badge - 1 << 4) - 48, y + 8 - 80, 20);
        }
    }

    private static final void drawTitleIcon(final Graphics graphics, final int icon, final int x, final int y) {
        // Maps each of the six title entries to a fixed 24-pixel cell of sys.png.
        graphics.setClip(x, y, 24, 24);
        switch (icon) {
            case 0:
                graphics.drawImage(GameView.uiImage, x - 112, y, 20);
                return;
            case 1:
                graphics.drawImage(GameView.uiImage, x - 112, y - 24, 20);
                return;
            case 2:
                graphics.drawImage(GameView.uiImage, x - 160, y, 20);
                return;
            case 3:
                graphics.drawImage(GameView.uiImage, x - 160, y - 24, 20);
                return;
            case 4:
                graphics.drawImage(GameView.uiImage, x - 136, y, 20);
                return;
            case 5:
                graphics.drawImage(GameView.uiImage, x - 136, y - 24, 20);
                break;
            default:
                break;
        }
    }

    private static final void drawScrollingText(final Graphics graphics) {
        // Draws credit lines left to right from the current one, 12 pixels apart, until past the
        // right edge. The counter runs modulo length + 5, and the five extra values draw and
        // advance nothing.
        GameView.loopY = GameView.menuSlot;
        GameView.loopX = 208 - GameView.textScrollX;
        while (GameView.loopX < 208) {
            if (GameView.loopY < GameView.creditLines.length) {
                drawEncodedText(graphics, GameView.creditLines[GameView.loopY], GameView.loopX, 160);
                GameView.loopX += measureText(GameView.creditLines[GameView.loopY]) + 12;
            }
            GameView.loopY = (GameView.loopY + 1) % (GameView.creditLines.length + 5);
        }
    }

    private void drawLanguageMenu(final int top) {
        // Box with arrow marks on both sides; heading and language name appear in the language
        // under menuIndex, in the order German, English, Italian, Spanish, French.
        drawFrame(this.screenGraphics, 40, top, 128, 40, 1);
        this.screenGraphics.setClip(44, top + 24, 8, 8);
        this.screenGraphics.drawImage(GameView.uiImage, 12, top + 24, 20);
        this.screenGraphics.setClip(153, top + 24, 8, 8);
        this.screenGraphics.drawImage(GameView.uiImage, 113, top + 24, 20);
        this.screenGraphics.setClip(40, top, 128, 40);
        if (GameView.menuIndex == 0) {
            drawString(this.screenGraphics, "Sprache w\u00e4hlen", 208 - measureString("Sprache w\u00e4hlen") >> 1, top + 4, 20);
            drawString(this.screenGraphics, "deutsch", 208 - measureString("deutsch") >> 1, top + 20, 20);
        } else if (GameView.menuIndex == 1) {
            drawString(this.screenGraphics, "Select language", 208 - measureString("Select language") >> 1, top + 4, 20);
            drawString(this.screenGraphics, "english", 208 - measureString("english") >> 1, top + 20, 20);
        } else if (GameView.menuIndex == 2) {
            drawString(this.screenGraphics, "Scegli la lingua", 208 - measureString("Scegli la lingua") >> 1, top + 4, 20);
            drawString(this.screenGraphics, "italiano", 208 - measureString("italiano") >> 1, top + 20, 20);
        } else if (GameView.menuIndex == 3) {
            drawString(this.screenGraphics, "Selecci\u00f3n de idioma", 208 - measureString("Selecci\u00f3n de idioma") >> 1, top + 4, 20);
            drawString(this.screenGraphics, "espa\u00f1ol", 208 - measureString("espa\u00f1ol") >> 1, top + 20, 20);
        } else if (GameView.menuIndex == 4) {
            drawString(this.screenGraphics, "Choix de la langue", 208 - measureString("Choix de la langue") >> 1, top + 4, 20);
            drawString(this.screenGraphics, "fran\u00e7ais", 208 - measureString("fran\u00e7ais") >> 1, top + 20, 20);
        }
    }

    private static final void drawStatsPanel(final Graphics graphics) {
        // Title centered in the top box and eight labels in four rows, left-aligned at x 44 or
        // right-aligned to x 164.
        drawFrame(graphics, 40, 96, 128, 24, 1);
        drawFrame(graphics, 40, 116, 128, 108, 1);
        graphics.setClip(40, 96, 128, 128);
        drawEncodedText(graphics, GameView.statLabels[0], 208 - measureText(GameView.statLabels[0]) >> 1, 101);
        drawEncodedText(graphics, GameView.statLabels[1], 44, 133);
        drawEncodedText(graphics, GameView.statLabels[2], 164 - measureText(GameView.statLabels[2]), 133);
        drawEncodedText(graphics, GameView.statLabels[3], 44, 153);
        drawEncodedText(graphics, GameView.statLabels[4], 164 - measureText(GameView.statLabels[4]), 153);
        drawEncodedText(graphics, GameView.statLabels[5], 44, 173);
        drawEncodedText(graphics, GameView.statLabels[6], 164 - measureText(GameView.statLabels[6]), 173);
        drawEncodedText(graphics, GameView.statLabels[7], 44, 193);
        drawEncodedText(graphics, GameView.statLabels[8], 164 - measureText(GameView.statLabels[8]), 193);
    }

    private static final void drawBar(final Graphics graphics, final int top) {
        // Volume bar: end pieces, then a fill of musicVolume·64 / 120 pixels, 32 at volume 60,
        // drawn in 16-pixel pieces and one partial piece.
        graphics.setClip(70, top, 16, 8);
        graphics.drawImage(GameView.uiImage, 70, top - 40, 20);
        graphics.setClip(86, top, 16, 8);
        graphics.drawImage(GameView.uiImage, 78, top - 40, 20);
        graphics.setClip(102, top, 20, 8);
        graphics.drawImage(GameView.uiImage, 94, top - 40, 20);
        graphics.setClip(122, top, 16, 8);
        graphics.drawImage(GameView.uiImage, 106, top - 40, 20);
        GameView.measuredWidth = (GameView.musicVolume << 6) / 120;
        while (GameView.measuredWidth >= 16) {
            graphics.setClip(72 + GameView.measuredWidth - 16, top + 2, 16, 4);
            graphics.drawImage(GameView.uiImage, 72 + GameView.measuredWidth - 16, top + 2 - 32, 20);
            GameView.measuredWidth -= 16;
        }
        if (GameView.measuredWidth > 0) {
            graphics.setClip(72, top + 2, GameView.measuredWidth, 4);
            graphics.drawImage(GameView.uiImage, 72, top + 2 - 32, 20);
        }
        graphics.setClip(60, top, 8, 8);
        graphics.drawImage(GameView.uiImage, 36, top - 32, 20);
        graphics.setClip(140, top, 8, 8);
        graphics.drawImage(GameView.uiImage, 124, top - 32, 20);
    }

    /*
     * Pathfinding
     */

    protected static Enumeration findPath(final int startX, final int startY, final int targetX, final int targetY, final int direction, final boolean checkNpc) {
        // Searches the tile grid from start to target with open and closed lists; each round takes
        // the open node of lowest cost, ties going to the earliest added. Returns the steps after
        // the start up to the target, or null when the open list empties.
        GameView.openPathNodes = new Vector();
        GameView.closedPathNodes = new Vector();
        GameView.openPathNodes.addElement(new PathNode(null, startX, startY, 0, targetX, targetY));
        while (!GameView.openPathNodes.isEmpty()) {
            GameView.pathCurrentNode = null;
            for (GameView.pathSearchIndex = GameView.openPathNodes.size() - 1; GameView.pathSearchIndex != -1; --GameView.pathSearchIndex) {
                GameView.pathCurrentNode = ((GameView.pathCurrentNode == null || GameView.pathCurrentNode.cost >= ((PathNode) GameView.openPathNodes.elementAt(GameView.pathSearchIndex)).cost) ? ((PathNode) GameView.openPathNodes.elementAt(GameView.pathSearchIndex)) : GameView.pathCurrentNode);
            }
            if (GameView.pathCurrentNode == null) {
                break;
            }
            GameView.closedPathNodes.addElement(GameView.pathCurrentNode);
            GameView.openPathNodes.removeElement(GameView.pathCurrentNode);
            final int nodeX = GameView.pathCurrentNode.x;
            final int nodeY = GameView.pathCurrentNode.y;
            if (((nodeX > targetX) ? (nodeX - targetX) : (targetX - nodeX)) + ((nodeY > targetY) ? (nodeY - targetY) : (targetY - nodeY)) <= 0) {
                // Walk back through the parents and return the path from start to target.
                GameView.pathBestNode = (PathNode) GameView.closedPathNodes.lastElement();
                (GameView.openPathNodes = new Vector()).addElement(GameView.pathBestNode);
                while (GameView.pathBestNode.parent != null) {
                    GameView.pathBestNode = GameView.pathBestNode.parent;
                    GameView.openPathNodes.addElement(GameView.pathBestNode);
                }
                GameView.closedPathNodes = null;
                GameView.closedPathNodes = new Vector();
                // The start node is left out, so element 0 is the first step.
                for (GameView.pathSearchIndex = GameView.openPathNodes.size() - 2; GameView.pathSearchIndex >= 0; --GameView.pathSearchIndex) {
                    GameView.closedPathNodes.addElement(GameView.openPathNodes.elementAt(GameView.pathSearchIndex));
                }
                GameView.openPathNodes = null;
                return GameView.closedPathNodes.elements();
            }
            // Neighbours pass isBlocked direction 6 for +x, 4 for -x, 7 for +y and 5 for -y.
            expandPathNode(1, 0, targetX, targetY, 6, checkNpc);
            expandPathNode(-1, 0, targetX, targetY, 4, checkNpc);
            expandPathNode(0, 1, targetX, targetY, 7, checkNpc);
            expandPathNode(0, -1, targetX, targetY, 5, checkNpc);
        }
        GameView.openPathNodes = null;
        GameView.closedPathNodes = null;
        return null;
    }

    private static void expandPathNode(final int dx, final int dy, final int targetX, final int targetY, final int direction, final boolean checkNpc) {
        // Adds a neighbour unless blocked, but the target itself is accepted even when blocked, so
        // paths can end at an occupied tile. Tiles already open or closed are not added again.
        // triggerEvent true keeps the search from queueing scripts.
        if (!isBlocked(GameView.pathCurrentNode.x, GameView.pathCurrentNode.y, GameView.pathCurrentNode.x + dx, GameView.pathCurrentNode.y + dy, direction, checkNpc, true)
                || GameView.pathCurrentNode.x + dx - targetX == 0 && GameView.pathCurrentNode.y + dy - targetY == 0) {
            for (GameView.pathSearchIndex = GameView.closedPathNodes.size() - 1; GameView.pathSearchIndex != -1; --GameView.pathSearchIndex) {
                if (((PathNode) GameView.closedPathNodes.elementAt(GameView.pathSearchIndex)).isAt(GameView.pathCurrentNode.x + dx, GameView.pathCurrentNode.y + dy)) {
                    return;
                }
            }
            for (GameView.pathSearchIndex = GameView.openPathNodes.size() - 1; GameView.pathSearchIndex != -1; --GameView.pathSearchIndex) {
                if (((PathNode) GameView.openPathNodes.elementAt(GameView.pathSearchIndex)).isAt(GameView.pathCurrentNode.x + dx, GameView.pathCurrentNode.y + dy)) {
                    return;
                }
            }
            GameView.openPathNodes.addElement(new PathNode(GameView.pathCurrentNode, GameView.pathCurrentNode.x + dx, GameView.pathCurrentNode.y + dy, GameView.pathCurrentNode.steps + 1, targetX, targetY));
        }
    }

    /*
     * Loading bar
     */

    private static void drawLoadingBar(final Graphics graphics, final int x, final int y, final boolean showBorder, final int progress, final boolean showText, final boolean showPercent, final boolean highlight, final int textColor, final int barWidth) {
        // progress packs a maximum in bits 16-31 and a value in bits 0-15; the fill is value·100 /
        // maximum·176 / 100 pixels, so 50 of 100 fills 88.
        graphics.setClip(10, y, 188, 16);
        graphics.drawRegion(GameView.uiImage, 0, 40, 16, 8, 0, 18, y + 4, 20);
        graphics.drawRegion(GameView.uiImage, 16, 40, 16, 8, 0, 182, y + 4, 20);
        int i = 0;
        while (i < 148) {
            graphics.drawRegion(GameView.uiImage, 8, 40, 16, 8, 0, i + 34, y + 4, 20);
            i += 16;
        }
        graphics.setClip(20, y + 6, (progress & 65535) * 100 / (progress >> 16 & 65535) * 176 / 100, 4);
        for (int j = 0; j <= 11; ++j) {
            graphics.drawRegion(GameView.uiImage, 0, 32, 16, 4, 0, 20 + (j << 4), y + 6, 20);
        }
    }

    /*
     * Dialog / text rendering
     */

    private static final boolean advanceDialog() {
        // Moves to the page that starts where the last draw stopped. At the end of the text it
        // reactivates the speaker, clears the dialog and returns false; otherwise it returns true.
        GameView.dialogPos = GameView.dialogEnd;
        if (GameView.dialogPos >= GameView.scriptDialogData.length) {
            if (GameView.scriptDialogTarget != null) {
                GameView.scriptDialogTarget.setActive(true);
            }
            GameView.dialogPos = (GameView.dialogEnd = 0);
            GameView.scriptDialogData = null;
            GameView.scriptDialogTarget = null;
            return false;
        }
        return true;
    }

    private static int measureText(final byte[] array) {
        // Width in pixels of encoded text: byte 0 adds 4, byte b adds glyph b - 1's width plus 1.
        // Glyphs of widths 5 and 3 around a space measure 6 + 4 + 4 = 14.
        GameView.textWidth = 0;
        for (GameView.textIndex = 0; GameView.textIndex < array.length; ++GameView.textIndex) {
            if ((GameView.glyphIndex = (array[GameView.textIndex] & 255)) == 0) {
                GameView.textWidth += 4;
            } else {
                GameView.textWidth += (GameView.glyphWidths[GameView.glyphIndex - 1] & 0xF) + 1;
            }
        }
        return GameView.textWidth;
    }

    private static int measureString(final String text) {
        // Same widths for a String; a character at position p of the glyph order table uses glyph
        // p - 1, and position 0 counts as a 4-pixel space.
        GameView.textWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            if ((GameView.glyphIndex = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e".indexOf(text.substring(i, i + 1))) == 0) {
                GameView.textWidth += 4;
            } else {
                GameView.textWidth += (GameView.glyphWidths[GameView.glyphIndex - 1] & 0xF) + 1;
            }
        }
        return GameView.textWidth;
    }

    private static void drawString(final Graphics graphics, final String text, int x, final int y, final int anchor) {
        // Draws each glyph through a clip intersected with the caller's, then restores the
        // caller's clip. A packed entry 0x1234 would mean width 4, row 3 and x offset 0x12 = 18,
        // so the sheet is shifted 18 left and 3·14 + 48 = 90 up.
        GameView.glyphIndex = 0;
        GameView.savedClipX = graphics.getClipX();
        GameView.savedClipY = graphics.getClipY();
        GameView.savedClipWidth = graphics.getClipWidth();
        GameView.savedClipHeight = graphics.getClipHeight();
        for (int i = 0; i < text.length(); ++i) {
            if ((GameView.glyphIndex = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e".indexOf(text.substring(i, i + 1))) == 0) {
                x += 4;
            } else {
                graphics.clipRect(x, y, GameView.glyphWidths[GameView.glyphIndex - 1] & 0xF, 14);
                graphics.drawImage(GameView.uiImage, x - (GameView.glyphWidths[GameView.glyphIndex - 1] >> 8 & 0xFF), y - (((GameView.glyphWidths[GameView.glyphIndex - 1] & 0xF0) >> 4) * 14 + 48), 20);
                graphics.setClip(GameView.savedClipX, GameView.savedClipY, GameView.savedClipWidth, GameView.savedClipHeight);
                x += (GameView.glyphWidths[GameView.glyphIndex - 1] & 0xF) + 1;
            }
        }
    }

    private static void drawEncodedText(final Graphics graphics, final byte[] array, int x, final int y) {
        // Encoded-byte form of drawString: byte 0 is a 4-pixel space, byte b draws glyph b - 1,
        // with no wrapping.
        GameView.savedClipX = graphics.getClipX();
        GameView.savedClipY = graphics.getClipY();
        GameView.savedClipWidth = graphics.getClipWidth();
        GameView.savedClipHeight = graphics.getClipHeight();
        for (int i = 0; i < array.length; ++i) {
            if ((array[i] & 255) == 0) {
                x += 4;
            } else {
                graphics.clipRect(x, y, GameView.glyphWidths[(array[i] & 255) - 1] & 0xF, 14);
                graphics.drawImage(GameView.uiImage, x - (GameView.glyphWidths[(array[i] & 255) - 1] >> 8 & 0xFF), y - (((GameView.glyphWidths[(array[i] & 255) - 1] & 0xF0) >> 4) * 14 + 48), 20);
                graphics.setClip(GameView.savedClipX, GameView.savedClipY, GameView.savedClipWidth, GameView.savedClipHeight);
                x += (GameView.glyphWidths[(array[i] & 255) - 1] & 0xF) + 1;
            }
        }
    }

    /*
     * Object sorting & management
     */

    protected static void insertSortedObject(final Sprite sprite) {
        // Ignores a sprite already listed. Otherwise builds an array one longer with the sprite
        // before the first entry of equal or lower depth: depths 90, 50, 10 plus 40 become 90, 50,
        // 40, 10.
        int index = 0;
        for (index = GameView.levelObjects.length - 1; index != -1 && GameView.levelObjects[index] != sprite; --index) {
        }
        if (index != -1) {
            return;
        }
        final Sprite[] levelObjects = new Sprite[GameView.levelObjects.length + 1];
        final int depth = sprite.getDepth();
        index = 0;
        while (index < GameView.levelObjects.length && GameView.levelObjects[index].getDepth() > depth) {
            ++index;
        }
        if (index > 0) {
            System.arraycopy(GameView.levelObjects, 0, levelObjects, 0, index);
        }
        System.arraycopy(GameView.levelObjects, index, levelObjects, index + 1, GameView.levelObjects.length - index);
        levelObjects[index] = sprite;
        GameView.levelObjects = null;
        GameView.levelObjects = levelObjects;
    }

    protected static void removeObject(final Sprite sprite) {
        // Removes a sprite by identity, copying the rest into an array one shorter; a sprite not
        // listed leaves the array as it is.
        int index = 0;
        for (index = GameView.levelObjects.length - 1; index != -1 && GameView.levelObjects[index] != sprite; --index) {
        }
        if (index == -1) {
            return;
        }
        if (GameView.levelObjects.length - 1 <= 0) {
            GameView.levelObjects = new Sprite[0];
            return;
        }
        final Sprite[] levelObjects = new Sprite[GameView.levelObjects.length - 1];
        System.arraycopy(GameView.levelObjects, 0, levelObjects, 0, index);
        if (index < levelObjects.length) {
            System.arraycopy(GameView.levelObjects, index + 1, levelObjects, index, levelObjects.length - index);
        }
        GameView.levelObjects = null;
        GameView.levelObjects = levelObjects;
    }

    private static final synchronized void startPlayer() {
        // Resumes the held player when the frame thread starts; errors are ignored.
        if (GameView.musicPlayer != null) {
            try {
                GameView.musicPlayer.start();
            } catch (MediaException ex) {
            }
        }
    }

    private static final synchronized void stopPlayer() {
        // Pauses the held player when the frame thread stops; errors are ignored.
        if (GameView.musicPlayer != null) {
            try {
                GameView.musicPlayer.stop();
            } catch (MediaException ex) {
            }
        }
    }

    private static void sortObjects() {
        // Selection sort from the back: each pass moves the lowest depth among the first n entries
        // to position n - 1, ending in the descending order insertSortedObject keeps. run calls it
        // when needsSort is set.
        int n = GameView.levelObjects.length;
        while (n > 0) {
            int i = n - 1;
            for (int n2 = n - 2; n2 != -1; --n2) {
                final int depth = GameView.levelObjects[i].getDepth();
                if (GameView.levelObjects[n2].getDepth() < depth) {
                    i = n2;
                }
            }
            if (n - 1 != i) {
                final Sprite sprite = GameView.levelObjects[i];
                GameView.levelObjects[i] = GameView.levelObjects[n - 1];
                GameView.levelObjects[n - 1] = sprite;
            }
            --n;
        }
    }

    static void loadLanguageTexts() {
        // Reloads the menu texts for the current language.
        loadMenuTexts();
    }

    static void loadDialogTexts() {
        // Rebuilds the VDEMDialog store for the current language.
        loadStoryRecords();
    }

    static void showTitleMenu() {
        // Prepares the title: creates the shared levelImage if needed, draws the background into
        // it, preselects entry 4 when a save exists and entry 0 otherwise, plays track 0 and
        // enters state 1.
        GameView.cursorX = 104;
        GameView.cursorY = 160;
        if (GameView.levelImage == null) {
            GameView.levelImage = Image.createImage(GameView.cacheTilesX << 4, GameView.cacheTilesY << 4);
        }
        GameView.offscreenGraphics = GameView.levelImage.getGraphics();
        GameView.menuSlot = 0;
        GameView.menuSlideFrame = -1;
        GameView.menuIndex = hasSaveGame() ? (byte) 4 : (byte) 0;
        drawBackground(GameView.offscreenGraphics, GameView.cursorX, GameView.cursorY);
        GameView.lastInputTime = GameView.frameCounter;
        GameView.menuPage = 0;
        playTrack(0, false);
        GameView.gameState = 1;
        GameView.needsRedraw = true;
    }

    static byte getLoadSlot() {
        return GameView.loadSlot;
    }

    static boolean isDeathReload() {
        return GameView.deathReload;
    }

    static int setSavedMoney(final int savedMoney) {
        // Stores and returns the given amount.
        GameView.savedMoney = savedMoney;
        return savedMoney;
    }

    static void refreshTileCache() {
        // Rebuilds the whole tile cache around the current camera.
        renderTileCache();
    }

    static int getSavedMoney() {
        return GameView.savedMoney;
    }

    static boolean clearDeathReload(final boolean ignored) {
        // Clears deathReload; the argument is ignored and the result is always false.
        GameView.deathReload = false;
        return false;
    }
}
