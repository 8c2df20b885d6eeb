/*
 * Drives GameScene frame by frame with no game thread to test recruiting, job booking and pay,
 * random events and the end of a run. Each test starts a new game with play(), which clears the
 * story flags and, for the street, steps through the first visit's dialogs. Fields are then set by
 * reflection to reach a case directly. Money, dayCount, dialogVisible and the hall-of-fame table
 * are static fields, shared by every test in this class.
 */
package dream;

import static dream.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Recruiting, jobs, random events and the end of a run. */
class StarsTest {
    /**
     * OK is the fire bit, and UP is the bit that changes a letter during the initials entry.
     */
    static final long OK = 0x100000, UP = 0x200;

    @BeforeAll
    static void start() throws Exception {
        offline();
        new GameMenuScreen();
        GameMenuScreen.newGame = true;
    }

    /** A new game loaded up to play (office 0 or street 1), the story dialogs out of the way. */
    static GameScene play(int gameState) throws Exception {
        GameScene s = new GameScene();
        Harness.play(s);
        set(s, "tourOfferPending", false);
        set(s, "stage", 4);
        set(s, "noTrainingPassed", false);
        // These dialogs are static flags, so an earlier test may have left them open.
        for (String f : new String[]{"dialogVisible", "jobOfferOpen", "replyScrolling", "archiveOpen", "activityOpen"})
            set(GameScene.class, f, false);
        if (gameState == 1) {
            // The street is reached through state 5 with currentLevel 1.
            GameScene.currentLevel = 1;
            set(s, "nextState", (byte) 5);
            frame(s, 0);
            for (int n = 0; n < 2; n++) frame(s, OK);   // the first visit's dialogs 18 and 19
        }
        return s;
    }

    static Sprite star(GameScene s, int n) throws Exception { return ((Sprite[]) get(s, "stars"))[n]; }
    static long money() throws Exception { return ((Number) get(GameScene.class, "money")).longValue(); }
    static void money(long m) throws Exception { set(GameScene.class, "money", m); }
    static short[] jobRows(GameScene s) throws Exception { return (short[]) get(s, "jobRows"); }

    /** Free play for n days. */
    static void days(GameScene s, int n) throws Exception {
        // Setting dayTimer to 99 before each frame makes that frame end a day.
        for (int d = 0; d < n; d++) {
            set(s, "dayTimer", 99);
            frame(s, 0);
        }
    }

    /** The candidate search for the job on offer: the state it leads to, 31 none or 32 choice. */
    static int search(GameScene s) throws Exception {
        set(s, "nextState", (byte) 30);
        // One frame in state 30 runs the search for the job in chosenSlot.
        frame(s, 0);
        return i(s, "nextState");
    }

    @Test
    void recruitOnTheStreet() throws Exception {
        GameScene s = play(1);
        Sprite recruit = null;
        for (Sprite[] group : (Sprite[][]) get(s, "spriteLayers"))
            for (Sprite sp : group)
                if (sp.active && (sp.seqId == 51 || sp.seqId == 53)) recruit = sp;
        Sprite player = (Sprite) get(s, "player");
        // Standing on the recruit's position opens the recruiting dialog on the next frame.
        player.posX = recruit.posX;
        player.posY = recruit.posY;
        frame(s, 0);
        assertTrue((Boolean) get(s, "recruitOpen"));
        for (int n = 0; n < 3; n++) frame(s, OK);       // dialogSteps 0, 1 and 2
        frame(s, 0);                                    // the star joins
        assertEquals(2, i(GameScene.class, "starCount"));
        assertEquals(0, i(s, "dialogStep"));
        // The 1000 deposit leaves 1000 of the starting 2000, and the new star takes the second
        // name in starNames.
        assertEquals(1000, money());
        assertEquals(((String[]) get(GameScene.class, "starNames"))[1], star(s, 1).label);
        assertFalse(recruit.active);
        assertEquals(20, i(s, "stage"));
    }

