/*
 * Plays a new game through the headless MIDlet with phone keys, in the numbered order, and each
 * test carries on from where the last one left the game thread. The helpers read the live scene by
 * reflection while the game thread keeps running. Checks therefore wait for states instead of
 * counting frames, and arrive() spots a level change by the player object being replaced.
 */
package dream;

import static dream.Harness.*;
import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.device.DeviceFactory;

/** A new game started from the menu and played with phone keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NewGameTest {
    @BeforeAll
    static void start() throws Exception {
        boot();
    }

    static int stage() throws Exception { return i(scene(), "stage"); }

    static Sprite player() throws Exception { return (Sprite) get(scene(), "player"); }

    /**
     * dialogVisible is a static field of GameScene, so it is read from the class.
     */
    static boolean dialog() throws Exception { return (Boolean) get(GameScene.class, "dialogVisible"); }

    /** Holds a key down until the game reaches the state asked for. */
    static void hold(int code, Check until) throws Exception {
        down(code);
        waitFor(until);
        up(code);
    }

    /** Waits for the new player that loadStage makes for currentLevel, then for play. */
    static void arrive(Sprite old, int gameState) throws Exception {
        // All three conditions must hold at once: a replaced player, play state 1 and the
        // requested level.
        waitFor(() -> player() != old && i(scene(), "nextState") == 1 && GameScene.currentLevel == gameState);
    }

    /** Whether the phone's screen shows anything but black in the box. */
    static boolean shown(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        // This reads the emulator's own display image, not Harness.screen, because only offline()
        // draws to Harness.screen.
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, w, x, y, w, h);
        for (int c : rgb) if ((c & 0xFFFFFF) != 0) return true;
        return false;
    }

    @Test @Order(0)
    void theInitialsShowTheLetterUnderTheCursor() throws Exception {
        waitFor(() -> menu().selectedItem == 0);
        key(FIRE);
        // The name entry (nextState 14) first shows the box blank and then shows the letter;
        // seeing both proves the letter under the cursor blinks.
        waitFor(() -> scene() != null && i(scene(), "nextState") == 14 && !shown(76, 140, 8, 12));
        waitFor(() -> shown(76, 140, 8, 12));
        // dayTimer is still 0, which shows that days do not pass during the name entry.
        assertEquals(0, i(scene(), "dayTimer"));
    }

    @Test @Order(1)
    void newGameLoadsTheOfficeAndTellsTheStory() throws Exception {
        // Key 5 confirms the initials.
        key('5');
        waitFor(() -> i(scene(), "nextState") == 1 && stage() == 7);
        assertEquals(0, GameScene.currentLevel);
        assertEquals(0, MainCanvas.currentTrack);
        key(FIRE);
        assertTrue((Boolean) get(scene(), "showingTips"));
        // Each FIRE moves the story one step: stages 7 through 14, then -2, and then the office
        // dialog of stage 0.
        for (int n = 8; n <= 13; n++) {
            assertEquals(n, stage());
            key(FIRE);
        }
        assertEquals(14, stage());
        key(FIRE);
        assertEquals(-2, stage());
        key(FIRE);
        waitFor(() -> stage() == 0 && dialog());
        key(FIRE);
        assertFalse(dialog());
    }

    @Test @Order(2)
    void walkingStopsAtWallsAndDaysCost() throws Exception {
        int x0 = player().posX, y = player().posY, camera = TileMap.cameraY;
        hold(RIGHT, () -> player().posX > x0 + 32);   // clear of the desk above
        hold(UP, () -> TileMap.cameraY < camera);
        assertTrue(player().posY < y);
        // x is an array so the lambda can keep the last seen position between checks. The hold
        // ends once 12 frames pass with posX unchanged, and starting at -1 makes the first check
        // fail.
        int[] x = {-1};
        hold('4', () -> {
            boolean still = x[0] == player().posX;
            x[0] = player().posX;
            frames(12);
            return still;
        });
        // A wall stops the player before x 24.
        assertTrue(x[0] < 24);
        Sprite walker = null;
        for (Sprite sp : ((Sprite[][]) get(GameScene.class, "spriteLayers"))[2]) if (sp.active && sp.seqId == 53) walker = sp;
        int walkerX = walker.posX;
        long[] money = new long[1];
        int[] day = new int[1];
        // The game thread may end a day between the two reads, so both are repeated until dayCount
        // is the same before and after; this gives the money for one known day.
        do {
            day[0] = GameScene.dayCount;
            money[0] = (Long) get(GameScene.class, "money");
        } while (day[0] != GameScene.dayCount);
        waitFor(() -> GameScene.dayCount == day[0] + 1);
        // One day costs 10 money, and the walker (seqId 53 in layer 2) has moved meanwhile.
        assertEquals(money[0] - 10, get(GameScene.class, "money"));
        assertNotEquals(walkerX, walker.posX);
    }

    @Test @Order(3)
    void theWayOutLeadsToTheStreetAndBackWithTheStreetDialogs() throws Exception {
        ((Sprite[]) get(scene(), "stars"))[0].active = true;   // star 0 on a job
        set(scene(), "noTrainingPassed", false);                          // after a passed training
        set(scene(), "stage", 5);
        Sprite office = player();
        // Placing the player on the way out at (24, 230) sends the game to the street, level 1,
        // where the player starts at x 26.
        office.setPosition(24, 230);
        arrive(office, 1);
        assertEquals(26, player().posX);
        // With a star on a job after a passed training, the first visit to the street shows
        // dialogs 18 and 19.
        waitFor(() -> dialog() && stage() == 18);
        key(FIRE);
        assertTrue(dialog());
        assertEquals(19, stage());
        key(FIRE);
        assertFalse(dialog());
        Sprite street = player();
        // Walking left until the player object changes leads back to the office, arriving at y 454
        // with dialog 21.
        hold(LEFT, () -> player() != street);
        arrive(street, 0);
        assertEquals(454, player().posY);
        assertTrue(dialog());
        assertEquals(21, stage());
        key(FIRE);
        assertFalse(dialog());
        Sprite again = player();
        again.setPosition(24, 230);
        arrive(again, 1);
        // On the second trip out the dialog is stage 5, and going back to the office moves it to
        // 6.
        waitFor(() -> dialog() && stage() == 5);
        key(FIRE);
        Sprite last = player();
        hold(LEFT, () -> player() != last);
        arrive(last, 0);
        assertTrue(dialog());
        assertEquals(6, stage());
    }
}
