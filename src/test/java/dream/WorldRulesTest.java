/*
 * Checks the scene's fixed rules against the data it loads: world file sizes, the player's start,
 * animation loading with flipped boxes and long steps, composite and clip drawing, dialog answers
 * that move or hold the story stage, the street's snow and the gender screen. Each test builds a
 * new GameScene with newGame set and the tour offer cleared, except the gender test, which builds
 * a second scene and runs it from its first frame.
 */
package dream;

import static dream.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of the world: the shipped world files, animations and their drawing, walls, the
 * story's order, the street.
 */
class WorldRulesTest {
    /**
     * BACK has the same bit as RSOFT in TrainingTest.
     */
    static final long FIRE = 0x100000, BACK = 0x20;
    GameScene s;

    @BeforeAll
    static void host() throws Exception {
        offline();
    }

    @BeforeEach
    void scene() throws Exception {
        GameMenuScreen.newGame = true;
        s = new GameScene();
        play(s);
        set(s, "tourOfferPending", false);
        set(s, "stage", 1);
    }

    Sprite player() throws Exception { return (Sprite) get(s, "player"); }

    @Test
    void theLoadersReadTheShippedFiles() throws Exception {
        // The static map data has nine entries in its first layer and none in its second.
        int[][][] scene = (int[][][]) get(GameScene.class, "mapData");
        assertEquals(9, scene[0].length);
        assertEquals(0, scene[1].length);
        assertEquals(32, TileMap.mapCols);
        assertEquals(1, TileMap.layerCount);
        // All 63 slots hold 21 sequences and point at the image of their own index.
        for (int slot = 0; slot < 63; slot++) {
            assertEquals(21, Sprite.animations[slot].seqCount);
            assertEquals(slot, Sprite.animations[slot].imageIndex);
        }
        assertEquals(76, player().posX);
        assertEquals(454, player().posY);
    }

    @Test
    void animationsKeepLongStepsAndFlippedBoxes() throws Exception {
        Sprite flipped = new Sprite();
        // The flip flag is set before init so the hit box is built flipped.
        flipped.flipFlags = 1;
        flipped.init(new int[]{50, 4, 0, 0, 0});
        assertEquals(-8, flipped.hitBox[0]);
        assertEquals(8, flipped.hitBox[2]);
        // One 16x16 frame, one box row, one sequence of two steps of 200 ticks each.
        AnimationData shipped = Sprite.animations[62];
        // Emptying the slot lets loadAnimation fill it; the finally block restores the loaded data
        // for other tests.
        Sprite.animations[62] = null;
        try {
            // (byte) 200 is -56 as a signed byte, so the step lasts 200 ticks only if it is read
            // unsigned.
            Sprite.loadAnimation(new byte[]{0, 62, 1, 0, 0, 0, 0, 0, 16, 0, 16, 1, 1, -8, -8, 8, 8, 0, 1, 0, 0, -8, -8,
                    1, 2, 0, (byte) 200, 0, (byte) 200}, 62, 62);
            Sprite sprite = new Sprite();
            sprite.init(new int[]{62, 0, 0, 0, 0});
            // After 200 updates the first step is over and the second, index 1, shows.
            for (int n = 0; n < 200; n++) sprite.update();
            assertEquals(1, sprite.getFrameIndex());
        } finally {
            Sprite.animations[62] = shipped;
        }
    }

    @Test
    void compositePartsAndClipFramesFollowTheirFlags() throws Exception {
        // Row by row the 2x2 image is red, green, blue, white.
        Image image = Image.createRGBImage(new int[]{0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF}, 2, 2, false);
        g.setClip(0, 0, 240, 320);
        // One part, stored rotated (4) and mirrored across (2).
        MainCanvas.drawComposite(image, 10, 10, new byte[]{1, -8, -8, 8, 8, 0, 0, 0, 0, 0, 1, 0, 6, 0, 0},
                new short[][]{{0, 0, 2, 2}}, false, false);
        // After the rotation and mirror the white source pixel lands at (10, 10) and blue just
        // below it.
        assertEquals(0xFFFFFF, pixel(10, 10));
        assertEquals(0x0000FF, pixel(10, 11));
        MainCanvas.applyClipFrames(null, 0, 0, new int[]{0, 0, 5, 5, 0, 10, 10, 0, 0, 6, 6, 0, 30, 40}, false, false);
        // The clip ends at (30, 40), the last pair in the frame array.
        assertEquals(30, g.getClipX());
        assertEquals(40, g.getClipY());
    }

    /** Opens dialog n and answers it. */
    void answer(int n, long keys) throws Exception {
        set(s, "stage", n);
        set(GameScene.class, "dialogVisible", true);
        // One frame with the answer key lets the dialog act on it.
        frame(s, keys);
    }

    @Test
    void theStoryBranchesTheCodeJoins() throws Exception {
        answer(4, FIRE);
        assertEquals(5, i(s, "stage"));
        // Stage 16 holds its stage on fire but closes the dialog.
        answer(16, FIRE);
        assertEquals(16, i(s, "stage"));
        assertFalse((Boolean) get(GameScene.class, "dialogVisible"));
        // Backing out of stage 7 sets stage -2; from stage 14 it shows tips and sets stage 8.
        answer(7, BACK);
        assertEquals(-2, i(s, "stage"));
        answer(14, BACK);
        assertTrue((Boolean) get(s, "showingTips"));
        assertEquals(8, i(s, "stage"));
    }

    @Test
    void theStreetSnowsInsteadOfStartingAMiniGame() throws Exception {
        // On level 1 the state written here turns into snow and state 1, not a mini-game.
        GameScene.currentLevel = 1;
        set(s, "nextState", (byte) 5);
        frame(s, 0);
        set(s, "weatherKind", 0);
        frame(s, 0);
        assertTrue((Boolean) get(s, "snowSeeded"));
        assertEquals(1, i(s, "nextState"));
    }

    @Test
    void theGenderScreenTakesItsOwnKeysAndMarksTheFigurePlayed() throws Exception {
        s = new GameScene();
        // The new scene has not been through play, so frames run until state 14, at most 200.
        for (int n = 0; n < 200 && i(s, "nextState") != 14; n++) frame(s, 0);
        for (long k : new long[]{0x2000, 0x2000, 0x2000, 0x200, 0x8000, 0x800, 0x2000, FIRE}) frame(s, k);
        frame(s, 0);
        assertEquals(0x966400, pixel(5, 5));
        // Reads the figure from a pixel, 50 if (65, 85) is black, else 52, then checks the player
        // uses it and that it is 52.
        int marked = pixel(65, 85) == 0 ? 50 : 52;
        frame(s, 0x1000);
        assertEquals(1, i(s, "nextState"));
        assertEquals(marked, player().seqId);
        assertEquals(52, marked);
        set(s, "stage", 1);
        // Bit 1 is what TrainingTest names UP; the player ends at y 450.
        frame(s, 0x201);
        assertEquals(450, player().posY);
    }
}