    @Test
    void jobBookedAndPaidAfterItsDays() throws Exception {
        GameScene s = play(0);
        star(s, 0).singingSkill = 7;                      // actingSkill+singingSkill+figureSkill 12: row 12
        Sprite player = (Sprite) get(s, "player");
        for (int n = 0; n < 500 && !(Boolean) get(GameScene.class, "jobOfferOpen"); n++) {
            // The position is reset on every frame so the player stays by slot 2 until the offer
            // opens; 500 frames bound the wait.
            player.setPosition(90, 300);                // the desk's right side: slot 2
            frame(s, 0);
        }
        frame(s, OK);                                   // the offer of row 12
        assertEquals(30, i(s, "nextState"));
        frame(s, 0);
        // Star 0 is the only candidate, so one OK books the star and returns to play.
        frame(s, OK);                                   // the only candidate is booked
        assertEquals(1, i(s, "nextState"));
        assertTrue(star(s, 0).active);
        assertEquals(17, i(s, "stage"));                // the first booking's story dialog
        frame(s, OK);
        assertFalse((Boolean) get(GameScene.class, "dialogVisible"));
        // Row 12's job lasts 6 days in slot 2, so jobDone is set after six days.
        assertEquals(6, ((int[]) get(s, "jobDays"))[2]);
        days(s, 6);
        assertTrue((Boolean) get(s, "jobDone"));
        long before = money();
        frame(s, OK);
        // At the end of the job the pay is 2200 money and 22 fame on top of the starting 30. The
        // star is freed, and slot 2 moves on to row 13 with its days cleared.
        assertEquals(before + 2200, money());
        assertEquals(30 + 22, star(s, 0).fameLevel);
        assertFalse(star(s, 0).active);
        assertEquals(13, jobRows(s)[2]);
        assertTrue(((boolean[]) get(s, "slotFree"))[2]);
        assertEquals(0, ((int[]) get(s, "jobDays"))[2]);
    }

    @Test
    void randomEventChangesFameOnce() throws Exception {
        GameScene s = play(0);
        for (int k = 0; k < 50 && !(Boolean) get(s, "eventOpen"); k++) {
            // Setting dayCount to 10k+9 makes each tried day end on a multiple of ten. Up to 50
            // days are tried because the event is random.
            GameScene.dayCount = 10 * k + 9;
            days(s, 1);
        }
        assertTrue((Boolean) get(s, "eventOpen"));
        frame(s, 0);
        frame(s, 0);
        // The event's effect lands within these two frames: fame moves by exactly 10, in either
        // direction, and only once.
        assertEquals(10, Math.abs(star(s, 0).fameLevel - 30));
        frame(s, OK);
        assertFalse((Boolean) get(s, "eventOpen"));
    }

    /** Closes the end dialog, confirms the result screen, enters initials "BAA". */
    static void endRun(GameScene s) throws Exception {
        // OK closes the end dialog, a frame passes, and OK confirms the result, which opens the
        // initials entry (state 9).
        frame(s, OK);
        frame(s, 0);
        frame(s, OK);
        assertEquals(9, i(s, "nextState"));
        // UP turns the first letter from A to B, and three OKs confirm the three letters.
        frame(s, UP);
        for (int n = 0; n < 3; n++) frame(s, OK);
        assertFalse(s.active);
        assertEquals(5, GameMenuScreen.screenState);
        // Reloading the records proves the initials reached the record store at selectedRank.
        GameMenuScreen.loadRecords();
        assertEquals("BAA", GameMenuScreen.rankNames[GameMenuScreen.selectedRank]);
    }

    @Test
    void bankruptThenInitialsThenHallOfFame() throws Exception {
        GameScene s = play(0);
        GameMenuScreen.rankScores = new int[]{500, 400, 300, 200, 100, 0, -10, -100};
        // A day costs 10, so money of 5 falls to -5 and the run ends in bankruptcy (stage 22).
        money(5);
        days(s, 1);
        assertTrue((Boolean) get(GameScene.class, "dialogVisible"));
        assertEquals(22, i(s, "stage"));
        endRun(s);
        assertFalse((Boolean) get(s, "gameWon"));
        // -5 falls between 0 and -10, so it takes rank 6 and the lower entries shift down.
        assertEquals(6, GameMenuScreen.selectedRank);
        assertEquals(-5, GameMenuScreen.rankScores[6]);
    }

