/*
 * Runs part of a top-down scene. The player sprite moves one axis-aligned step per frame, is
 * checked against a tile layer, and the view then scrolls by that same step. Other sprites wander
 * along fixed lanes. loadSpritesFor fills slots of activeSlots with item sprites chosen by
 * category, buyStep and an option index. Three full-screen panels read keys, then write nextState,
 * copy the bonus field into difficulty and reset the panel geometry. updateHero depends on order:
 * it reads keys, then calls stopAtWall, and only then updates sprites and scrolls, so a blocked
 * axis is already zeroed when the view follows.
 */
package dream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

    private static Image backgroundImage;
    /**
     * Each panel sets this to null before System.gc when it closes, so the image can be reclaimed
     * between panels.
     */
    private static Image overlayImage;

    private static final byte spriteSize = 24;

    /**
     * The state the panels ask for: 34 after the key mask 0x101010 is seen and 1 after 0x20 is
     * seen; it stays 0 until one of them fires.
     */
    private byte nextState = 0;
    private static short frameCounter;
    /**
     * Starts at 1 and is overwritten with the bonus field when a panel sees the 0x101010 mask, so
     * it holds the last option taken that way.
     */
    private int difficulty = 1;
    private boolean pending = false;

    /**
     * Sixteen sprite slots. loadSpritesFor writes slots 2, 4, 5, 7, 8, 9, 11, 12, 14 and 15, and
     * reads fields of slots 4, 5, 14 and 15, so those four must be non-null before it runs.
     */
    public Sprite[] activeSlots = new Sprite[16];
    private boolean busy2 = false;

    private Sprite player = null;
    /**
     * Indexed by currentIndex; loadSpritesFor stores its rebuilt slot-15 sprite into children[15]
     * of the current entry, so both references point to the same object.
     */
    private Sprite[] dresses = new Sprite[11];
    public static int bonus2;
    /**
     * Option index used by the panels: it is copied into difficulty on the 0x101010 path and set
     * back to 0 on the 0x20 path.
     */
    int bonus = 0;
    /**
     * category selects the outer branch of loadSpritesFor and buyStep the inner one; a pair with
     * no case changes no slot.
     */
    private int category = 0;
    private int buyStep = 0;
    /**
     * Panel geometry. Every panel exit path resets these four fields to 107, 60, 0 and 0, so the
     * next panel opens from the same values.
     */
    int panelX = 107;
    int panelY = 60;
    int panelWidth = 0;
    int panelOffset = 0;
    int energy = 10;

    public static byte[][] backgroundRows;
    /**
     * Cleared on both exit paths of every panel.
     */
    private static boolean choiceMade;
    private static int currentIndex;

    /**
     * Builds a new sprite for option bonus (this parameter shadows the field) and puts it into the
     * slot that the current category and buyStep own, replacing what was there. Each new sprite
     * gets its own init values, a lastAnim tag and usually a zOrder. Category 0 also keeps slots
     * 14 and 15 consistent with each other. After the switch, one shared check may hide slot 4. An
     * option with no case leaves the slots unchanged, but the final check still runs.
     */
    private void loadSpritesFor(int bonus) {
        switch(category) {
        case 0:
            switch(buyStep) {
            case 0:
                switch (bonus) {
                case 0:
                    // Option 0 pairs with 4. When slot 15 holds seqId 6 but its currentAnim is not
                    // the paired value, slot 15 is rebuilt with the same seqId and the paired
                    // value in second place. Across options the pairs are 0→4, 1→3, 2→2, 3→0 and
                    // 4→1.
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim != 4) {
                        Sprite itemSprite1 = new Sprite();
                        itemSprite1.init(new int[] { activeSlots[15].seqId, 4, 0, 150, 179 });
                        itemSprite1.active = true;
                        activeSlots[15] = itemSprite1;
                        // The rebuilt sprite is also written into the current dress, so the dress
                        // and slot 15 stay the same object.
                        dresses[currentIndex].children[15] = activeSlots[15];
                        activeSlots[14].active = false;
                    }

                    // Slot 14 is always replaced by a sequence-15 sprite whose second init value
                    // is the option index; for example, option 3 gives {15, 3, 0, 150, 179}.
                    Sprite itemSprite = new Sprite();
                    itemSprite.init(new int[] { 15, 0, 0, 150, 179 });
                    // lastAnim follows 10×(category+1)+(buyStep+1) throughout this method. Here
                    // that is 11. Step 2 uses 13, category 1 uses 22 and 23, and category 4 step 3
                    // reaches 54.
                    itemSprite.lastAnim = 11;
                    // The new slot-14 sprite starts hidden only when slot 15 is seqId 6 and
                    // already shows the paired value; otherwise it starts visible.
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim == 4) {
                        itemSprite.active = false;
                    } else {
                        itemSprite.active = true;
                    }
                    activeSlots[14] = itemSprite;
                    break;

                case 1:
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim != 3) {
                        Sprite itemSprite3 = new Sprite();
                        itemSprite3.init(new int[] { activeSlots[15].seqId, 3, 0, 150, 179 });
                        itemSprite3.active = true;
                        activeSlots[15] = itemSprite3;
                        dresses[currentIndex].children[15] = activeSlots[15];
                        activeSlots[14].active = false;
                    }

                    Sprite itemSprite2 = new Sprite();
                    itemSprite2.init(new int[] { 15, 1, 0, 150, 179 });
                    itemSprite2.lastAnim = 11;
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim == 3) {
                        itemSprite2.active = false;
                    } else {
                        itemSprite2.active = true;
                    }
                    activeSlots[14] = itemSprite2;
                    break;

                case 2:
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim != 2) {
                        Sprite itemSprite5 = new Sprite();
                        itemSprite5.init(new int[] { activeSlots[15].seqId, 2, 0, 150, 179 });
                        itemSprite5.active = true;
                        activeSlots[15] = itemSprite5;
                        dresses[currentIndex].children[15] = activeSlots[15];
                        activeSlots[14].active = false;
                    }

                    Sprite itemSprite4 = new Sprite();
                    itemSprite4.init(new int[] { 15, 2, 0, 150, 179 });
                    itemSprite4.lastAnim = 11;
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim == 2) {
                        itemSprite4.active = false;
                    } else {
                        itemSprite4.active = true;
                    }
                    activeSlots[14] = itemSprite4;
                    break;

                case 3:
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim != 0) {
                        Sprite itemSprite7 = new Sprite();
                        itemSprite7.init(new int[] { activeSlots[15].seqId, 0, 0, 150, 179 });
                        itemSprite7.active = true;
                        activeSlots[15] = itemSprite7;
                        dresses[currentIndex].children[15] = activeSlots[15];
                        activeSlots[14].active = false;
                    }

                    Sprite itemSprite6 = new Sprite();
                    itemSprite6.init(new int[] { 15, 3, 0, 150, 179 });
                    itemSprite6.lastAnim = 11;
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim == 0) {
                        itemSprite6.active = false;
                    } else {
                        itemSprite6.active = true;
                    }
                    activeSlots[14] = itemSprite6;
                    break;

                case 4:
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim != 1) {
                        Sprite itemSprite9 = new Sprite();
                        itemSprite9.init(new int[] { activeSlots[15].seqId, 1, 0, 150, 179 });
                        itemSprite9.active = true;
                        activeSlots[15] = itemSprite9;
                        dresses[currentIndex].children[15] = activeSlots[15];
                        activeSlots[14].active = false;
                    }

                    Sprite itemSprite8 = new Sprite();
                    itemSprite8.init(new int[] { 15, 4, 0, 150, 179 });
                    itemSprite8.lastAnim = 11;
                    if (activeSlots[15].seqId == 6 && activeSlots[15].currentAnim == 1) {
                        itemSprite8.active = false;
                    } else {
                        itemSprite8.active = true;
                    }
                    activeSlots[14] = itemSprite8;
                    break;
                }
                break;

            case 2:
                // direction stays 0 unless option 2 below sets it.
                int direction = 0;
                switch (bonus) {
                case 0:
                    // Option 0 replaces slot 15 with a sequence-5 sprite at zOrder 680 and shows
                    // slot 14 again.
                    Sprite effectSprite1 = new Sprite();
                    effectSprite1.init(new int[] { 5, 0, 0, 150, 179 });
                    effectSprite1.lastAnim = 13;
                    effectSprite1.active = true;
                    effectSprite1.zOrder = 680;
                    activeSlots[15] = effectSprite1;
                    activeSlots[14].active = true;
                    break;

                case 1:
                    int effectDir;
                    // Only a slot-14 currentAnim of 3 makes the effect use 3 and hides slot 14;
                    // any other value gives 1 and leaves slot 14 shown.
                    if (activeSlots[14].currentAnim == 3) {
                        effectDir = 3;
                        activeSlots[14].active = false;
                    } else {
                        effectDir = 1;
                        activeSlots[14].active = true;
                    }

                    Sprite effectSprite2 = new Sprite();
                    effectSprite2.init(new int[] { 5, effectDir, 0, 150, 179 });
                    effectSprite2.lastAnim = 13;
                    effectSprite2.active = true;
                    effectSprite2.zOrder = 680;
                    activeSlots[15] = effectSprite2;
                    break;

                case 2:
                    // Converts slot 14's currentAnim with the same pairing that buyStep 0 uses
                    // (0→4, 1→3, 2→2, 3→0, 4→1). For example, currentAnim 1 gives direction 3. A
                    // value outside 0..4 leaves direction at 0.
                    if (activeSlots[14].currentAnim == 0) {
                        direction = 4;
                    } else if (activeSlots[14].currentAnim == 1) {
                        direction = 3;
                    } else if (activeSlots[14].currentAnim == 2) {
                        direction = 2;
                    } else if (activeSlots[14].currentAnim == 3) {
                        direction = 0;
                    } else if (activeSlots[14].currentAnim == 4) {
                        direction = 1;
                    }

                    // Slot 14 is hidden, and slot 15 becomes a sequence-6 sprite at zOrder 520,
                    // below the 680 used by options 0 and 1.
                    activeSlots[14].active = false;
                    Sprite effectSprite3 = new Sprite();
                    effectSprite3.init(new int[] { 6, direction, 0, 150, 179 });
                    effectSprite3.lastAnim = 13;
                    effectSprite3.active = true;
                    effectSprite3.zOrder = 520;
                    activeSlots[15] = effectSprite3;
                    break;
                }
                break;
            }
            break;

        case 1:
            switch(buyStep) {
            case 1:
                // Step 1 fills slot 4 at y 245. Each option has its own init values and zOrder,
                // from 880 for option 0 up to 2000 for option 6.
                switch (bonus) {
                case 0:
                    Sprite sprite1 = new Sprite();
                    sprite1.init(new int[] { 18, 1, 0, 150, 245 });
                    sprite1.lastAnim = 22;
                    sprite1.active = true;
                    sprite1.zOrder = 880;
                    activeSlots[4] = sprite1;
                    break;

                case 1:
                    Sprite sprite2 = new Sprite();
                    sprite2.init(new int[] { 19, 0, 0, 150, 245 });
                    sprite2.lastAnim = 22;
                    sprite2.active = true;
                    sprite2.zOrder = 1050;
                    activeSlots[4] = sprite2;
                    break;

                case 2:
                    Sprite sprite3 = new Sprite();
                    sprite3.init(new int[] { 19, 1, 0, 150, 245 });
                    sprite3.lastAnim = 22;
                    sprite3.active = true;
                    sprite3.zOrder = 1300;
                    activeSlots[4] = sprite3;
                    break;

                case 3:
                    Sprite sprite4 = new Sprite();
                    sprite4.init(new int[] { 20, 0, 0, 150, 245 });
                    sprite4.lastAnim = 22;
                    sprite4.active = true;
                    sprite4.zOrder = 1700;
                    activeSlots[4] = sprite4;
                    break;

                case 4:
                    Sprite sprite5 = new Sprite();
                    sprite5.init(new int[] { 21, 0, 0, 150, 245 });
                    sprite5.lastAnim = 22;
                    sprite5.active = true;
                    sprite5.zOrder = 1250;
                    activeSlots[4] = sprite5;
                    break;

                case 5:
                    Sprite sprite6 = new Sprite();
                    // Options 5 and 6 shift x to 145 and 148 instead of the 150 used by the
                    // others.
                    sprite6.init(new int[] { 22, 0, 0, 145, 245 });
                    sprite6.lastAnim = 22;
                    sprite6.active = true;
                    sprite6.zOrder = 1850;
                    activeSlots[4] = sprite6;
                    break;

                case 6:
                    Sprite sprite7 = new Sprite();
                    sprite7.init(new int[] { 29, 1, 0, 148, 245 });
                    sprite7.lastAnim = 22;
                    sprite7.active = true;
                    sprite7.zOrder = 2000;
                    activeSlots[4] = sprite7;
                    break;
                }
                break;

            case 2:
                // Step 2 fills slot 5 at y 246. That is the slot the final check reads, so
                // choosing here can hide slot 4 once slot 5's seqId reads positive.
                switch (bonus) {
                case 0:
                    Sprite sprite8 = new Sprite();
                    sprite8.init(new int[] { 18, 0, 0, 150, 246 });
                    sprite8.lastAnim = 23;
                    sprite8.active = true;
                    sprite8.zOrder = 2200;
                    activeSlots[5] = sprite8;
                    break;

                case 1:
                    Sprite sprite9 = new Sprite();
                    sprite9.init(new int[] { 19, 2, 0, 150, 246 });
                    sprite9.lastAnim = 23;
                    sprite9.active = true;
                    sprite9.zOrder = 2360;
                    activeSlots[5] = sprite9;
                    break;

                case 2:
                    Sprite sprite10 = new Sprite();
                    sprite10.init(new int[] { 20, 1, 0, 150, 246 });
                    sprite10.lastAnim = 23;
                    sprite10.active = true;
                    sprite10.zOrder = 2850;
                    activeSlots[5] = sprite10;
                    break;

                case 3:
                    Sprite sprite11 = new Sprite();
                    sprite11.init(new int[] { 25, 0, 0, 150, 246 });
                    sprite11.lastAnim = 23;
                    sprite11.active = true;
                    sprite11.zOrder = 3200;
                    activeSlots[5] = sprite11;
                    break;

                case 4:
                    Sprite sprite12 = new Sprite();
                    sprite12.init(new int[] { 28, 0, 0, 150, 246 });
                    sprite12.lastAnim = 23;
                    sprite12.active = true;
                    sprite12.zOrder = 3100;
                    activeSlots[5] = sprite12;
                    break;
                }
                break;
            }
            break;

        case 2:
            switch(buyStep) {
            case 0:
                // Category 2 uses sequence 7 throughout: second values 3–5 go into slot 11 on step
                // 0, and 6–8 go into slot 12 on step 1.
                switch (bonus) {
                case 0:
                    Sprite sprite1 = new Sprite();
                    sprite1.init(new int[] { 7, 3, 0, 150, 245 });
                    sprite1.lastAnim = 31;
                    sprite1.active = true;
                    sprite1.zOrder = 950;
                    activeSlots[11] = sprite1;
                    break;

                case 1:
                    Sprite sprite2 = new Sprite();
                    sprite2.init(new int[] { 7, 4, 0, 150, 245 });
                    sprite2.lastAnim = 31;
                    sprite2.active = true;
                    sprite2.zOrder = 1100;
                    activeSlots[11] = sprite2;
                    break;

                case 2:
                    Sprite sprite3 = new Sprite();
                    sprite3.init(new int[] { 7, 5, 0, 150, 245 });
                    sprite3.lastAnim = 31;
                    sprite3.active = true;
                    sprite3.zOrder = 1450;
                    activeSlots[11] = sprite3;
                    break;
                }
                break;

            case 1:
                switch (bonus) {
                case 0:
                    Sprite sprite4 = new Sprite();
                    sprite4.init(new int[] { 7, 6, 0, 150, 245 });
                    sprite4.lastAnim = 32;
                    sprite4.active = true;
                    sprite4.zOrder = 800;
                    activeSlots[12] = sprite4;
                    break;

                case 1:
                    Sprite sprite5 = new Sprite();
                    sprite5.init(new int[] { 7, 7, 0, 150, 245 });
                    sprite5.lastAnim = 32;
                    sprite5.active = true;
                    sprite5.zOrder = 650;
                    activeSlots[12] = sprite5;
                    break;

                case 2:
                    Sprite sprite6 = new Sprite();
                    sprite6.init(new int[] { 7, 8, 0, 150, 245 });
                    sprite6.lastAnim = 32;
                    sprite6.active = true;
                    sprite6.zOrder = 730;
                    activeSlots[12] = sprite6;
                    break;
                }
                break;
            }
            break;

        case 3:
            switch(buyStep) {
            case 0:
                // Category 3 has only step 0, which places one of four sequences into slot 2 at y
                // 247.
                switch (bonus) {
                case 0:
                    Sprite sprite1 = new Sprite();
                    sprite1.init(new int[] { 23, 0, 0, 150, 247 });
                    sprite1.lastAnim = 41;
                    sprite1.active = true;
                    sprite1.zOrder = 870;
                    activeSlots[2] = sprite1;
                    break;

                case 1:
                    Sprite sprite2 = new Sprite();
                    sprite2.init(new int[] { 26, 0, 0, 150, 247 });
                    sprite2.lastAnim = 41;
                    sprite2.active = true;
                    sprite2.zOrder = 1050;
                    activeSlots[2] = sprite2;
                    break;

                case 2:
                    Sprite sprite3 = new Sprite();
                    sprite3.init(new int[] { 27, 0, 0, 150, 247 });
                    sprite3.lastAnim = 41;
                    sprite3.active = true;
                    sprite3.zOrder = 1180;
                    activeSlots[2] = sprite3;
                    break;

                case 3:
                    Sprite sprite4 = new Sprite();
                    sprite4.init(new int[] { 30, 0, 0, 150, 247 });
                    sprite4.lastAnim = 41;
                    sprite4.active = true;
                    sprite4.zOrder = 1090;
                    activeSlots[2] = sprite4;
                    break;
                }
                break;
            }
            break;

        case 4:
            switch(buyStep) {
            case 0:
                // Step 0 takes second values 0–2 of sequence 7 for slot 8, the range just below
                // those category 2 uses.
                switch (bonus) {
                case 0:
                    Sprite sprite1 = new Sprite();
                    sprite1.init(new int[] { 7, 0, 0, 150, 245 });
                    sprite1.lastAnim = 51;
                    sprite1.active = true;
                    sprite1.zOrder = 550;
                    activeSlots[8] = sprite1;
                    break;

                case 1:
                    Sprite sprite2 = new Sprite();
                    sprite2.init(new int[] { 7, 1, 0, 150, 245 });
                    sprite2.lastAnim = 51;
                    sprite2.active = true;
                    sprite2.zOrder = 660;
                    activeSlots[8] = sprite2;
                    break;

                case 2:
                    Sprite sprite3 = new Sprite();
                    sprite3.init(new int[] { 7, 2, 0, 150, 245 });
                    sprite3.lastAnim = 51;
                    sprite3.active = true;
                    sprite3.zOrder = 780;
                    activeSlots[8] = sprite3;
                    break;
                }
                break;

            case 2:
                // Steps 2 and 3 both use sequence 24. Values 0–1 go to slot 9 at (150, 240), and
                // values 2–4 go to slot 7 at (147, 235).
                switch (bonus) {
                case 0:
                    Sprite sprite4 = new Sprite();
                    sprite4.init(new int[] { 24, 0, 0, 150, 240 });
                    sprite4.lastAnim = 53;
                    sprite4.active = true;
                    sprite4.zOrder = 450;
                    activeSlots[9] = sprite4;
                    break;

                case 1:
                    Sprite sprite5 = new Sprite();
                    sprite5.init(new int[] { 24, 1, 0, 150, 240 });
                    sprite5.lastAnim = 53;
                    sprite5.active = true;
                    sprite5.zOrder = 790;
                    activeSlots[9] = sprite5;
                    break;
                }
                break;

            case 3:
                switch (bonus) {
                case 0:
                    Sprite sprite6 = new Sprite();
                    sprite6.init(new int[] { 24, 2, 0, 147, 235 });
                    sprite6.lastAnim = 54;
                    sprite6.active = true;
                    sprite6.zOrder = 870;
                    activeSlots[7] = sprite6;
                    break;

                case 1:
                    Sprite sprite7 = new Sprite();
                    sprite7.init(new int[] { 24, 3, 0, 147, 235 });
                    sprite7.lastAnim = 54;
                    sprite7.active = true;
                    sprite7.zOrder = 790;
                    activeSlots[7] = sprite7;
                    break;

                case 2:
                    Sprite sprite8 = new Sprite();
                    sprite8.init(new int[] { 24, 4, 0, 147, 235 });
                    sprite8.lastAnim = 54;
                    sprite8.active = true;
                    sprite8.zOrder = 800;
                    activeSlots[7] = sprite8;
                    break;
                }
                break;
            }
            break;
        }

        // Runs after every branch, including combinations that matched no case, so slots 4 and 5
        // must be populated. A positive seqId in slot 5 hides slot 4.
        if (activeSlots[5].seqId > 0) {
            activeSlots[4].active = false;
        }
    }

    /**
     * Moves a sprite along fixed lanes, using hitPadX and hitPadY as its per-frame velocity and
     * layer as its heading. Region checks may change direction. Outside every region the previous
     * velocity carries on. The heading then picks the walk animation, and the sprite moves by the
     * velocity.
     */
    private void wanderSprite(Sprite aSprite) {
        // First region is x 41–199, y 46–73. A sprite about to pass below x 50 turns to move right
        // by 3 with heading 3. Elsewhere in the region it keeps its velocity.
        if (aSprite.posX < 200 && aSprite.posX > 40 && aSprite.posY < 74 && aSprite.posY > 45) {
            if ((aSprite.posX + aSprite.hitPadX < 50)) {
                aSprite.hitPadX = 3;
                aSprite.hitPadY = 0;
                aSprite.layer = 3;
            }
        } else if (aSprite.posX > 200 && aSprite.posY < 64 && aSprite.posY > 45) {
            // nextInt() % 8 can be negative in Java but is 0 only for multiples of 8. For example,
            // -16 gives 0, so roughly one call in eight takes the downward branch.
            if (new Random().nextInt() % 8 != 0) {
                aSprite.hitPadX = -2;
                aSprite.hitPadY = 0;
                aSprite.layer = 2;
            } else {
                aSprite.hitPadX = 0;
                aSprite.hitPadY = 2;
                aSprite.layer = 0;
            }
        } else if (aSprite.posX < 230 && aSprite.posX > 190 && aSprite.posY > 189) {
            if (new Random().nextInt() % 8 != 0) {
                aSprite.hitPadX = 0;
                aSprite.hitPadY = -2;
                aSprite.layer = 1;
            } else {
                aSprite.hitPadX = 2;
                aSprite.hitPadY = 0;
                aSprite.layer = 3;
            }
        } else if ((aSprite.posX + aSprite.hitPadX > 330)) {
            aSprite.hitPadX = -2;
            aSprite.hitPadY = 0;
            aSprite.layer = 2;
        }

        // Heading to animation is not one-to-one: headings 2 and 3 swap to animations 3 and 2,
        // while 0 and 1 map to themselves. Any other layer leaves the animation unchanged.
        switch (aSprite.layer) {
        case 0:
            aSprite.setAnimation(0);
            break;

        case 1:
            aSprite.setAnimation(1);
            break;

        case 2:
            aSprite.setAnimation(3);
            break;

        case 3:
            aSprite.setAnimation(2);
            break;
        }

        // Moves by the velocity that remains after the checks, so a sprite in no region keeps its
        // last step.
        aSprite.move(aSprite.hitPadX, aSprite.hitPadY);
    }

    /**
     * Per-frame player update. Direction keys set facing, animation and a 4-pixel step. Then a
     * wall probe may cancel the step, sprites are updated, and the view scrolls by whatever step
     * is left.
     */
    private void updateHero() {
        // While any bit of 0x101000 is set, key handling is skipped entirely, and the previous
        // hitPadX and hitPadY are carried into the wall check and scroll.
        if ((ByteReader.keyState & 0x101000) == 0) {
            if ((ByteReader.keyState & 0x804) != 0) {
                // 向左
                bonus2 = 0;
                // flipFlags records facing (2 left, 3 right, 1 up, 0 down). Both stopAtWall and
                // the idle branch read it. Keys are tested left, right, up, down in that order, so
                // when keys are held together the first in that order wins.
                player.flipFlags = 2;
                player.setAnimation(3);
                player.hitPadX = -4;
                player.hitPadY = 0;
            } else if ((ByteReader.keyState & 0x2008) != 0) {
                // 向右
                bonus2 = 0;
                player.flipFlags = 3;
                player.setAnimation(2);
                player.hitPadX = 4;
                player.hitPadY = 0;
            } else if ((ByteReader.keyState & 0x201) != 0) {
                // 向上
                bonus2 = 0;
                player.flipFlags = 1;
                player.setAnimation(1);
                player.hitPadY = -4;
                player.hitPadX = 0;
            } else if ((ByteReader.keyState & 0x8002) != 0) {
                // 向下
                bonus2 = 0;
                player.flipFlags = 0;
                player.setAnimation(0);
                player.hitPadY = 4;
                player.hitPadX = 0;
            } else {
                // 无操作
                player.hitPadX = 0;
                player.hitPadY = 0;

                // The idle animation follows the last facing: up 5, down 4, left 7, right 6. Any
                // other flipFlags value keeps the current animation.
                if (player.flipFlags == 1) {
                    player.setAnimation(5);
                } else if (player.flipFlags == 0) {
                    player.setAnimation(4);
                } else if (player.flipFlags == 2) {
                    player.setAnimation(7);
                } else if (player.flipFlags == 3) {
                    player.setAnimation(6);
                }
            }
        }
        // Must run before scrollTo so that a blocked step is zeroed before the view and sprites
        // follow it.
        stopAtWall();
        updateLevelSprites(2);
        scrollTo(player.hitPadX, player.hitPadY);
    }

    /**
     * Probes the tile the player would enter and zeroes the step on the axis the player faces if
     * that tile is 0 in tile layer 1. Because every key step moves along one axis only, clearing
     * the facing axis stops all motion.
     */
    private void stopAtWall() {
        boolean blocked = false;
        // The probe uses the next position, posX+hitPadX and posY+hitPadY, divided by the tile
        // size. Integer division then gives the map column and row.
        int mapX = (player.posX + player.hitPadX) / TileMap.tileWidth;
        int mapY = (player.posY + player.hitPadY) / TileMap.tileHeight;
        // Layer 1 acts as the walkability layer: a 0 entry blocks, and any other value lets the
        // step through.
        int tile = TileMap.tileLayers[1][mapY][mapX];
        if (tile == 0) {
            blocked = true;
        }
        if (blocked) {
            // Only the axis matching flipFlags is cleared; with a flipFlags outside 0–3, a blocked
            // step would still go through.
            if (player.flipFlags == 2 || player.flipFlags == 3) {
                player.hitPadX = 0;
            }
            if (player.flipFlags == 1 || player.flipFlags == 0) {
                player.hitPadY = 0;
            }
        }
    }

    // 化妆训练确认面板
    private void drawMakeupScreen(Graphics aGraphics) {
        // panelY is forced to 40 on every frame the panel draws, then restored to 60 on exit. The
        // screen is filled black over 240×320 before the dialog is drawn.
        panelY = 40;
        aGraphics.setColor(0);
        aGraphics.fillRect(0, 0, 240, 320);
        drawDialogOpen(aGraphics);
        // The clip width works out to panelWidth, so with panelWidth at 0 nothing after this point
        // is visible. The clip starts at (panelX+10, 44) and is 147 high.
        aGraphics.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 147);
        aGraphics.setColor(16777215);
        // Text is white and anchored at 17, which is HCENTER|TOP in MIDP Graphics, so both lines
        // are centred at x 120.
        aGraphics.drawString("是否进行化妆训练", 120, 50, 17);
        aGraphics.drawString("请选择方案：", 120, 70, 17);
        
    	// The option menu is drawn before keys are read, so the frame that leaves still shows the
    	// menu.
    	drawUpgradeMenu(aGraphics);

        // Mask 0x101010 requests state 34 and commits the option index to difficulty; bonus itself
        // is kept for that state.
        if ((ByteReader.pressedKeys & 0x101010L) != 0L) {
            nextState = (byte)34;
            overlayImage = null;
            System.gc();
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            panelOffset = 0;
            this.difficulty = bonus;
            choiceMade = false;
        } else if ((ByteReader.pressedKeys & 0x20L) != 0L) {
            nextState = (byte)1;
            overlayImage = null;
            System.gc();
            this.bonus = 0;
            player.posX = 345;
            player.posY = 118;
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            panelOffset = 0;
            choiceMade = false;
        }
    }

    // 音律训练确认面板
    private void drawMusicScreen(Graphics aGraphics) {
        // Same flow as the makeup panel, with a different title and a different return position
        // for the player.
        panelY = 40;
        aGraphics.setColor(0);
        aGraphics.fillRect(0, 0, 240, 320);
        drawDialogOpen(aGraphics);
        aGraphics.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 147);
        aGraphics.setColor(16777215);
        aGraphics.drawString("是否进行音律训练", 120, 50, 17);
        aGraphics.drawString("请选择方案：", 120, 70, 17);
        
    	drawUpgradeMenu(aGraphics);
    	
        if ((ByteReader.pressedKeys & 0x101010L) != 0L) {
            nextState = (byte)34;
            overlayImage = null;
            System.gc();
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            panelOffset = 0;
            this.difficulty = bonus;
            choiceMade = false;
        } else if ((ByteReader.pressedKeys & 0x20L) != 0L) {
            nextState = (byte)1;
            overlayImage = null;
            System.gc();
            player.posX = 304;
            player.posY = 314;
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            panelOffset = 0;
            this.bonus = 0;
            choiceMade = false;
        }
    }

    // 舞蹈训练确认面板
    private void drawDanceScreen(Graphics aGraphics) {
        // Same flow as the other panels, with its own title and a different return position.
        panelY = 40;
        aGraphics.setColor(0);
        aGraphics.fillRect(0, 0, 240, 320);
        drawDialogOpen(aGraphics);
        aGraphics.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 147);
        aGraphics.setColor(16777215);
        aGraphics.drawString("是否进行舞蹈训练", 120, 50, 17);
        aGraphics.drawString("请选择方案：", 120, 70, 17);
        
    	drawUpgradeMenu(aGraphics);

        if ((ByteReader.pressedKeys & 0x101010L) != 0L) {
            nextState = (byte)34;
            overlayImage = null;
            System.gc();
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            panelOffset = 0;
            this.difficulty = bonus;
            choiceMade = false;
        } else if ((ByteReader.pressedKeys & 0x20L) != 0L) {
            nextState = (byte)1;
            overlayImage = null;
            System.gc();
            player.posX = 300;
            player.posY = 78;
            player.flipFlags = 0;
            player.setAnimation(4);
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            panelOffset = 0;
            this.bonus = 0;
            choiceMade = false;
        }
    }
}
