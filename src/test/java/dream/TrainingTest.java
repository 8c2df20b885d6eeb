/*
 * Drives one GameScene frame by frame through Harness, writing its fields by name and feeding one
 * key bitmask per frame, then checks nextState, the first star's stats, money and where the player
 * stands. Each test starts from a fresh scene at stage 1 with the tour offer cleared. A test
 * reaches a mini-game either by walking onto its spot, which opens the plan list, or by writing
 * nextState, difficulty and planIndex through start. Every finished or abandoned game returns to
 * state 1 with the player placed just off the spot.
 */
package dream;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Training (activity screen, plan, star, instructions, mini-game, result). */
class TrainingTest {
    /**
     * Each value is one frame's key mask, so a press lasts exactly one frame; the same bits serve
     * every test in this class.
     */
    static final long UP = 1, DOWN = 2, LSOFT = 16, RSOFT = 32, FIRE = 0x100000;
    GameScene s;
    /**
     * Element 0 of the scene's stars array, so changes to its fields are changes the scene sees.
     */
    Sprite star;

    @BeforeAll
    static void host() throws Exception {
        Harness.offline();
    }

    /** A new game in the office with the opening dialogs skipped. */
    @BeforeEach
    void office() throws Exception {
        s = new GameScene();
        Harness.play(s);
        Harness.set(s, "tourOfferPending", false);
        Harness.set(s, "stage", 1);
        keys(0);
        star = ((Sprite[]) Harness.get(s, "stars"))[0];
    }

    /**
     * nextState is written as a byte in start but read back widened to int here.
     */
    int state() throws Exception { return Harness.i(s, "nextState"); }

    /**
     * Runs one frame per value, in order; keys(0, FIRE) is an idle frame followed by a fire frame.
     */
    void keys(long... bits) throws Exception { for (long b : bits) Harness.frame(s, b); }

    /**
     * statRaised lives on the class, not the instance, so it must be read through GameScene.class.
     */
    boolean raised() throws Exception { return (Boolean) Harness.get(GameScene.class, "statRaised"); }

    /** Starts a mini-game directly with a plan, as paintSelect leaves it. */
    void start(int state, int plan) throws Exception {
        // The byte cast matches the field's type.
        Harness.set(s, "nextState", (byte) state);
        Harness.set(s, "difficulty", plan);
        s.planIndex = plan;
    }

    /** Walks the player onto a training spot of worldscene.bin; updateSprites opens its plans. */
    void touch(int x, int y) throws Exception {
        ((Sprite) Harness.get(s, "player")).setPosition(x, y);
        // One idle frame lets updateSprites see the new position.
        keys(0);
    }

    void assertPlayerAt(int x, int y) throws Exception {
        Sprite p = (Sprite) Harness.get(s, "player");
        assertEquals(x, p.posX);
        assertEquals(y, p.posY);
    }

    @Test
    void performanceTrainingFromTheSpotToTheResult() throws Exception {
        // The result later leaves the player at (212, 422), 18 pixels above this spot.
        touch(212, 440);
        // The list opens on plan 0, so one DOWN selects plan 1.
        keys(DOWN);
        assertEquals(1, s.planIndex);
        keys(FIRE);
        assertEquals(34, state());
        star.active = true; // a busy star is refused with its notice
        // The idle frame comes first so the fire frame is a separate press.
        keys(0, FIRE);
        assertTrue(GameScene.busyNoticeOpen);
        keys(FIRE);
        star.active = false;
        keys(FIRE);
        assertEquals(16, state());
        // 1920 is what is left after plan 1's fee of 80 from the fee test below.
        assertEquals(1920L, Harness.get(GameScene.class, "money"));
        keys(LSOFT);
        assertEquals(28, state());
        keys(FIRE);
        assertEquals(16, state());
        // Press fire whenever the cursor stands on the target's frame.
        for (int k = 0; k < 3000 && state() == 16; k++) {
            // Predicts the cursor frame for the frame about to run: when frameCounter + 1 reaches
            // 4 the cursor steps one way, set by forward. For example, cursorFrame 5, frameCounter
            // 3 and forward true give f = 6; the mask 15 wraps 16 to 0 and -1 to 15.
            int f = s.cursorFrame + (s.frameCounter + 1 == 4 ? (s.forward ? 1 : -1) : 0);
            keys((f & 15) == s.targetFrames[s.faceTarget] ? FIRE : 0);
        }
        assertEquals(17, state());
        assertTrue(raised());
        // The star began at acting 2 (see the miss test), so the win added 2.
        assertEquals(4, star.actingSkill);
        keys(FIRE);
        assertEquals(1, state());
        assertPlayerAt(212, 422);
    }

