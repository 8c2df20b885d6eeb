/*
 * Runs a 240×320 dress-up shop screen and the gender choice that comes before it, drawing straight
 * to a MIDP Graphics and reading key bits from KeyInput.pressed once per call. handleInput is a
 * small state machine on drawn: level 0 picks a dress set and a category, level 1 picks a row
 * within the category, and level 2 pages through variants that can be bought with money.
 * activeSlots holds the 16 sprites being previewed, while dresses[currentIndex].children keeps the
 * stored outfit. Sprites are committed back to dresses when leaving level 2 or the shop. Static
 * fields (images, items, money, counters) are shared by every instance, and leaving the shop
 * releases image references and sets nextState to STATE_BASE.
 */
package dream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene {

    /**
     * Stored into nextState when handleInput leaves the shop (drawn below zero).
     */
    private static final byte STATE_BASE = 1;
    private static final byte STATE_SHOP = 27;
    /**
     * MIDP constants 0, 0, 8 select the system face, plain style and small size.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    /**
     * paintGenderSelect draws and reacts to keys only once this reaches 3 or more.
     */
    public byte nameCursor = 0;
    private byte nextState = 0;
    private byte sexChoice = 0;
    /**
     * One pool of sprites per kind. placeInSlot reuses an inactive entry in a pool, so every entry
     * must be non-null before a sprite is placed.
     */
    private static Sprite[][] cells2 = new Sprite[groupSizes.length][];
    /**
     * Passed to loadStage once a gender has been confirmed.
     */
    public static byte gameState;
    /**
     * Set to 50 or 52 by the gender screen: the index of one of the two portraits it draws.
     */
    private static byte defaultKind;
    public static byte imageCount;
    /**
     * Image cache indexed by resource number. loadImages fills part of it, and leaving the shop
     * sets a sex-dependent range back to null so the memory can be reclaimed.
     */
    public static Image[] images;
    /**
     * Sprites of the shop screen. handleInput scans them every call and picks them out by seqId
     * and startFrame.
     */
    private static Vector items;
    private static Image backgroundImage;
    private static Image portraitImage;
    /**
     * Spent by purchases: each successful buy subtracts the slot sprite's zOrder as its price.
     */
    private static long money;
    /**
     * Limits how many dress sets can be chosen: comboCount is the last set index whose value is at
     * most itemCount - 1.
     */
    private static int itemCount;
    /**
     * When true, the shop uses maleSets, maleCosts, the seqId-14 cursor item and the male image
     * ranges; when false, the female ones.
     */
    private static boolean dirty2;
    /**
     * Index into dresses, always taken from maleSets or femaleSets at position cursorY.
     */
    private static int currentIndex;
    /**
     * Position in the set list, wrapped within 0..comboCount.
     */
    private static int cursorY;
    /**
     * Preview slots shown in the shop. They start as the same objects as the current dress's
     * children, and a slot bought (loop set) is copied back into the dress.
     */
    public Sprite[] activeSlots = new Sprite[16];
    private boolean busy2 = false;
    private Sprite cursorItem;
    private Sprite player = null;
    private static TileMap audio;
    /**
     * Eleven entries cover the largest set value, 10, in maleSets.
     */
    private Sprite[] dresses = new Sprite[11];
    Sprite animator = new Sprite();
    private static long frameStart;
    private static long bonusTime;
    /**
     * Distance in pixels from a view edge at which keepInBounds asks the map to scroll.
     */
    private int margin = 88;
    /**
     * Shop depth: 0 selects set and category, 1 selects a row (buyStep), 2 pages through variants.
     * Back from 0 goes below zero, which is the exit.
     */
    private int drawn = 0;
    /**
     * Row of the category menu, clamped to 0..4.
     */
    private int category = 0;
    /**
     * Row inside the category. Its upper limit depends on the category: 2 for categories 0 and 3,
     * 3 for 1 and 4, 1 for category 2.
     */
    private int buyStep = 0;
    /**
     * One entry per category/buyStep pair. The category offsets 0, 3, 7, 9, 12 plus buyStep cover
     * indices 0..15, and the entry becomes pageCount at depth 2.
     */
    private int[] maleCosts = {5, 0, 3, 0, 7, 5, 0, 3, 3, 4, 0, 0, 3, 0, 2, 3};
    private int[] femaleCosts = {6, 3, 8, 4, 4, 3, 3, 5, 2, 4, 4, 2, 3, 4, 2, 0};
    /**
     * Current variant page at depth 2, wrapped within 0..pageCount-1.
     */
    private int pageIndex = 0;
    private int pageCount = 0;
    /**
     * Values are indices into dresses. The list length bounds cursorY through comboCount.
     */
    private int[] maleSets = {1, 4, 6, 8, 10};
    private int[] femaleSets = {0, 2, 3, 5, 7, 9};
    /**
     * Marks comboCount as already computed for this shop visit. It is cleared on exit so the next
     * visit recomputes it.
     */
    private static boolean hasBonus;
    /**
     * Highest usable cursorY. Example: itemCount 5 with maleSets gives 4 >= 1 then 4 >= 4, so
     * comboCount ends at 1.
     */
    private static int comboCount;
    /**
     * Set on every purchase attempt, whether it succeeds or fails.
     */
    private static boolean dialogOpen;
    private static int purchaseResult;//1 bought, 2 not enough money
    private static int animFrame;
    int counter;
    int delay = 0;
    int energy = 10;
    boolean dirtyFlag = false;

    /**
     * Draws the gender screen and handles its keys in the same call, so input is read once per
     * repaint. The two cursor keys only toggle sexChoice between 0 and 1, and confirming loads the
     * stage.
     */
    protected void paintGenderSelect(Graphics g) {
        // Below 3 nothing is drawn and no key is consumed.
        if (nameCursor >= 3) {
            g.setColor(150, 100, 0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0);
            g.drawString("选择您的性别:", 80, 30, 0);
            // The marker rectangle sits under one of the two portraits drawn at x 60 and x 100.
            if (sexChoice > 0) {
                g.fillRect(60, 80, 20, 10);
            } else {
                g.fillRect(100, 80, 20, 10);
            }
            g.drawImage(images[50], 60, 60, 0);
            g.drawImage(images[52], 100, 60, 0);
            // Decrementing from 0 wraps to 1, and incrementing from 1 wraps to 0, so with two
            // choices both keys simply flip the value.
            if ((KeyInput.pressed & 0x100800) != 0L) {
                sexChoice--;
                if (sexChoice < 0) {
                    sexChoice = 1;
                }
            } else if ((KeyInput.pressed & 0x102000) != 0L) {
                sexChoice++;
                if (sexChoice > 1) {
                    sexChoice = 0;
                }
            } else if ((KeyInput.pressed & 0x108000) != 0 || (KeyInput.pressed & 0x100200) != 0) {
            } else {
                // This branch is reached only when none of the earlier masks matched. Keys in the
                // previous, empty branch are swallowed and never confirm.
                if ((KeyInput.pressed & 0x101000) != 0L) {
                    if (sexChoice == 0) {
                        defaultKind = 50;
                    } else {
                        defaultKind = 52;
                    }
                    // loadStage receives the static gameState, so the stage loaded depends on that
                    // field rather than on the choice made here.
                    loadStage(gameState);
                }
            }
        }
    }

    // retries until the resource can be opened
    protected final InputStream loadResource(String path) {
        InputStream is = getClass().getResourceAsStream(path);
        // The loop exits only with a non-null stream, so callers never get null back and own
        // closing the stream.
        while (is == null) {
            is = getClass().getResourceAsStream(path);
        }
        return is;
    }

    /**
     * Puts spr into the first inactive entry of pool kind, tagging it with the pool via animMode
     * and restarting its frame timer. When every entry is active, it prints kind, seqId,
     * startFrame and a message, and returns with spr left untouched.
     */
    private void placeInSlot(Sprite spr, int kind) {
        int idx;
        // Stops at the first entry whose active flag is false. idx equals the length only if all
        // entries are active.
        for (idx = 0; idx < cells2[kind].length; idx++) {
            if (!cells2[kind][idx].active) {
                break;
            }
        }
        if (idx == cells2[kind].length) {
            System.out.println(kind + "");
            System.out.println(spr.seqId + "");
            System.out.println(spr.startFrame + "");
            System.out.println("no more space");
            return;
        }
        // kind is narrowed to a byte, so it must fit in -128..127.
        spr.animMode = (byte) kind;
        spr.active = true;
        spr.frameTimer = 0;
        cells2[kind][idx] = spr;
    }

    /**
     * Only deactivates the sprite and leaves it in its pool, where placeInSlot can later overwrite
     * that entry.
     */
    private void clearSlot(Sprite spr) {
        if (!spr.active) {
            return;
        }
        // Calling this again on an inactive sprite does nothing, because of the early return
        // above.
        spr.active = false;
    }

    /**
     * Loads only a subset of resource images into images and sets every other index to null.
     * Example: with imageCount 60 it loads 0-3, 44 and 49-57, and sets 4-43, 45-48, 58 and 59 to
     * null.
     */
    private void loadImages() {
        try {
            for (int i = 0; i < imageCount; i++) {
                // Indices 4..43 and 45..48, plus the last two indices, are left null here.
                if ((i > 48 && i < imageCount - 2) || i < 4 || i == 44) {
                    images[i] = Image.createImage("/res/" + i + ".png");
                } else {
                    images[i] = null;
                }
            }
            // Requests collection after the unused entries have been set to null. An IOException
            // skips this call and stops the loop, leaving the later entries as they were.
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Runs one update step, then scrolls the map only when the player is within margin pixels of a
     * view edge. player must be non-null by the time this runs.
     */
    private void keepInBounds() {
        updateSprites();
        updateHero();
        // With cameraX 0 and margin 88, the map follows when posX is above 152 or below 88,
        // keeping the player inside the middle band of the 240-pixel width.
        if (player.posX
                > 240 + TileMap.cameraX - margin
                || player.posX < TileMap.cameraX + margin) {
            audio.followX(player);
        }
        // Same test vertically for the 320-pixel height. With cameraY 0, the map follows when posY
        // is above 232 or below 88.
        if (player.posY
                > 320 + TileMap.cameraY - margin
                || player.posY < TileMap.cameraY + margin) {
            audio.followY(player);
        }
    }

    private void updateTimer() {
    }

    /**
     * Handles one shop frame: the first-call setup of comboCount, the pageCount refresh at depth
     * 2, at most one key action picked by the first matching mask, then repositioning of the menu
     * sprites. Purchases, previews and leaving the shop all go through here.
     */
    private void handleInput() {
        // comboCount keeps counting up while set values stay at most itemCount - 1. If even the
        // first value is larger, comboCount keeps its previous value.
        if (!hasBonus) {
            if (dirty2) {
                hasBonus = true;
                for (int i = 0; (itemCount - 1 >= maleSets[i]); i++) {
                    comboCount = i;
                }
            } else {
                hasBonus = true;
                for (int i = 0; (itemCount - 1 >= femaleSets[i]); i++) {
                    comboCount = i;
                }
            }
        }
        // pageCount is refreshed at the top of the call, so after moving to depth 2 it is set on
        // the following call. Example: category 3, buyStep 2 gives index 11, so maleCosts yields 0
        // and femaleCosts yields 2.
        if (drawn == 2) {
            int base = 0;
            switch (category) {
                case 0:
                    base = 0;
                    break;
                case 1:
                    base = 3;
                    break;
                case 2:
                    base = 7;
                    break;
                case 3:
                    base = 9;
                    break;
                case 4:
                    base = 12;
                    break;
            }
            if (dirty2) {
                pageCount = maleCosts[base + buyStep];
            } else {
                pageCount = femaleCosts[base + buyStep];
            }
        }
        // Confirm: moves one level deeper. Entering depth 1 resets the row and page count, and
        // confirming again at depth 2 tries to buy the variant shown.
        if ((KeyInput.pressed & 0x101010) != 0) {
            drawn++;
            if (drawn == 1) {
                buyStep = 0;
                pageCount = 0;
            } else if (drawn == 2) {
            } else {
                // Depth is clamped back to 2, so each extra confirm is one purchase attempt and
                // never goes deeper.
                if (drawn > 2) {
                    drawn = 2;
                    // The category/buyStep pair picks a fixed slot: category 0 uses slots 14, 13,
                    // 15; category 1 uses 0, 4, 5, 6; category 2 uses 11, 12; category 3 uses 2,
                    // 3, 1; category 4 uses 8, 10, 9, 7.
                    switch (category) {
                        case 0:
                            switch (buyStep) {
                                case 0:
                                    // An attempt only happens when the slot holds a different
                                    // sprite object from the one stored in the dress. A slot still
                                    // equal to the dress costs nothing and opens no dialog.
                                    if (dresses[currentIndex].children[14] != activeSlots[14]) {
                                        // Price is the slot sprite's zOrder. On success loop marks
                                        // the sprite as bought, which is what the back and exit
                                        // paths check before keeping it.
                                        if (money >= (long) activeSlots[14].zOrder) {
                                            activeSlots[14].loop = true;
                                            money -= activeSlots[14].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (dresses[currentIndex].children[13] != activeSlots[13]) {
                                        if (money >= (long) activeSlots[13].zOrder) {
                                            activeSlots[13].loop = true;
                                            money -= activeSlots[13].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (dresses[currentIndex].children[15] != activeSlots[15]) {
                                        if (money >= (long) activeSlots[15].zOrder) {
                                            activeSlots[15].loop = true;
                                            money -= activeSlots[15].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 1:
                            switch (buyStep) {
                                case 0:
                                    if (dresses[currentIndex].children[0] != activeSlots[0]) {
                                        if (money >= (long) activeSlots[0].zOrder) {
                                            activeSlots[0].loop = true;
                                            money -= activeSlots[0].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (dresses[currentIndex].children[4] != activeSlots[4]) {
                                        if (money >= (long) activeSlots[4].zOrder) {
                                            activeSlots[4].loop = true;
                                            money -= activeSlots[4].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (dresses[currentIndex].children[5] != activeSlots[5]) {
                                        if (money >= (long) activeSlots[5].zOrder) {
                                            activeSlots[5].loop = true;
                                            money -= activeSlots[5].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 3:
                                    if (dresses[currentIndex].children[6] != activeSlots[6]) {
                                        if (money >= (long) activeSlots[6].zOrder) {
                                            activeSlots[6].loop = true;
                                            money -= activeSlots[6].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 2:
                            switch (buyStep) {
                                case 0:
                                    if (dresses[currentIndex].children[11] != activeSlots[11]) {
                                        if (money >= (long) activeSlots[11].zOrder) {
                                            activeSlots[11].loop = true;
                                            money -= activeSlots[11].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (dresses[currentIndex].children[12] != activeSlots[12]) {
                                        if (money >= (long) activeSlots[12].zOrder) {
                                            activeSlots[12].loop = true;
                                            money -= activeSlots[12].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 3:
                            switch (buyStep) {
                                case 0:
                                    if (dresses[currentIndex].children[2] != activeSlots[2]) {
                                        if (money >= (long) activeSlots[2].zOrder) {
                                            activeSlots[2].loop = true;
                                            money -= activeSlots[2].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (dresses[currentIndex].children[3] != activeSlots[3]) {
                                        if (money >= (long) activeSlots[3].zOrder) {
                                            activeSlots[3].loop = true;
                                            money -= activeSlots[3].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (dresses[currentIndex].children[1] != activeSlots[1]) {
                                        if (money >= (long) activeSlots[1].zOrder) {
                                            activeSlots[1].loop = true;
                                            money -= activeSlots[1].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 4:
                            switch (buyStep) {
                                case 0:
                                    if (dresses[currentIndex].children[8] != activeSlots[8]) {
                                        if (money >= (long) activeSlots[8].zOrder) {
                                            activeSlots[8].loop = true;
                                            money -= activeSlots[8].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (dresses[currentIndex].children[10] != activeSlots[10]) {
                                        if (money >= (long) activeSlots[10].zOrder) {
                                            activeSlots[10].loop = true;
                                            money -= activeSlots[10].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (dresses[currentIndex].children[9] != activeSlots[9]) {
                                        if (money >= (long) activeSlots[9].zOrder) {
                                            activeSlots[9].loop = true;
                                            money -= activeSlots[9].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                                case 3:
                                    if (dresses[currentIndex].children[7] != activeSlots[7]) {
                                        if (money >= (long) activeSlots[7].zOrder) {
                                            activeSlots[7].loop = true;
                                            money -= activeSlots[7].zOrder;
                                            dialogOpen = true;
                                            purchaseResult = 1;
                                        } else {
                                            purchaseResult = 2;
                                            dialogOpen = true;
                                        }
                                    }
                                    break;
                            }
                            break;
                    }
                }
            }
        } else if ((KeyInput.pressed & 0x20) != 0L) {
            // Leaving depth 2: slots not bought fall back to the dress's stored sprites, and
            // bought ones are written into the dress.
            if (drawn == 2) {
                for (int i = 0; i < 16; i++) {
                    if (!activeSlots[i].loop) {
                        activeSlots[i] = dresses[currentIndex].children[i];
                    } else {
                        dresses[currentIndex].children[i] = activeSlots[i];
                    }
                }
                // Brings back layers that may be hidden. For the male set, slot 4 is re-shown only
                // when dress child 5 has no positive seqId. For the female set, it happens when
                // child 6 has none, and then slots 4, 5, 2 and 3 are re-shown.
                if (dresses[currentIndex].children[6].seqId > 0 || dirty2) {
                    if ((dresses[currentIndex].children[5].seqId <= 0) && dirty2) {
                        if (activeSlots[4].seqId > 0) {
                            activeSlots[4].active = true;
                        }
                    }
                } else {
                    // Only sprites with a positive seqId are made active. Empty slots stay as they
                    // are.
                    if (activeSlots[4].seqId > 0) {
                        activeSlots[4].active = true;
                    }
                    if (activeSlots[5].seqId > 0) {
                        activeSlots[5].active = true;
                    }
                    if (activeSlots[2].seqId > 0) {
                        activeSlots[2].active = true;
                    }
                    if (activeSlots[3].seqId > 0) {
                        activeSlots[3].active = true;
                    }
                }
            }
            // Example: back from depth 0 makes drawn -1, which takes the exit branch below on this
            // same call.
            drawn--;
            // buyStep -1 is not a valid row. The next confirm at depth 1 resets it to 0 before it
            // indexes a cost table.
            if (drawn == 0) {
                buyStep = -1;
            } else if (drawn == 1) {
                int base = 0;
                // Arriving back at depth 1 rebuilds slot 15 to match slot 14's currentAnim. A new
                // sprite is stored in both the slot and the dress, so the two stay the same
                // object.
                if (activeSlots[14].currentAnim >= 0) {
                    if (dirty2) {
                        // For the male seqId 6 sprite, slot 14's currentAnim 1, 0, 2, 4, 3 maps to
                        // a second init value of 3, 4, 2, 1, 0, and slot 14 is hidden. Any other
                        // currentAnim keeps 0.
                        if (activeSlots[15].seqId == 6) {
                            if (activeSlots[14].currentAnim == 1) {
                                base = 3;
                            } else if (activeSlots[14].currentAnim == 0) {
                                base = 4;
                            } else if (activeSlots[14].currentAnim == 2) {
                                base = 2;
                            } else if (activeSlots[14].currentAnim == 4) {
                                base = 1;
                            } else if (activeSlots[14].currentAnim == 3) {
                                base = 0;
                            }
                            activeSlots[14].active = false;
                            System.out.println(base);
                            Sprite s = new Sprite();
                            // Trailing values 150, 179 match those used for the male seqId-14
                            // cursor item further down.
                            s.init(new int[]{activeSlots[15].seqId,
                                        base, 0, 150, 179
                                    });
                            s.active = true;
                            activeSlots[15] = s;
                            // The dress now points at the rebuilt sprite, so later comparisons
                            // with activeSlots[15] see them as equal.
                            dresses[currentIndex].children[15] = activeSlots[15];
                        } else {
                            System.out.println("true");
                            activeSlots[14].active = true;
                        }
                    } else {
                        // Only female seqIds 9, 10 and 12 are rebuilt. Any other seqId just
                        // re-shows slot 14.
                        if (activeSlots[15].seqId == 9 || activeSlots[15].seqId == 10 || activeSlots[15].seqId == 12) {
                            // currentAnim 0 gives 1 for seqId 10 and 2 for seqId 9. For seqId 12
                            // it gives 2, unless its own currentAnim is 2, where it stays 0.
                            if (activeSlots[14].currentAnim == 0) {
                                if (activeSlots[15].seqId == 10) {
                                    base = 1;
                                } else if (activeSlots[15].seqId == 9) {
                                    base = 2;
                                } else if (activeSlots[15].seqId == 12) {
                                    if (activeSlots[15].currentAnim == 2) {
                                    } else {
                                        base = 2;
                                    }
                                }
                                activeSlots[14].active = false;
                            } else if (activeSlots[14].currentAnim == 3) {
                                // currentAnim 3 gives 2 for seqId 10, 1 for seqId 9 and 3 for
                                // seqId 12.
                                if (activeSlots[15].seqId == 10) {
                                    base = 2;
                                } else if (activeSlots[15].seqId == 9) {
                                    base = 1;
                                } else if (activeSlots[15].seqId == 12) {
                                    base = 3;
                                }
                                activeSlots[14].active = false;
                            } else {
                                // Any other currentAnim keeps slot 14 visible and rebuilds slot 15
                                // with 0.
                                activeSlots[14].active = true;
                            }
                            // Rebuilt with the female trailing values 152, 191, the same as the
                            // seqId-16 cursor item.
                            Sprite s = new Sprite();
                            s.init(new int[]{activeSlots[15].seqId,
                                        base, 0, 152, 191
                                    });
                            s.active = true;
                            activeSlots[15] = s;
                            dresses[currentIndex].children[15] = activeSlots[15];
                        } else {
                            activeSlots[14].active = true;
                        }
                    }
                }
            } else if (drawn < 0) {
                // Leaving the shop: bought slots are kept in the dress, and unbought previews are
                // dropped with activeSlots.
                for (int i = 0; i < 16; i++) {
                    if (activeSlots[i].loop) {
                        dresses[currentIndex].children[i] = activeSlots[i];
                    }
                }
                // Empties the shop sprites, so the item loop at the end of this call does nothing.
                items.removeAllElements();
                // Releases the image range of the sex just shown. The male range is 18-31 plus 5,
                // 6, 7, 14, 15 and 47. The female range is 4-17 except 5-7, plus 31-41 and 48.
                if (dirty2) {
                    for (int i = 18; i < 32; i++) {
                        if (images[i] != null) {
                            images[i] = null;
                        }
                    }
                    if (images[5] != null) {
                        images[5] = null;
                    }
                    if (images[6] != null) {
                        images[6] = null;
                    }
                    if (images[7] != null) {
                        images[7] = null;
                    }
                    if (images[14] != null) {
                        images[14] = null;
                    }
                    if (images[15] != null) {
                        images[15] = null;
                    }
                    if (images[47] != null) {
                        images[47] = null;
                    }
                } else {
                    for (int i = 4; i < 18; i++) {
                        if (i != 7 && i != 5 && i != 6) {
                            if (images[i] != null) {
                                images[i] = null;
                            }
                        }
                    }
                    for (int i = 31; i < 42; i++) {
                        if (images[i] != null) {
                            images[i] = null;
                        }
                    }
                    if (images[48] != null) {
                        images[48] = null;
                    }
                }
                // Image 42 and the background are released for either sex.
                if (images[42] != null) {
                    images[42] = null;
                }
                if (backgroundImage != null) {
                    backgroundImage = null;
                }
                // Runs after every reference has been set to null, so the dropped images can be
                // reclaimed.
                System.gc();
                // The return to the base state happens through nextState. This method does not
                // switch states itself.
                nextState = STATE_BASE;
                // Moves the player 8 pixels down, resets its flip and sets animation 4.
                player.posY += 8;
                player.flipFlags = 0;
                player.setAnimation(4);
                // Resetting hasBonus makes the next visit recompute comboCount from the itemCount
                // of that time.
                comboCount = 0;
                hasBonus = false;
                currentIndex = 0;
                cursorY = 0;
            }
        } else if ((KeyInput.pressed & 0x804) != 0L) {
            // Previous key: at depth 2 it moves to the previous page and reloads its sprites, and
            // at depth 0 it moves to the previous dress set.
            if (drawn == 2) {
                pageIndex--;
                System.out.println(pageIndex);
                // Wraps to the last page. With pageCount 0, this sets pageIndex to -1.
                if (pageIndex < 0) {
                    pageIndex = pageCount - 1;
                }
                if (dirty2) {
                    loadSpritesFor(pageIndex);
                } else {
                    initItems(pageIndex);
                }
            } else if (drawn == 0) {
                if (dirty2) {
                    cursorY--;
                    if (cursorY < 0) {
                        // Wraps to comboCount, the last set reachable with the current itemCount.
                        cursorY = comboCount;
                    }
                    // Example: cursorY 1 with maleSets gives currentIndex 4.
                    currentIndex = maleSets[cursorY];
                    // Replaces the seqId-14 cursor item with a new one whose second init value is
                    // cursorY. Removing and re-adding moves it to the end of items.
                    for (int i = 0; i < items.size(); i++) {
                        Sprite spr = new Sprite();
                        spr = (Sprite) items.elementAt(i);
                        if (spr.seqId == 14) {
                            // The loop breaks right after removing, so the removal never throws
                            // off the index used by the loop.
                            items.removeElement(spr);
                            spr = new Sprite();
                            spr.init(new int[]{14,
                                        cursorY, 0, 150, 179
                                    });
                            items.addElement(spr);
                            break;
                        }
                    }
                } else {
                    cursorY--;
                    if (cursorY < 0) {
                        cursorY = comboCount;
                    }
                    currentIndex = femaleSets[cursorY];
                    for (int i = 0; i < items.size(); i++) {
                        Sprite spr = new Sprite();
                        spr = (Sprite) items.elementAt(i);
                        if (spr.seqId == 16) {
                            items.removeElement(spr);
                            spr = new Sprite();
                            spr.init(new int[]{16,
                                        cursorY, 0, 152, 191
                                    });
                            items.addElement(spr);
                            break;
                        }
                    }
                }
                // The preview now shares the same sprite objects as the chosen dress, so no
                // purchase is possible until a slot is replaced.
                for (int i = 0; i < 16; i++) {
                    activeSlots[i] = dresses[currentIndex].children[i];
                }
            }
        } else if ((KeyInput.pressed & 0x2008) != 0L) {
            // Next key: the mirror of the previous branch, with wrap from the last page or set
            // back to 0.
            if (drawn == 2) {
                pageIndex++;
                System.out.println(pageIndex);
                // With pageCount 0 this resets pageIndex to 0 on every press.
                if (pageIndex > pageCount - 1) {
                    pageIndex = 0;
                }
                if (dirty2) {
                    loadSpritesFor(pageIndex);
                } else {
                    initItems(pageIndex);
                }
            } else if (drawn == 0) {
                // Same replacement of the cursor item as above, stepping forward with wrap after
                // comboCount.
                if (dirty2) {
                    cursorY++;
                    if (cursorY > comboCount) {
                        cursorY = 0;
                    }
                    currentIndex = maleSets[cursorY];
                    for (int i = 0; i < items.size(); i++) {
                        Sprite spr = new Sprite();
                        spr = (Sprite) items.elementAt(i);
                        if (spr.seqId == 14) {
                            items.removeElement(spr);
                            spr = new Sprite();
                            spr.init(new int[]{14,
                                        cursorY, 0, 150, 179
                                    });
                            items.addElement(spr);
                            break;
                        }
                    }
                } else {
                    cursorY++;
                    if (cursorY > comboCount) {
                        cursorY = 0;
                    }
                    currentIndex = femaleSets[cursorY];
                    for (int i = 0; i < items.size(); i++) {
                        Sprite spr = new Sprite();
                        spr = (Sprite) items.elementAt(i);
                        if (spr.seqId == 16) {
                            items.removeElement(spr);
                            spr = new Sprite();
                            spr.init(new int[]{16,
                                        cursorY, 0, 152, 191
                                    });
                            items.addElement(spr);
                            break;
                        }
                    }
                }
                for (int i = 0; i < 16; i++) {
                    activeSlots[i] = dresses[currentIndex].children[i];
                }
            }
        } else if ((KeyInput.pressed & 0x201) != 0L) {
            // Up in the menu: category at depth 0 or buyStep at depth 1 is clamped at 0, without
            // wrap. Depth 2 ignores it.
            switch (drawn) {
                case 0:
                    category--;
                    if (category < 0) {
                        category = 0;
                    }
                    break;
                case 1:
                    buyStep--;
                    if (buyStep < 0) {
                        buyStep = 0;
                    }
                    break;
                case 2:
                    break;
            }
        } else if ((KeyInput.pressed & 0x8002) != 0L) {
            switch (drawn) {
                case 0:
                    category++;
                    if (category > 4) {
                        category = 4;
                    }
                    break;
                case 1:
                    // Down in the menu: buyStep gets a per-category cap so that the offset plus
                    // buyStep stays inside that category's block of the cost tables.
                    buyStep++;
                    switch (category) {
                        case 0:
                        case 3:
                            if (buyStep > 2) {
                                buyStep = 2;
                            }
                            break;
                        case 1:
                        case 4:
                            if (buyStep > 3) {
                                buyStep = 3;
                            }
                            break;
                        case 2:
                            if (buyStep > 1) {
                                buyStep = 1;
                            }
                            break;
                    }
                    break;
                case 2:
                    break;
            }
        }
        // Runs every call, whatever key was pressed, to place the seqId-42 menu sprites for the
        // current depth, category and row.
        for (int i = 0; i < items.size(); i++) {
            Sprite spr = (Sprite) items.elementAt(i);
            switch (spr.seqId) {
                case 42:
                    // startFrame picks the role: 1 is the category highlight, 6 slides sideways,
                    // and 9 is the row cursor.
                    switch (spr.startFrame) {
                        case 1:
                            switch (category) {
                                case 0:
                                    // posY steps 15 pixels per category (83, 98, 113, 128, 143),
                                    // and the animation is category + 1.
                                    spr.posY = 83;
                                    spr.setAnimation(1);
                                    break;
                                case 1:
                                    spr.posY = 98;
                                    spr.setAnimation(2);
                                    break;
                                case 2:
                                    spr.posY = 113;
                                    spr.setAnimation(3);
                                    break;
                                case 3:
                                    spr.posY = 128;
                                    spr.setAnimation(4);
                                    break;
                                case 4:
                                    spr.posY = 143;
                                    spr.setAnimation(5);
                                    break;
                            }
                            break;
                        case 6:
                            if (drawn == 2) {
                                // Slides 2 pixels per call toward x 29 at depth 2 and back toward
                                // x 3 otherwise. From 3 it takes 13 calls to reach 29.
                                if (spr.posX < 29) {
                                    spr.posX = (short) (spr.posX + 2);
                                }
                            } else {
                                if (spr.posX > 3) {
                                    spr.posX = (short) (spr.posX - 2);
                                }
                            }
                            break;
                        case 9:
                            // The cursor is placed at 74 + 15 × category + 15 × buyStep. Example:
                            // category 2, row 1 gives y 119.
                            if (drawn == 1 || drawn == 2) {
                                switch (category) {
                                    case 0:
                                        spr.posX = 56;
                                        spr.posY = (short) (74 + buyStep * 15);
                                        break;
                                    case 1:
                                        spr.posX = 56;
                                        spr.posY = (short) (89 + buyStep * 15);
                                        break;
                                    case 2:
                                        spr.posX = 56;
                                        spr.posY = (short) (104 + buyStep * 15);
                                        break;
                                    case 3:
                                        spr.posX = 56;
                                        spr.posY = (short) (119 + buyStep * 15);
                                        break;
                                    case 4:
                                        spr.posX = 56;
                                        spr.posY = (short) (134 + buyStep * 15);
                                        break;
                                }
                            }
                            // At depth 1 the cursor toggles visibility on each call, so it blinks.
                            // It is hidden at depth 0 and stays shown at depth 2.
                            if (drawn == 1) {
                                spr.enabled = !spr.enabled;
                            } else if (drawn == 0) {
                                spr.enabled = false;
                            } else if (drawn == 2) {
                                spr.enabled = true;
                            }
                            break;
                    }
            }
        }
    }
}
