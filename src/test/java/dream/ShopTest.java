/*
 * Tests the street's clothes shops frame by frame with no game thread. Each test gets a fresh
 * GameScene loaded on the street with 2000 money and the story dialogs cleared, then feeds key bit
 * masks through Harness.frame. Shop x 100 leads into the women's shop and x 400 into the men's.
 * Once inside, the shop is state 15, and BACK returns to play (state 1).
 */
package dream;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The clothes shops on the street. */
class ShopTest {
    /**
     * These are the key bit masks as MainCanvas sees them; several combine more than one bit.
     */
    static final long OK = 0x101010, CLOSE = 0x101030, BACK = 0x20, LEFT = 0x804, RIGHT = 0x2008, DOWN = 0x8002;
    GameScene s;
    Sprite p;

    @BeforeAll
    static void emulator() throws Exception {
        Harness.offline();
        GameMenuScreen.newGame = true; // a new game: nothing to restore
    }

    @BeforeEach
    void street() throws Exception {
        s = new GameScene();
        // currentLevel 1 loads the street instead of the office.
        Harness.set(GameScene.class, "currentLevel", (byte) 1);
        Harness.play(s);
        Harness.set(s, "tourOfferPending", false); // story dialogs are bypassed
        Harness.set(s, "stage", 20);
        Harness.set(GameScene.class, "dialogVisible", false);
        p = (Sprite) Harness.get(s, "player");
    }

    void keys(long... ks) throws Exception { for (long k : ks) Harness.frame(s, k); }
    int i(String f) throws Exception { return Harness.i(s, f); }
    long money() throws Exception { return (Long) Harness.get(GameScene.class, "money"); }
    Sprite[] slots() throws Exception { return (Sprite[]) Harness.get(s, "activeSlots"); }
    Sprite star(int n) throws Exception { return ((Sprite[]) Harness.get(s, "stars"))[n]; }

    /** Walks above y 90 at x and follows 36 -> 35 -> 15. */
    void enter(int x) throws Exception {
        p.posX = (short) x;
        p.posY = 85;
        keys(0);
        assertEquals(36, i("nextState"));
        // State 36 lasts several frames, and 60 caps the wait before the check for state 35.
        for (int n = 0; n < 60 && i("nextState") == 36; n++) keys(0);
        assertEquals(35, i("nextState"));
        keys(0);
        assertEquals(15, i("nextState"));
    }

    @Test
    void buysInTheWomensShopAndTheStarWearsIt() throws Exception {
        enter(100);
        keys(DOWN, OK, OK, 0, RIGHT); // category 1, first row (slot 0), next item
        Sprite bought = slots()[0];
        keys(OK);
        assertEquals(1, i("purchaseResult")); // 购买成功
        // Buying takes exactly the price from the starting 2000.
        assertEquals(2000 - bought.itemPrice, money());
        keys(CLOSE, BACK);
        assertEquals(1, i("nextState"));
        // After leaving the shop, the bought item is what star 0 wears, and the shop shows it
        // again in slot 0 on return.
        assertSame(bought, star(0).children[0]);
        enter(100);
        assertSame(bought, slots()[0]);
        keys(BACK);
    }

    @Test
    void buyingNeedsTheFullPrice() throws Exception {
        enter(100);
        keys(DOWN, OK, OK, 0, RIGHT);
        Sprite item = slots()[0];
        // One short of the price fails and leaves the money untouched; exactly the price succeeds
        // and leaves 0.
        Harness.set(GameScene.class, "money", item.itemPrice - 1L);
        keys(OK);
        assertEquals(2, i("purchaseResult")); // 购买失败，金钱不够
        assertEquals(item.itemPrice - 1L, money());
        Harness.set(GameScene.class, "money", (long) item.itemPrice);
        keys(CLOSE, OK);
        assertEquals(1, i("purchaseResult"));
        assertEquals(0L, money());
        keys(CLOSE, BACK);
    }

    @Test
    void onlyBoughtClothesGoIntoTheDress() throws Exception {
        enter(100);
        keys(DOWN, OK, OK, 0, RIGHT, OK, CLOSE);
        Sprite bought = star(0).children[0];
        // Trying an item on changes the slot, but only a purchase reaches star 0's outfit.
        keys(DOWN, OK, OK, 0, RIGHT); // another item tried on, not bought
        assertNotSame(bought, slots()[0]);
        keys(BACK, BACK, BACK);
        assertEquals(1, i("nextState"));
        assertSame(bought, star(0).children[0]);
    }

    @Test
    void mensShopRefusesWithOneStarAndOpensForAMaleStar() throws Exception {
        p.posX = 400;
        p.posY = 85;
        // With only one star, the men's shop refuses entry: play stays at state 1 and the noAccess
        // notice opens.
        keys(0, 0);
        assertEquals(1, i("nextState"));
        assertTrue((Boolean) Harness.get(s, "noAccess")); // 没有男明星，不能进入男装店。
        keys(CLOSE);
        assertFalse((Boolean) Harness.get(s, "noAccess"));
        // Closing the notice puts the player back at y 90 or below, so the next frame does not
        // enter the shop again.
        assertTrue(p.posY >= 90);
        Harness.recruit(s, 1);
        enter(400);
        // After one recruit, the second star is male and is the one dressed.
        assertEquals(1, i("dressedStar")); // the second star is male
        keys(BACK);
    }

    @Test
    void elevenStarsStopAtTheEndOfTheSetTables() throws Exception {
        // Ten recruits make eleven stars, so wrapping left reaches star 9 in the women's shop and
        // star 10 in the men's shop.
        Harness.recruit(s, 10);
        enter(100);
        keys(LEFT); // wraps to the last women's set
        assertEquals(9, i("dressedStar"));
        keys(BACK);
        enter(400);
        keys(LEFT);
        assertEquals(10, i("dressedStar"));
        keys(BACK);
    }
}