    @Test
    void thePlanListStaysWithinThreePlansAndEachPlanCostsItsFee() throws Exception {
        touch(345, 100);
        // UP on plan 0 stays at 0, and three DOWNs stop at 2, the last plan.
        keys(UP);
        assertEquals(0, s.planIndex);
        keys(DOWN, DOWN, DOWN);
        assertEquals(2, s.planIndex);
        long[] fees = {20, 80, 320};
        for (int plan = 0; plan < 3; plan++) {
            start(34, plan);
            // Money is reset before each plan so each fee is measured alone.
            Harness.set(GameScene.class, "money", 1000L);
            keys(FIRE);
            // Paying for a plan at this spot moves straight to state 24, the memory game.
            assertEquals(24, state());
            assertEquals(1000L - fees[plan], Harness.get(GameScene.class, "money"));
        }
    }

    void winFaceGame(int plan) throws Exception {
        start(16, plan);
        // Nine hits plus one more on the target's frame ends the game in state 17.
        s.hits = 9;
        s.faceTarget = 0;
        s.cursorFrame = 0;
        // frameCounter 0 keeps the cursor still this frame, since 0 + 1 is not 4.
        s.frameCounter = 0;
        keys(FIRE);
        assertEquals(17, state());
    }

    @Test
    void aStatStopsAtItsOwnCapAndAtTheSumCap() throws Exception {
        star.actingSkill = 6; // star 0: caps 7, 30, 8 and 35 for the sum
        // 6 plus a plan 2 gain would pass 7, so acting stops at 7.
        winFaceGame(2);
        assertTrue(raised());
        assertEquals(7, star.actingSkill);
        // At its cap the stat does not move and statRaised is false.
        winFaceGame(0);
        assertFalse(raised());
        assertEquals(7, star.actingSkill);
        star.actingSkill = 2;
        star.singingSkill = 30;
        star.figureSkill = 3;
        // 2 + 30 + 3 is 35, the sum cap, so nothing rises though acting is below its own cap.
        winFaceGame(0);
        assertFalse(raised());
        assertEquals(2, star.actingSkill);
    }

    @Test
    void faceGameMissCountsNothingAndBackReturnsToTheSpot() throws Exception {
        start(16, 0);
        s.hits = 3;
        s.faceTarget = 1;
        s.cursorFrame = 0;
        s.frameCounter = 0;
        // faceTarget 1 is not on cursor frame 0, so the fire is a miss and hits stays 3.
        keys(FIRE);
        assertEquals(3, s.hits);
        keys(RSOFT);
        assertEquals(1, state());
        assertPlayerAt(212, 422);
        assertEquals(2, star.actingSkill);
    }

    @Test
    void weightLossEndsOnTimeOrFailsWhenEnergyRunsOut() throws Exception {
        // weightMode 0 selects the loss stage, state 22.
        Harness.set(GameScene.class, "weightMode", 0);
        long weight = star.weightKg, figure = star.figureSkill;
        start(22, 1);
        keys(0);
        s.frameCounter = 199; // the stage lasts 200 frames with plan 1
        keys(0);
        assertEquals(17, state());
        assertEquals(weight - 2, star.weightKg);
        assertEquals(figure + 2, star.figureSkill);
        // countdown is back at 10 after the stage ends.
        assertEquals(10, s.countdown);
        assertPlayerAt(348, 74);

        start(22, 0);
        // With energy 1, pose timer 4 and action 0, one frame empties the energy and gives state
        // 33.
        s.energy = 1;
        s.poseTimer = 4;
        s.currentAction = 0;
        keys(0);
        assertEquals(33, state());
        Image screen = Image.createImage(240, 320);
        Harness.g = screen.getGraphics();
        // A new Graphics draws in black, so the screen starts all black.
        Harness.g.fillRect(0, 0, 240, 320); // black
        // Twenty idle frames give the failure screen time to paint onto this image.
        for (int k = 0; k < 20; k++) keys(0);
        int[] row = new int[80];
        boolean text = false;
        // Scans rows 140 to 155, x 80 to 159, for a pixel whose red, green and blue are each at
        // least 0xC0, which counts as light text on the black fill.
        for (int y = 140; y < 156 && !text; y++) {
            screen.getRGB(row, 0, 80, 80, y, 80, 1);
            for (int c : row) text |= (c & 0xc0c0c0) == 0xc0c0c0;
        }
        assertTrue(text, "the failure text shows");
        s.countdown = 3;
        // Fire leaves the failure screen; countdown and energy return to 10.
        keys(FIRE);
        assertEquals(1, state());
        assertEquals(10, s.countdown);
        assertEquals(10, s.energy);
        assertPlayerAt(348, 74);
    }

