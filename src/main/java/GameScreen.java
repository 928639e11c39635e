/*
 * Runs a tile-map game on a MIDP GameCanvas, driven by one frame loop that paces itself to about
 * 32 ms per frame. The state field selects the screen: splash images, language and music setup,
 * the title menu, the map, the in-game menu, loading and the final score. Key callbacks only set
 * bits in keyState, which run() reads, acts on and clears. On the map, run() updates entities and
 * effects, executes queued entity scripts as byte commands, moves the hero and redraws through
 * drawScene. drawScene copies a wrapping off-screen tile buffer kept by buildMapBuffer and
 * updateMapScroll, then paints entities, sprites, effects and the dialog or HUD. Content loading
 * runs on separate threads through loaderTask, while options and saves go to RMS record stores.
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

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Sprites drawn by drawScene, kept in descending getDepth order by addObject and sortObjects.
	 * drawScene walks the array from the end, so lower depths are painted first.
	 */
	private static Sprite[] objects    = new Sprite[0];
	/**
	 * Depth threshold set by loadMap to (mapCols << 4) + (mapRows << 4) * (mapCols << 4). For a 20
	 * by 15 tile map that is 320 + 240 * 320 = 77120. Sprites with a smaller depth get foreground
	 * tiles repainted over them.
	 */
	protected static int      limit          = 0;
	/**
	 * Set when the hero dies, just before the save is reloaded. Read through isDeathReload and
	 * reset by clearDeathReload.
	 */
	private static boolean    deathReload       = false;
	/**
	 * Block number appended to "VDEMBLOCK" when saving and loading. hasSave checks the literal
	 * name VDEMBLOCK2, so the two must stay equal.
	 */
	private static byte       saveSlot     = 2;
	/**
	 * Active Effect instances. They are updated from the end so removeElementAt can drop finished
	 * ones without skipping any.
	 */
	protected static Vector   effects        = new Vector();
	/**
	 * Effect template chosen by script command 23 or by spawnEffects; its spawn result is what
	 * goes into effects.
	 */
	private static Effect     effectKind     = null;
	private static Effect     spareKind      = null;
	/**
	 * -1 means no popup. Otherwise n selects the text pair popupTexts[2n] and [2n + 1]. Any key
	 * press while a popup shows clears it and is not recorded in keyState.
	 */
	private static int        popupId  = -1;
	private static int        storedPlace     = 0;
	/**
	 * Bit values select the screen: 1 title menu, 2 in-game menu, 4 map, 8 loading, 16 score, 32
	 * language choice, 64 music question, 128 splash images. Only one bit is set at a time.
	 */
	protected static short    state          = 0;

	/**
	 * Script variables with 1-based ids. Sized from game.dat bytes 3 and 4; loadBlock may enlarge
	 * the array to fit a save.
	 */
	protected static short[]  vars;
	/**
	 * Flag bits: flag id i lives in bit i % 8 of byte i / 8. For example, id 10 is bit 2 of byte
	 * 1.
	 */
	protected static byte[]   flagBits;

	/**
	 * While true, the hero takes movement input only when scriptQueue is empty. Script command 8
	 * switches it.
	 */
	private static boolean    waitForScripts       = true;

	private final Graphics    screenGraphics;
	private static Graphics   mapGraphics    = null;
	/**
	 * Cell coordinates reused as scratch by drawScene, run and drawScrollText. Their values do not
	 * survive from one use to the next.
	 */
	private static int        cellX          = 0;
	private static int        cellY          = 0;
	/**
	 * Indexed [column][row]. The low byte is the base tile index. The high byte is an overlay
	 * tile, 1-based with 0 meaning none, shifted by tileBase - 1 before lookup.
	 */
	private static short[][]  mapTiles       = null;
	/**
	 * Per-cell entity slots, each a 1-based index into entities. Bits 0-7 hold a blocking entity,
	 * bits 8-15 an entity painted after the sprites, and bits 16-23 a ground entity that the hero
	 * can enter and that gets foreground tiles drawn over it.
	 */
	protected static int[][]  mapObjects     = null;
	/**
	 * -1 forces the next load to treat the map as new. Set from game.dat, from a save or by script
	 * command 1.
	 */
	protected static short    currentMap     = -1;
	/**
	 * 255 slots filled by loadMap at the index stored in the map data. The ids stored in
	 * mapObjects are this index + 1.
	 */
	protected static MapObject[] entities;
	private static int        cellValue;

	/**
	 * Tile sheet 8 tiles wide with 16 px tiles. Tile t sits at ((t & 7) * 16, (t >> 3) * 16).
	 */
	protected static Image    tileset;
	/**
	 * Number of base tiles from the .rts header. Overlay tile n (1-based) maps to the index n +
	 * tileBase - 1 in tileFlags and the tileset.
	 */
	private static int        tileBase;
	private static int        tileId;
	private static int        overlayId;

	/**
	 * Pixel translation from map to screen: 0 at the top-left edge, and negative as the view moves
	 * right or down. For example, -120 shows map x 120 at the left screen edge.
	 */
	protected static int      cameraX        = 0;
	protected static int      cameraY        = 0;

	/**
	 * Ring buffer of pre-drawn map tiles. Map column c is drawn into buffer column c % bufferCols,
	 * so scrolling only repaints the strip that enters.
	 */
	private static Image      mapImage       = null;
	/**
	 * Screen offset of the ring buffer, equal to the camera modulo the buffer size. It is zero or
	 * negative because the camera is.
	 */
	private static int        bufX;
	private static int        bufY;
	private static int        bufStartX;

	/**
	 * Scratch state for drawTileRegion, kept in fields so the per-tile loop allocates nothing.
	 */
	private static int        drawPosX;
	private static int        drawPosY;
	private static int        subX;
	private static int        subY;
	private static int        spanCols;
	private static int        spanRows;
	private static int        srcX;
	private static int        srcY;
	private static int        spanCol;
	private static int        spanRow;

	/**
	 * One flag byte per tile index, base tiles first and then overlay tiles. Bit 0 marks a
	 * foreground tile that is drawn over entities and counts as passable in canMove. Bits 4-7
	 * allow moves in the direction codes passed to canMove.
	 */
	private static byte[]     tileFlags;
	private static byte       blockFlag;
	/**
	 * Map size in tiles, taken from the mapTiles array dimensions in loadMap.
	 */
	protected static int      mapCols;
	private static int        mapRows;

	/**
	 * The screen is 176 x 195 px, which is 11 x 12.1875 tiles. With ceil and a two-tile margin
	 * this gives 208 x 240 px, so bufferCols is 13 and bufferRows is 15.
	 */
	private static final short bufferWidth  = (short)(Math.ceil(11.0) * 16.0 + 32.0);
	private static final short bufferHeight = (short)(Math.ceil(12.1875) * 16.0 + 32.0);
	private static final short bufferCols   = (short)(bufferWidth >> 4);
	private static final short bufferRows   = (short)(bufferHeight >> 4);
	/**
	 * Tile value last painted into each buffer cell, with -1 meaning not painted. updateMapScroll
	 * skips cells whose value already matches.
	 */
	private static short[][]  drawnCache    = null;

	/**
	 * Bit 0x80 shows the dialog panel. Bit 0x40 pauses entity updates and scripts while still
	 * letting the map redraw. Bits 0x0e are cleared by a fire press.
	 */
	private static byte       dialogFlags   = 0;
	protected static Hero     hero;
	protected static boolean  needRedraw    = false;
	protected static boolean  needSort      = false;
	/**
	 * run() keeps looping only while this equals the running thread, so stop() ends the loop by
	 * setting it to null. volatile makes the change visible to the game thread.
	 */
	private volatile Thread   gameThread    = null;
	private long              frameStart;
	private long              frameTime;
	/**
	 * Frame counter. It is also saved with the game, and score command 32 derives playtime from
	 * it.
	 */
	protected static long     tick          = 0;
	private static int        entityIndex   = 0;
	/**
	 * Languages 0-4 select the text files and fixed labels. -1 means no stored options and leads
	 * to the language screen.
	 */
	private static byte       language      = 0;
	private static Image      logoImage     = null;
	private static boolean    waitingDialog = false;
	private static int        tempC         = 0;
	/**
	 * Held-key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 the '1' key. Handlers clear a bit
	 * once they have consumed a press.
	 */
	private static int        keyState      = 0;
	private static int        startCol      = 0;
	private static int        startRow      = 0;
	private static int        endCol        = 0;
	private static int        endRow        = 0;
	private static int        tileCol       = 0;
	private static int        tileRow       = 0;
	private int effectIndex = 0;
	private int translateX = 0;
	private int translateY = 0;
	private static MapObject currentEntity = null;
	/**
	 * Index of a ground entity the hero is stepping onto. It is queued once the step ends, then
	 * reset to -1.
	 */
	private static int queuedEntity = -1;
	/**
	 * Entities whose scripts are running. queueEntity prevents duplicates.
	 */
	private static Vector scriptQueue = new Vector();
	/**
	 * Script interpreter state, kept in fields so it persists across the nested loops of run(). It
	 * is not meant for use outside that loop.
	 */
	private byte[]            currentCmd       = null;
	/**
	 * Shared by all queued entities in one frame. Once a command clears it, the remaining entities
	 * wait for the next frame.
	 */
	private boolean           continueScript   = false;
	private MapObject         scriptEntity     = null;
	private Enumeration       scriptEnum       = null;
	private Object[]          scriptCmds       = null;
	private MapObject         loopEntity       = null;

	private static short      score      = 0;
	private static String     scoreText  = "";
	/**
	 * Set just before loaderTask is started on a new thread. The three loadMode values are the
	 * choices used here.
	 */
	protected static byte     loaderMode     = 0;
	/**
	 * Set by loadSavedGame and script command 1, then consumed by run() at the next frame.
	 */
	private static boolean    startLoader    = false;
	protected static byte     loadModeMenu   = 1;
	private static byte       loadModeGame   = 2;
	private static byte       loadModeSave  = 4;
	private static byte       loadSlot      = 0;
	private static int        savedValue     = 0;
	/**
	 * A single Runnable shared by every loader thread. Each load wraps the same instance in a new
	 * Thread.
	 */
	private static Runnable   loaderTask     = new Loader();
	private static Player     music          = null;
	/**
	 * A track forced by script command 27. While it is 0 or more, selectMusic leaves the music
	 * alone.
	 */
	protected static int      currentTrack   = -1;
	private static boolean    muted          = false;
	/**
	 * Track playing or wanted. It stays set while muted so that restoreMusic can start it later.
	 */
	private static int        musicId        = -1;
	private static int        pendingTrack   = -1;
	/**
	 * Range 0-120 after setVolume; 0 means muted.
	 */
	private static int        volume         = 60;
	/**
	 * Id of the loaded tileset image. -1 forces loadMap to reload it.
	 */
	private static byte       tilesetId      = -1;
	private static Image      transImage     = null;
	private static DataInputStream reader    = null;
	/**
	 * Whole-file buffer filled by loadDataFile. loadResources and the readers after it parse it by
	 * offset.
	 */
	private static byte[]      dataBuffer    = null;
	/**
	 * Sheet holding the glyphs, frame pieces, icons, digits and bars. Every text and UI draw clips
	 * to a cell and offsets into this image.
	 */
	private static Image      sysImage       = null;
	private static Random     random         = new Random(System.currentTimeMillis());
	private static int        index      = 0;
	/**
	 * Minimum frames between repeated left or right steps. tick - lastInputTick must exceed it, so
	 * 3 means every fourth frame.
	 */
	private static short      inputDelay = 3;
	private static int        panelX         = 0;
	private static int        panelY         = 0;
	/**
	 * Script flag 752 is answered from this value instead of flagBits.
	 */
	private static boolean    option752       = true;
	/**
	 * Written by saveBlock and read back by loadBlock in this exact order.
	 */
	private static boolean    flag1      = true;
	private static boolean    flag2      = true;
	private static boolean    flag3      = true;
	private static boolean    flag4      = true;
	private static boolean    flag5      = true;
	private static boolean    flag6      = true;
	private static boolean    flag7      = true;
	private static boolean    flag8      = true;
	protected static Image    overlayImage       = null;
	private static byte       selection         = 0;
	/**
	 * Rotation of the in-game menu wheel in twelfths of a turn (0-11). selectIndex and animateMenu
	 * keep it in range.
	 */
	private static byte       wheelAngle      = 0;
	private static byte       itemCount        = 0;
	private static byte       subMenu       = 0;
	/**
	 * Pixels the current credit line has scrolled in from the right edge.
	 */
	private static short      scrollX      = 0;
	private static int        scrollIndex       = 0;
	protected static long     lastInputTick       = 0;
	/**
	 * Percentage from 0 to 100 shown by the loading gauge in state 8.
	 */
	protected static byte     loadProgress      = 0;
	private static boolean    showBackdrop     = true;
	private static byte       blinkPhase  = 0;
	/**
	 * Twelve (x, y) pairs relative to (88, baseY), one per wheel angle. Angle a uses entries 2a
	 * and 2a + 1.
	 */
	private static final int[] wheelOffsets = {-16, -48, -1, -43, 11, -31, 16, -16, 11, -1, -1, 11, -16, 16, -31, 11, -43, -1, -48, -16, -43, -31, -31, -43};
	/**
	 * Icons per in-game submenu, indexed by subMenu - 1. The low nibble is the icon and the high
	 * nibble is the badge passed to drawIcon.
	 */
	private static final byte[][] wheelSlots = {
	    {3, 7, 9, 4},
	    {0, 1}
	};
	/**
	 * Glyph strings filled by loadStateData from st<language>.dat. buttonLabels 0, 1 and 3 share
	 * arrays with menuLabels.
	 */
	private static byte[][] menuLabels = new byte[6][0];
	private static byte[][] popupTexts = new byte[6][0];
	private static byte[][] buttonLabels = new byte[8][0];
	private static byte[][] creditLines   = new byte[29][0];
	private static byte[][] statLabels    = new byte[9][0];
	private static byte[][] scoreLabels    = new byte[2][0];

	/**
	 * -1 means no menu animation is running. Otherwise it counts frames of the current rotation,
	 * and animDir gives its sign.
	 */
	private static int        animStep = 0;
	private static int        animDir = 0;
	private static int        baseY = 97;
	private static int        searchIndex = 0;
	/**
	 * Working lists of findPath. They are shared fields, so only one search can run at a time.
	 */
	private static Vector openList = null;
	private static Vector closedList = null;
	private static PathNode bestNode = null;
	private static PathNode pathNode = null;
	private static int        barWidth       = 0;
	/**
	 * Height of the dialog panel at the bottom of the 195 px screen.
	 */
	private static int        panelHeight = 72;
	/**
	 * Text of the open dialog, or null. dialogOffset is where the shown page starts, and
	 * dialogCursor is where drawScene stopped drawing it.
	 */
	private static byte[]      dialogBytes = null;
	private static MapObject  dialogEntity = null;
	private static int        penX = 0;
	private static int        penY = 0;
	private static int        lineX = 0;
	private static int        textIndex = 0;
	private static int        glyph = 0;
	private static int        dialogOffset = 0;
	private static int        dialogCursor = 0;
	/**
	 * One entry per glyph code minus 1. Bits 0-3 give the width in px, bits 4-7 the glyph row (14
	 * px rows starting 48 px down in sysImage), and bits 8-15 the x offset in sysImage.
	 */
	private static final short[] glyphTable      = {5, 1285, 2565, 3845, 5125, 6405, 7685, 8965, 10241, 10501, 11781, 13061, 14343, 16134, 17669, 18949, 20230, 21765, 23045, 24325, 25605, 26885, 28169, 30469, 31749, -32507, -31227, -29947, -28667, -27387, -26107, -24827, -23547, -22267, -20988, -19963, -18683, -17407, -17150, 21, 1297, 1561, 3861, 5141, 6421, 7701, 8980, 10005, 11284, 12309, 13589, 14871, 16661, 17941, 19221, 20501, 21781, 23061, 24341, 25621, 26899, 27669, 28949, 30229, 31509, -32747, -31467, -30187, -28907, -27630, -27119, -26863, -26603, -25327, -25069, -24302, -23790, -23277, -22507, -21228, -20201, -18414, -17902, -17391, 37, 1317, 2597, 3877, 5157, 6434, 6946, 7462, 8997, 10277, 11557, 12837, 14117, -29947, 15396, 16420, 17441, 17701, 18981, 20261, 21541, 22821, 24098, 24610, 25123, 25891, 26661, 27941, 29221, 30501, 31269, -32475, -31192, -29143, -26843, -25563, -24283, -23003, -21723, -20445, -19677, -18907, -17627, 57, 2361, 4661, 5941, 7221, 8501, 9782, 11318, 12853, 14133, 15413, 16693, 17973, 19253, 20533, 21813};
	private static int        charIndex = 0;
	private static int        widthSum = 0;
	private static int clipX = 0;
	private static int clipY = 0;
	private static int clipW = 0;
	private static int clipH = 0;

	/**
	 * Loads the shared UI images, then picks the first screen from the stored options. With no
	 * options it opens the language choice; with volume above 0 it asks about music; otherwise it
	 * shows the first splash image.
	 */
	GameScreen() {
		super(false);
		setFullScreenMode(true);

		screenGraphics = getGraphics();

		try {
			// If loading fails, logoImage stays null.
			logoImage = Image.createImage("/v.png");
		} catch (IOException unused) {
		} finally {
			System.gc();
		}

		try {
			// The references are cleared and collected before loading so the old and new images
			// are not held at once.
			sysImage = null;
			transImage = null;
			overlayImage = null;
			System.gc();
			sysImage = Image.createImage("/sys.png");
			transImage = Image.createImage("/trans.png");
			loadOverlay();
		} catch (IOException unused) {
			sysImage = null;
		} finally {
			System.gc();
		}

		loadOptions();

		if(language == -1) {
			selection      = 1;
			state          = 32;
			needRedraw = true;
		} else if(volume > 0) {
			selection      = 1;
			state          = 64;
			needRedraw = true;
		} else {
			try {
				overlayImage = null;
				overlayImage = Image.createImage("/m.png");
			} catch (IOException unused) {
			}

			selection      = 0;
			state          = 128;
			needRedraw = true;
		}

		lastInputTick = 0;
	}

	/**
	 * Starts a new game: shows the loading screen without backdrop, stops the music and runs the
	 * loader in game mode. tick restarts at 0 because the score later treats it as playtime.
	 */
	private static void startLoading() {
		loadProgress = 0;
		state      = 8;
		showBackdrop = false;
		stopMusic();
		loaderMode = loadModeGame;
		new Thread(loaderTask).start();
		tick   = 0;
	}

	/**
	 * Blanks the screen and prepares a save load. The thread itself starts on the next frame of
	 * run() through startLoader.
	 */
	private void loadSavedGame(int slot) {
		loadProgress = 0;
		screenGraphics.setClip(0, 0, 176, 195);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 195);
		state      = 8;
		stopMusic();
		loadSlot = (byte)slot;
		showBackdrop = false;
		loaderMode = loadModeSave;
		startLoader = true;
	}

	/**
	 * Drops sprites, entity slots, tiles and tile flags so the next map can be loaded into freed
	 * memory.
	 */
	protected static void clearMap() {
		objects = null;
		objects = new Sprite[0];

		mapObjects = null;
		MapObject.clearAll();

		mapTiles = null;
		tileFlags = null;
		System.gc();
	}

	/**
	 * Resumes any paused music and starts a new game-loop thread. run() exits on its own once
	 * gameThread no longer matches it.
	 */
	public final synchronized void start() {
		startPlayer();
		gameThread = new Thread(this);
		gameThread.start();
	}

	public final synchronized void stop() {
		gameThread = null;
		stopPlayer();
	}

	/**
	 * Jumps the wheel straight to item i. For 4 items and i = 1, wheelAngle is (4 - 1) * (12 / 4)
	 * = 9.
	 */
	private static final void selectIndex(int i) {
		animStep  = -1;
		selection = (byte)i;
		wheelAngle  = (byte)((itemCount - i) * (12 / itemCount));
	}

	/**
	 * Clears the held bit for the released key. MIDP game actions 1, 2, 5, 6 and 8 are up, left,
	 * right, down and fire; key code 49 is the '1' key.
	 */
	protected final void keyReleased(int code) {
		switch(getGameAction(code)) {
		case 1:
			keyState &= -2;
			return;
		case 2:
			keyState &= -5;
			return;
		case 5:
			keyState &= -9;
			return;
		case 6:
			keyState &= -3;
			return;
		case 8:
			keyState &= -17;
			return;
		default:
			if(code == 49)
				keyState &= -33;
			return;
		}
	}

	/**
	 * Sets held bits for pressed keys. Presses are ignored during loading.
	 */
	protected final void keyPressed(int code) {
		switch(state) {
		case 8:
			return;
		default:
			break;
		}

		if(popupId != -1) {
			popupId = -1;
			needRedraw    = true;
			return;
		}

		switch(getGameAction(code)) {
		case 1:
			keyState |= 1;
			return;
		case 2:
			keyState |= 4;
			return;
		case 6:
			keyState |= 2;
			return;
		case 5:
			keyState |= 8;
			return;
		case 8:
		case 53:
			keyState |= 16;
			return;
		default:
			if(code == 49)
				keyState |= 32;
			return;
		}
	}

	/**
	 * Repaints the whole ring buffer for the current camera and clears the drawn cache first. Call
	 * it after centerCamera or a map load, because the camera decides which map columns and rows
	 * are copied.
	 */
	private static final synchronized void buildMapBuffer() {
		if(mapImage == null)
			mapImage = Image.createImage(bufferWidth, bufferHeight);

		mapGraphics = mapImage.getGraphics();
		drawnCache     = null;
		drawnCache     = new short[bufferCols][bufferRows];

		for(int col = drawnCache.length - 1; col != -1; col--)
			for(int j = drawnCache[0].length - 1; j != -1; j--)
				drawnCache[col][j] = -1;

		// The first visible tile comes from the camera. cameraX -40 gives column 2, clamped to the
		// map below.
		startCol = -cameraX >> 4;
		startRow = -cameraY >> 4;
		endCol    = startCol + bufferCols;
		endRow    = startRow + bufferRows;

		if(startCol < 0)
			startCol = 0;
		if(endCol > mapCols)
			endCol = mapCols;
		if(startRow < 0)
			startRow = 0;
		if(endRow > mapRows)
			endRow = mapRows;

		// Map column c goes to buffer column c % 13. For example, column 14 lands in buffer column
		// 1.
		bufStartX = startCol % bufferCols;
		bufY = startRow % bufferRows;

		for(int row = startRow; row < endRow; row++) {
			if(bufY == bufferRows)
				bufY = 0;

			bufX = bufStartX;

			for(int col = startCol; col < endCol; col++) {
				if(bufX == bufferCols)
					bufX = 0;

				drawnCache[bufX][bufY] = mapTiles[col][row];
				tileId           = mapTiles[col][row] & 0xff;

				mapGraphics.setClip(bufX << 4, bufY << 4, 16, 16);
				// The sheet is offset so that tile (tileId & 7, tileId >> 3) falls exactly into
				// the clipped 16 px cell.
				mapGraphics.drawImage(tileset, (bufX - (tileId & 7)) << 4, (bufY - (tileId >> 3)) << 4, 20);
				tileId = mapTiles[col][row] >> 8 & 0xff;

				if(tileId > 0) {
					tileId += tileBase - 1;

					// The overlay is drawn when it is itself a foreground tile, or when the base
					// tile below is not. In the other case drawTileRegion does not paint it
					// either.
					if((tileFlags[tileId] & 1) == 1 || ((tileFlags[mapTiles[col][row] & 0xff] & 1) != 1)) {
						mapGraphics.setClip(bufX << 4, bufY << 4, 16, 16);
						mapGraphics.drawImage(tileset, (bufX - (tileId & 7)) << 4, (bufY - (tileId >> 3)) << 4, 20);
					}
				}

				bufX++;
			}

			bufY++;
		}

		// The buffer offset follows the camera. For example, cameraX -40 gives bufX -40.
		bufX = cameraX % bufferWidth;
		bufY = cameraY % bufferHeight;
	}

	/**
	 * Repaints the strip of ring-buffer cells that has just scrolled into the margin. dx counts
	 * columns and dy counts rows; their signs give the direction. A horizontal scroll takes
	 * priority, and dy is then overwritten with the full buffer height.
	 */
	protected static final void updateMapScroll(int dx, int dy) {
		if(dx != 0) {
			startRow = -cameraY >> 4;
			dy  = bufferRows;

			// Scrolling right repaints the column at the right edge of the buffer window. For
			// cameraX -32 this is (32 + 192) >> 4 = 14.
			if(dx > 0)
				startCol = (-cameraX + bufferWidth) - 16 >> 4;
			else {
				// Scrolling left repaints the column just left of the visible one. dx becomes
				// positive so endCol lies after startCol.
				startCol = (-cameraX >> 4) - 1;
				dx     = -dx;
			}
		} else if(dy != 0) {
			startCol = -cameraX >> 4;
			dx  = bufferCols;

			if(dy > 0)
				startRow = (-cameraY + bufferHeight) - 16 >> 4;
			else {
				startRow = (-cameraY >> 4) - 1;
				dy     = -dy;
			}
		}

		endCol = startCol + dx;
		endRow = startRow + dy;

		if(startCol < 0)
			startCol = 0;
		if(endCol > mapCols)
			endCol = mapCols;
		if(startRow < 0)
			startRow = 0;
		if(endRow > mapRows)
			endRow = mapRows;

		bufStartX = startCol % bufferCols;
		bufY      = startRow % bufferRows;

		for(tileRow = startRow; tileRow < endRow; tileRow++) {
			if(bufY == bufferRows)
				bufY = 0;

			bufX = bufStartX;

			for(tileCol = startCol; tileCol < endCol; tileCol++) {
				if(bufX == bufferCols)
					bufX = 0;

				// Cells already holding this tile value are skipped, which keeps a scroll by a few
				// pixels cheap.
				if(drawnCache[bufX][bufY] != mapTiles[tileCol][tileRow]) {
					drawnCache[bufX][bufY] = mapTiles[tileCol][tileRow];
					tileId           = mapTiles[tileCol][tileRow] & 0xff;

					mapGraphics.setClip(bufX << 4, bufY << 4, 16, 16);
					mapGraphics.drawImage(tileset, (bufX - (tileId & 7)) << 4, (bufY - (tileId >> 3)) << 4, 20);
					tileId = mapTiles[tileCol][tileRow] >> 8 & 0xff;

					if(tileId > 0) {
						tileId += tileBase - 1;

						if((tileFlags[tileId] & 1) == 1 || ((tileFlags[mapTiles[tileCol][tileRow] & 0xff] & 1) != 1)) {
							mapGraphics.setClip(bufX << 4, bufY << 4, 16, 16);
							mapGraphics.drawImage(tileset, (bufX - (tileId & 7)) << 4, (bufY - (tileId >> 3)) << 4, 20);
						}
					}
				}

				bufX++;
			}

			bufY++;
		}

		// The screen must be rebuilt from the updated buffer.
		needRedraw = true;
	}

	/**
	 * Realigns the ring-buffer offset with the camera without repainting any tiles.
	 */
	protected static final void resetDrawOffset() {
		bufX = cameraX % bufferWidth;
		bufY = cameraY % bufferHeight;
	}

	// redraws the foreground tiles that cover the given pixel area
	private void drawTileRegion(int pixelX, int pixelY, int width, int height) {
		drawPosX = pixelX;
		drawPosY = pixelY;
		// pixelX and pixelY need not be tile aligned. subX and subY are the offsets inside the
		// first tile, and a partial last tile covers the rest.
		subX = pixelX & 0xf;
		subY = pixelY & 0xf;
		final int col0 = pixelX >> 4;
		final int row0 = pixelY >> 4;
		// The column count ignores width: 16 px with subX 0 gives 1 column, and any nonzero subX
		// gives 2. The row count uses height: 32 px with subY 4 gives (35 >> 4) + 1 = 3 rows.
		spanCols = ((15 + subX >> 4) + 1);
		spanRows = ((height - 1 + subY >> 4) + 1);

		for(spanCol = 0; spanCol < spanCols; spanCol++) {
			int _k;

			if(spanCol == 0) {
				_k = 16 - subX;
				srcX = subX;
			} else if(spanCol == spanCols - 1 && subX != 0) {
				_k = subX;
				srcX = 0;
				drawPosX   = (col0 + spanCol) << 4;
			} else {
				_k = 16;
				srcX = 0;
				drawPosX   = (col0 + spanCol) << 4;
			}

			for(spanRow = 0; spanRow < spanRows; spanRow++) {
				// Rows above the map are skipped. A tall entity on the top row asks for y - 16.
				if(row0 + spanRow < 0)
					continue;

				int _l;

				if(spanRow == 0) {
					_l = 16 - subY;
					srcY = subY;
					drawPosY   = (row0 << 4) + subY;
				} else if(spanRow == spanRows - 1 && subY != 0) {
					_l = subY;
					srcY = 0;
					drawPosY   = (row0 + spanRow) << 4;
				} else {
					_l = 16;
					srcY = 0;
					drawPosY   = (row0 + spanRow) << 4;
				}

				tileId           = mapTiles[col0 + spanCol][row0 + spanRow] & 0xff;
				overlayId = mapTiles[col0 + spanCol][row0 + spanRow] >> 8 & 0xff;

				// Only foreground tiles (flag bit 0) are repainted, so ground tiles stay behind
				// the entity.
				if((tileFlags[tileId] & 1) != 0) {
					screenGraphics.drawRegion(tileset, ((tileId & 7) << 4) + srcX, (tileId >> 3 << 4) + srcY, _k, _l, 0, drawPosX, drawPosY, 20);
				}

				if(overlayId > 0 && (tileFlags[overlayId + tileBase - 1] & 1) != 0) {
					overlayId += tileBase - 1;
					screenGraphics.drawRegion(tileset, ((overlayId & 7) << 4) + srcX, (overlayId >> 3 << 4) + srcY, _k, _l, 0, drawPosX, drawPosY, 20);
				}
			}
		}
	}

	/**
	 * Composes one frame of the map screen. It draws the tile buffer, then ground entities with
	 * foreground tiles over them, then sprites, upper entities and effects in world coordinates.
	 * After that it draws the dialog panel or the HUD in screen coordinates.
	 */
	private void drawScene() {
		screenGraphics.setClip(0, 0, 176, 195);
		// Four copies of the ring buffer, one buffer width or height apart, cover every wrap
		// position of the offset.
		screenGraphics.drawImage(mapImage, bufX, bufY, 20);
		screenGraphics.drawImage(mapImage, bufX + (bufferCols << 4), bufY, 20);
		screenGraphics.drawImage(mapImage, bufX, bufY + (bufferRows << 4), 20);
		screenGraphics.drawImage(mapImage, bufX + (bufferCols << 4), bufY + (bufferRows << 4), 20);
		translateX = cameraX;
		translateY = cameraY;
		// From here drawing uses map coordinates. The translation is undone before the dialog and
		// HUD are drawn.
		screenGraphics.translate(translateX, translateY);

		// The scan starts one column left of the view and spans 13 by 14 cells, so entities that
		// only partly overlap the screen are still painted.
		tileCol = (-translateX - 16) >> 4;
		tileRow = -translateY >> 4;
		tileCol = (tileCol < 0) ? 0 : tileCol;
		tileRow = (tileRow < 0) ? 0 : tileRow;
		endCol    = tileCol + 11 + 2;
		endRow    = tileRow + 12 + 2;
		endCol   = (endCol < mapCols) ? endCol : mapCols;
		endRow   = (endRow < mapRows) ? endRow : mapRows;

		for(cellY = tileRow; cellY < endRow; cellY++) {
			for(cellX = tileCol; cellX < endCol; cellX++) {
				if(((cellValue = mapObjects[cellX][cellY]) & 0xff0000) != 0) {
					currentEntity = (entities[((cellValue >> 16) & 0xff) - 1]);
					currentEntity.paint(screenGraphics);

					if(currentEntity.tall)
						drawTileRegion(currentEntity.x, currentEntity.y - 16, 16, 32);
					else
						drawTileRegion(currentEntity.x, currentEntity.y, 16, 16);
				}
			}
		}

		// Sprites are painted from the end of the array, which is the lowest depth. The loop stops
		// at the first sprite whose top lies a tile below the screen and relies on the depth order
		// to put lower sprites after it.
		for(index = objects.length - 1; index != -1; index--) {
			cellX = objects[index].getX();
			cellY = objects[index].getY();

			if(cellX >= cameraX && cellX < -cameraX + 176 && cellY <= -cameraY + 195 && cellY + 32 >= cameraY) {
				objects[index].paint(screenGraphics);

				if(objects[index].getDepth() < limit)
					drawTileRegion(cellX, cellY, 16, objects[index].getHeight());
			} else if(cellY - 16 >= -cameraY + 195)
				break;
		}

		// A second pass paints the bits 8-15 entities after the sprites, so they appear in front
		// of them.
		for(cellY = tileRow; cellY < endRow; cellY++)
			for(cellX = tileCol; cellX < endCol; cellX++) {
				if(((cellValue = mapObjects[cellX][cellY]) & 0xff00) != 0)
					entities[((cellValue >> 8) & 0xff) - 1].paint(screenGraphics);
			}

		if(!effects.isEmpty()) {
			// Effects use map coordinates, so the clip is the screen rectangle moved by the
			// translation.
			screenGraphics.setClip(-translateX, -translateY, 176, 195);

			for(effectIndex = effects.size() - 1; effectIndex != -1; effectIndex--)
				((Effect)effects.elementAt(effectIndex)).paint(screenGraphics);
		}

		screenGraphics.translate(-translateX, -translateY);

		if((dialogFlags & 128) != 0) {
			screenGraphics.setClip(0, 0, 176, 195);
			// The logo is centred just above the dialog panel.
			screenGraphics.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, (195 - panelHeight) - logoImage.getHeight(), 20);
			screenGraphics.setClip(0, 195 - panelHeight, 176, panelHeight);
			drawFrame(screenGraphics, 0, 195 - panelHeight, 176, panelHeight, 1);
			Graphics g = screenGraphics;
			byte[] text = dialogBytes;

			// lay out the current dialog page word by word, wrapping at the panel edge
			penX = 4;
			penY = 127;
			lineX = 4;
			textIndex = dialogOffset;
			dialogCursor = dialogOffset;

			while(true) {
				// Measures the current word: glyphs advance lineX by width + 1. Bytes 0 and
				// 192-255 end the word, and so does the end of the text.
				if(dialogCursor < text.length && (text[dialogCursor] & 0xff) - 1 >= 0 && (text[dialogCursor] & 0xc0) != 192) {
					// A word that would cross x 172 moves to the next line before any of it is
					// drawn.
					if((lineX += (glyphTable[(text[dialogCursor] & 0xff) - 1] & 0xf) + 1) > 172) {
						penX = 4;
						lineX = 4;
						penY += 16;
					}

					// Lines start at y 127 and step by 16: 127, 143, 159 and 175 fit, and the next
					// line would pass 191. A page therefore holds four lines.
					if(penY + 16 > 191)
						break;
				} else {
					// The finished word is drawn from textIndex up to the separator. A glyph code
					// of 0 is a 4 px space.
					while(textIndex < dialogCursor) {
						if((glyph = (text[textIndex] & 0xff) - 1) < 0)
							penX += 4;
						else {
							g.setClip(penX, penY, glyphTable[glyph] & 0xf, 14);
							g.drawImage(sysImage, penX - (glyphTable[glyph] >> 8 & 0xff), penY - (((glyphTable[glyph] & 0xf0) >> 4) * 14 + 48), 20);
							penX += (glyphTable[glyph] & 0xf) + 1;
						}

						textIndex++;
					}

					textIndex = dialogCursor + 1;

					if(dialogCursor >= text.length)
						break;

					// Separators: 0 is a space, 192 a line break, and 255 forces the page to end
					// by moving the pen to the bottom.
					switch(text[dialogCursor] & 0xff) {
					case 0:
						lineX = penX += 4;
						break;
					case 192:
						penX = 4;
						lineX = 4;
						penY += 16;
						break;
					case 255:
						penY = 191;
						break;
					default:
						break;
					}
				}

				dialogCursor++;
			}

			// The next page starts at the first word not yet drawn. advanceDialog copies this
			// value into dialogOffset.
			dialogCursor = textIndex;
			return;
		}

		// The HUD is drawn only on the map screen, not behind the in-game menu.
		if(state == 4) {
			Graphics graphics = screenGraphics;
			graphics.setClip(12, 181, 16, 8);
			graphics.drawImage(sysImage, 12, 141, 20);
			graphics.setClip(28, 181, 16, 8);
			graphics.drawImage(sysImage, 20, 141, 20);
			graphics.setClip(44, 181, 20, 8);
			graphics.drawImage(sysImage, 36, 141, 20);
			graphics.setClip(64, 181, 16, 8);
			graphics.drawImage(sysImage, 48, 141, 20);

			// Hero.health packs the maximum in the high 16 bits and the current value in the low
			// 16 bits. The bar is 64 px at full health, so 30 of 60 gives 32 px, drawn as two 16
			// px pieces.
			barWidth = ((Hero.health & 0xffff) << 6) / (Hero.health >> 16 & 0xffff);

			while(barWidth >= 16) {
				graphics.setClip(14 + barWidth - 16, 183, 16, 4);
				graphics.drawImage(sysImage, 14 + barWidth - 16, 151, 20);
				barWidth -= 16;
			}

			if(barWidth > 0) {
				graphics.setClip(14, 183, barWidth, 4);
				graphics.drawImage(sysImage, 14, 151, 20);
			}

			graphics.setClip(27, 169, 7, 11);
			// Each digit cell is 7 px wide. Digit d is taken from sysImage x 32 + 7d, so the
			// offset moves the sheet left by that amount. Only the last two digits of each value
			// are shown.
			graphics.drawImage(sysImage, (27 - (Hero.health & 0xffff) / 10 % 10 * 7) - 32, 137, 20);
			graphics.setClip(35, 169, 7, 11);
			graphics.drawImage(sysImage, (35 - (Hero.health & 0xffff) % 10 * 7) - 32, 137, 20);
			graphics.setClip(43, 169, 7, 11);
			graphics.drawImage(sysImage, -59, 137, 20);
			graphics.setClip(51, 169, 7, 11);
			graphics.drawImage(sysImage, (51 - (Hero.health >> 16 & 0xffff) / 10 % 10 * 7) - 32, 137, 20);
			graphics.setClip(59, 169, 7, 11);
			graphics.drawImage(sysImage, (59 - (Hero.health >> 16 & 0xffff) % 10 * 7) - 32, 137, 20);
			graphics.setClip(2, 177, 16, 16);
			graphics.drawImage(sysImage, -46, 161, 20);
			graphics.setClip(106, 181, 16, 8);
			graphics.drawImage(sysImage, 106, 157, 20);
			graphics.setClip(122, 181, 16, 8);
			graphics.drawImage(sysImage, 114, 157, 20);
			graphics.setClip(138, 181, 20, 8);
			graphics.drawImage(sysImage, 130, 157, 20);
			graphics.setClip(158, 181, 16, 8);
			graphics.drawImage(sysImage, 142, 157, 20);

			barWidth = Hero.getManaBarWidth();

			while(barWidth >= 16) {
				graphics.setClip(104 + barWidth - 16, 183, 16, 4);
				graphics.drawImage(sysImage, 104 + barWidth - 16, 147, 20);
				barWidth -= 16;
			}

			if(barWidth > 0) {
				graphics.setClip(104, 183, barWidth, 4);
				graphics.drawImage(sysImage, 104, 147, 20);
			}

			graphics.setClip(96, 177, 16, 16);
			graphics.drawImage(sysImage, 48, 177, 20);
			graphics.setClip(136, 169, 7, 11);
			// Money is shown as four digits, thousands down to units.
			graphics.drawImage(sysImage, (136 - Hero.money / 1000 % 10 * 7) - 32, 137, 20);
			graphics.setClip(144, 169, 7, 11);
			graphics.drawImage(sysImage, (144 - Hero.money / 100 % 10 * 7) - 32, 137, 20);
			graphics.setClip(152, 169, 7, 11);
			graphics.drawImage(sysImage, (152 - Hero.money / 10 % 10 * 7) - 32, 137, 20);
			graphics.setClip(160, 169, 7, 11);
			graphics.drawImage(sysImage, (160 - Hero.money % 10 * 7) - 32, 137, 20);
		}
	}

	/**
	 * Centres the view on a point. For the x axis, targetX + 8 is placed at screen x 88, clamped
	 * to the map edges. The y axis uses targetY + 16 and screen y 97. Maps smaller than the screen
	 * stay at 0. Example: a 30-column map (480 px) with targetX 200 gives 88 - 208 = -120.
	 */
	protected static void centerCamera(int targetX, int targetY) {
		if(176 >= mapCols << 4)
			cameraX = 0;
		else if(targetX + 8 <= 88)
			cameraX = 0;
		else if(targetX + 8 >= (mapCols << 4) - 88)
			cameraX = 176 - (mapCols << 4);
		else
			cameraX = (88 - targetX - 8);

		if(195 >= mapRows << 4)
			cameraY = 0;
		else if(targetY + 16 <= 97)
			cameraY = 0;
		else if(targetY + 16 >= (mapRows << 4) - 97)
			cameraY = 195 - (mapRows << 4);
		else
			cameraY = (97 - targetY - 16);

		bufX = (cameraX % bufferWidth);
		bufY = (cameraY % bufferHeight);
	}

	/**
	 * Returns true when the step is blocked, so callers treat false as passable. sx,sy is the
	 * source cell and tx,ty the target cell. direction selects the direction bit in tileFlags.
	 * checkNpc means the hero is the mover, so touch triggers may be queued. triggerEvent
	 * suppresses queuing, as the path search does.
	 */
	protected static boolean canMove(int sx, int sy, int tx, int ty, int direction, boolean checkNpc, boolean triggerEvent) {
		// Cells outside the map count as blocked.
		if(tx == mapCols || ty == mapRows || tx < 0 || ty < 0)
			return true;
		// Other movers may not enter the cell the hero stands on, which is the row below hero.y >>
		// 4.
		if(!checkNpc && tx == hero.x >> 4 && (ty - 1) == hero.y >> 4)
			return true;

		// A blocking entity stops the move. When the hero runs into it while standing still, an
		// entity with trigger bit 0x10 is queued.
		if((mapObjects[tx][ty] & 255) != 0) {
			if(checkNpc && !(triggerEvent || hero.moving)) {
				currentEntity = entities[(mapObjects[tx][ty] & 255) - 1];

				if((currentEntity.triggerFlags & 0x10) != 0)
					queueEntity(currentEntity);
			}

			return true;
		}

		// A bits 16-23 entity makes its cell enterable. Otherwise a foreground base tile allows
		// entry, and so does the direction bit of the base tile. A foreground overlay does not
		// change the result; a non-foreground overlay decides instead.
		if((mapObjects[tx][ty] & 0xff0000) == 0) {
			tileId           = mapTiles[tx][ty] & 0xff;
			overlayId = (mapTiles[tx][ty] >> 8 & 0xff) - 1 + tileBase;

			if((tileFlags[tileId] & 1) == 1)
				blockFlag = 1;
			else
				blockFlag = (byte)(tileFlags[tileId] >> direction & 1);

			if(blockFlag == 1 && overlayId >= tileBase && (tileFlags[overlayId] & 1) != 1)
				blockFlag = (byte)(tileFlags[overlayId] >> direction & 1);
		} else
			blockFlag = 1;

		if(blockFlag == 0)
			return true;

		// The source tile must also allow leaving. The opposite direction is direction ^ 2, so 6
		// pairs with 4 and 7 with 5, matching the codes passed by expandNode.
		int opposite = direction ^ 2;

		if((mapObjects[sx][sy] & 0xff0000) == 0) {
			tileId           = mapTiles[sx][sy] & 0xff;
			overlayId = (mapTiles[sx][sy] >> 8 & 0xff) - 1 + tileBase;

			if((tileFlags[tileId] & 1) == 1)
				blockFlag = 1;
			else
				blockFlag = (byte)(tileFlags[tileId] >> opposite & 1);

			if(blockFlag == 1 && overlayId >= tileBase && (tileFlags[overlayId] & 1) != 1)
				blockFlag = (byte)(tileFlags[overlayId] >> opposite & 1);
		} else
			blockFlag = 1;

		return blockFlag == 0;
	}

	/**
	 * Runs the game until stop() replaces gameThread. Each frame handles input, then draws the
	 * popup or the current state's screen, then waits out the rest of 32 ms.
	 */
	public final void run() {
		try {
			while(gameThread == Thread.currentThread()) {
				frameStart = System.currentTimeMillis();
				tick++;

				input: {
					// Handles fire, the '1' key and the music question. The loading and splash
					// states are excluded, since their own cases read the keys.
					if(((state & 64) != 0 || (keyState & 112) != 0) && (state & 8) == 0 && (state & 128) == 0) {
						if((state & 16) != 0) {
							// On the score screen, fire starts the game again from the title
							// loader.
							if((keyState & 16) != 0)
								restartGame();

							keyState &= -17;
						} else {
							if(!effects.isEmpty())
								needRedraw = true;

							// Music question: selection 1 turns the volume to 0 before the options
							// are saved. Then the first splash image is shown.
							if((state & 64) != 0) {
								if((keyState & 16) != 0) {
									if(selection == 1) {
										selection = 0;
										setVolume(0);
									}
									saveOptions();

									try {
										overlayImage = null;
										overlayImage = Image.createImage("/m.png");
									} catch (IOException unused) {
									}

									lastInputTick = tick;
									selection      = 0;
									state          = 128;
									needRedraw = true;
									keyState &= -17;
								} else if((keyState & 8) != 0) {
									// Left and right both toggle between the two answers.
									selection      = (byte)((selection + 1) & 1);
									needRedraw = true;
									keyState &= -9;
								} else if((keyState & 4) != 0) {
									selection      = (byte)((selection + 1) & 1);
									needRedraw = true;
									keyState &= -5;
								}
							} else if((state & 4) != 0) {
								if(waitingDialog) {
									if((keyState & 16) != 0) {
										keyState &= -17;
										// While a wait-for-dialog page is open, fire moves to the
										// next page; advanceDialog returns false once the text is
										// used up.
										waitingDialog = advanceDialog();
									}
								} else if(dialogFlags == 0) {
									// Interaction is possible only when the hero stands still and
									// no script is running.
									if(!hero.moving && scriptEntity == null) {
										if((keyState & 16) != 0) {
											keyState &= -17;

											// A ground entity in the hero's own cell with trigger
											// bit 32 takes priority over whatever the hero faces.
											if((cellValue = mapObjects[hero.x >> 4][(hero.y >> 4) + 1] & 0xff0000) != 0 && (entities[(cellValue >> 16) - 1].triggerFlags & 32) != 0)
												queueEntity(entities[(cellValue >> 16) - 1]);
											else {
												// object in the cell the hero is facing
												switch(hero.direction) {
												// Direction 1 looks right, 2 down, 4 left and 8 up.
												// The hero's cell row is (y >> 4) + 1. Checks at the
												// map edge leave the input block without queuing
												// anything.
												case 1:
													if((hero.x >> 4) + 1 >= mapCols)
														break input;

													cellValue = mapObjects[(hero.x >> 4) + 1][(hero.y >> 4) + 1] & 255;
													break;
												case 2:
													if((hero.y >> 4) + 2 >= mapRows)
														break input;

													cellValue = mapObjects[hero.x >> 4][(hero.y >> 4) + 2] & 255;
													break;
												case 4:
													if((hero.x >> 4) - 1 < 0)
														break input;

													cellValue = mapObjects[(hero.x >> 4) - 1][(hero.y >> 4) + 1] & 255;
													break;
												case 8:
													if(hero.y >> 4 < 0)
														break input;

													cellValue = mapObjects[hero.x >> 4][hero.y >> 4] & 255;
													break;
												default:
													break;
												}

												if(cellValue != 0)
													queueEntity(entities[cellValue - 1]);
											}
										} else if((keyState & 32) != 0) {
											// The '1' key opens the in-game wheel menu with 4
											// items.
											state          = 2;
											lastInputTick = tick;
											subMenu        = 1;
											itemCount        = 4;
											selectIndex(0);
											needRedraw = true;
											keyState &= -33;
										}
									}
								} else if((dialogFlags & 128) != 0) {
									if((keyState & 16) != 0) {
										keyState &= -17;
										// Fire turns the dialog page. Bit 0x80 is kept only while
										// advanceDialog reports more text.
										dialogFlags = advanceDialog() ? (byte)(128 | dialogFlags & 127) : (byte)(dialogFlags & 127);
										needRedraw = true;
									}
								} else if((dialogFlags & 0xe) != 0 && (keyState & 16) != 0) {
									keyState &= -17;
									dialogFlags &= 241;
									needRedraw = true;
								}
							}
						}
					}
				}

				// Started from the game thread so the loader never begins before the black screen
				// of loadSavedGame is drawn.
				if(startLoader) {
					new Thread(loaderTask).start();
					startLoader = false;
				}

				// A popup takes over the frame. It is drawn once over the current screen, and no
				// state update runs until a key closes it.
				if(popupId != -1) {
					if(needRedraw) {
						Graphics g1 = screenGraphics;

						// Popup n uses popupTexts[2n] and the optional second line popupTexts[2n + 1].
						// Out-of-range ids are dropped.
						if(popupId << 1 >= popupTexts.length)
							popupId = -1;
						else if(popupTexts[(popupId << 1) + 1] != null && popupTexts[(popupId << 1) + 1].length > 0) {
							int i = textWidth(popupTexts[popupId << 1]);
							int l = textWidth(popupTexts[(popupId << 1) + 1]);
							int k = (i >= l) ? i : l;
							// The frame is 12 px wider than the wider of the two lines and centred
							// on the 176 px screen.
							drawFrame(g1, ((176 - k) - 12) >> 1, 79, k + 12, 36, 1);
							g1.setClip(0, 0, 176, 195);
							drawGlyphs(g1, popupTexts[popupId << 1], (176 - i) >> 1, 83);
							drawGlyphs(g1, popupTexts[(popupId << 1) + 1], (176 - l) >> 1, 97);
						} else {
							int l = textWidth(popupTexts[popupId << 1]);
							drawFrame(g1, ((176 - l) - 12) >> 1, 86, l + 12, 22, 1);
							g1.setClip(0, 0, 176, 195);
							drawGlyphs(g1, popupTexts[popupId << 1], (176 - l) >> 1, 90);
						}

						needRedraw = false;
						flushGraphics();
					}
				} else {
					switch(state) {
					default:
						break;
					case 1: {
						// Credits scroll 2 px every second frame. Once a line has fully left the
						// screen plus a 12 px gap, the next line starts at the right edge.
						if((tick & 1) == 0 && subMenu == 0) {
							if((scrollX += 2) >= 176 + textWidth(creditLines[scrollIndex]) + 12) {
								scrollX = 176;
								scrollIndex = ++scrollIndex % creditLines.length;
							}

							needRedraw = true;
						}

						if(animStep > -1) {
							animateMenu();
							needRedraw = true;
						} else if((keyState & 15) != 0 && tick - lastInputTick > inputDelay) {
							if((keyState & 8) != 0) {
								lastInputTick = tick;

								// Right rotates the icon ring, adjusts the volume by 5 or moves
								// through the five languages. In the confirm box, subMenu 7, it
								// picks the second answer.
								if(subMenu == 0) {
									scrollNext();
									needRedraw = true;
								} else if(subMenu == 1) {
									setVolume(volume + 5);
									needRedraw = true;
								} else if(subMenu == 5) {
									selection      = (byte)(++selection % 5);
									needRedraw = true;
								} else if(subMenu == 7) {
									selection      = 1;
									needRedraw = true;
								}
							} else if((keyState & 4) != 0) {
								lastInputTick = tick;

								if(subMenu == 0) {
									scrollPrev();
									needRedraw = true;
								} else if(subMenu == 1) {
									setVolume(volume - 5);
									needRedraw = true;
								} else if(subMenu == 5) {
									selection      = (byte)((selection += 4) % 5);
									needRedraw = true;
								} else if(subMenu == 7) {
									selection      = 0;
									needRedraw = true;
								}
							}
						} else if((keyState & 16) != 0) {
							// Title actions by selection: 0 new game (with a confirm box if a save
							// exists), 1 stats panel, 2 volume, 3 quit, 4 continue from the save
							// (a popup if there is none), 5 language.
							if(subMenu == 0) {
								switch(selection) {
								case 0:
									if(!hasSave()) {
										selection = 0;
										System.gc();
										startLoading();
									} else {
										subMenu = 7;
										selection      = 1;
									}

									needRedraw = true;
									break;
								case 1:
									subMenu = 6;
									selection      = 0;
									needRedraw = true;
									break;
								case 2:
									subMenu        = 1;
									needRedraw = true;
									break;
								case 3:
									VD.quitApp();
									needRedraw = false;
									break;
								case 4:
									if(hasSave()) {
										loadSavedGame(saveSlot);
										subMenu = 0;
										selection  = 0;
									} else
										popupId = 1;

									needRedraw = true;
									break;
								case 5:
									subMenu        = 5;
									selection         = language;
									needRedraw = true;
									break;
								default:
									break;
								}
							} else if(subMenu == 5) {
								// A new language also rewrites the options and reloads the menu
								// texts and the dialog store.
								language      = selection;
								saveOptions();
								loadStateData();
								loadStory();
								selection = 5;
								subMenu   = 0;
								needRedraw = true;
							} else if(subMenu == 6) {
								subMenu        = 0;
								selection         = 1;
								needRedraw = true;
							} else if(subMenu == 1) {
								subMenu        = 0;
								selection         = 2;
								saveOptions();
								needRedraw = true;
							} else if(subMenu == 7) {
								// In the confirm box, selection 0 starts a new game and 1 goes
								// back.
								if(selection == 0) {
									selection = 0;
									System.gc();
									startLoading();
								} else {
									subMenu = 0;
									selection      = 0;
								}

								needRedraw = true;
							}

							keyState &= -17;
						} else if((keyState & 32) != 0) {
							// The '1' key backs out of a submenu and restores the title selection
							// that led into it.
							if(subMenu == 5) {
								selection      = 5;
								subMenu        = 0;
								needRedraw = true;
							} else if(subMenu == 6) {
								selection      = 1;
								subMenu        = 0;
								needRedraw = true;
							} else if(subMenu == 1) {
								subMenu        = 0;
								selection         = 2;
								saveOptions();
								needRedraw = true;
							} else if(subMenu == 7) {
								subMenu        = 0;
								selection         = 0;
								needRedraw = true;
							}

							keyState &= -33;
						}

						if(needRedraw && state == 1) {
							needRedraw = (popupId != -1);
							Graphics g2 = screenGraphics;
							g2.setClip(0, 0, 176, 195);
							// mapImage holds the menu backdrop drawn by initMenu, not map tiles.
							g2.drawImage(mapImage, 0, 0, 20);

							if(subMenu == 0) {
								drawScrollText(g2);
								drawFrame(g2, 24, 171, 128, 24, 1);
								drawGlyphs(g2, menuLabels[selection], (176 - textWidth(menuLabels[selection])) >> 1, 175);
								// During a ring animation the icons shift by 6 px per step in the
								// direction of travel. Five icons, from selection - 2 to selection
								// + 2 modulo 6, are drawn around the centre.
								panelX = (animStep + 1) * 6 * animDir;
								drawFrame(g2, 72, baseY + 32, 32, 32, -1);
								drawTitleIcon(g2, (selection + 4) % 6, panelX - 24, baseY + 36);
								drawTitleIcon(g2, (selection + 5) % 6, panelX + 88 - 44 - 18, baseY + 36);
								drawTitleIcon(g2, selection % 6, panelX + 88 - 12, baseY + 36);
								drawTitleIcon(g2, (selection + 1) % 6, panelX + 88 + 44 - 6, baseY + 36);
								drawTitleIcon(g2, (selection + 2) % 6, panelX + 88 + 88, baseY + 36);
							} else if(subMenu == 1) {
								drawVolumeBar(g2, baseY + 48);
							} else if(subMenu == 6)
								drawStatsPanel(g2);
							else if(subMenu == 5)
								drawLanguageMenu(155);
							else if(subMenu == 7) {
								drawFrame(g2, 24, 61, 128, 72, 1);
								drawGlyphs(g2, menuLabels[0], (176 - textWidth(menuLabels[0])) >> 1, 65);
								drawGlyphs(g2, popupTexts[0], (176 - textWidth(popupTexts[0])) >> 1, 81);
								drawGlyphs(g2, popupTexts[1], (176 - textWidth(popupTexts[1])) >> 1, 97);

								if(selection == 0)
									drawFrame(g2, (64 - textWidth(buttonLabels[4])), 111, 8 + textWidth(buttonLabels[4]), 20, 1);
								else if(selection == 1)
									drawFrame(g2, 104, 111, 8 + textWidth(buttonLabels[5]), 20, 1);

								g2.setClip(24, 61, 128, 72);
								drawGlyphs(g2, buttonLabels[4], 68 - textWidth(buttonLabels[4]), 113);
								drawGlyphs(g2, buttonLabels[5], 108, 113);
							}

							flushGraphics();
						}

						break;
					}
					case 2: {
						if(animStep > -1) {
							// Wheels with fewer than 4 items rotate every frame, larger ones every
							// second frame.
							if(itemCount < 4 || (tick & 1) == 0) {
								animateMenu();
								needRedraw = true;
							}
						} else if(subMenu != 6 && (keyState & 15) != 0 && tick - lastInputTick > inputDelay) {
							if((keyState & 8) != 0) {
								lastInputTick = tick;

								if(subMenu == 7)
									setVolume(volume + 5);
								else
									scrollNext();

								needRedraw = true;
							} else if((keyState & 4) != 0) {
								lastInputTick = tick;

								if(subMenu == 7)
									setVolume(volume - 5);
								else
									scrollPrev();

								needRedraw = true;
							}
						} else if((keyState & 16) != 0) {
							switch(subMenu) {
							// In-game main menu items: 0 reload the save, 1 stats, 2 the quit
							// wheel with 2 items, 3 volume.
							case 1:
								if(selection == 0) {
									currentMap = -1;
									tilesetId        = -1;
									// The current map and tileset are forgotten and pending
									// scripts dropped, so the loaded save rebuilds everything.
									scriptQueue.removeAllElements();
									loadSavedGame(saveSlot);
								} else if(selection == 1) {
									subMenu = 6;
								} else if(selection == 2) {
									subMenu        = 2;
									itemCount        = 2;
									selectIndex(1);
								} else if(selection == 3)
									subMenu = 7;

								break;
							case 2:
								// On the quit wheel, selection 0 restarts from the title loader
								// and shows popup 2; any other selection returns to the map.
								if(selection == 0) {
									popupId = 2;
									restartGame();
								} else
									state = 4;

								break;
							case 6:
								subMenu = 1;
								break;
							case 7:
								subMenu = 1;
								saveOptions();
								break;
							default:
								break;
							}

							keyState &= -17;
							needRedraw = true;
						} else if((keyState & 32) != 0) {
							switch(subMenu) {
							default:
								break;
							case 1:
								state = 4;
								break;
							// This case has no break and continues into case 6, which also sets
							// subMenu to 1.
							case 2:
								subMenu = 1;
								itemCount = 4;
								selectIndex(2);
							case 6:
								subMenu = 1;
								break;
							case 7:
								subMenu = 1;
								saveOptions();
								break;
							}

							keyState &= -33;
							needRedraw = true;
						}

						if(needRedraw && state == 2) {
							drawScene();
							drawMenuScene(screenGraphics);
							needRedraw = (popupId != -1);
							flushGraphics();
						}

						break;
					}
					case 4: {
						// Effects are updated before entities. Any live effect forces a redraw
						// this frame.
						if(!effects.isEmpty()) {
							for(effectIndex = effects.size() - 1; effectIndex != -1; effectIndex--) {
								if(!((Effect)effects.elementAt(effectIndex)).update())
									effects.removeElementAt(effectIndex);
							}

							needRedraw = true;
						}

						// Updates run only while no dialog bit other than 0x40 is set. With 0x40
						// set the map is still drawn but entities, scripts and the hero wait.
						if((dialogFlags & 0xbf) == 0) {
							if((dialogFlags & 0x40) == 0) {
								for(entityIndex = entities.length - 1; entityIndex != -1; entityIndex--) {
									loopEntity = entities[entityIndex];

									if(loopEntity != null)
										loopEntity.update();
								}

								// Runs queued scripts. Each entity executes commands while it is
								// idle, until a command clears continueScript. A command that has
								// to wait steps scriptPos back so it runs again next frame.
								if(!scriptQueue.isEmpty()) {
									scriptEnum = scriptQueue.elements();
									continueScript = true;

									while(scriptEnum.hasMoreElements()) {
										scriptEntity = (MapObject)scriptEnum.nextElement();

										while(continueScript && scriptEntity.isIdle()) {
											scriptCmds = scriptEntity.getScript();

											// An empty script ends at once and leaves the queue.
											if(scriptCmds.length == 0) {
												scriptEntity.scriptPos = 0;
												scriptQueue.removeElement(scriptEntity);
												continueScript = false;
												scriptEntity = null;
												continue;
											}

											currentCmd = (byte[])scriptCmds[scriptEntity.scriptPos++];

											switch(currentCmd[0]) {
											case -116: {
												// flag operations: set, toggle or clear
												if((currentCmd[1] & 2) != 0) {
													int from = (currentCmd[2] & 0xff) << 8 | currentCmd[3] & 0xff;
													int to = (currentCmd[4] & 0xff) << 8 | currentCmd[5] & 0xff;

													for(; from < to + 1; from++) {
														if((currentCmd[1] & 8) != 0)
															setFlag(from + 1);
														else if((currentCmd[1] & 4) != 0)
															toggleFlag(from + 1);
														else
															clearFlag(from + 1);
													}

													break;
												}

												int flagId = (currentCmd[2] & 0xff) << 8 | currentCmd[3] & 0xff;

												// Bit 1 makes the access indirect: the variable
												// named by the id holds the flag id.
												if((currentCmd[1] & 1) != 0) {
													if((currentCmd[1] & 8) != 0) {
														setFlag(vars[flagId - 1]);
														break;
													}

													if((currentCmd[1] & 4) != 0) {
														toggleFlag(vars[flagId - 1]);
														break;
													}

													clearFlag(vars[flagId - 1]);
													break;
												}

												if((currentCmd[1] & 8) != 0) {
													setFlag(flagId);
													break;
												}

												if((currentCmd[1] & 4) != 0) {
													toggleFlag(flagId);
													break;
												}

												clearFlag(flagId);
												break;
											}
											case -106: {
												// variable operations
												int value = 0;

												// Operand source bits (byte 6 here, byte 4 in the
												// single form): 0x80 constant, 0x20 random range,
												// 0x10 variable, 8 variable as pointer, 4
												// coordinate. A constant's top bit is the sign. For
												// bytes 0x81 and 0x05 the magnitude is 5 and the
												// value is -5.
												if((currentCmd[1] & 2) != 0) {
													if((currentCmd[6] & 0x80) != 0) {
														int amount = (currentCmd[7] & 0x78) << 8 | currentCmd[8] & 0xff;
														value = (currentCmd[7] & 0x80) != 0 ? -amount : amount;
													} else if((currentCmd[6] & 0x20) != 0) {
														int first = (currentCmd[7] & 0x78) << 8 | currentCmd[8] & 0xff;
														int second = (currentCmd[9] & 0x78) << 8 | currentCmd[10] & 0xff;
														int upper = (currentCmd[7] & 0x80) != 0 ? -second : second;
														int lower = (currentCmd[9] & 0x80) != 0 ? -first : first;
														// Yields a value from the range given by the two
														// bounds: randomInt returns 0 to |upper - lower|,
														// and lower is then added.
														value = randomInt(Math.abs(upper - lower) + 1) + lower;
													} else if((currentCmd[6] & 0x10) != 0) {
														// The operand is the variable whose 1-based id is in
														// bytes 7-8.
														value = vars[((currentCmd[7] & 0xff) << 8 | currentCmd[8] & 0xff) - 1];
													} else if((currentCmd[6] & 8) != 0) {
														int pointer = vars[((currentCmd[7] & 0xff) << 8 | currentCmd[8] & 0xff) - 1];
														// A pointer outside 1..vars.length leaves the
														// operand at 0.
														if(pointer > 0 && pointer <= vars.length)
															value = vars[pointer - 1];
													} else if((currentCmd[6] & 4) != 0) {
														// Coordinates are in tiles: 0x80 uses the script's
														// own entity, 0x40 the entity in the next two bytes.
														// Low bits 1 and 2 pick x or y.
														if((currentCmd[7] & 0x80) != 0) {
															switch(currentCmd[7] & 0xf) {
															case 1:
																value = scriptEntity.x >> 4;
																break;
															case 2:
																value = scriptEntity.y >> 4;
																break;
															default:
																break;
															}
														} else if((currentCmd[7] & 0x40) != 0) {
															int target = (currentCmd[8] & 0xff) << 8 | currentCmd[9] & 0xff;

															if(entities[target] != null) {
																switch(currentCmd[7] & 0xf) {
																case 1:
																	value = entities[target].x >> 4;
																	break;
																case 2:
																	value = entities[target].y >> 4;
																	break;
																default:
																	break;
																}
															}
														}
													}

													// The id bounds use the same sign and magnitude
													// encoding as constants. The loop walks ids downward
													// from the signed end value while they stay above
													// the signed start value.
													int start = (currentCmd[2] & 0x78) << 8 | currentCmd[3] & 0xff;
													int end = (currentCmd[4] & 0x78) << 8 | currentCmd[5] & 0xff;
													int from = (currentCmd[2] & 0x80) != 0 ? -end : end;
													int to = (currentCmd[4] & 0x80) != 0 ? -start : start;

													for(int var = from; var > to; var--)
														modifyVar(var, currentCmd[1], value);

													break;
												}

												if((currentCmd[4] & 0x80) != 0) {
													int amount = (currentCmd[5] & 0x78) << 8 | currentCmd[6] & 0xff;
													value = (currentCmd[5] & 0x80) != 0 ? -amount : amount;
												} else if((currentCmd[4] & 0x20) != 0) {
													int first = (currentCmd[5] & 0x78) << 8 | currentCmd[6] & 0xff;
													int second = (currentCmd[7] & 0x78) << 8 | currentCmd[8] & 0xff;
													int upper = (currentCmd[5] & 0x80) != 0 ? -second : second;
													int lower = (currentCmd[7] & 0x80) != 0 ? -first : first;
													value = randomInt(Math.abs(upper - lower) + 1) + lower;
												} else if((currentCmd[4] & 0x10) != 0) {
													value = vars[((currentCmd[5] & 0xff) << 8 | currentCmd[6] & 0xff) - 1];
												} else if((currentCmd[4] & 8) != 0) {
													int pointer = vars[((currentCmd[5] & 0xff) << 8 | currentCmd[6] & 0xff) - 1];
													if(pointer > 0 && pointer <= vars.length)
														value = vars[pointer - 1];
												} else if((currentCmd[4] & 4) != 0) {
													if((currentCmd[5] & 0x80) != 0) {
														switch(currentCmd[5] & 0xf) {
														case 1:
															value = scriptEntity.x >> 4;
															break;
														case 2:
															value = scriptEntity.y >> 4;
															break;
														default:
															break;
														}
													} else if((currentCmd[5] & 0x40) != 0) {
														int target = (currentCmd[6] & 0xff) << 8 | currentCmd[7] & 0xff;

														if(entities[target] != null) {
															switch(currentCmd[5] & 0xf) {
															case 1:
																value = entities[target].x >> 4;
																break;
															case 2:
																value = entities[target].y >> 4;
																break;
															default:
																break;
															}
														}
													}
												}

												// Bit 1 makes the target indirect through the
												// variable named in bytes 2-3.
												if((currentCmd[1] & 1) != 0) {
													modifyVar(vars[((currentCmd[2] & 0xff) << 8 | currentCmd[3] & 0xff) - 1], currentCmd[1], value);
													break;
												}

												modifyVar((currentCmd[2] & 0xff) << 8 | currentCmd[3] & 0xff, currentCmd[1], value);
												break;
											}
											case -56: {
												// conditions: when false, jump to the target stored in the last byte
												if((currentCmd[1] & 0x40) != 0) {
													int flagId = (currentCmd[2] & 0xff) << 8 | currentCmd[3] & 0xff;
													boolean wantSet = (currentCmd[4] & 1) == 0;

													if(flagId == 752 ? !option752 : wantSet != ((flagBits[flagId / 8] >> flagId % 8 & 1) != 0))
														scriptEntity.scriptPos = (currentCmd[currentCmd.length - 1] & 0xff) + 1;

													break;
												}

												// Variable compare: bits 1-7 of byte 4 are the
												// testVar operator, and bit 0 makes the right side a
												// variable instead of a constant.
												if((currentCmd[1] & 0x20) != 0) {
													if((currentCmd[4] & 1) != 0) {
														if(!testVar((currentCmd[2] & 0xff) << 8 | currentCmd[3] & 0xff, currentCmd[4] & 0xfe, vars[((currentCmd[5] & 0xff) << 8 | currentCmd[6] & 0xff) - 1]))
															scriptEntity.scriptPos = (currentCmd[currentCmd.length - 1] & 0xff) + 1;

														break;
													}

													if(!testVar((currentCmd[2] & 0xff) << 8 | currentCmd[3] & 0xff, currentCmd[4] & 0xfe, (currentCmd[5] & 0xff) << 8 | currentCmd[6] & 0xff))
														scriptEntity.scriptPos = (currentCmd[currentCmd.length - 1] & 0xff) + 1;

													break;
												}

												if((currentCmd[1] & 1) != 0) {
													// Jumps while the hero's cooldown is still running,
													// when bit 0x80 of byte 2 asks for that test.
													if((currentCmd[2] & 0x80) != 0 && Hero.cooldown > 0)
														scriptEntity.scriptPos = (currentCmd[currentCmd.length - 1] & 0xff) + 1;

													break;
												}

												if((currentCmd[1] & 0x7f) == 0) {
													if((currentCmd[3] & 0x80) != 0) {
														boolean found = false;

														// Jumps unless the character with index byte 2 is in
														// the party.
														for(int k = 0; k < Hero.party.length; k++) {
															if(Hero.party[k] == Hero.characters[currentCmd[2] & 0xff]) {
																found = true;
																break;
															}
														}

														if(!found)
															scriptEntity.scriptPos = (currentCmd[currentCmd.length - 1] & 0xff) + 1;

														break;
													}

													if((currentCmd[3] & 0x40) != 0) {
														// Jumps unless the hero's level is above byte 4.
														if(Hero.level <= (currentCmd[4] & 0xff))
															scriptEntity.scriptPos = (currentCmd[currentCmd.length - 1] & 0xff) + 1;

														break;
													}

													// Jumps unless the hero faces the direction in byte
													// 4, where 0 is up, 1 right, 2 down and 3 left.
													if((currentCmd[3] & 2) != 0) {
														if(hero.direction == 1 && currentCmd[4] != 1) {
															scriptEntity.scriptPos = (currentCmd[currentCmd.length - 1] & 0xff) + 1;
															break;
														}

														if(hero.direction == 4 && currentCmd[4] != 3) {
															scriptEntity.scriptPos = (currentCmd[currentCmd.length - 1] & 0xff) + 1;
															break;
														}

														if(hero.direction == 8 && currentCmd[4] != 0) {
															scriptEntity.scriptPos = (currentCmd[currentCmd.length - 1] & 0xff) + 1;
															break;
														}

														if(hero.direction == 2 && currentCmd[4] != 2)
															scriptEntity.scriptPos = (currentCmd[currentCmd.length - 1] & 0xff) + 1;
													}
												}

												break;
											}
											case -8:
												// Unconditional jump to the stored target + 1.
												scriptEntity.scriptPos = (currentCmd[currentCmd.length - 1] & 0xff) + 1;
												break;
											case 1:
												// place the hero, switching maps when needed
												if(hero.moving) {
													continueScript = false;
													scriptEntity.scriptPos--;
													continue;
												}

												// The byte coordinates are tile positions. y is one
												// tile above the given row, matching the (hero.y >>
												// 4) + 1 cell lookups.
												hero.x = currentCmd[2] << 4;
												hero.y = currentCmd[3] - 1 << 4;

												// Command codes 1-4 map to the hero directions up,
												// left, down and right.
												switch(currentCmd[4]) {
												case 1:
													hero.setDirection((byte)8);
													break;
												case 2:
													hero.setDirection((byte)4);
													break;
												case 3:
													hero.setDirection((byte)2);
													break;
												case 4:
													hero.setDirection((byte)1);
													break;
												default:
													break;
												}

												// A different map starts a game-mode load on the
												// next frame and abandons every queued script,
												// including this one.
												if(currentMap != currentCmd[1]) {
													currentMap = (short)(currentCmd[1] & 0xff);
													state = 8;
													showBackdrop = false;
													scriptQueue.removeAllElements();
													showBackdrop = false;
													scriptEntity.scriptPos = 0;
													continueScript = false;
													scriptEntity = null;
													loadProgress = 0;
													loaderMode = loadModeGame;
													startLoader = true;
													continue;
												}

												// On the same map only the camera and the tile
												// buffer are rebuilt.
												centerCamera(hero.x, hero.y);
												buildMapBuffer();
												continueScript = false;
												break;
											case 2:
												// movement of another entity, the hero or the script's own entity
												if((currentCmd[1] & 1) != 0) {
													int target = (currentCmd[2] & 0xff) << 8 | currentCmd[3] & 0xff;

													if(entities[target] != null) {
														continueScript = false;

														// The command waits until the target entity has
														// finished its current move.
														if(!entities[target].isIdle()) {
															scriptEntity.scriptPos--;
															continue;
														}

														if((currentCmd[1] & 0x20) != 0) {
															entities[target].setPosition((currentCmd[5] & 0xff) << 4, (currentCmd[6] & 0xff) << 4);
															needRedraw = true;
															break;
														}

														if((currentCmd[1] & 4) != 0) {
															entities[target].moveBy(currentCmd[5], currentCmd[6], (currentCmd[1] & 0xc0) >> 6, scriptEntity.speed, (byte)(((currentCmd[1] & 0x10) != 0 ? 128 : 0) | currentCmd[4]), (currentCmd[1] & 8) != 0);
															break;
														}

														entities[target].moveTo(currentCmd[5] & 0xff, currentCmd[6] & 0xff, (currentCmd[1] & 0xc0) >> 6, scriptEntity.speed, (byte)(((currentCmd[1] & 0x10) != 0 ? 128 : 0) | currentCmd[4]), (currentCmd[1] & 8) != 0);
													}

													break;
												}

												if((currentCmd[1] & 2) != 0) {
													continueScript = false;

													if(hero.moving) {
														scriptEntity.scriptPos--;
														continue;
													}

													if((currentCmd[1] & 0x20) != 0) {
														hero.x = (currentCmd[3] & 0xff) << 4;
														hero.y = (currentCmd[4] & 0xff) << 4;
														centerCamera(hero.x, hero.y);
														buildMapBuffer();
														needRedraw = true;
														break;
													}

													if((currentCmd[1] & 4) != 0) {
														// Hero moves are relative to the hero's feet cell,
														// (hero.y + 16) >> 4.
														hero.walkTo((hero.x >> 4) + currentCmd[3], (hero.y + 16 >> 4) + currentCmd[4], 0, scriptEntity.speed, (byte)(((currentCmd[1] & 0x10) != 0 ? 128 : 0) | currentCmd[2]));
														break;
													}

													hero.walkTo(currentCmd[3] & 0xff, currentCmd[4] & 0xff, 0, scriptEntity.speed, (byte)(((currentCmd[1] & 0x10) != 0 ? 128 : 0) | currentCmd[2]));
													break;
												}

												continueScript = false;

												if(!scriptEntity.isIdle()) {
													scriptEntity.scriptPos--;
													continue;
												}

												if((currentCmd[1] & 0x20) != 0) {
													scriptEntity.setPosition((currentCmd[3] & 0xff) << 4, (currentCmd[4] & 0xff) << 4);
													needRedraw = true;
													break;
												}

												if((currentCmd[1] & 4) != 0) {
													scriptEntity.moveBy(currentCmd[3], currentCmd[4], (currentCmd[1] & 0xc0) >> 6, scriptEntity.speed, (byte)(((currentCmd[1] & 0x10) != 0 ? 128 : 0) | currentCmd[2]), (currentCmd[1] & 8) != 0);
													break;
												}

												scriptEntity.moveTo(currentCmd[3] & 0xff, currentCmd[4] & 0xff, (currentCmd[1] & 0xc0) >> 6, scriptEntity.speed, (byte)(((currentCmd[1] & 0x10) != 0 ? 128 : 0) | currentCmd[2]), (currentCmd[1] & 8) != 0);
												break;
											case 3: {
												// show a dialog text
												continueScript = false;

												// A new dialog waits until the one on screen has
												// closed.
												if((dialogFlags & 0x80) != 0) {
													scriptEntity.scriptPos--;
													continue;
												}

												// Text ids are 0-based; readStore reads record id
												// textId + 1 from the store that loadStory built.
												int textId = (currentCmd[1] & 0xff) << 8 | currentCmd[2] & 0xff;
												MapObject speaker = scriptEntity;
												dialogOffset = 0;
												dialogBytes = readStore("VDEMDialog", textId);
												dialogCursor = 0;
												// With cursor 0 this sets dialogOffset to 0, so the
												// first page starts at the beginning of the text.
												advanceDialog();
												dialogEntity = speaker;

												// The speaker is inactive while it talks, and
												// advanceDialog activates it again at the end.
												if(speaker != null)
													dialogEntity.setActive(false);

												needRedraw = true;
												dialogFlags |= 0x80;
												needRedraw = true;
												break;
											}
											case 5:
												Hero.setInputLocked((currentCmd[1] & 1) == 1);
												break;
											case 8:
												// Bit 1 with bit 2 turns on waiting for scripts,
												// with bit 4 turns it off, and on its own locks the
												// entity. Without bit 1 the remaining bits choose a
												// new entity state.
												if((currentCmd[1] & 1) != 0) {
													if((currentCmd[1] & 2) != 0)
														waitForScripts = true;
													else if((currentCmd[1] & 4) != 0)
														waitForScripts = false;
													else
														scriptEntity.locked = true;
												} else
													scriptEntity.setState(currentCmd[1] >> 1 & 0x7f);

												continueScript = false;
												break;
											case 12:
												if((currentCmd[2] & 0x80) != 0) {
													continueScript = false;
													needRedraw = true;
												}

												if((currentCmd[1] & 0x80) != 0) {
												}

												break;
											case 13:
												scriptEntity.setAnimation((byte)(currentCmd[1] >> 1 & 0x7f), currentCmd[2] & 0xff, (currentCmd[1] & 1) != 0);
												continueScript = false;
												needRedraw = true;
												break;
											case 17:
												// The amount has 22 bits: six from byte 1 plus bytes
												// 2 and 3, so 0x80 0x01 0x00 adds 256. Bit 0x80 adds
												// money and its absence subtracts it.
												if((currentCmd[1] & 0x80) != 0)
													Hero.addMoney((currentCmd[1] & 0x3f) << 16 | (currentCmd[2] & 0xff) << 8 | currentCmd[3] & 0xff);
												else
													Hero.addMoney(-((currentCmd[1] & 0x3f) << 16 | (currentCmd[2] & 0xff) << 8 | currentCmd[3] & 0xff));

												if((currentCmd[1] & 0x40) != 0) {
													continueScript = false;
													needRedraw = true;
												}

												break;
											case 20:
												if((currentCmd[1] & 0x80) != 0) {
													Hero.joinParty(currentCmd[2] & 0xff);
													break;
												}

												Hero.leaveParty(currentCmd[2] & 0xff);
												break;
											case 21: {
												// switch the controlled character, keeping position and facing
												Hero.joinParty(currentCmd[1] & 0xff);
												// The new character takes over the old one's
												// position and facing. Setting direction to -1 first
												// makes setDirection apply even when the facing is
												// unchanged.
												int heroX = hero.x;
												int heroY = hero.y;
												byte heroDirection = hero.direction;
												// The old hero sprite leaves the draw list before
												// the new one is added, so only one hero is drawn.
												removeObject(hero);
												hero = Hero.characters[currentCmd[1] & 0xff];
												hero.x = heroX;
												hero.y = heroY;
												hero.direction = -1;
												hero.setDirection(heroDirection);
												hero.resetAnimation();
												hero.placeOnMap();
												addObject(hero);
												needRedraw = true;
												continueScript = false;
												break;
											}
											case 22:
												if((currentCmd[1] & 0x80) != 0) {
												}

												break;
											case 23: {
												// spawn an effect at an entity, the hero or a map cell
												effectKind = Effect.effectTypes[currentCmd[1] & 0xff];

												if((currentCmd[2] & 1) != 0) {
													int anchor = (currentCmd[3] & 0xff) << 8 | currentCmd[4] & 0xff;

													// Anchor 0 is the script's entity, 1 the hero, and n
													// from 2 upward the entity at index n - 2. Tall
													// entities use their top edge, others the centre of
													// their tile.
													if(anchor == 0) {
														effects.addElement(effectKind.spawn(scriptEntity.x + 8, scriptEntity.y + (scriptEntity.tall ? 0 : 8)));
														break;
													}

													if(anchor == 1) {
														effects.addElement(effectKind.spawn(hero.x + 8, hero.y + 24));
														break;
													}

													effects.addElement(effectKind.spawn(entities[anchor - 2].x + 8, entities[anchor - 2].y + (entities[anchor - 2].tall ? 0 : 8)));
													break;
												}

												// Without bit 1 the effect appears in the centre of
												// the map cell in bytes 3 and 4.
												effects.addElement(effectKind.spawn(((currentCmd[3] & 0xff) << 4) + 8, ((currentCmd[4] & 0xff) << 4) + 8));
												break;
											}
											case 25:
												if((currentCmd[1] & 0x80) != 0) {
												}

												break;
											case 26:
												// storedPlace packs map << 16 | row << 8 | column,
												// the same layout readCharacters uses for the start
												// position.
												storedPlace = (currentMap & 0xff) << 16 | (currentCmd[2] & 0xff) << 8 | currentCmd[1] & 0xff;
												break;
											case 27:
												// Bit 0x80 plays the track in the low 5 bits and
												// pins it. Bit 0x40 stops the music. Otherwise the
												// pin is removed and the map's own track is chosen.
												if((currentCmd[1] & 0x80) != 0) {
													playTrack(currentCmd[1] & 0x1f, false);
													currentTrack = currentCmd[1] & 0x1f;
													break;
												}

												if((currentCmd[1] & 0x40) != 0) {
													currentTrack = -1;
													stopMusic();
													break;
												}

												currentTrack = -1;
												selectMusic(currentMap);
												break;
											case 28:
												scriptEntity.setDirection(hero.direction);
												break;
											case 29:
												if((currentCmd[1] & 0x80) != 0) {
													// Attribute index = (byte1 & 3) << 2 | byte2.
													// Command 29 sets it to 100 and command 30 to 0, as
													// an ability with bit 0x80 or as a status without
													// it.
													Hero.setAbility((currentCmd[1] & 3) << 2 | currentCmd[2] & 0xff, 100);
													break;
												}

												Hero.setStatus((currentCmd[1] & 3) << 2 | currentCmd[2] & 0xff, 100);
												break;
											case 30:
												if((currentCmd[1] & 0x80) != 0) {
													Hero.setAbility((currentCmd[1] & 3) << 2 | currentCmd[2] & 0xff, 0);
													break;
												}

												Hero.setStatus((currentCmd[1] & 3) << 2 | currentCmd[2] & 0xff, 0);
												break;
											case 32: {
												// end of the game: compute the score and its code
												short bonus = vars[45];
												// At 32 ms per frame tick is counted at 31 frames
												// per second, so minutes is the playtime. The score
												// is money + 1000 - minutes.
												long minutes = tick / 31L / 60L;
												score = (short)(Hero.money + (1000L - minutes));
												// Packs score and bonus nibbles and pairs between
												// fixed marker bits into a 40-bit value. Bit 39 is
												// random.
												long code = (long)randomInt(2) << 39 | 0x6000000000L | (long)(score >> 12 & 0xf) << 31 | (long)(bonus >> 8 & 3) << 29 | 0x10000000L | (bonus >> 4 & 0xf) << 24 | (score >> 8 & 0xf) << 20 | (bonus >> 2 & 3) << 18 | 0x34000L | (score >> 4 & 0xf) << 10 | (bonus & 3) << 8 | 0x10L | score & 0xf;
												scoreText = "";

												// Eight 5-bit groups are read from bit 35 down to
												// bit 0. Values 0-25 take the character at value + 1
												// in the charset string, larger values take value +
												// 4. A dash follows the fourth group.
												for(index = 35; index >= 0; index -= 5) {
													if((code >> index & 0x1fL) + 1L > 26L)
														scoreText = new StringBuffer().append(scoreText).append(" ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".charAt((int)((code >> index & 0x1fL) + 4L))).toString();
													else
														scoreText = new StringBuffer().append(scoreText).append(" ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž".charAt((int)((code >> index & 0x1fL) + 1L))).toString();

													if(index == 20)
														scoreText = new StringBuffer().append(scoreText).append("-").toString();
												}

												state = 16;
												needRedraw = true;
												break;
											}
											default:
												break;
											}

											// A script that runs past its last command leaves the
											// queue and starts from 0 next time. refreshState lets
											// the entity pick its state again.
											if(scriptEntity.scriptPos > scriptCmds.length - 1) {
												scriptEntity.scriptPos = 0;
												scriptQueue.removeElement(scriptEntity);
												continueScript = false;
												scriptEntity.refreshState();
												scriptEntity = null;
											}
										}
									}
								}

								if(state != 8) {
									// Cooldown counts down one per frame and stops at 0.
									if(Hero.cooldown >= 0) {
										if(--Hero.cooldown < 0)
											Hero.cooldown = 0;

										needRedraw = true;
									}

									if(hero.moving)
										hero.updateMovement();
									else if(dialogFlags == 0 && (!waitForScripts || scriptQueue.isEmpty())) {
										Hero player = hero;

										// A walk can start only when the hero is aligned to the
										// grid. When it starts onto a ground entity with trigger
										// bit 2, that entity's index is kept in queuedEntity.
										if((player.x & 0xf) == 0 && (player.y & 0xf) == 0) {
											if((keyState & 4) != 0) {
												if(player.walkLeft() && (mapObjects[(player.x >> 4) + 1][(player.y >> 4) + 1] & 0xff0000) != 0 && (entities[(mapObjects[(player.x >> 4) + 1][(player.y >> 4) + 1] >> 16 & 0xff) - 1].triggerFlags & 2) != 0)
													queuedEntity = (mapObjects[(player.x >> 4) + 1][(player.y >> 4) + 1] >> 16 & 0xff) - 1;
											} else if((keyState & 8) != 0) {
												if(player.walkRight() && (mapObjects[player.x >> 4][(player.y >> 4) + 1] & 0xff0000) != 0 && (entities[(mapObjects[player.x >> 4][(player.y >> 4) + 1] >> 16 & 0xff) - 1].triggerFlags & 2) != 0)
													queuedEntity = (mapObjects[player.x >> 4][(player.y >> 4) + 1] >> 16 & 0xff) - 1;
											} else if((keyState & 1) != 0) {
												if(player.walkUp() && (mapObjects[player.x >> 4][(player.y >> 4) + 2] & 0xff0000) != 0 && (entities[(mapObjects[player.x >> 4][(player.y >> 4) + 2] >> 16 & 0xff) - 1].triggerFlags & 2) != 0)
													queuedEntity = (mapObjects[player.x >> 4][(player.y >> 4) + 2] >> 16 & 0xff) - 1;
											} else if((keyState & 2) != 0 && player.walkDown() && (mapObjects[player.x >> 4][(player.y >> 4) + 1] & 0xff0000) != 0 && (entities[(mapObjects[player.x >> 4][(player.y >> 4) + 1] >> 16 & 0xff) - 1].triggerFlags & 2) != 0) {
												queuedEntity = (mapObjects[player.x >> 4][(player.y >> 4) + 1] >> 16 & 0xff) - 1;
											}
										} else {
											// Mid-step, the hero advances; reaching the grid on
											// the axis of motion ends the step. Bits 0xa mark
											// vertical directions (down and up) and bits 5
											// horizontal ones.
											player.step();
											cellX = player.x;
											cellY = player.y;

											// the hero reached a new cell
											if((player.direction & 0xa) != 0 && (cellY & 0xf) == 0 || (player.direction & 5) != 0 && (cellX & 0xf) == 0) {
												if(queuedEntity > -1) {
													queueEntity(entities[queuedEntity]);
													queuedEntity = -1;
												}

												cellX >>= 4;
												cellY >>= 4;

												// A ground entity with trigger bit 0x10 under the
												// hero's new cell is queued on arrival.
												if((mapObjects[cellX][cellY + 1] & 0xff0000) != 0 && (entities[(mapObjects[cellX][cellY + 1] >> 16 & 0xff) - 1].triggerFlags & 0x10) != 0)
													queueEntity(entities[(mapObjects[cellX][cellY + 1] >> 16 & 0xff) - 1]);
											}
										}
									}
								}
							}

							if(state == 4 && (needRedraw || waitingDialog || !effects.isEmpty())) {
								// Sprites whose depth changed are re-sorted only when needSort was
								// set, just before drawing.
								if(needSort) {
									needSort = false;
									sortObjects();
								}

								drawScene();
								flushGraphics();
								needRedraw = false;
							}
						} else if((dialogFlags & 0x80) != 0) {
							// While a dialog is open only the entity animations advance, and the
							// frame is redrawn on request.
							for(entityIndex = entities.length - 1; entityIndex != -1; entityIndex--) {
								if(entities[entityIndex] != null)
									entities[entityIndex].animate();
							}

							if(needRedraw) {
								drawScene();
								needRedraw = false;
								flushGraphics();
							}
						}

						// On death the save in the fixed slot is reloaded, with the map and
						// tileset forgotten so they load again.
						if(Hero.dead) {
							deathReload = true;
							currentMap = -1;
							tilesetId = -1;
							scriptQueue.removeAllElements();
							loadSavedGame(saveSlot);
						}

						break;
					}
					case 8: {
						// The loading icon blinks every fourth frame.
						if((tick & 3) == 0) {
							blinkPhase = (byte)(++blinkPhase & 1);
							needRedraw = true;
						}

						if(needRedraw) {
							needRedraw = false;
							Graphics g = screenGraphics;
							g.setClip(0, 0, 176, 195);

							if(showBackdrop)
								drawBackdrop(g, 88, 97);

							cellY = 92;

							// The gauge value packs maximum 100 in the high half (100 << 16 =
							// 6553600) and loadProgress in the low half.
							drawGauge(g, 10, cellY, true, 6553600 | loadProgress & 0xffff, false, false, false, 0, 156);

							g.setClip(0, 0, 176, 195);
							g.drawRegion(sysImage, 160 + (blinkPhase << 4), 90, 16, 14, 0, 10, cellY, 20);
							flushGraphics();
						}

						break;
					}
					case 16: {
						// The score screen keeps spawning decorative effects behind the score box.
						spawnEffects();

						for(entityIndex = entities.length - 1; entityIndex != -1; entityIndex--) {
							loopEntity = entities[entityIndex];

							if(loopEntity != null)
								loopEntity.update();
						}

						if(!effects.isEmpty()) {
							for(effectIndex = effects.size() - 1; effectIndex != -1; effectIndex--) {
								if(!((Effect)effects.elementAt(effectIndex)).update())
									effects.removeElementAt(effectIndex);

								needRedraw = true;
							}
						}

						if(needRedraw) {
							needRedraw = false;
							drawScene();
							Graphics g2 = screenGraphics;
							drawFrame(g2, 24, 61, 128, 72, 1);
							drawGlyphs(g2, scoreLabels[0], (176 - textWidth(scoreLabels[0])) >> 1, 65);

							if(language == 0)
								drawText(g2, new StringBuffer().append("Punkte:").append(score).toString(), (176 - stringWidth(new StringBuffer().append("Punkte:").append(score).toString())) >> 1, 81, 20);
							else if(language == 1)
								drawText(g2, new StringBuffer().append("Score:").append(score).toString(), (176 - stringWidth(new StringBuffer().append("Score:").append(score).toString())) >> 1, 81, 20);
							else if(language == 2)
								drawText(g2, new StringBuffer().append("Punteggio:").append(score).toString(), (176 - stringWidth(new StringBuffer().append("Punteggio:").append(score).toString())) >> 1, 81, 20);
							else if(language == 3)
								drawText(g2, new StringBuffer().append("Puntuación:").append(score).toString(), (176 - stringWidth(new StringBuffer().append("Puntuación:").append(score).toString())) >> 1, 81, 20);
							else if(language == 4)
								drawText(g2, new StringBuffer().append("Points:").append(score).toString(), (176 - stringWidth(new StringBuffer().append("Points:").append(score).toString())) >> 1, 81, 20);

							drawGlyphs(g2, scoreLabels[1], (176 - textWidth(scoreLabels[1])) >> 1, 97);
							drawText(g2, scoreText, (176 - stringWidth(scoreText)) >> 1, 113, 20);
							flushGraphics();
						}

						break;
					}
					case 32:
						if((keyState & 15) != 0 && tick - lastInputTick > inputDelay) {
							if((keyState & 8) != 0) {
								lastInputTick = tick;
								// Language choice wraps through five entries. Fire stores it and
								// moves on to the music question.
								selection         = (byte)(++selection % 5);
								needRedraw = true;
							} else if((keyState & 4) != 0) {
								lastInputTick = tick;
								selection         = (byte)((selection += 4) % 5);
								needRedraw = true;
							}
						} else if((keyState & 16) != 0 && (tick - lastInputTick) > inputDelay) {
							keyState &= -17;
							lastInputTick = tick;
							language = selection;
							selection      = 1;
							state          = 64;
							needRedraw = true;
						}

						if(needRedraw) {
							needRedraw = false;
							drawMusicMenu();
							flushGraphics();
						}

						break;
					case 64:
						if(needRedraw) {
							needRedraw = false;
							drawMusicMenu();
							flushGraphics();
						}

						break;
					case 128:
						// Fire or about 62 frames advance the splash: selection 0 shows the second
						// image, and selection 1 starts the menu loader behind the backdrop image.
						if((keyState & 16) != 0 || (tick - lastInputTick) > 62L) {
							keyState &= -17;

							if(selection == 0) {
								try {
									overlayImage = null;
									overlayImage = Image.createImage("/h.png");
								} catch (IOException _ex) {
								}

								selection      = 1;
								lastInputTick = tick;
								needRedraw = true;
							} else {
								try {
									overlayImage = null;
									overlayImage = Image.createImage("/t.png");
								} catch (IOException _ex) {
								}

								selection      = 0;
								loadProgress = 0;
								showBackdrop = true;
								state          = 8;
								loaderMode     = loadModeMenu;
								new Thread(loaderTask).start();
							}
						}

						if(needRedraw) {
							needRedraw = false;
							screenGraphics.setClip(0, 0, 176, 195);

							if(selection == 0)
								screenGraphics.setColor(0xffffff);
							else
								screenGraphics.setColor(0);

							screenGraphics.fillRect(0, 0, 176, 195);
							screenGraphics.drawImage(overlayImage, 88, 97, 3);
							flushGraphics();
						}

						break;
					}
				}

				// The thread waits out the rest of the 32 ms frame on this object's monitor, or
				// just yields when the frame ran long.
				frameTime = System.currentTimeMillis() - frameStart;

				if(frameTime < 32L)
					synchronized(this) {
						wait(32L - frameTime);
					}
				else
					Thread.yield();
			}

			return;
		} catch (InterruptedException _ex) {
			return;
		}
	}

	/**
	 * Queues an entity's script once. Entities already queued or without a script are ignored.
	 */
	protected static void queueEntity(MapObject entity) {
		if(scriptQueue.indexOf(entity) <= -1 && entity.getScript() != null) {
			scriptQueue.addElement(entity);

			return;
		}
	}

	/**
	 * Variable ids are 1-based. The bits of op choose the operation: 0x40 assign, 0x20 divide, 0x10
	 * multiply, 8 subtract, 4 add, otherwise remainder. A zero operand with divide or remainder
	 * throws ArithmeticException.
	 */
	private static void modifyVar(int id, int op, int value) {
		// Script ids are 1-based, so id 1 is vars[0].
		id--;

		if((op & 0x40) != 0)
			vars[id] = (short)value;
		else
			if((op & 0x20) != 0)
				vars[id] /= (short)value;
			else
				if((op & 0x10) != 0)
					vars[id] *= (short)value;
				else
					if((op & 8) != 0)
						vars[id] -= (short)value;
					else
						if((op & 4) != 0)
							vars[id] += (short)value;
						else
							vars[id] %= (short)value;

		// Every entity re-evaluates its state, because states can depend on variables.
		refreshEntities();
	}

	/**
	 * bound must be positive. Negating Integer.MIN_VALUE leaves it negative, so that one draw gives
	 * a result in (-bound, 0].
	 */
	protected static final int randomInt(int bound) {
		int j = random.nextInt();

		if(j < 0)
			j = -j;

		return j % bound;
	}

	private static final void spawnEffects() {
		// The loop body runs at most once per call and only while fewer than 8 effects exist, so
		// the count grows by one per frame up to 8.
		int i = effects != null ? effects.size() : 0;

		for(int j = i; j < 8 && j < i + 1; j++) {
			effectKind = Effect.effectTypes[10];
			effects.addElement(effectKind.spawn(-cameraX + randomInt(176), -cameraY + randomInt(195)));
		}
	}

	/**
	 * Returns to the title loader with a fresh map, cleared inventory and equipment, and the
	 * backdrop shown.
	 */
	private static void restartGame() {
		state = 8;
		scriptQueue.removeAllElements();
		currentMap       = -1;
		tilesetId = -1;
		Hero.inventory.removeAllElements();
		Hero.equipment.removeAllElements();
		loadProgress = 0;
		showBackdrop = true;
		loaderMode     = loadModeMenu;
		new Thread(loaderTask).start();
		needRedraw = true;
	}

	private static void toggleFlag(int id) {
		// Flag id i is bit i % 8 of byte i / 8. After any flag change every entity re-evaluates
		// its state.
		flagBits[id / 8] ^= 1 << id % 8;
		refreshEntities();
	}

	private static void setFlag(int id) {
		flagBits[id / 8] |= 1 << id % 8;
		refreshEntities();
	}

	private static void clearFlag(int id) {
		flagBits[id / 8] &= ~(1 << id % 8);
		refreshEntities();
	}

	private static void refreshEntities() {
		for(int i = entities.length - 1; i != -1; i--)
			if(entities[i] != null)
				entities[i].refreshState();
	}

	/**
	 * Script id is 1-based. op 128 tests equal, 64 greater, 32 less, 16 at least and 8 at most;
	 * any other value, 0 included, tests not equal.
	 */
	private static boolean testVar(int id, int op, int value) {
		id--;

		switch(op) {
		default:
			return vars[id] != value;
		case 128:
			return vars[id] == value;
		case 64:
			return vars[id] > value;
		case 32:
			return vars[id] < value;
		case 16:
			return vars[id] >= value;
		case 8:
			return vars[id] <= value;
		}
	}

	/**
	 * Plays <trackId>.mid looped without end, at the stored volume and mute setting. On any
	 * failure musicId returns to -1 so the track is not treated as playing.
	 */
	private static void playMusic(int trackId) {
		musicId = trackId;

		try {
			InputStream is  = VD.instance.getClass().getResourceAsStream(new StringBuffer().append(trackId).append(".mid").toString());
			music = Manager.createPlayer(is, "audio/midi");
			music.realize();
			((VolumeControl)music.getControl("VolumeControl")).setMute(muted);
			((VolumeControl)music.getControl("VolumeControl")).setLevel(volume);
			music.setLoopCount(-1);
			music.start();

			try {
				// A short pause after starting playback before the game continues.
				Thread.sleep(250L);
			} catch (Exception _ex) {
			}
		} catch (Exception exception) {
			musicId = -1;

			(new StringBuffer()).append("Player konnte nicht erstellt werden: ").append(exception.toString()).toString();
		} finally {
			System.gc();
		}
	}

	/**
	 * Restarts the wanted track after a mute or an interruption, replacing any existing player.
	 */
	protected static void restoreMusic() {
		if(!muted && musicId >= 0) {
			int i = musicId;

			if(music != null)
				stopMusic();

			playMusic(i);
		}
	}

	/**
	 * immediate remembers the track as the map default. While muted, only the id is stored so
	 * restoreMusic can start it later.
	 */
	protected static void playTrack(int trackId, boolean immediate) {
		// A request for the track already playing is ignored, so the music does not restart.
		if(musicId == trackId && music != null)
			return;

		if(immediate)
			pendingTrack = trackId;

		if(muted) {
			musicId = trackId;

			return;
		}

		if(music != null)
			stopMusic();

		playMusic(trackId);
	}

	/**
	 * Releases the player. It clears musicId first so restoreMusic will not restart the track.
	 */
	protected static void stopMusic() {
		musicId = -1;

		if(music != null) {
			try {
				music.stop();
				music.close();

				try {
					Thread.sleep(250L);
				} catch (Exception _ex) {
				}
			} catch (MediaException mediaexception) {
				(new StringBuffer()).append("Player konnte nicht gestopt werden: ").append(mediaexception.toString()).toString();
			} finally {
				music = null;
				System.gc();
			}
		}
	}

	/**
	 * Clamps to 0-120: 125 becomes 120 and -5 becomes 0. A volume of 0 mutes the music, and
	 * raising it from 0 with no player restarts the wanted track.
	 */
	private static void setVolume(int level) {
		volume = level;

		if(level < 0)
			volume = 0;

		if(volume > 120)
			volume = 120;

		muted = volume > 0 ? false : true;

		if(music != null) {
			((VolumeControl)music.getControl("VolumeControl")).setMute(muted);
			((VolumeControl)music.getControl("VolumeControl")).setLevel(volume);
		} else if(!muted)
			restoreMusic();
	}

	/**
	 * Maps a map id to one of four area tracks. Ids outside the listed ranges leave the music as
	 * it is, and a script-pinned track blocks the change.
	 */
	protected static void selectMusic(int level) {
		if(currentTrack >= 0)
			return;

		if((level >= 0 && level <= 14) || level == 49)
			playTrack(0, true);

		if((level >= 15 && level <= 25) || level == 48)
			playTrack(1, true);

		if((level >= 26 && level <= 36) || level == 50)
			playTrack(2, true);

		if(level >= 37 && level <= 47)
			playTrack(3, true);
	}

	/**
	 * Reads a whole resource into dataBuffer in one read sized by available().
	 */
	private static void loadDataFile(String path) {
		reader     = new DataInputStream(VD.instance.getClass().getResourceAsStream(path));

		try {
			dataBuffer = new byte[reader.available()];
			reader.read(dataBuffer);
			reader.close();
		} catch (IOException _ex) {
		} finally {
			reader     = null;
			System.gc();
		}
	}

	/**
	 * Parses st<language>.dat: length-prefixed glyph strings in a fixed order. That order is 6
	 * menu labels, button labels 4, 5 and 2, then 6 popup texts, 29 credit lines, 9 stat labels
	 * and 2 score labels.
	 */
	private static final void loadStateData() {
		byte[] abyte0 = null;
		int i = 0;
		reader     = new DataInputStream(VD.instance.getClass().getResourceAsStream(new StringBuffer().append("/st").append(language).append(".dat").toString()));

		try {
			abyte0 = new byte[reader.available()];
			reader.read(abyte0);
			reader.close();
		} catch (IOException _ex) {
		} finally {
			reader = null;
		}

		for(int k = 0; k < 6; k++) {
			menuLabels[k] = new byte[abyte0[i++] & 0xff];
			System.arraycopy(abyte0, i, menuLabels[k], 0, menuLabels[k].length);
			i += menuLabels[k].length;
		}

		// In-game button labels are indexed ((subMenu - 1) << 2) + selection, so 0-3 belong to the
		// main wheel and 4-5 to the quit wheel. Three of them reuse title labels.
		buttonLabels[0] = menuLabels[4];
		buttonLabels[1] = menuLabels[1];
		buttonLabels[3] = menuLabels[2];
		buttonLabels[4] = new byte[abyte0[i++] & 0xff];
		System.arraycopy(abyte0, i, buttonLabels[4], 0, buttonLabels[4].length);
		i += buttonLabels[4].length;
		buttonLabels[5] = new byte[abyte0[i++] & 0xff];
		System.arraycopy(abyte0, i, buttonLabels[5], 0, buttonLabels[5].length);
		i += buttonLabels[5].length;
		buttonLabels[2] = new byte[abyte0[i++] & 0xff];
		System.arraycopy(abyte0, i, buttonLabels[2], 0, buttonLabels[2].length);
		i += buttonLabels[2].length;

		for(int l = 0; l < 6; l++) {
			popupTexts[l] = new byte[abyte0[i++] & 0xff];
			System.arraycopy(abyte0, i, popupTexts[l], 0, popupTexts[l].length);
			i += popupTexts[l].length;
		}

		for(int i1 = 0; i1 < 29; i1++) {
			creditLines[i1] = new byte[abyte0[i++] & 0xff];
			System.arraycopy(abyte0, i, creditLines[i1], 0, creditLines[i1].length);
			i += creditLines[i1].length;
		}

		for(int j1 = 0; j1 < 9; j1++) {
			statLabels[j1] = new byte[abyte0[i++] & 0xff];
			System.arraycopy(abyte0, i, statLabels[j1], 0, statLabels[j1].length);
			i += statLabels[j1].length;
		}

		for(int k1 = 0; k1 < 2; k1++) {
			scoreLabels[k1] = new byte[abyte0[i++] & 0xff];
			System.arraycopy(abyte0, i, scoreLabels[k1], 0, scoreLabels[k1].length);
			i += scoreLabels[k1].length;
		}
	}

	/**
	 * Deletes the record store only if it exists. Errors are ignored.
	 */
	private static final synchronized void deleteStore(String name) {
		String[] as  = RecordStore.listRecordStores();

		for(int i = 0; as != null && i < as.length; i++)
			if(as[i].equals(name))
				try {
					RecordStore.deleteRecordStore(name);
					return;
				} catch (RecordStoreException _ex) {
					return;
				}
	}

	/**
	 * Rebuilds the dialog record store from story<language>.dat. Each text becomes one record, so
	 * record id n + 1 holds text n, and the store is deleted first so the numbering starts from 1.
	 */
	private static final void loadStory() {
		byte[] data = null;
		int i = 0;
		reader     = new DataInputStream(VD.instance.getClass().getResourceAsStream(new StringBuffer().append("/story").append(language).append(".dat").toString()));

		try {
			data = new byte[reader.available()];
			reader.read(data);
			reader.close();
		} catch (IOException _ex) {
		} finally {
			reader = null;
		}

		// The file starts with a 2-byte text count, then 5 bytes per text: a 2-byte length and a
		// 3-byte offset into the same file.
		final int recordCount = (data[i++] & 0xff) << 8 | data[i++] & 0xff;
		deleteStore("VDEMDialog");
		RecordStore recordstore = null;

		try {
			recordstore = RecordStore.openRecordStore("VDEMDialog", true);

			// each text: 2 bytes length, 3 bytes offset into the file
			for(int j = 0; j < recordCount; j++) {
				final int length = (data[i++] & 0xff) << 8 | data[i++] & 0xff;
				final int offset = (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | data[i++] & 0xff;
				recordstore.addRecord(data, offset, length);
			}
		} catch (Exception _ex) {
		} finally {
			try {
				if(recordstore != null)
					recordstore.closeRecordStore();
			} catch (RecordStoreException _ex3) {
			}
		}
	}

	/**
	 * Resets game data from game.dat. It sizes the variables and flags, optionally reloads entity
	 * and effect images, then reads the characters, effect types and effect groups in file order.
	 */
	protected static void loadResources(boolean loadImages) {
		Effect.sequences = null;
		Effect.effectTypes = null;
		Hero.characters = null;
		Hero.party = null;
		System.gc();
		needRedraw = true;
		needRedraw = true;
		loadProgress = 5;
		needRedraw = true;
		loadDataFile("/game.dat");
		loadProgress = 8;
		needRedraw = true;
		vars = null;
		flagBits = null;
		// game.dat bytes 3-4 give the variable count and bytes 5-6 the flag count. For example,
		// 800 flags need 800 / 8 + 1 = 101 bytes.
		vars = new short[((dataBuffer[3] & 0xff) << 8) | (dataBuffer[4] & 0xff)];
		flagBits = new byte[(((dataBuffer[5] & 0xff) << 8) | (dataBuffer[6] & 0xff)) / 8 + 1];

		if(loadImages) {
			loadProgress = 10;
			needRedraw = true;
			Image[] aimage = new Image[3];

			for(int i = aimage.length - 1; i != -1; i--) {
				try {
					aimage[i] = null;
					System.gc();
					aimage[i] = Image.createImage(new StringBuffer().append("/es").append(i).append(".png").toString());
				} catch (IOException ioexception) {
					System.err.println((new StringBuffer()).append("Image/es").append(i).append(".png").append(" konnte nicht geladen werden").toString());
					aimage[i] = null;
				} finally {
					System.gc();
				}
			}

			MapObject.setImages(aimage);
			System.gc();
			loadProgress = 40;
			needRedraw = true;
		}

		needRedraw = true;

		if(loadImages) {
			Effect.image = null;

			try {
				Effect.image = Image.createImage("/b0.png");
			} catch (IOException ioexception1) {
				System.err.println("Image/b0.png konnte nicht geladen werden oder gibt es nicht");
			} finally {
				System.gc();
			}
		}

		loadProgress = 55;
		needRedraw = true;
		loadProgress = 85;
		needRedraw = true;
		// Byte 0 is the start map. It also replaces the map part of storedPlace.
		currentMap = dataBuffer[0];
		storedPlace = storedPlace & 65535 | (dataBuffer[0] & 0xff) << 16;
		loadProgress = 87;
		needRedraw = true;
		loadProgress = 90;
		needRedraw = true;
		loadProgress = 92;
		needRedraw = true;
		loadProgress = 94;
		needRedraw = true;
		// Character data begins at offset 11. Each reader returns the offset after its block,
		// which the next reader uses.
		int j = readCharacters(11);
		loadProgress = 96;
		needRedraw = true;
		loadProgress = 98;
		needRedraw = true;
		j = readEffectTypes(j);
		loadProgress = 100;
		needRedraw = true;
		readEffectGroups(j);
		System.gc();
	}

	private static int readEffectTypes(int pos) {
		// Each frame value packs three bytes. The first is bits 0-7. The second gives bits 16-22
		// from its low 7 bits and bit 25 from its top bit. The third gives bits 8-14 and bit 24.
		Effect.effectTypes = new Effect[dataBuffer[pos++] & 0xff];

		for(int j = 0; j < Effect.effectTypes.length; j++) {
			Effect effectkind = new Effect();
			Effect.effectTypes[j] = effectkind;
			effectkind.type = dataBuffer[pos++];
			effectkind.frames = new int[dataBuffer[pos++] & 0xff][0];

			for(int k = 0; k < effectkind.frames.length; k++) {
				effectkind.frames[k] = new int[dataBuffer[pos++] & 0xff];

				for(int l = 0; l < effectkind.frames[k].length; l++) {
					int low = dataBuffer[pos++] & 0xff;
					byte mid = dataBuffer[pos++];
					int value = low | (mid & 0x80) << 18 | (mid & 0x7f) << 16;
					byte high = dataBuffer[pos++];
					value = value | (high & 0x80) << 17 | (high & 0x7f) << 8;
					effectkind.frames[k][l] = value;
				}
			}
		}

		System.gc();

		return pos;
	}

	/**
	 * Each group stores a type byte, a count and one unsigned byte per sequence entry.
	 */
	private static int readEffectGroups(int pos) {
		Effect.sequences   = new Effect[dataBuffer[pos++] & 0xff];

		for(int j = 0; j < Effect.sequences.length; j++) {
			Effect effectkind = new Effect();
			Effect.sequences[j] = effectkind;
			effectkind.type = dataBuffer[pos++];
			effectkind.sequence = new int[dataBuffer[pos++]];

			for(int k = 0; k < effectkind.sequence.length; k++)
				effectkind.sequence[k] = dataBuffer[pos++] & 0xff;
		}

		System.gc();

		return pos;
	}

	/**
	 * Reads big-endian 16-bit values and returns the offset after the last one.
	 */
	private static int readShorts(short[] dest, int pos) {
		for(int i = 0; i < dest.length; i++) {
			dest[i] = (short)(((dataBuffer[pos] & 0xff) << 8) | (dataBuffer[pos + 1] & 0xff));
			pos += 2;
		}

		return pos;
	}

	/**
	 * Loads map mapId from m.dat, replacing tiles, tile flags and entities, then places the hero
	 * and sorts it into the sprite list. The tileset image is reloaded only when the map uses a
	 * different one.
	 */
	protected static void loadMap(int mapId) {
		needSort = false;
		loadProgress = 5;
		clearMap();
		entities = new MapObject[255];
		loadProgress = 20;
		int wanted = mapId;
		reader = new DataInputStream(VD.instance.getClass().getResourceAsStream("m.dat"));

		try {
			// skip the blocks of the other maps
			while(wanted != reader.readByte()) {
				int length = (reader.readByte() << 8) | (reader.readByte() & 0xff);
				reader.skipBytes(length);
			}

			dataBuffer = new byte[(reader.readByte() << 8) | (reader.readByte() & 0xff)];
			reader.read(dataBuffer);
			reader.close();
		} catch (IOException _ex) {
		} finally {
			reader = null;
			System.gc();
		}

		byte[] abyte0 = dataBuffer;
		loadProgress = 25;
		dataBuffer = null;
		System.gc();
		// Sizes are stored in units of 8 tiles, so a byte value of 4 gives 32 columns.
		int cols       = (abyte0[1] & 0xff) << 3;
		int rows       = (abyte0[2] & 0xff) << 3;
		int j5         = abyte0[3] & 0xff;

		if((abyte0[0] & 0xff) != tilesetId) {
			tilesetId = (byte)(abyte0[0] & 0x7f);
			try {
				tileset = null;
				tileset = Image.createImage(new StringBuffer().append("/").append(tilesetId).append("t.png").toString());
			} catch (IOException ioexception1) {
				(new StringBuffer()).append("Image/").append(tilesetId).append("t.png").append(" konnte nicht geladen werden").toString();
				tileset = null;
			} finally {
				System.gc();
			}
		}

		// The .rts file belongs to the tileset: byte 0 is the base tile count, byte 2 the overlay
		// count, and the flag bytes start at offset 3.
		loadDataFile((new StringBuffer()).append("/").append(abyte0[0] & 0xff).append(".rts").toString());
		byte[] abyte1 = dataBuffer;
		int baseCount = abyte1[0] & 0xff;
		byte[] abyte2 = new byte[baseCount + (abyte1[2] & 0xff)];
		System.arraycopy(abyte1, 3, abyte2, 0, abyte2.length);
		dataBuffer = null;
		short[][] aword = new short[cols][rows];
		mapObjects = new int[cols][rows];
		int k5 = 4;

		// Tiles are stored row by row. A byte with bit 7 set is followed by an overlay byte, which
		// goes into the high byte of the cell.
		for(short word0 = 0; word0 < rows; word0++) {
			for(short word1 = 0; word1 < cols; word1++) {
				aword[word1][word0] = (byte)(abyte0[k5] & 0x7f);

				if((abyte0[k5] & 0x80) != 0) {
					k5++;
					aword[word1][word0] |= abyte0[k5] << 8;
				}

				k5++;
			}
		}

		if(j5 > 0)
			for(index = 0; index < j5; index++) {
				// Each entity starts with its slot index, tile x, tile y and a header byte. Header
				// bit 7 marks a single-state object with packed solid, layer and image fields.
				int i6 = abyte0[k5++] & 0xff;
				int j6 = abyte0[k5++] & 0xff;
				int k6 = abyte0[k5++] & 0xff;
				byte byte1 = abyte0[k5++];

				if((byte1 & 0x80) != 0) {
					MapObject le = new MapObject(1, j6, k6, (byte)(i6 + 1));
					le.stateSolid[0]   = (byte1 & 0x40) != 0;
					le.stateLayer[0] = (byte)((byte1 >> 4) & 0x3);
					le.stateImage[0]  = (short)(((byte1 & 0xf) << 8) | (abyte0[k5++] & 0xff));
					// An animation byte of 128 means none and is stored as -1.
					le.stateAnimation[0]  = (abyte0[k5] & 0xff) != 128 ? abyte0[k5] & 0xff : -1;

					k5++;
					entities[i6] = le;
				} else {
					final byte byte2 = (byte)(byte1 & 0x7f);
					final MapObject le = new MapObject(byte2, j6, k6, (byte)(i6 + 1));
					entities[i6] = le;

					// Each state has a flag byte; its bits 0x80, 0x40, 0x20 and 0x10 add a
					// variable, a switch, a compare and a character condition. Animation,
					// movement, frames and image follow, plus move data for movement types 1-3,
					// then triggers and an optional list of length-prefixed script commands.
					for(byte byte3 = 0; byte3 < byte2; byte3++) {
						byte byte4 = abyte0[k5++];
						le.stateFlags[byte3]      = (byte)(byte4 & 0xf0);
						le.stateSolid[byte3]    = (byte4 & 0x8) != 0;
						le.stateLayer[byte3]  = (byte)((byte4  >> 1) & 0x3);

						if((le.stateFlags[byte3] & 0x80) != 0)
							le.stateVariable[byte3] = (short)(((abyte0[k5++] & 0xff) << 8) | (abyte0[k5++] & 0xff));

						if((le.stateFlags[byte3] & 0x40) != 0)
							le.stateSwitch[byte3] = (short)(((abyte0[k5++] & 0xff) << 8) | (abyte0[k5++] & 0xff));

						if((le.stateFlags[byte3] & 0x20) != 0) {
							le.stateCompareVariable[byte3]       = (short)(abyte0[k5++] & 0xff);
							le.stateCompareOp[byte3]        = (byte)((abyte0[k5] >> 5) & 0x7);
							le.stateCompareValue[byte3] = (short)(((abyte0[k5++] & 0x1f) << 8) | (abyte0[k5++] & 0xff));
						}

						if((le.stateFlags[byte3] & 0x10) != 0)
							le.stateCharacter[byte3] = (byte)(abyte0[k5++]);

						le.stateAnimation[byte3]        = (abyte0[k5] & 0xff) == 128 ? -1 : abyte0[k5] & 0xff;
						k5++;
						le.stateMovement[byte3] = abyte0[k5++];
						byte4 = abyte0[k5++];
						le.stateFrameCount[byte3]   = (byte)((byte4 >> 4) & 0x7);
						le.stateImage[byte3]  = (short)(((byte4 & 0xf) << 8) | (abyte0[k5++] & 0xff));

						if(le.stateMovement[byte3] > 0 && le.stateMovement[byte3] < 4) {
							le.stateMoveDirection[byte3] = (byte)((abyte0[k5] >> 6) & 0x3);
							le.stateMoveRange[byte3] = (byte)(abyte0[k5] & 0x3f);
							k5++;
						}

						byte4 = abyte0[k5++];
						le.stateTriggers[byte3] = (byte)(byte4 & 0xfe);
						Object[] aobj;

						if((byte4 & 1) != 0) {
							int i7 = abyte0[k5++] & 0xff;
							aobj = new Object[i7];

							for(int j7 = 0; j7 < i7; j7++) {
								final byte byte5 = abyte0[k5];
								k5++;
								final byte[] abyte3 = new byte[byte5 & 0xff];
								System.arraycopy(abyte0, k5, abyte3, 0, byte5 & 0xff);
								k5 += byte5 & 0xff;
								aobj[j7] = abyte3;
							}
						} else
							aobj = new Object[0];

						le.stateScripts[byte3] = aobj;
					}
				}
			}

		loadProgress = 75;
		loadProgress = 80;
		loadProgress = 90;
		dataBuffer = null;
		System.gc();
		mapTiles = aword;
		tileFlags  = abyte2;
		System.gc();
		mapCols         = mapTiles.length;
		mapRows         = mapTiles[0].length;
		tileBase        = baseCount;
		loadProgress = 97;
		// Depth threshold used by drawScene; see the field comment.
		limit         = (mapCols << 4) + ((mapRows << 4) * (mapCols << 4));

		// Entities pick their starting state only after tiles and flags are in place.
		for(int i8 = entities.length - 1; i8 != -1; i8--)
			if(entities[i8] != null)
				entities[i8].refreshState();

		hero.placeOnMap();
		addObject(hero);
		System.gc();
		loadProgress = 100;
	}

	/**
	 * Options record: byte 0 language, byte 1 volume. Without a stored record, language -1 sends
	 * the constructor to the language screen.
	 */
	private static final synchronized void loadOptions() {
		byte[] record = null;

		if((record = readStore("VDEMOPTIONS", 0)) != null) {
			language = record[0];
			volume    = record[1] & 0xff;
			muted      = volume > 0 ? false : true;
		} else
			language = -1;
	}

	/**
	 * Replaces the options store with a single record.
	 */
	private static final synchronized void saveOptions() {
		byte[] data = new byte[3];
		data[0] = language;
		data[1] = (byte)volume;
		writeStore("VDEMOPTIONS", data, 0, data.length, true);
	}

	/**
	 * Checks only the store for block 2, the same number as saveSlot.
	 */
	private static boolean hasSave() {
		byte[] save = readStore("VDEMBLOCK2", 0);

		if(save != null)
			return true;

		return false;
	}

	/**
	 * Restores a save written by saveBlock. The fields are read in the same order they were
	 * written, so both methods must change together. The arrays keep at least their current size,
	 * so saves with fewer variables or flags still fit.
	 */
	protected static void loadBlock(int block) {
		byte[] record = readStore((new StringBuffer()).append("VDEMBLOCK").append(block).toString(), 0);
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);

		try {
			removeObject(hero);
			hero = Hero.characters[datainputstream.readByte() & 0xff];
			// Direction -1 makes setDirection apply even when the saved facing is the same.
			hero.direction = -1;
			hero.setDirection(datainputstream.readByte());
			hero.resetAnimation();
			tick = datainputstream.readLong();
			int i = datainputstream.readShort();
			vars = new short[i < vars.length ? vars.length : i];

			for(int j = 0; j < i; j++)
				vars[j] = datainputstream.readShort();

			i = datainputstream.readShort();
			flagBits = new byte[i < flagBits.length ? flagBits.length : i];

			for(int k = 0; k < i; k++)
				flagBits[k] = datainputstream.readByte();

			currentMap = (short)(datainputstream.readByte() & 0xff);
			// Position is stored in tiles and converted back to pixels.
			hero.x    = (datainputstream.readByte() & 0xff) << 4;
			hero.y       = (datainputstream.readByte() & 0xff) << 4;
			Hero.money       = datainputstream.readInt();
			storedPlace   = datainputstream.readInt();
			flag1      = datainputstream.readBoolean();
			flag2      = datainputstream.readBoolean();
			flag3      = datainputstream.readBoolean();
			flag4      = datainputstream.readBoolean();
			flag5      = datainputstream.readBoolean();
			flag6      = datainputstream.readBoolean();
			flag7      = datainputstream.readBoolean();
			flag8      = datainputstream.readBoolean();
			musicId    = datainputstream.readInt();
			pendingTrack   = datainputstream.readInt();
			currentTrack   = datainputstream.readInt();
			Hero.health       = datainputstream.readInt();
			Hero.equipped        = datainputstream.readBoolean();
			Hero.level = datainputstream.readByte();
			hero.placeOnMap();
			addObject(hero);
		} catch (IOException _ex) {
		} finally {
			try {
				bytearrayinputstream.close();
				datainputstream.close();
			} catch (IOException _ex) {
			}
		}

		System.gc();
	}

	/**
	 * Deletes any store with this name and writes the data as its only record, id 1. A length of 0
	 * or less stores the whole array.
	 */
	private static void writeStore(String name, byte[] data, int offset, int length, boolean replace) {
		RecordStore recordstore = null;
		int k = 0;
		int i1 = 0;
		String[] as  = RecordStore.listRecordStores();

		for(i1 = 0; as != null && i1 < as.length; i1++)
			if(as[i1].equals(name)) {
				k = 1;

				break;
			}

		if(k != 0)
			try {
				RecordStore.deleteRecordStore(as[i1]);
				recordstore = RecordStore.openRecordStore(name, true);
				recordstore.addRecord(data, 0, length > 0 ? length : data.length);
			} catch (RecordStoreException recordstoreexception) {
				recordstoreexception.printStackTrace();
			}
		else
			try {
				recordstore = RecordStore.openRecordStore(name, true);
				recordstore.addRecord(data, 0, length > 0 ? length : data.length);
			} catch (RecordStoreException recordstoreexception1) {
				recordstoreexception1.printStackTrace();
			}

		if(recordstore != null)
			try {
				recordstore.closeRecordStore();
			} catch (RecordStoreException recordstoreexception2) {
				recordstoreexception2.printStackTrace();
			}

		System.gc();
	}

	/**
	 * Returns the record, or null when the store does not exist or the read fails.
	 */
	private static synchronized byte[] readStore(String name, int recordIndex) {
		RecordStore recordstore = null;
		int j = 0;
		byte[] record = null;
		String[] as  = RecordStore.listRecordStores();

		for(int k = 0; as != null && k < as.length; k++)
			if(as[k].equals(name)) {
				j = 1;

				break;
			}

		if(j != 0)
			try {
				recordstore = RecordStore.openRecordStore(name, false);
				// Record ids start at 1, so recordIndex reads record recordIndex + 1.
				record = recordstore.getRecord(recordIndex + 1);
			} catch (RecordStoreException recordstoreexception) {
				recordstoreexception.printStackTrace();
			}

		if(recordstore != null)
			try {
				recordstore.closeRecordStore();
			} catch (RecordStoreException recordstoreexception1) {
				recordstoreexception1.printStackTrace();
			}

		System.gc();

		return record;
	}

	/**
	 * Serialises the game into the block store for saveSlot. The order matches loadBlock: hero
	 * index and facing, tick, variables, flags, map and tile position, money, stored place, the
	 * eight flags, music ids, health, equipped state and level.
	 */
	protected static void saveBlock(int block) {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

		try {
			int i = 0;

			// The hero is saved as its index in Hero.characters, and 0 is used if it is not found.
			for(int j = 0; j < Hero.characters.length; j++)
				if(Hero.characters[j] == hero) {
					i = j;

					break;
				}

			dataoutputstream.writeByte(i);
			dataoutputstream.writeByte(hero.direction);
			dataoutputstream.writeLong(tick);
			dataoutputstream.writeShort(vars.length);

			for(index = 0; index < vars.length; index++)
				dataoutputstream.writeShort(vars[index]);

			dataoutputstream.writeShort(flagBits.length);

			for(index = 0; index < flagBits.length; index++)
				dataoutputstream.writeByte(flagBits[index]);

			dataoutputstream.writeByte(currentMap);
			dataoutputstream.writeByte(hero.x >> 4);
			dataoutputstream.writeByte(hero.y >> 4);
			dataoutputstream.writeInt(Hero.money);
			dataoutputstream.writeInt(storedPlace);
			dataoutputstream.writeBoolean(flag1);
			dataoutputstream.writeBoolean(flag2);
			dataoutputstream.writeBoolean(flag3);
			dataoutputstream.writeBoolean(flag4);
			dataoutputstream.writeBoolean(flag5);
			dataoutputstream.writeBoolean(flag6);
			dataoutputstream.writeBoolean(flag7);
			dataoutputstream.writeBoolean(flag8);
			dataoutputstream.writeInt(musicId);
			dataoutputstream.writeInt(pendingTrack);
			dataoutputstream.writeInt(currentTrack);
			dataoutputstream.writeInt(Hero.health);
			dataoutputstream.writeBoolean(Hero.equipped);
			dataoutputstream.writeByte(Hero.level);
			dataoutputstream.flush();
			dataoutputstream.close();
		} catch (IOException _ex) {
		}

		byte[] data = bytearrayoutputstream.toByteArray();
		writeStore((new StringBuffer()).append("VDEMBLOCK").append(saveSlot).toString(), data, 0, -1, true);

		try {
			dataoutputstream.close();
			bytearrayoutputstream.close();
			System.gc();
		} catch (Exception _ex) {
		}

		savedValue = Hero.money;
	}

	/**
	 * Reads character records starting after the count at data[11]. Each record holds a name,
	 * fixed fields, 10 attributes, then two short lists and one byte list that are read to move
	 * pos past them. Afterwards character 0 joins the party at the start cell from game.dat bytes
	 * 1 and 2.
	 */
	private static int readCharacters(int pos) {
		byte[] data = dataBuffer;
		pos++;
		Hero.characters         = new Hero[data[11] & 0xff];
		Hero.party = new Hero[0];

		for(int k = 0; k < Hero.characters.length; k++) {
			final Hero character = new Hero((byte)1, (byte)k);
			Hero.characters[k] = character;
			// The name length is the low 7 bits of its prefix byte.
			character.name = new byte[dataBuffer[pos] & 0x7f];
			pos++;
			System.arraycopy(dataBuffer, pos, character.name, 0, character.name.length);
			int j = pos + character.name.length;
			// fields not used here
			j += 15;

			// Only the first five characters run init, each with its own index.
			switch(k) {
			case 0:
				character.init((byte)0, true);
				break;
			case 1:
				character.init((byte)1, true);
				break;
			case 2:
				character.init((byte)2, true);
				break;
			case 3:
				character.init((byte)3, true);
				break;
			case 4:
				character.init((byte)4, true);
				break;
			default:
				break;
			}

			// Ten attributes use 2 bits each, a present bit and an initial-value bit. They fill
			// the low nibble of the first byte and all of the next two.
			j += 4;

			// two bits per attribute: present, initial value
			if((dataBuffer[j] & 0x8) != 0)
				character.abilities[0][0] = (dataBuffer[j] & 0x4) != 0 ? (short)1 : (short)0;
			else
				character.abilities[0][0] = -1;

			if((dataBuffer[j] & 0x2) != 0)
				character.abilities[1][0] = (dataBuffer[j] & 0x1) != 0 ? (short)1 : (short)0;
			else
				character.abilities[1][0] = -1;

			j++;

			if((dataBuffer[j] & 0x80) != 0)
				character.abilities[2][0] = (dataBuffer[j] & 0x40) != 0 ? (short)1 : (short)0;
			else
				character.abilities[2][0] = -1;

			if((dataBuffer[j] & 0x20) != 0)
				character.abilities[3][0] = (dataBuffer[j] & 0x10) != 0 ? (short)1 : (short)0;
			else
				character.abilities[3][0] = -1;

			if((dataBuffer[j] & 0x8) != 0)
				character.abilities[4][0] = (dataBuffer[j] & 0x4) != 0 ? (short)1 : (short)0;
			else
				character.abilities[4][0] = -1;

			if((dataBuffer[j] & 0x2) != 0)
				character.abilities[5][0] = (dataBuffer[j] & 0x1) != 0 ? (short)1 : (short)0;
			else
				character.abilities[5][0] = -1;

			j++;

			if((dataBuffer[j] & 0x80) != 0)
				character.abilities[6][0] = (dataBuffer[j] & 0x40) != 0 ? (short)1 : (short)0;
			else
				character.abilities[6][0] = -1;

			if((dataBuffer[j] & 0x20) != 0)
				character.abilities[7][0] = (dataBuffer[j] & 0x10) != 0 ? (short)1 : (short)0;
			else
				character.abilities[7][0] = -1;

			if((dataBuffer[j] & 0x8) != 0)
				character.abilities[8][0] = (dataBuffer[j] & 0x4) != 0 ? (short)1 : (short)0;
			else
				character.abilities[8][0] = -1;

			if((dataBuffer[j] & 0x2) != 0)
				character.abilities[9][0] = (dataBuffer[j] & 0x1) != 0 ? (short)1 : (short)0;
			else
				character.abilities[9][0] = -1;

			j++;

			// Each attribute whose initial bit was set reads one more byte and stores it + 1.
			for(int n = 0; n < character.abilities.length; n++)
				if(character.abilities[n][0] > 0)
					character.abilities[n][0] = (short)((dataBuffer[j++] & 0xff) + 1);

			final short[] aword = new short[dataBuffer[j++] & 0xff];
			int next = readShorts(aword, j);
			final short[] aword1 = new short[dataBuffer[next++] & 0xff];
			pos = readShorts(aword1, next);
			final short[] aword2 = new short[dataBuffer[pos++] & 0xff];

			for(int n = 0; n < aword2.length; n++)
				aword2[n] = (short)((dataBuffer[pos++] & 0xff) << 4);

			Hero.recalculate();
		}

		Hero.joinParty(0);
		Hero.party[0].x    = dataBuffer[1] << 4;
		// The start y is one tile above the given row, matching the hero's feet cell lookups.
		Hero.party[0].y       = (dataBuffer[2] - 1) << 4;
		Hero.party[0].setDirection((byte)8);
		// storedPlace keeps its map byte and takes the start row and column.
		storedPlace = storedPlace & 0xff0000 | (dataBuffer[2] & 0xff) << 8 | dataBuffer[1] & 0xff;
		hero = Hero.characters[0];
		hero.resetAnimation();
		System.gc();

		return pos;
	}

	/**
	 * On the title ring the move starts at step 0 with direction 1. The wheel starts at 12 /
	 * itemCount and counts down, and animateMenu ends it at a multiple of that count.
	 */
	private static final void scrollPrev() {
		if(state == 1) {
			animStep = 0;
			animDir    = 1;
		} else {
			animDir    = -1;
			animStep = (byte)(12 / itemCount);
		}
	}

	private static final void scrollNext() {
		if(state == 1) {
			animStep = 0;
			animDir    = -1;
		} else {
			animStep = 0;
			animDir    = 1;
			// The wheel changes the selection at once when stepping forward, to the previous index
			// with wraparound.
			selection      = (byte)((selection + itemCount - 1) % itemCount);
		}
	}

	/**
	 * Advances one rotation frame. The title ring needs 8 frames per item and then moves its
	 * selection by one in either direction. The wheel needs 12 / itemCount frames (3 for 4 items),
	 * and the angle turns one twelfth each frame.
	 */
	private static final void animateMenu() {
		if(state == 1) {
			if(((++animStep) & 7) == 0) {
				animStep = -1;

				if(animDir < 0)
					selection  = (byte)((selection + 1) % 6);
				else
					selection  = (byte)((selection + 5) % 6);
			}
		} else if(((animStep += animDir) % (12 / itemCount)) == 0) {
			animStep = -1;

			if(animDir < 0)
				selection = (byte)((selection + 1) % itemCount);
		}

		wheelAngle = (byte)((wheelAngle + animDir + 12) % 12);
	}

	/**
	 * fillColumn picks the background column in transImage, and -1 skips the fill. Edge tiles are
	 * clipped to the remainder: for width 40, the third tile is 40 & 15 = 8 px wide.
	 */
	private static void drawFrame(Graphics g, int x, int y, int width, int height, int fillColumn) {
		// Fills the frame's inside from transImage in 16 px tiles before the border is drawn.
		if(fillColumn > -1) {
			for(int j1 = x; j1 < x + width; j1 += 16)
				for(int l1 = y; l1 < y + height; l1 += 16) {
					g.setClip(j1, l1, j1 + 16 <= x + width ? 16 : width & 0xf, l1 + 16 <= y + height ? 16 : height & 0xf);
					g.drawImage(transImage, j1 - (fillColumn << 4), l1, 20);
				}
		}

		g.setClip(x, y, width, height);
		// Four 16 px corners, then the top and bottom edges in 16 px steps, then 4 px side strips.
		// The clip keeps pieces inside the frame.
		g.drawRegion(sysImage, 0, 0, 16, 16, 0, x, y, 20);
		g.drawRegion(sysImage, 16, 0, 16, 16, 0, x + width - 16, y, 20);
		g.drawRegion(sysImage, 0, 8, 16, 16, 0, x, y + height - 16, 20);
		g.drawRegion(sysImage, 16, 8, 16, 16, 0, x + width - 16, y + height - 16, 20);
		width -= 16;
		height -= 16;

		for(int k1 = 16; k1 < width; k1 += 16) {
			g.drawRegion(sysImage, 8, 0, 16, 16, 0, x + k1, y, 20);
			g.drawRegion(sysImage, 8, 8, 16, 16, 0, x + k1, y + height, 20);
		}

		for(int l1 = 16; l1 < height; l1 += 16) {
			g.drawRegion(sysImage, 0, 4, 4, 16, 0, x, y + l1, 20);
			g.drawRegion(sysImage, 28, 4, 4, 16, 0, (x + width) + 12, y + l1, 20);
		}
	}

	/**
	 * On failure overlayImage stays null.
	 */
	private static void loadOverlay() {
		try {
			overlayImage = null;
			System.gc();
			overlayImage = Image.createImage("/t.png");
		} catch (IOException _ex) {
			return;
		} finally {
			System.gc();
		}
	}

	/**
	 * Fills the screen, then draws overlayImage centred on the given point; anchor 3 centres both
	 * axes. A missing image is reloaded first.
	 */
	private static void drawBackdrop(Graphics g, int centerX, int centerY) {
		if(overlayImage == null)
			loadOverlay();
		g.setColor(1574920);
		g.fillRect(0, 0, 176, 195);
		g.drawImage(overlayImage, centerX, centerY, 3);
	}

	/**
	 * Draws the language box in state 32, otherwise the music question with two icons. The
	 * highlight frame sits at (96 + 96 * selection) >> 1, which is x 48 for selection 0 and x 96
	 * for selection 1.
	 */
	private void drawMusicMenu() {
		screenGraphics.setClip(0, 0, 176, 195);
		drawBackdrop(screenGraphics, 88, 97);

		if(state == 32) {
			drawLanguageMenu(77);
			return;
		}

		drawFrame(screenGraphics, 24, 73, 128, 48, 1);
		drawFrame(screenGraphics, 96 + 96 * selection >> 1, 93, 32, 24, -1);

		drawIcon(screenGraphics, 52, 93, 0, -1);
		drawIcon(screenGraphics, 100, 93, 1, -1);

		screenGraphics.setClip(24, 73, 128, 48);

		if(language == 0)
			drawText(screenGraphics, "Musik", (176 - stringWidth("Musik")) >> 1, 77, 20);
		else if(language == 1)
			drawText(screenGraphics, "Music", (176 - stringWidth("Music")) >> 1, 77, 20);
		else if(language == 2)
			drawText(screenGraphics, "Musica", (176 - stringWidth("Musica")) >> 1, 77, 20);
		else if(language == 3)
			drawText(screenGraphics, "Música", (176 - stringWidth("Música")) >> 1, 77, 20);
		else if(language == 4)
			drawText(screenGraphics, "Musique", (176 - stringWidth("Musique")) >> 1, 77, 20);
	}

	/**
	 * Draws the stats panel or the volume bar for those submenus. Otherwise it draws the wheel
	 * with a fixed highlight frame at angle 0 and the label of the selected item.
	 */
	private static void drawMenuScene(Graphics g) {
		if(subMenu == 6) {
			drawStatsPanel(g);
			return;
		} else if(subMenu == 7) {
			drawVolumeBar(g, 97);
			return;
		}

		drawFrame(g, 88 + wheelOffsets[0] - 4, baseY + wheelOffsets[1] - 4, 32, 32, 1);

		for(scrollIndex = 0; scrollIndex < itemCount; scrollIndex++) {
			// Item i sits at angle wheelAngle + i * 12 / itemCount, and its (x, y) is read from
			// wheelOffsets at twice that angle, wrapped to the table length.
			drawIcon(g, 88 + wheelOffsets[((wheelAngle + (scrollIndex * 12 / itemCount)) << 1) % wheelOffsets.length], baseY + wheelOffsets[(((wheelAngle + (scrollIndex * 12 / itemCount)) << 1) + 1) % wheelOffsets.length], wheelSlots[subMenu - 1][scrollIndex] & 15, wheelSlots[subMenu - 1][scrollIndex] >> 4);
		}

		drawFrame(g, 24, 171, 128, 24, 1);
		drawGlyphs(g, buttonLabels[((subMenu - 1) << 2) + selection], (176 - textWidth(buttonLabels[((subMenu - 1) << 2) + selection])) >> 1, 175);
	}

	/**
	 * Icons are 24 px cells, 5 per row, starting 64 px into sysImage. The badge is 1-based and 0 or
	 * less draws none.
	 */
	private static final void drawIcon(Graphics g, int x, int y, int icon, int badge) {
		g.setClip(x, y, 24, 24);
		// Icon n sits at sysImage (64 + (n % 5) * 24, (n / 5) * 24).
		g.drawImage(sysImage, x - ((icon % 5) * 24) - 64, y - ((icon / 5) * 24), 20);

		if(badge > 0) {
			g.setClip(x + 8, y + 8, 16, 16);
			g.drawImage(sysImage, x + 8 - ((badge - 1) << 4) - 48, y + 8 - 80, 20);
		}
	}

	/**
	 * Icons 0-5 of the title ring come from three 24 px columns, two icons each.
	 */
	private static final void drawTitleIcon(Graphics g, int icon, int x, int y) {
		g.setClip(x, y, 24, 24);

		switch(icon) {
		case 0:
			g.drawImage(sysImage, x - 112, y, 20);
			return;
		case 1:
			g.drawImage(sysImage, x - 112, y - 24, 20);
			return;
		case 2:
			g.drawImage(sysImage, x - 160, y, 20);
			return;
		case 3:
			g.drawImage(sysImage, x - 160, y - 24, 20);
			return;
		case 4:
			g.drawImage(sysImage, x - 136, y, 20);
			return;
		case 5:
			g.drawImage(sysImage, x - 136, y - 24, 20);
			return;
		default:
			return;
		}
	}

	/**
	 * Fills the credit line from the scroll position to the right edge. Lines are 12 px apart. The
	 * index cycles through five extra blank slots, so a gap appears between passes of the credits.
	 */
	private static final void drawScrollText(Graphics g) {
		cellY = scrollIndex;

		for(cellX = 176 - scrollX; cellX < 176;) {
			if(cellY < creditLines.length) {
				drawGlyphs(g, creditLines[cellY], cellX, 97);
				cellX = cellX + textWidth(creditLines[cellY]) + 12;
			}

			cellY = (cellY + 1) % (creditLines.length + 5);
		}
	}

	/**
	 * Draws the language box at height i, with arrow marks on both sides and the prompt and name
	 * in the selected language.
	 */
	private void drawLanguageMenu(int i) {
		drawFrame(screenGraphics, 24, i, 128, 40, 1);
		screenGraphics.setClip(28, i + 24, 8, 8);
		screenGraphics.drawImage(sysImage, -4, i + 24, 20);
		screenGraphics.setClip(137, i + 24, 8, 8);
		screenGraphics.drawImage(sysImage, 97, i + 24, 20);
		screenGraphics.setClip(24, i, 128, 40);

		if(selection == 0) {
			drawText(screenGraphics, "Sprache wählen", (176 - stringWidth("Sprache wählen")) >> 1, i + 4, 20);
			drawText(screenGraphics, "deutsch", (176 - stringWidth("deutsch")) >> 1, i + 20, 20);
			return;
		} else if(selection == 1) {
			drawText(screenGraphics, "Select language", (176 - stringWidth("Select language")) >> 1, i + 4, 20);
			drawText(screenGraphics, "english", (176 - stringWidth("english")) >> 1, i + 20, 20);
			return;
		} else if(selection == 2) {
			drawText(screenGraphics, "Scegli la lingua", (176 - stringWidth("Scegli la lingua")) >> 1, i + 4, 20);
			drawText(screenGraphics, "italiano", (176 - stringWidth("italiano")) >> 1, i + 20, 20);
			return;
		} else if(selection == 3) {
			drawText(screenGraphics, "Selección de idioma", (176 - stringWidth("Selección de idioma")) >> 1, i + 4, 20);
			drawText(screenGraphics, "español", (176 - stringWidth("español")) >> 1, i + 20, 20);
			return;
		} else if(selection == 4) {
			drawText(screenGraphics, "Choix de la langue", (176 - stringWidth("Choix de la langue")) >> 1, i + 4, 20);
			drawText(screenGraphics, "français", (176 - stringWidth("français")) >> 1, i + 20, 20);
			return;
		}
	}

	/**
	 * Draws a title bar and eight labels in four rows, odd labels left aligned and even ones right
	 * aligned.
	 */
	private static final void drawStatsPanel(Graphics g) {
		drawFrame(g, 24, 33, 128, 24, 1);
		drawFrame(g, 24, 53, 128, 108, 1);
		g.setClip(24, 33, 128, 128);
		drawGlyphs(g, statLabels[0], (176 - textWidth(statLabels[0])) >> 1, 38);
		drawGlyphs(g, statLabels[1], 24 + 4, 70);
		drawGlyphs(g, statLabels[2], 24 + 124 - textWidth(statLabels[2]), 70);
		drawGlyphs(g, statLabels[3], 24 + 4, 90);
		drawGlyphs(g, statLabels[4], 24 + 124 - textWidth(statLabels[4]), 90);
		drawGlyphs(g, statLabels[5], 24 + 4, 110);
		drawGlyphs(g, statLabels[6], 24 + 124 - textWidth(statLabels[6]), 110);
		drawGlyphs(g, statLabels[7], 24 + 4, 130);
		drawGlyphs(g, statLabels[8], 24 + 124 - textWidth(statLabels[8]), 130);
	}

	private static final void drawVolumeBar(Graphics g, int i) {
		g.setClip(54, i, 16, 8);
		g.drawImage(sysImage, 54, i - 40, 20);
		g.setClip(70, i, 16, 8);
		g.drawImage(sysImage, 62, i - 40, 20);
		g.setClip(86, i, 20, 8);
		g.drawImage(sysImage, 78, i - 40, 20);
		g.setClip(106, i, 16, 8);
		g.drawImage(sysImage, 90, i - 40, 20);

		// The bar is 64 px at volume 120, so volume 60 gives 32 px.
		barWidth = (volume << 6) / 120;

		while(barWidth >= 16) {
			g.setClip(56 + barWidth - 16, i + 2, 16, 4);
			g.drawImage(sysImage, 56 + barWidth - 16, i + 2 - 32, 20);
			barWidth -= 16;
		}

		if(barWidth > 0) {
			g.setClip(56, i + 2, barWidth, 4);
			g.drawImage(sysImage, 56, i + 2 - 32, 20);
		}

		g.setClip(44, i, 8, 8);
		g.drawImage(sysImage, 20, i - 32, 20);
		g.setClip(124, i, 8, 8);
		g.drawImage(sysImage, 108, i - 32, 20);
	}

	/**
	 * Best-first search from the start cell to the target cell on the tile grid. It returns the
	 * path cells after the start, up to and including the target, or null when the target is
	 * unreachable.
	 */
	protected static Enumeration findPath(int startX, int startY, int targetX, int targetY, int direction, boolean checkNpc) {
		openList = new Vector();
		closedList = new Vector();
		openList.addElement(new PathNode(null, startX, startY, 0, targetX, targetY));

		while(!openList.isEmpty()) {
			bestNode = null;

			// Picks the open node with the lowest cost. On equal cost the node nearest the front
			// of the list wins.
			for(searchIndex = openList.size() - 1; searchIndex != -1; searchIndex--)
				bestNode = (bestNode == null || bestNode.cost >= ((PathNode)openList.elementAt(searchIndex)).cost) ? (PathNode)openList.elementAt(searchIndex) : bestNode;

			if(bestNode == null)
				break;

			closedList.addElement(bestNode);
			openList.removeElement(bestNode);
			int nodeX = bestNode.x;
			int nodeY = bestNode.y;

			// The target is reached when the Manhattan distance is 0.
			if(((nodeX > targetX) ? (nodeX - targetX) : (targetX - nodeX)) + ((nodeY > targetY) ? (nodeY - targetY) : (targetY - nodeY)) <= 0) {
				pathNode = (PathNode)closedList.lastElement();
				openList = new Vector();

				// Collects the chain from the target back to the start, then copies it in reverse
				// without the start node.
				for(openList.addElement(pathNode); pathNode.parent != null;) {
					pathNode = pathNode.parent;
					openList.addElement(pathNode);
				}

				closedList = null;
				closedList = new Vector();

				for(searchIndex = openList.size() - 2; searchIndex >= 0; searchIndex--)
					closedList.addElement(openList.elementAt(searchIndex));

				openList = null;
				return closedList.elements();
			}

			// The direction codes 6, 4, 7 and 5 select the allow bits for right, left, down and up
			// in tileFlags.
			expandNode(1, 0, targetX, targetY, 6, checkNpc);

			expandNode(-1, 0, targetX, targetY, 4, checkNpc);

			expandNode(0, 1, targetX, targetY, 7, checkNpc);

			expandNode(0, -1, targetX, targetY, 5, checkNpc);
		}

		openList = null;
		closedList = null;
		return null;
	}

	private static void expandNode(int dx, int dy, int targetX, int targetY, int direction, boolean checkNpc) {
		// canMove returns true when blocked, so this accepts passable cells. The target cell is
		// accepted even when blocked, so a path can end at an occupied target. Cells already in
		// either list are not added again.
		if(!canMove(bestNode.x, bestNode.y, bestNode.x + dx, bestNode.y + dy, direction, checkNpc, true) || ((bestNode.x + dx) - targetX == 0 && (bestNode.y + dy) - targetY == 0)) {
			searchIndex = closedList.size() - 1;

			do {
				if(searchIndex == -1)
					break;

				if(((PathNode)closedList.elementAt(searchIndex)).isAt(bestNode.x + dx, bestNode.y + dy))
					return;

				searchIndex--;
			} while(true);

			searchIndex = openList.size() - 1;

			do {
				if(searchIndex == -1)
					break;

				if(((PathNode)openList.elementAt(searchIndex)).isAt(bestNode.x + dx, bestNode.y + dy))
					return;

				searchIndex--;
			} while(true);

			openList.addElement(new PathNode(bestNode, bestNode.x + dx, bestNode.y + dy, bestNode.steps + 1, targetX, targetY));
		}
	}

	/**
	 * Draws the loading bar at height j. k packs the maximum in the high 16 bits and the current
	 * value in the low ones, and the fill is 144 px at 100%, so half full gives 72 px.
	 */
	private static void drawGauge(Graphics g, int i, int j, boolean flag, int k, boolean flag1, boolean flag2, boolean flag3, int l, int i1) {
		g.setClip(10, j, 156, 16);
		g.drawRegion(sysImage, 0, 40, 16, 8, 0, 18, j + 4, 20);
		g.drawRegion(sysImage, 16, 40, 16, 8, 0, 150, j + 4, 20);

		for(int k1 = 0; k1 < 116; k1 += 16)
			g.drawRegion(sysImage, 8, 40, 16, 8, 0, 34 + k1, j + 4, 20);

		g.setClip(20, j + 6, (((k & 0xffff) * 100 / (k >> 16 & 0xffff)) * 144) / 100, 4);

		for(int j1 = 0; j1 <= 9; j1++)
			g.drawRegion(sysImage, 0, 32, 16, 4, 0, 20 + (j1 << 4), j + 6, 20);
	}

	/**
	 * Moves dialogOffset to where the last draw stopped. It returns true while text remains. Past
	 * the end it reactivates the speaker, clears the dialog state and returns false.
	 */
	private static final boolean advanceDialog() {
		if((dialogOffset = dialogCursor) >= dialogBytes.length) {
			if(dialogEntity != null)
				dialogEntity.setActive(true);

			dialogCursor = 0;
			dialogOffset = 0;
			dialogBytes    = null;
			dialogEntity   = null;

			return false;
		}

		return true;
	}

	/**
	 * Width in px of a glyph string: code 0 is a 4 px space, and other glyphs count their width +
	 * 1 px spacing.
	 */
	private static int textWidth(byte[] array) {
		widthSum = 0;

		for(charIndex = 0; charIndex < array.length; charIndex++) {
			glyph = array[charIndex] & 0xff;

			if(glyph == 0)
				widthSum += 4;
			else
				widthSum += (glyphTable[glyph - 1] & 0xf) + 1;
		}

		return widthSum;
	}

	/**
	 * Same width rule as textWidth for a String, mapping each character through its index in the
	 * charset string.
	 */
	private static int stringWidth(String text) {
		widthSum = 0;

		for(int i = 0; i < text.length(); i++) {
			glyph = " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž"
			.indexOf(text.substring(i, i + 1));

			if(glyph == 0)
				widthSum += 4;
			else
				widthSum += (glyphTable[glyph - 1] & 0xf) + 1;
		}

		return widthSum;
	}

	/**
	 * Draws a String with the sysImage glyphs. Each glyph clip is intersected with the caller's
	 * clip, which is restored afterwards, so text stays inside the caller's box.
	 */
	private static void drawText(Graphics g, String text, int x, int y, int anchor) {
		glyph = 0;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();

		for(int l = 0; l < text.length(); l++) {
			glyph = " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÜÖabcdefghijklmnopqrstuvwxyzäüöß0123456789,.!?:\"()-+/%`´'ÁáçÉéÍíÑñÓóÚúüªº¡¿ÀàÈèÌìÏïÒòÙùÂâÆæÇÊêËëÎîÔôŒœÛûŸÿ»«ČčĖėŠšŽž"
			.indexOf(text.substring(l, l + 1));

			if(glyph == 0)
				x += 4;
			else {
				g.clipRect(x, y, glyphTable[glyph - 1] & 0xf, 14);
				g.drawImage(sysImage, x - (glyphTable[glyph - 1] >> 8 & 0xff), y - ((((glyphTable[glyph - 1] & 0xf0) >> 4) * 14) + 48), 20);
				g.setClip(clipX, clipY, clipW, clipH);
				x += (glyphTable[glyph - 1] & 0xf) + 1;
			}
		}
	}

	/**
	 * Byte-string version of drawText with the same clipping rules.
	 */
	private static void drawGlyphs(Graphics g, byte[] array, int x, int y) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();

		for(int k = 0; k < array.length; k++) {
			if((array[k] & 0xff) == 0)
				x += 4;
			else {
				g.clipRect(x, y, glyphTable[(array[k] & 0xff) - 1] & 0xf, 14);
				g.drawImage(sysImage, x - (glyphTable[(array[k] & 0xff) - 1] >> 8 & 0xff), y - ((((glyphTable[(array[k] & 0xff) - 1] & 0xf0) >> 4) * 14) + 48), 20);
				g.setClip(clipX, clipY, clipW, clipH);
				x += (glyphTable[(array[k] & 0xff) - 1] & 0xf) + 1;
			}
		}
	}

	// keeps the object list ordered by descending depth
	protected static void addObject(Sprite sprite) {
		// Adds the sprite once, before the first sprite whose depth is not greater. For depths
		// [50, 30, 10], a new 30 goes in at index 1, ahead of the old 30.
		int i;

		for(i = objects.length - 1; i != -1 && objects[i] != sprite; i--)
			;

		if(i != -1) {
			return;
		}

		Sprite[] lbs = new Sprite[objects.length + 1];

		int j = sprite.getDepth();
		int k;

		for(k = 0; k < objects.length && objects[k].getDepth() > j; k++)
			;

		if(k > 0)
			System.arraycopy(objects, 0, lbs, 0, k);

		System.arraycopy(objects, k, lbs, k + 1, objects.length - k);
		lbs[k] = sprite;
		objects = null;
		objects = lbs;
	}

	/**
	 * Removes the sprite and keeps the order of the rest. Sprites not in the list are ignored.
	 */
	protected static void removeObject(Sprite sprite) {
		int i = 0;

		for(i = objects.length - 1; i != -1 && objects[i] != sprite; i--)
			;

		if(i == -1)
			return;

		if(objects.length - 1 <= 0) {
			objects = new Sprite[0];
			return;
		}

		Sprite[] lbs = new Sprite[objects.length - 1];
		System.arraycopy(objects, 0, lbs, 0, i);

		if(i < lbs.length)
			System.arraycopy(objects, i + 1, lbs, i, lbs.length - i);

		objects = null;
		objects = lbs;
	}

	/**
	 * Restarts a paused player; media errors are ignored.
	 */
	private static final synchronized void startPlayer() {
		if (music != null) {
			try {
				music.start();
			} catch (MediaException _ex) {
			}
		}
	}

	private static final synchronized void stopPlayer() {
		if (music != null) {
			try {
				music.stop();
			} catch (MediaException _ex) {
			}
		}
	}

	/**
	 * Selection sort that moves the smallest depth to the end on each pass. The result is the
	 * descending order addObject keeps.
	 */
	private static void sortObjects() {
		for(int k = objects.length; k > 0; k--) {
			int l = k - 1;

			for(int i1 = k - 2; i1 != -1; i1--) {
				int depth = objects[l].getDepth();

				if(objects[i1].getDepth() < depth)
					l = i1;
			}

			if(k - 1 != l) {
				Sprite swap = objects[l];
				objects[l] = objects[k - 1];
				objects[k - 1] = swap;
			}
		}
	}

	static void reloadTexts() {
		loadStateData();
	}

	static void reloadStory() {
		loadStory();
	}

	/**
	 * Prepares the title menu: draws the backdrop into mapImage, preselects continue (4) if a save
	 * exists and otherwise new game (0), and starts track 0.
	 */
	static void initMenu() {
		panelX = 88;
		panelY = 97;

		if(mapImage == null)
			mapImage = Image.createImage(bufferCols << 4, bufferRows << 4);

		mapGraphics = mapImage.getGraphics();
		scrollIndex = 0;
		animStep = -1;
		selection = hasSave() ? (byte)4 : (byte)0;
		drawBackdrop(mapGraphics, panelX, panelY);
		lastInputTick = tick;
		subMenu = 0;
		playTrack(0, false);
		state = 1;
		needRedraw = true;
	}

	static byte getLoadSlot() {
		return loadSlot;
	}

	static boolean isDeathReload() {
		return deathReload;
	}

	static int setSavedValue(int value) {
		savedValue = value;
		return value;
	}

	static void rebuildMapBuffer() {
		buildMapBuffer();
	}

	static int getSavedValue() {
		return savedValue;
	}

	/**
	 * Always returns false; the argument is not read.
	 */
	static boolean clearDeathReload(boolean ignored) {
		deathReload = false;
		return false;
	}
}