    @Test
    void wonWithElevenFamousStarsThenInitialsThenHallOfFame() throws Exception {
        GameScene s = play(0);
        GameMenuScreen.rankScores = new int[]{90000, 400, 300, 200, 100, 0, -10, -100};
        recruit(s, 10);
        // Eleven stars at fame 60 end the run as won (stage 23) on the next day.
        for (int n = 0; n < 11; n++) star(s, n).fameLevel = 60;
        days(s, 1);
        assertTrue((Boolean) get(GameScene.class, "dialogVisible"));
        assertEquals(23, i(s, "stage"));
        long left = money();
        endRun(s);
        assertTrue((Boolean) get(s, "gameWon"));
        // The remaining money is below 90000 and above 400, so it ranks second.
        assertEquals(1, GameMenuScreen.selectedRank);
        assertEquals(left, GameMenuScreen.rankScores[1]);
    }

    @Test
    void depositIsTakenOnlyWhenTheMoneyCoversIt() throws Exception {
        GameScene s = play(0);
        // 999 is one short of the 1000 deposit. After two OKs the dialog reaches the refusal step
        // 4, and the next OK closes it with the money untouched.
        money(999);
        set(s, "recruitOpen", true);
        frame(s, OK);
        frame(s, OK);
        assertEquals(4, i(s, "dialogStep"));            // refused
        frame(s, OK);
        assertEquals(999, money());
        assertFalse((Boolean) get(s, "recruitOpen"));
        // Exactly 1000 is accepted and all of it is taken.
        money(1000);
        set(s, "recruitOpen", true);
        frame(s, OK);
        frame(s, OK);
        assertEquals(0, money());
        assertEquals(2, i(s, "dialogStep"));            // paid
    }

    @Test
    void candidatesMustMeetEveryRequirementAndBeFree() throws Exception {
        GameScene s = play(0);
        Sprite su = star(s, 0);                         // actingSkill 2, figureSkill 3, heightCm 162, weightKg 52
        set(GameScene.class, "chosenSlot", 0);          // row 6 of jobTable
        // At actingSkill 2 the star misses the row's requirement; raising it to 3 makes the star a
        // candidate.
        assertEquals(31, search(s));
        su.actingSkill = 3;
        assertEquals(32, search(s));
        // Each of the next changes breaks one rule on its own: weight 50, a male star, or a star
        // already busy on a job.
        su.weightKg = 50;
        assertEquals(31, search(s));
        su.weightKg = 52;
        su.isMale = true;
        assertEquals(31, search(s));
        su.isMale = false;
        su.active = true;
        assertEquals(31, search(s));
    }

    @Test
    void fameBelowTheJobAtItsEndHalvesThePayAndTheLastJobEndsTheGiver() throws Exception {
        GameScene s = play(0);
        jobRows(s)[1] = 11;                           // slot 1's third row of jobTable
        // Fame 60 qualifies for this row.
        star(s, 0).fameLevel = 60;
        set(GameScene.class, "chosenSlot", 1);
        assertEquals(32, search(s));
        frame(s, OK);
        frame(s, OK);                                   // dialog 17
        star(s, 0).fameLevel = 50;                  // as drawRandomEvent may leave it
        // From this dayCount, one more day finishes the job.
        GameScene.dayCount = 16;
        days(s, 1);
        long before = money();
        frame(s, OK);
        // Fame now below the job's requirement halves the pay to 4000. The row was the giver's
        // last, so slot 1 gets row -1 and stays closed.
        assertEquals(before + 4000, money());
        assertEquals(-1, jobRows(s)[1]);
        assertFalse(((boolean[]) get(s, "slotFree"))[1]);
    }

    @Test
    void rankingTiesGoBelowOlderEntries() throws Exception {
        GameScene s = new GameScene();
        GameMenuScreen.rankScores = new int[]{900, 500, 500, 100, 90, 80, 70, 60};
        money(500);
        // Money of 500 ties the entries at 1 and 2, so it goes in below them at 3, and the last
        // score, 60, drops off.
        assertEquals(3, s.insertScore());
        assertArrayEquals(new int[]{900, 500, 500, 500, 100, 90, 80, 70}, GameMenuScreen.rankScores);
    }
}
