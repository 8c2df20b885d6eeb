package dream;

import static dream.Harness.*;
import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 8 and 9: a new game started from the menu and played with phone keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NewGameJobsTest {
    @BeforeAll
    static void start() throws Exception {
        boot();
    }

    static int stage() throws Exception { return i(scene(), "stage"); }

    static Sprite player() throws Exception { return (Sprite) get(scene(), "player"); }

    static void hold(int code, long ms) throws Exception {
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(ms);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(200);
    }

    @Test @Order(1)
    void newGameLoadsTheOfficeAndTellsTheStory() throws Exception {
        waitFor(() -> menu().selectedItem == 0, 3000);
        key(FIRE);
        waitFor(() -> scene() != null && i(scene(), "nextState") == 14, 20000);
        key('5');
        waitFor(() -> i(scene(), "nextState") == 1 && stage() == 7, 5000);
        assertEquals(0, GameScene.gameState);
        assertEquals(0, ByteReader.currentTrack);
        key(FIRE);
        assertTrue((Boolean) get(scene(), "showingTips"));
        for (int n = 8; n <= 13; n++) {
            assertEquals(n, stage());
            key(FIRE);
        }
        assertEquals(14, stage());
        key(FIRE);
        assertEquals(-2, stage());
        key(FIRE);
        waitFor(() -> stage() == 0 && (Boolean) get(GameScene.class, "dialogVisible"), 3000);
        key(FIRE);
        assertFalse((Boolean) get(GameScene.class, "dialogVisible"));
    }

    @Test @Order(2)
    void walkingStopsAtWallsAndDaysCost() throws Exception {
        int y = player().posY, camera = TileMap.cameraY;
        hold(RIGHT, 1000);
        hold(UP, 4000);
        assertTrue(player().posY < y);
        assertTrue(TileMap.cameraY < camera);
        hold('4', 4000);
        int x = player().posX;
        hold('4', 500);
        assertEquals(x, player().posX);
        assertTrue(x < 24);
        Sprite walker = null;
        for (Sprite sp : ((Sprite[][]) get(GameScene.class, "cells2"))[2]) if (sp.active && sp.seqId == 53) walker = sp;
        int walkerX = walker.posX;
        long money = (Long) get(GameScene.class, "money");
        int day = GameScene.score;
        waitFor(() -> GameScene.score == day + 1, 12000);
        assertEquals(money - 10, get(GameScene.class, "money"));
        assertNotEquals(walkerX, walker.posX);
    }

    @Test @Order(3)
    void theWayOutLeadsToTheStreetAndBack() throws Exception {
        ((Sprite[]) get(scene(), "dresses"))[0].active = true;   // star 0 on a job
        set(scene(), "stage", 5);
        player().setPosition(24, 230);
        waitFor(() -> GameScene.gameState == 1 && i(scene(), "nextState") == 1, 8000);
        assertEquals(26, player().posX);
        waitFor(() -> (Boolean) get(GameScene.class, "dialogVisible"), 3000);
        key(FIRE);
        hold(LEFT, 1000);
        waitFor(() -> GameScene.gameState == 0 && i(scene(), "nextState") == 1, 5000);
        assertEquals(454, player().posY);
    }
}
