/**
 * The loading thread GameView starts with gameState 8. loadMode says what to load: the title
 * (loadTitle), a new game or another map (loadGame), or the save in slot getLoadSlot() (loadSave,
 * from Continue, the pause menu and death). gameState leaves 8 only after everything is loaded,
 * because the game thread uses the map, the objects and the tile cache as soon as it sees 4.
 */
final class Loader implements Runnable {

    /**
     * GameView creates its one Loader in its static initialiser, so nothing here touches GameView.
     */
    Loader() {
    }

    public void run() {
        // The title path returns here, before the map, music, autosave and gameState steps below.
        if (GameView.loadMode == GameView.loadTitle) {
            // The bar reads 10, 50 and then 100 as the two text loads finish.
            progress(10);
            GameView.loadLanguageTexts();
            progress(50);
            // The dialog store must exist before any script shows a dialog.
            GameView.loadDialogTexts();
            progress(100);
            GameView.showTitleMenu();
            return;
        }
        final boolean fromSave = GameView.loadMode == GameView.loadSave;
        // Effects keep world coordinates of the map they were spawned on.
        GameView.effects.removeAllElements();
        // currentLevel is -1 for a new game and for every reload; opcode 1 leaves the new map id
        // there, and reading game.dat again would wipe the story, characters and party.
        final boolean newGame = !fromSave && GameView.currentLevel < 0;
        if (fromSave || newGame) {
            // The images are read only once; they do not change between games.
            GameView.loadGameData(Effect.image == null);
        }
        if (fromSave) {
            // This runs after loadGameData, so the save overwrites the defaults that recalculate
            // set for every character.
            GameView.loadGameState(GameView.getLoadSlot());
            if (GameView.isDeathReload()) {
                // A death reload: the saved hero lives again, or state 4 would die at once.
                Hero.dead = false;
            }
            GameView.setSavedMoney(Hero.money);
        } else if (newGame) {
            // A track pinned in the previous game would keep playMusicForLevel from choosing.
            GameView.currentMusicId = -1;
        }
        GameView.loadMap(GameView.currentLevel);
        // The camera is set from the player's position only after loadMap, and before
        // refreshTileCache.
        GameView.setCamera(GameView.player.x, GameView.player.y);
        GameView.refreshTileCache();
        // A save that holds a track resumes it; otherwise the level picks its own music.
        if (fromSave && GameView.currentMusicId >= 0) {
            GameView.playTrack(GameView.currentMusicId, false);
        } else {
            GameView.playMusicForLevel(GameView.currentLevel);
        }
        // Autosave at every map entry: Continue, the pause menu's load and the death reload all
        // read this slot, and nothing else writes it.
        if (!fromSave) {
            GameView.saveGameState(GameView.saveSlot);
        }
        // Cleared on every map or save load, so a later load is not taken for a death reload.
        GameView.clearDeathReload(false);
        GameView.gameState = 4;
        GameView.needsRedraw = true;
    }

    /**
     * The title path has no progress of its own, so the bar is moved here.
     */
    private static void progress(final int percent) {
        GameView.loadProgress = (byte) percent;
        GameView.needsRedraw = true;
    }
}
