/*
 * Test harness that boots VD in headless MicroEmulator and gives tests helpers to wait on game
 * state, press keys through GameView's callbacks, walk the hero tile by tile, read private fields
 * by reflection and read record stores. All synchronisation is polling of GameView's static fields
 * through waitFor, so each helper returns only once the game loop has reached the awaited state or
 * frame count. The route helpers toTitle, newGame, talkToElder, doorToMap1 and quitToTitle chain
 * these steps into the fixed path the tests share. Each route helper expects the hero where the
 * previous one left him.
 */
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the real VD MIDlet in MicroEmulator without a window and drives GameView through its
 * key callbacks, as the device would. Record stores live in memory, or on disk under a temporary
 * home for the tests that restart the game.
 */
final class GameDriver {

    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
    /**
     * Not a Canvas game action: code turns it into KEY_NUM1.
     */
    static final int MENU = -1;

    /**
     * The canvas of the last start; code, press and step send keys to it, so a start must come
     * first.
     */
    static GameView view;

    private GameDriver() {
    }

    static GameView start() throws Exception {
        return start(false);
    }

    /**
     * Starts VD and waits for its canvas. With onDisk the record stores are files in a temporary
     * home, so a second start in the same JVM finds them again.
     */
    static GameView start(final boolean onDisk) throws Exception {
        // Only the first on-disk start creates a home; later starts find vd-home in user.home and
        // reuse it, which keeps the stores they saved.
        if (onDisk && System.getProperty("user.home").indexOf("vd-home") < 0) {
            final File home = File.createTempFile("vd-home", "");
            // createTempFile makes a file, so it is deleted and made again as a directory under
            // the same unique name.
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getPath());
        }
        // Cleared so that the wait below sees the newly constructed MIDlet, not the one from an
        // earlier start.
        VD.instance = null;
        // A second start in this JVM stands for a new run of the device, whose frame count
        // starts at 0: the splash times itself from it.
        GameView.frameCounter = 0;
        // Picks memory or file record stores, loads the game with the system class loader, and
        // sets a 208x320 screen, which is 13 by 20 tiles of 16 pixels. With the system loader, the
        // tests read the same GameView statics the game writes.
        Headless.main(new String[] { "--rms", onDisk ? "file" : "memory", "--appclassloader", "system", "--resizableDevice", "208", "320", "VD" });
        // Polled, because the canvas becomes current only once the MIDlet's startApp has run.
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return VD.instance != null && Display.getDisplay(VD.instance).getCurrent() instanceof GameView;
            }
        });
        GameDriver.view = (GameView) Display.getDisplay(VD.instance).getCurrent();
        return GameDriver.view;
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls every 5 ms and fails after 20 seconds; the message carries the current gameState,
     * which shows where a stuck test stopped.
     */
    static void waitFor(final String what, final Condition condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (gameState " + GameView.gameState + ")");
            }
            Thread.sleep(5);
        }
    }

    static void waitForState(final int state) throws InterruptedException {
        waitFor("gameState " + state, new Condition() {
            public boolean holds() {
                return GameView.gameState == state;
            }
        });
    }

    /** Waits until map level has been loaded and play goes on. */
    static void waitForMap(final int level) throws InterruptedException {
        waitFor("map " + level, new Condition() {
            public boolean holds() {
                return GameView.gameState == 4 && GameView.currentLevel == level;
            }
        });
    }

    /** Lets the game loop run for n frames. */
    static void frames(final int n) throws InterruptedException {
        // Counted from the call, so the wait lasts at least n frames whatever the loop did before.
        final long target = GameView.frameCounter + n;
        waitFor(n + " frames", new Condition() {
            public boolean holds() {
                return GameView.frameCounter >= target;
            }
        });
    }

    static int code(final int key) {
        // Game actions go through the canvas's own getKeyCode, so the codes match what GameView
        // decodes from keyPressed.
        return key == GameDriver.MENU ? Canvas.KEY_NUM1 : GameDriver.view.getKeyCode(key);
    }

    /**
     * Presses and releases a key. Held keys repeat every fourth frame, so it is held for two and
     * the next press comes after the repeat delay.
     */
    static void press(final int key) throws InterruptedException {
        // Waits until more than four frames have passed since the last input, so the press counts
        // as new; if the last input came at frame 100, the key goes down at frame 105.
        waitFor("the repeat delay", new Condition() {
            public boolean holds() {
                return GameView.frameCounter - GameView.lastInputTime > 4;
            }
        });
        GameDriver.view.keyPressed(code(key));
        // Held for two frames so that the game loop sees the key down.
        frames(2);
        GameDriver.view.keyReleased(code(key));
        // Two more frames after release, so that the key's effect is visible when press returns.
        frames(2);
    }

    /** A private static of GameView, read as the canvas holds it. */
    static Object get(final String name) throws Exception {
        // getDeclaredField finds only fields declared in GameView itself, and get(null) works only
        // because the field is static.
        final Field field = GameView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int getInt(final String name) throws Exception {
        // Goes through Number, so any numeric field type can be read as an int.
        return ((Number) get(name)).intValue();
    }

    /** First start: English, music off, both splash images skipped, up to the title ring. */
    static void toTitle() throws Exception {
        // Each state is awaited before its FIRE, so that no press lands on the previous screen: 32
        // is the language page, 64 the music prompt, 128 the splash and 1 the title.
        waitForState(32);
        press(GameDriver.FIRE);
        waitForState(64);
        // FIRE takes the prompt's default, music off; FirstStartTest presses LEFT first to keep
        // the music on.
        press(GameDriver.FIRE);
        waitForState(128);
        press(GameDriver.FIRE);
        press(GameDriver.FIRE);
        waitForState(1);
    }

    /** Turns the title or pause ring until the given entry is in front. */
    static void menuTo(final int index) throws Exception {
        // At most six turns, so an entry that never comes to the front ends in the error below
        // instead of an endless loop.
        for (int i = 0; i < 6 && getInt("menuIndex") != index; i++) {
            press(GameDriver.RIGHT);
            // menuIndex is read again only after the slide has ended, which menuSlideFrame shows
            // by returning to -1.
            waitFor("the ring to stop", new Condition() {
                public boolean holds() {
                    try {
                        return getInt("menuSlideFrame") == -1;
                    } catch (final Exception e) {
                        // holds cannot throw checked exceptions, so the reflection error is
                        // wrapped.
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        if (getInt("menuIndex") != index) {
            throw new AssertionError("menu entry " + index + " not reached");
        }
    }

    /** Title entry 3, waiting until the MIDlet has ended. */
    static void quit() throws Exception {
        menuTo(3);
        // Kept before FIRE, because quitApp ends this MIDlet and the emulator's current MIDlet
        // then changes.
        final VD midlet = VD.instance;
        // Sent directly rather than through press, because press waits for frames afterwards, and
        // the frame count stops once the game has ended.
        GameDriver.view.keyPressed(code(GameDriver.FIRE));
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }

    /** Title entry 0, confirming on page 7 when a save exists, up to the first map. */
    static void newGame() throws Exception {
        menuTo(0);
        press(GameDriver.FIRE);
        // Page 7 is the confirmation that appears when a save already exists; LEFT then FIRE
        // accepts it.
        if (getInt("menuPage") == 7) {
            press(GameDriver.LEFT);
            press(GameDriver.FIRE);
        }
        waitForState(4);
        // Two frames let the new map's first frames run before the caller reads positions.
        frames(2);
    }

    static void startNewGame() throws Exception {
        start();
        toTitle();
        newGame();
    }

    /**
     * A new game on map 0 with the game loop stopped, so that a test can call the game's code
     * directly without the loop acting at the same time.
     */
    static void startPaused() throws Exception {
        startNewGame();
        // Stops the loop so that tests can call game code on their own thread without it running
        // at the same time; the sleep lets a frame already under way finish.
        GameDriver.view.stopGameThread();
        Thread.sleep(100);
    }

    static int footX() {
        // The column of the hero's left edge, since tiles are 16 pixels wide.
        return GameView.player.x >> 4;
    }

    static int footY() {
        // The foot row is one below the row of y: at y = 32 it is row 3, the arrival row the tests
        // expect on map 1.
        return (GameView.player.y >> 4) + 1;
    }

    /**
     * One keyboard step: the key is held until the hero leaves its tile, then released, and the
     * step runs to the next tile edge. False when the hero did not move.
     */
    static boolean step(final int key) throws Exception {
        final int x = GameView.player.x;
        final int y = GameView.player.y;
        // A blocked hero only turns, so after six frames without movement the wait gives up and
        // the key is released anyway.
        final long end = GameView.frameCounter + 6;
        GameDriver.view.keyPressed(code(key));
        waitFor("a step to start", new Condition() {
            public boolean holds() {
                return GameView.player.x != x || GameView.player.y != y || GameView.frameCounter >= end;
            }
        });
        // Released as soon as the hero moves, so that only one tile is walked.
        GameDriver.view.keyReleased(code(key));
        waitFor("the step to end", new Condition() {
            public boolean holds() {
                // Both coordinates on a multiple of 16 means the hero stands on a tile; a hero
                // that never moved passes at once.
                return (GameView.player.x & 15) == 0 && (GameView.player.y & 15) == 0;
            }
        });
        frames(2);
        // Compared with the position before the key, so a turn without movement returns false.
        return GameView.player.x != x || GameView.player.y != y;
    }

    static void steps(final int key, final int count) throws Exception {
        for (int i = 0; i < count; i++) {
            if (!step(key)) {
                throw new AssertionError("blocked at " + footX() + "," + footY());
            }
        }
    }

    static boolean dialogOpen() throws Exception {
        return (getInt("dialogState") & 0x80) != 0;
    }

    /** Fire until the open dialog has closed; returns the number of pages shown. */
    static int readDialog() throws Exception {
        int pages = 0;
        // Presses FIRE once per page and checks after each press whether the dialog has closed.
        while (dialogOpen()) {
            press(GameDriver.FIRE);
            pages++;
        }
        frames(2);
        return pages;
    }

    /** From the start tile: the elder's first talk, ten coins, story bit 0 and variable 1. */
    static void talkToElder() throws Exception {
        // One step right brings the hero beside the elder, facing him, before FIRE starts the
        // talk.
        steps(GameDriver.RIGHT, 1);
        press(GameDriver.FIRE);
        readDialog();
        // Waits for the talk's scripts, which give the coins and set the story, before the caller
        // checks them.
        scriptsDone();
    }

    /** From beside the elder, through the door at (6,6) to map 1. */
    static void doorToMap1() throws Exception {
        // The last of these steps enters the door tile, and the map change then runs by itself.
        steps(GameDriver.DOWN, 3);
        steps(GameDriver.RIGHT, 3);
        waitForMap(1);
    }

    /** Pause ring entry 2, then "yes": back to the title, which forgets the game. */
    static void quitToTitle() throws Exception {
        // MENU opens the pause ring in state 2; entry 2 asks whether to quit, and LEFT then FIRE
        // answers yes.
        press(GameDriver.MENU);
        menuTo(2);
        press(GameDriver.FIRE);
        press(GameDriver.LEFT);
        press(GameDriver.FIRE);
        waitForState(1);
    }

    /** Waits for the map objects' scripts to finish. */
    static void scriptsDone() throws Exception {
        waitFor("the scripts to end", new Condition() {
            public boolean holds() {
                try {
                    // Also waits until the hero has stopped, since the scripts can move him.
                    return ((java.util.Vector) get("activeScripts")).isEmpty() && !GameView.player.moving;
                } catch (final Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        frames(2);
    }

    /** The single record of a store, or null. */
    static byte[] record(final String store) throws Exception {
        return recordOf(store, 1);
    }

    static byte[] recordOf(final String store, final int id) throws Exception {
        // listRecordStores returns null when no store exists, hence the null check; opening with
        // false never creates a store.
        final String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(store)) {
                final RecordStore rs = RecordStore.openRecordStore(store, false);
                try {
                    // RMS record ids start at 1, so record reads the first record.
                    return rs.getRecord(id);
                } finally {
                    // Closed in finally, so the store is released even when getRecord throws for
                    // an id that is not there.
                    rs.closeRecordStore();
                }
            }
        }
        return null;
    }

    /** A private field of an object, such as MapObject's current state. */
    static Object field(final Object owner, final String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so fields inherited from Sprite,
        // such as x, cannot be read this way.
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int state(final MapObject object) throws Exception {
        return ((Number) field(object, "state")).intValue();
    }

    static MapObject object(final int index) {
        // Reads the live array, whose entries belong to the map loaded now.
        return GameView.mapObjects[index];
    }
}
