/*
 * Drives the real MIDlet through MicroEmulator's headless host with phone key presses. boot() runs
 * once, and the numbered order matters: each test starts from the screen the previous one left,
 * and back() returns to the main menu (screenState 1) before the next test begins. The record
 * store is kept in memory, so the hall of fame shows its defaults.
 */
package dream;

import static dream.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The main menu: the MIDlet runs in the headless emulator and is driven with phone keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
    @BeforeAll
    static void start() throws Exception {
        boot();
    }

    /** Moves the cursor to item n of the six-item menu. */
    static void select(int n) throws Exception {
        // The loop is capped at eight presses, more than one lap of six items, so it ends even if
        // item n never comes up.
        for (int i = 0; i < 8 && menu().selectedItem != n; i++) {
            key(DOWN);
        }
    }

    static void open(int n) throws Exception {
        select(n);
        key(FIRE);
    }

    static void back() throws Exception {
        key(RSOFT);
        waitFor(() -> GameMenuScreen.screenState == 1);
    }

    @Test @Order(1)
    void startUpEndsOnTheMenuWithTrackOne() throws Exception {
        assertEquals(1, GameMenuScreen.screenState);
        // Start-up plays track 1 on the menu.
        assertEquals(1, MainCanvas.currentTrack);
    }

    @Test @Order(2)
    void menuWrapsBothWays() throws Exception {
        waitFor(() -> menu().selectedItem == 0);
        key(UP);
        // With nothing played yet the menu has six items, so going up from item 0 wraps to 5.
        assertEquals(5, menu().selectedItem);
        key(DOWN);
        assertEquals(0, menu().selectedItem);
    }

    @Test @Order(3)
    void settingsSaveSoundAndTheSequenceTogglesRichStart() throws Exception {
        open(1);
        waitFor(() -> GameMenuScreen.screenState == 2);
        // The left soft key turns sound off (0), and the change is written at once to byte 73 of
        // the first record.
        key(LSOFT);
        assertEquals(0, GameMenuScreen.soundSetting);
        RecordStore rs = RecordStore.openRecordStore(GameMenuScreen.STORE_NAME, false);
        assertEquals(0, rs.getRecord(1)[73]);
        rs.closeRecordStore();
        boolean rich = MainCanvas.richStart;
        // Typing 9, 7, 5, 5 on the settings screen flips richStart, whichever way it was set.
        key('9');
        key('7');
        key('5');
        key('5');
        assertNotEquals(rich, MainCanvas.richStart);
        waitFor(() -> i(menu(), "blinkTimer") == 0);     // the blink skips keys on odd frames
        back();
        // With sound off, leaving settings leaves currentTrack at -1.
        assertEquals(-1, MainCanvas.currentTrack);
    }

    @Test @Order(4)
    void helpIsWrappedAndReturns() throws Exception {
        open(2);
        waitFor(() -> GameMenuScreen.screenState == 3);
        assertFalse(GameMenuScreen.helpLines.isEmpty());
        for (int i = 0; i < GameMenuScreen.helpLines.size(); i++) {
            // Each wrapped help line must be narrower than 210 pixels in the small font.
            assertTrue(GameMenuScreen.smallFont.stringWidth((String) GameMenuScreen.helpLines.elementAt(i)) < 210);
        }
        back();
    }

    @Test @Order(5)
    void hallOfFameShowsTheDefaults() throws Exception {
        open(3);
        waitFor(() -> GameMenuScreen.screenState == 5);
        for (int i = 0; i < 8; i++) {
            assertEquals("AAA", GameMenuScreen.rankNames[i]);
            assertEquals(100, GameMenuScreen.rankScores[i]);
        }
        back();
    }

    @Test @Order(6)
    void aboutScrollsAndReturns() throws Exception {
        open(4);
        // The about text scrolls by itself, so a value past 5 shows the screen is running.
        waitFor(() -> GameMenuScreen.aboutScroll > 5);
        back();
        // Leaving the about screen drops its text.
        assertNull(GameMenuScreen.aboutText);
    }

    @Test @Order(7)
    void exitDestroysTheMidlet() throws Exception {
        select(5);
        // Only the press is sent. key() would also wait for the game to sample a release, whereas
        // this test waits for the emulator to drop the MIDlet's context.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
        waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(GameMIDlet.instance) == null);
    }
}
