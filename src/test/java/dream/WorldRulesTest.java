package dream;

import static dream.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules under jobs 8 and 9: the shipped world files, walls, the story's order, the street. */
class WorldRulesTest {
    static final long FIRE = 0x100000, BACK = 0x20;
    GameScene s;

    @BeforeAll
    static void host() throws Exception {
        offline();
    }

    @BeforeEach
    void scene() throws Exception {
        GameMenuScreen.vibrateOn = true;
        s = new GameScene();
        play(s);
        set(s, "active2", false);
        set(s, "stage", 1);
    }

    Sprite player() throws Exception { return (Sprite) get(s, "player"); }

    @Test
    void theLoadersReadTheShippedFiles() throws Exception {
        int[][][] scene = (int[][][]) get(GameScene.class, "mapData");
        assertEquals(9, scene[0].length);
        assertEquals(0, scene[1].length);
        assertEquals(32, TileMap.mapCols);
        assertEquals(1, TileMap.layerCount);
        for (int slot = 0; slot < 63; slot++) {
            assertEquals(21, Sprite.animations[slot].doCount);
            assertEquals(slot, Sprite.animations[slot].imageIndex);
        }
        assertEquals(76, player().posX);
        assertEquals(454, player().posY);
    }

    /** Opens dialog n and answers it. */
    void answer(int n, long keys) throws Exception {
        set(s, "stage", n);
        set(GameScene.class, "dialogVisible", true);
        frame(s, keys);
    }

    @Test
    void theStoryBranchesTheCodeJoins() throws Exception {
        answer(4, FIRE);
        assertEquals(5, i(s, "stage"));
        answer(16, FIRE);
        assertEquals(16, i(s, "stage"));
        assertFalse((Boolean) get(GameScene.class, "dialogVisible"));
        answer(7, BACK);
        assertEquals(-2, i(s, "stage"));
        answer(14, BACK);
        assertTrue((Boolean) get(s, "showingTips"));
        assertEquals(8, i(s, "stage"));
    }

    @Test
    void theStreetSnowsInsteadOfStartingAMiniGame() throws Exception {
        GameScene.gameState = 1;
        set(s, "nextState", (byte) 5);
        frame(s, 0);
        set(s, "pendingKind", 0);
        frame(s, 0);
        assertTrue((Boolean) get(s, "dirty"));
        assertEquals(1, i(s, "nextState"));
    }

    @Test
    void theGenderScreenTakesItsOwnKeysAndMarksTheFigurePlayed() throws Exception {
        s = new GameScene();
        for (int n = 0; n < 200 && i(s, "nextState") != 14; n++) frame(s, 0);
        for (long k : new long[]{0x2000, 0x2000, 0x2000, 0x200, 0x8000, 0x800, 0x2000, FIRE}) frame(s, k);
        frame(s, 0);
        assertEquals(0x966400, pixel(5, 5));
        int marked = pixel(65, 85) == 0 ? 50 : 52;
        frame(s, 0x1000);
        assertEquals(1, i(s, "nextState"));
        assertEquals(marked, player().seqId);
        assertEquals(52, marked);
        set(s, "stage", 1);
        frame(s, 0x201);
        assertEquals(450, player().posY);
    }
}
