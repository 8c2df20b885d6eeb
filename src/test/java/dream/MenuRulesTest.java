/*
 * Checks the menu's rules without the game thread. offline() builds the emulator once, then each
 * test sets GameMenuScreen's static state, makes a fresh screen and calls frame() with chosen key
 * bits. Because that state is static and shared, every test sets what it reads instead of
 * depending on an earlier test.
 */
package dream;

import static dream.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The menu's rules, one frame at a time with no game thread. */
class MenuRulesTest {
    @BeforeAll
    static void setUp() throws Exception {
        offline();
    }

    @Test
    void keyEdgesAreTakenOncePerPaint() {
        // With prev 0101 and current 0110, pressed is the bit found only in current (0010) and
        // released is the bit found only in prev (0001).
        MainCanvas.prevKeyState = 0b0101;
        MainCanvas.keyState = 0b0110;
        MainCanvas.updateKeyEdges();
        assertEquals(0b0010, MainCanvas.pressedKeys);
        assertEquals(0b0001, MainCanvas.releasedKeys);
        // A second call with no new input reports no press, so a held key counts once.
        MainCanvas.updateKeyEdges();
        assertEquals(0, MainCanvas.pressedKeys);
    }

    @Test
    void recordsKeepTheSeventySixByteLayout() throws Exception {
        GameMenuScreen.loadRecords();
        GameMenuScreen.rankScores[0] = 0x01020304;
        GameMenuScreen.rankNames[0] = "XYZ";
        GameMenuScreen.rankDays[0] = 7;
        GameMenuScreen.soundSetting = 0;
        GameMenuScreen.neverPlayed = 0;
        // The store must hold one 76-byte record that starts with the first score in little-endian
        // order (04 03 02 01), then the three letters, then the day byte.
        GameMenuScreen.saveRecords();
        RecordStore rs = RecordStore.openRecordStore(GameMenuScreen.STORE_NAME, false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(76, r.length);
        assertArrayEquals(new byte[]{4, 3, 2, 1, 'X', 'Y', 'Z', 7, 0}, java.util.Arrays.copyOf(r, 9));
        // Bytes 73 and 75 must read 0 after soundSetting and neverPlayed were both saved as 0.
        assertEquals(0, r[73]);
        assertEquals(0, r[75]);
        // loadRecords must overwrite these scribbled values, which also puts soundSetting back
        // from 3 to the saved 0.
        GameMenuScreen.rankNames[0] = "AAA";
        GameMenuScreen.soundSetting = 3;
        GameMenuScreen.loadRecords();
        assertEquals("XYZ", GameMenuScreen.rankNames[0]);
        assertEquals(0x01020304, GameMenuScreen.rankScores[0]);
        assertEquals(0, GameMenuScreen.soundSetting);
    }

    @Test
    void continueShowsOnceAGameWasStarted() throws Exception {
        GameMenuScreen.neverPlayed = 0;
        GameMenuScreen.screenState = 1;
        GameMenuScreen m = new GameMenuScreen();
        // With neverPlayed 0 the menu gains an item, so going up from item 0 wraps to 6 rather
        // than 5, and 0x8002 then wraps down to 0.
        frame(m, 0x201);
        assertEquals(6, m.selectedItem);
        frame(m, 0x8002);
        assertEquals(0, m.selectedItem);
        // Confirming item 0 here means continue: the screen closes and newGame stays false.
        frame(m, 0x101010);
        frame(m, 0);
        assertFalse(m.active);
        assertFalse(GameMenuScreen.newGame);
    }

    @Test
    void helpScrollsWithinItsLines() throws Exception {
        GameMenuScreen.helpLines = new Vector();
        for (int i = 0; i < 40; i++) GameMenuScreen.helpLines.addElement("x");
        GameMenuScreen.helpScroll = 0;
        GameMenuScreen.screenState = 3;
        GameMenuScreen m = new GameMenuScreen();
        // Going up at the top keeps the scroll at 0.
        frame(m, 0x201);
        assertEquals(0, GameMenuScreen.helpScroll);
        // With 40 lines and, for example, a 13-pixel font, 20 lines fit. Fifty presses down then
        // stop the scroll at 20, and one press up leaves it at 19.
        int visible = 260 / GameMenuScreen.smallFont.getHeight();
        for (int i = 0; i < 50; i++) frame(m, 0x8002);
        assertEquals(40 - visible, GameMenuScreen.helpScroll);
        frame(m, 0x201);
        assertEquals(39 - visible, GameMenuScreen.helpScroll);
    }

    @Test
    void theNewHallOfFameEntryBlinks() throws Exception {
        GameMenuScreen.screenState = 5;
        GameMenuScreen.selectedRank = 1;
        GameMenuScreen.rankScroll = 60;
        GameMenuScreen m = new GameMenuScreen();
        frame(m, 0);
        // Rank 1's row lies 30 pixels below rank 0's row. Its pixel must change between two frames
        // while rank 0's pixel stays as it was first drawn.
        int shown = pixel(42, 16 + 35 + 30 + 4);
        frame(m, 0);
        int hidden = pixel(42, 16 + 35 + 30 + 4);
        assertNotEquals(shown, hidden);
        assertEquals(shown, pixel(42, 16 + 35 + 4));
    }
}
