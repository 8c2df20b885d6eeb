package dream;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pause menu and continuing a saved game. */
class PauseSaveTest {
    static final long FIRE = 0x100000, DOWN = 2, LSOFT = 16, RSOFT = 32;

    @BeforeAll
    static void start() throws Exception {
        Harness.offline();
        GameMenuScreen.loadRecords();
    }

    /** A new scene loaded into free play; the story dialogs (stubs here) are set aside. */
    static GameScene play() throws Exception {
        GameScene s = new GameScene();
        Harness.play(s);
        Harness.set(s, "tourOfferPending", false);
        Harness.set(s, "dialogVisible", false);
        Harness.set(s, "stage", 1);
        Harness.frame(s, 0);
        return s;
    }

    /** Pauses with the left soft key and confirms the given row of the pause menu. */
    static void choose(GameScene s, int row) throws Exception {
        Harness.frame(s, LSOFT);
        for (int i = 0; i < row; i++) Harness.frame(s, DOWN);
        Harness.frame(s, FIRE);
    }

    static boolean is(GameScene s, String f) throws Exception { return (Boolean) Harness.get(s, f); }

    static long money() throws Exception { return (Long) Harness.get(GameScene.class, "money"); }

    @Test
    void pauseMenu() throws Exception {
        GameScene s = play();
        choose(s, 0);                                   // continue
        assertFalse(is(s, "paused"));
        s.pauseRequested = true;                        // as hideNotify does
        Harness.frame(s, 0);
        assertTrue(is(s, "paused"));
        Harness.frame(s, FIRE);                         // continue
        choose(s, 1);                                   // save progress: the notice shows
        assertTrue(is(s, "savedNotice"));
        assertNotNull(GameScene.readRecord("DreamFLAG", 1));
        Harness.frame(s, FIRE);
        assertFalse(is(s, "savedNotice"));
        for (int i = 0; i < 100; i++) Harness.frame(s, 0);   // a day passes: no longer "just saved"
        choose(s, 4);                                   // back to the menu asks; no closes
        assertTrue(is(s, "returnRequested"));
        Harness.frame(s, RSOFT);
        assertFalse(is(s, "returnRequested"));
        assertTrue(s.active);
        Harness.set(s, "menuIndex", (byte) 0);
        choose(s, 5);                                   // exit asks; yes leaves the program
        assertTrue(is(s, "quitRequested"));
        Harness.frame(s, FIRE);
        assertFalse(s.active);
        assertTrue(s.exitRequested);
    }

    @Test
    void continueRestoresTheSavedGame() throws Exception {
        GameScene s = play();
        Sprite star = ((Sprite[]) Harness.get(s, "stars"))[0];
        Harness.set(GameScene.class, "money", 100000L);
        GameScene.dayCount = 57;
        GameScene.currentLevel = 1;                        // saved on the street
        Sprite p = (Sprite) Harness.get(s, "player");
        p.posX = 200;
        p.posY = 140;
        star.actingSkill = 33;
        star.fameLevel = 61;
        choose(s, 1);                                   // save progress

        GameMenuScreen.newGame = false;               // "继续" in a later run
        GameScene c = play();
        Sprite back = ((Sprite[]) Harness.get(c, "stars"))[0];
        assertEquals(100000L, money());
        assertEquals(57, GameScene.dayCount);
        assertEquals(1, GameScene.currentLevel);
        assertEquals(1, MainCanvas.currentTrack);       // the street's music
        assertEquals(200, ((Sprite) Harness.get(c, "player")).posX);
        assertEquals(33, back.actingSkill);
        assertEquals(61, back.fameLevel);
        assertEquals(17, back.children[14].seqId);      // the clothes worn

        play();                                         // "开始": afresh
        assertEquals(2000L, money());
        assertEquals(1, GameScene.dayCount);
    }

    @Test
    void returnConfirmYesGoesToRankingOrMenu() throws Exception {
        GameScene s = play();                           // 2000 ranks above the default 100
        choose(s, 4);
        Harness.frame(s, FIRE);
        assertEquals(9, Harness.i(s, "nextState"));
        s = play();
        Harness.set(GameScene.class, "money", 50L);     // does not rank: straight to the menu
        choose(s, 4);
        Harness.frame(s, FIRE);
        assertFalse(s.active);
        assertFalse(s.exitRequested);
        assertEquals(1, GameMenuScreen.screenState);
    }
}
