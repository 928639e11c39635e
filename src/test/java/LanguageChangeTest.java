/*
 * Changes the language through the title's entry 5. It checks that the menu texts and the first
 * VDEMDialog record change, and that the choice is written to the options store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** Job 10: the title's language page reloads the texts and the dialogs and saves the choice. */
public class LanguageChangeTest {

    @Test
    public void languagePageSwitchesTextsAndIsSaved() throws Exception {
        GameDriver.start();
        GameDriver.toTitle();
        final byte[] english = ((byte[][]) GameDriver.get("menuTexts"))[0];
        // The dialogs are kept in the VDEMDialog store, so comparing its first record shows
        // whether they were rewritten.
        final byte[] englishDialog = GameDriver.recordOf("VDEMDialog", 1);
        GameDriver.menuTo(5);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, GameDriver.getInt("menuPage"));
        // The language page opens on the current language, 1, and LEFT moves to 0.
        assertEquals(1, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.getInt("menuPage"));
        assertEquals(0, GameDriver.getInt("language"));
        assertEquals(0, GameDriver.record("VDEMOPTIONS")[0]);
        assertFalse(Arrays.equals(english, ((byte[][]) GameDriver.get("menuTexts"))[0]));
        assertFalse(Arrays.equals(englishDialog, GameDriver.recordOf("VDEMDialog", 1)));
    }
}