    void drop(int kind) throws Exception {
        Sprite item = new Sprite();
        // Puts the item 5 pixels above the runner in the first falling slot, so the next frame
        // catches it.
        item.init(new int[]{58, kind, 0, s.runner.posX, s.runner.posY - 5});
        s.fallingItems[0] = item;
        keys(0);
    }

    @Test
    void weightGainRunCountsGoodAndBadItemsAndLeavesFrameCounterAtZero() throws Exception {
        Harness.set(GameScene.class, "weightMode", 1);
        long weight = star.weightKg, figure = star.figureSkill;
        start(23, 0);
        // Two idle frames start the run before counts are set.
        keys(0, 0);
        s.successCount = 5;
        // Kind 1 takes one away: 5 becomes 4.
        drop(1);
        assertEquals(4, s.successCount);
        s.successCount = 9;
        // Kind 0 adds one to 9, which ends the run in state 17 with weight up 1 and figure down 1.
        drop(0);
        assertEquals(17, state());
        assertEquals(weight + 1, star.weightKg);
        assertEquals(figure - 1, star.figureSkill);
        assertEquals(0, s.frameCounter);
        assertPlayerAt(348, 74);
    }

    @Test
    void musicGameScoresOnTheMarkAndLosesTwoOnTheTarget() throws Exception {
        long singing = star.singingSkill;
        start(20, 0);
        keys(0);
        s.musicHits = 5;
        s.obstacle.posX = 100;
        // A projectile at x 98 is 2 from the obstacle at 100, which costs two: 5 becomes 3.
        s.projectile.posX = 98;
        s.projectile.posY = 177;
        keys(0);
        assertEquals(3, s.musicHits);
        keys(0);
        s.musicHits = 9;
        s.obstacle.posX = 100;
        // At x 228 the shot scores, taking 9 to the finishing count.
        s.projectile.posX = 228;
        s.projectile.posY = 177;
        keys(0);
        assertEquals(17, state());
        assertEquals(singing + 1, star.singingSkill);
        assertPlayerAt(304, 314);
    }

    @Test
    void danceScoresTheLitPadAndLosesTwoOnAnother() throws Exception {
        long figure = star.figureSkill;
        start(19, 0);
        s.frameCounter = 0;
        s.danceHits = 5;
        Harness.set(GameScene.class, "litPad", 2);
        // pendingAction 1 differs from lit pad 2, so 5 drops to 3.
        s.pendingAction = 1;
        keys(0);
        assertEquals(3, s.danceHits);
        s.danceHits = 10;
        Harness.set(GameScene.class, "litPad", 2);
        // Matching the lit pad at 10 hits ends the dance in state 17.
        s.pendingAction = 2;
        keys(0);
        assertEquals(17, state());
        assertEquals(figure + 1, star.figureSkill);
        assertPlayerAt(300, 78);
    }

    /**
     * Places the cursor, presses fire, then runs up to 100 idle frames until no flip, match or
     * mismatch is pending.
     */
    void pick(int row, int col) throws Exception {
        s.cursorRow = row;
        s.cursorCol = col;
        keys(FIRE);
        for (int k = 0; k < 100 && (s.flipping || s.pendingMismatch || s.pendingMatch); k++) keys(0);
    }

    @Test
    void memoryCardsTurnBackOnAMismatchAndStayOnAMatch() throws Exception {
        long figure = star.figureSkill;
        start(24, 0);
        keys(0);
        // Cells are numbered row by row in a 4-column grid, so index 6 is row 1, column 2; same is
        // the first later cell with the id of (0,0), other the first without.
        int same = 1, other = 1;
        while (s.cellIds[same / 4][same % 4] != s.cellIds[0][0]) same++;
        while (s.cellIds[other / 4][other % 4] == s.cellIds[0][0]) other++;
        pick(0, 0);
        pick(other / 4, other % 4);
        // State 0 is turned back after a mismatch, state 2 stays up after a match.
        assertEquals(0, s.cellStates[0][0]);
        assertEquals(0, s.cellStates[other / 4][other % 4]);
        pick(0, 0);
        pick(same / 4, same % 4);
        assertEquals(2, s.cellStates[0][0]);
        assertEquals(2, s.cellStates[same / 4][same % 4]);
        // Marking every cell matched lets the next frame finish the game.
        for (int[] r : s.cellStates) java.util.Arrays.fill(r, 2);
        keys(0);
        assertEquals(17, state());
        assertEquals(figure + 1, star.figureSkill);
        assertPlayerAt(345, 118);
    }
}
