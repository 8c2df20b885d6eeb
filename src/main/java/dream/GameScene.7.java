/*
 * Applies one clothing choice to the scene. The private initItems method reads the category and
 * iType fields together with a sub-choice argument. It builds a fresh Sprite for the picked item
 * and stores it at a fixed index of activeSlots, replacing whatever sprite was there. For category
 * 0 it also reads and rewrites the sprites in slots 14 and 15, so that those two slots are shown
 * or hidden together, and it mirrors some slot 15 changes into the children of the dresses entry
 * chosen by the static currentIndex. After any choice, a final check on slot 6 hides slots 2 to 5.
 */
package dream;
import javax.microedition.lcdui.Image;

public class GameScene {
    /**
     * Sixteen sprite slots, each written by one category/iType pair; for example category 1 with
     * iType 3 always goes to index 6. Slots are replaced with a new Sprite on each choice rather
     * than changed in place. Indexes 2 to 6, 14 and 15 are dereferenced without a null check, so
     * they must already hold sprites before initItems runs.
     */
    private Sprite[] activeSlots = new Sprite[16];
    /**
     * Eleven sprite entries whose children arrays receive the slot 15 sprite in the category 0,
     * iType 0 branch. The entry used is picked by currentIndex, so that index must stay within 0
     * to 10.
     */
    private Sprite[] dresses = new Sprite[11];
    private static Image backgroundImage;
    
    private boolean busy2 = false;
    /**
     * Selects the outer branch of initItems, 0 to 4. Any other value writes no slot, and only the
     * closing slot 6 check runs.
     */
    private int category = 0;
    /**
     * Static, so every GameScene shares the same value. It indexes dresses when slot 15 is
     * mirrored into a dress's children and when the closing check prints child 6.
     */
    private static int currentIndex;
    /**
     * Selects the inner branch within a category and therefore the slot that receives the new
     * sprite. Its valid range depends on category: 0 to 3 under category 1, 0 to 1 under category
     * 2, and 0 to 2 under categories 0, 3 and 4.
     */
    private int iType = 0;

    // Puts the chosen item of the current category and type into its slot
    private void initItems(int categorySubID) {
        // Starts at 0, so a rebuilt slot 15 sprite whose matching tests all fail is built with 0
        // as its second init value.
        int idx = 0;
        Sprite dress;

        // Category 0 covers slots 13, 14 and 15. Slots 14 and 15 depend on each other here, so the
        // order of steps inside each case matters: slot 15 is adjusted first, then slot 14 is
        // rebuilt using the adjusted slot 15.
        switch (category) {
            case 0:
                // iType 0 places the chosen item in slot 14, with categorySubID 0 to 5 as the
                // second init value. Sub-choices 0 and 3 can leave the new slot 14 sprite hidden;
                // the others always show it.
                switch (iType) {
                    case 0:
                        switch (categorySubID) {
                        case 0:
                            // When slot 15 holds seqId 9, 10 or 12, it is rebuilt with a second
                            // init value that depends on its seqId and current animation, and the
                            // old slot 14 sprite is hidden.
                            if (activeSlots[15].seqId == 9 || activeSlots[15].seqId == 10 || activeSlots[15].seqId == 12) {
                                // Each test fires only when currentAnim differs from the target
                                // value. Example: seqId 10 with currentAnim 0 gives idx 1, so slot
                                // 15 becomes a sprite built from {10, 1, 0, 152, 191}. With seqId
                                // 10 and currentAnim already 1, idx stays 0.
                                if (activeSlots[15].seqId == 10 && activeSlots[15].currentAnim != 1) {
                                    idx = 1;
                                } else if (activeSlots[15].seqId == 9 && activeSlots[15].currentAnim != 2) {
                                    idx = 2;
                                } else if (activeSlots[15].seqId == 12 && activeSlots[15].currentAnim != 2) {
                                    idx = 2;
                                }

                                dress = new Sprite();
                                dress.init(new int[]{activeSlots[15].seqId, idx, 0, 152, 191});
                                dress.active = true;
                                activeSlots[15] = dress;
                                // Points the selected dress entry's child 15 at the new slot 15
                                // sprite. Without this, the dress would still reference the sprite
                                // that was just replaced.
                                dresses[currentIndex].children[15] = activeSlots[15];
                                // Runs before slot 14 is overwritten at the end of this case, so
                                // it affects only the old slot 14 sprite object, not the one built
                                // below.
                                activeSlots[14].active = false;
                            }

                            // Built on every case 0 call, whether or not slot 15 was rebuilt. No
                            // zOrder is assigned to the slot 14 sprites in this branch.
                            dress = new Sprite();
                            dress.init(new int[]{17, 0, 0, 152, 191});
                            dress.lastAnim = 11;
                            // Slot 14 is shown only when slot 15 does not hold seqId 9, 10 or 12.
                            // The test reads slot 15 after any rebuild above, and that rebuild
                            // kept the old seqId, so it agrees with the earlier test.
                            if (activeSlots[15].seqId != 9 && activeSlots[15].seqId != 10 && activeSlots[15].seqId != 12) {
                                dress.active = true;
                            } else {
                                dress.active = false;
                            }
                            activeSlots[14] = dress;
                            break;
                        case 1:
                            // Sub-choices 1, 2, 4 and 5 rebuild slot 15 with second value 0
                            // instead of a computed idx. They never hide slot 14, and the new slot
                            // 14 sprite is always active.
                            if (activeSlots[15].seqId == 9 || activeSlots[15].seqId == 10 || activeSlots[15].seqId == 12) {
                                dress = new Sprite();
                                dress.init(new int[]{activeSlots[15].seqId, 0, 0, 152, 191});
                                dress.active = true;
                                activeSlots[15] = dress;
                                dresses[currentIndex].children[15] = activeSlots[15];
                            }

                            dress = new Sprite();
                            dress.init(new int[]{17, 1, 0, 152, 191});
                            dress.lastAnim = 11;
                            dress.active = true;
                            activeSlots[14] = dress;
                            break;
                        case 2:
                            if (activeSlots[15].seqId == 9 || activeSlots[15].seqId == 10 || activeSlots[15].seqId == 12) {
                                dress = new Sprite();
                                dress.init(new int[]{activeSlots[15].seqId, 0, 0, 152, 191});
                                dress.active = true;
                                activeSlots[15] = dress;
                                dresses[currentIndex].children[15] = activeSlots[15];
                            }

                            dress = new Sprite();
                            dress.init(new int[]{17, 2, 0, 152, 191});
                            dress.lastAnim = 11;
                            dress.active = true;
                            activeSlots[14] = dress;
                            break;
                        case 3:
                            // Sub-choice 3 follows the sub-choice 0 pattern with other targets:
                            // seqId 10 maps to 2, seqId 9 to 1, and seqId 12 to 3, each only when
                            // currentAnim differs. Example: seqId 12 with currentAnim 3 leaves idx
                            // at 0, and slot 15 is rebuilt from {12, 0, 0, 152, 191}.
                            if (activeSlots[15].seqId == 9 || activeSlots[15].seqId == 10 || activeSlots[15].seqId == 12) {
                                if (activeSlots[15].seqId == 10 && activeSlots[15].currentAnim != 2) {
                                    idx = 2;
                                } else if (activeSlots[15].seqId == 9 && activeSlots[15].currentAnim != 1) {
                                    idx = 1;
                                } else if (activeSlots[15].seqId == 12 && activeSlots[15].currentAnim != 3) {
                                    idx = 3;
                                }

                                dress = new Sprite();
                                dress.init(new int[]{activeSlots[15].seqId, idx, 0, 152, 191});
                                dress.active = true;
                                activeSlots[15] = dress;
                                dresses[currentIndex].children[15] = activeSlots[15];
                                // As in sub-choice 0, this hides only the old slot 14 object,
                                // which is replaced a few steps later.
                                activeSlots[14].active = false;
                            }

                            dress = new Sprite();
                            dress.init(new int[]{17, 3, 0, 152, 191});
                            dress.lastAnim = 11;

                            // The same seqId test as above decides whether the new slot 14 sprite
                            // starts shown or hidden.
                            if (activeSlots[15].seqId != 9 && activeSlots[15].seqId != 10 && activeSlots[15].seqId != 12) {
                                dress.active = true;
                            } else {
                                dress.active = false;
                            }

                            activeSlots[14] = dress;
                            break;
                        case 4:
                            if (activeSlots[15].seqId == 9 || activeSlots[15].seqId == 10 || activeSlots[15].seqId == 12) {
                                dress = new Sprite();
                                dress.init(new int[]{activeSlots[15].seqId, 0, 0, 152, 191});
                                dress.active = true;
                                activeSlots[15] = dress;
                                dresses[currentIndex].children[15] = activeSlots[15];
                            }

                            dress = new Sprite();
                            dress.init(new int[]{17, 4, 0, 152, 191});
                            dress.lastAnim = 11;
                            dress.active = true;
                            activeSlots[14] = dress;
                            break;
                        case 5:
                            if (activeSlots[15].seqId == 9 || activeSlots[15].seqId == 10 || activeSlots[15].seqId == 12) {
                                dress = new Sprite();
                                dress.init(new int[]{activeSlots[15].seqId, 0, 0, 152, 191});
                                dress.active = true;
                                activeSlots[15] = dress;
                                dresses[currentIndex].children[15] = activeSlots[15];
                            }

                            dress = new Sprite();
                            dress.init(new int[]{17, 5, 0, 152, 191});
                            dress.lastAnim = 11;
                            dress.active = true;
                            activeSlots[14] = dress;
                            break;
                        }
                        break;
                    // iType 1 writes only slot 13 and leaves slots 14 and 15 alone. Its three
                    // items differ in second init value and in zOrder: 1400, 1300 and 1500.
                    case 1:
                        switch (categorySubID) {
                        case 0:
                            dress = new Sprite();
                            dress.init(new int[]{16, 6, 0, 152, 175});
                            dress.lastAnim = 12;
                            dress.active = true;
                            dress.zOrder = 1400;
                            activeSlots[13] = dress;
                            break;
                        case 1:
                            dress = new Sprite();
                            dress.init(new int[]{16, 7, 0, 152, 175});
                            dress.lastAnim = 12;
                            dress.active = true;
                            dress.zOrder = 1300;
                            activeSlots[13] = dress;
                            break;
                        case 2:
                            dress = new Sprite();
                            dress.init(new int[]{16, 8, 0, 152, 175});
                            dress.lastAnim = 12;
                            dress.active = true;
                            dress.zOrder = 1500;
                            activeSlots[13] = dress;
                            break;
                        }
                        break;
                    // iType 2 chooses the slot 15 sprite. Sub-choices 0, 1 and 6 (first values 9,
                    // 10 and 12) may hide slot 14 and take their second value from slot 14's
                    // current animation.
                    case 2:
                        // Re-shows slot 14 first, so that picking a slot 15 item that does not
                        // hide it brings slot 14 back. This needs slot 14 to hold a sprite. A
                        // negative currentAnim leaves the flag unchanged.
                        if (activeSlots[14].currentAnim >= 0) {
                            activeSlots[14].active = true;
                        }

                        switch (categorySubID) {
                        case 0:
                            dress = new Sprite();

                            // Example: slot 14 with currentAnim 3 gives idx 1 and hides slot 14,
                            // so slot 15 is built from {9, 1, 0, 152, 191}. For any currentAnim
                            // other than 0 or 3, idx stays 0 and slot 14 keeps the flag set above.
                            if (activeSlots[14].currentAnim == 0) {
                                idx = 2;
                                activeSlots[14].active = false;
                            } else if (activeSlots[14].currentAnim == 3) {
                                idx = 1;
                                activeSlots[14].active = false;
                            }

                            dress.init(new int[]{9, idx, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.zOrder = 500;
                            // Only the iType 0 branch copies slot 15 into the dress children; this
                            // assignment and the others in iType 2 change activeSlots alone.
                            activeSlots[15] = dress;
                            break;
                        case 1:
                            dress = new Sprite();

                            // Same pattern as sub-choice 0, with the mapping reversed: currentAnim
                            // 0 gives 1 and currentAnim 3 gives 2.
                            if (activeSlots[14].currentAnim == 0) {
                                idx = 1;
                                activeSlots[14].active = false;
                            } else if (activeSlots[14].currentAnim == 3) {
                                idx = 2;
                                activeSlots[14].active = false;
                            }

                            dress.init(new int[]{10, idx, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.zOrder = 660;
                            activeSlots[15] = dress;
                            break;
                        // Sub-choices 2 to 5 (first value 11) and 7 (first value 13) never hide
                        // slot 14, so it keeps the state set by the check at the start of iType 2.
                        case 2:
                            dress = new Sprite();
                            dress.init(new int[]{11, 0, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.zOrder = 760;
                            activeSlots[15] = dress;
                            break;
                        case 3:
                            dress = new Sprite();
                            dress.init(new int[]{11, 1, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.zOrder = 530;
                            activeSlots[15] = dress;
                            break;
                        case 4:
                            dress = new Sprite();
                            dress.init(new int[]{11, 2, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.zOrder = 300;
                            activeSlots[15] = dress;
                            break;
                        case 5:
                            dress = new Sprite();
                            dress.init(new int[]{11, 3, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.zOrder = 360;
                            activeSlots[15] = dress;
                            break;
                        case 6:
                            dress = new Sprite();

                            // First value 12: currentAnim 0 gives 2 and currentAnim 3 gives 3.
                            // Both cases hide slot 14.
                            if (activeSlots[14].currentAnim == 0) {
                                idx = 2;
                                activeSlots[14].active = false;
                            } else if (activeSlots[14].currentAnim == 3) {
                                idx = 3;
                                activeSlots[14].active = false;
                            }

                            dress.init(new int[]{12, idx, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.zOrder = 490;
                            activeSlots[15] = dress;
                            break;
                        case 7:
                            dress = new Sprite();
                            dress.init(new int[]{13, 0, 0, 152, 191});
                            dress.lastAnim = 13;
                            dress.active = true;
                            dress.zOrder = 650;
                            activeSlots[15] = dress;
                        }
                    }

                break;
            // Category 1 maps iType 0 to slot 0, iType 1 to slot 4, iType 2 to slot 5 and iType 3
            // to slot 6, with lastAnim 21 to 24. Each sub-choice replaces only that one slot and
            // reads nothing back.
            case 1:
                switch (iType) {
                case 0:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{40, 0, 0, 150, 245});
                        dress.lastAnim = 21;
                        dress.active = true;
                        dress.zOrder = 980;
                        activeSlots[0] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{33, 0, 0, 150, 245});
                        dress.lastAnim = 21;
                        dress.active = true;
                        dress.zOrder = 1200;
                        activeSlots[0] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{40, 1, 0, 150, 245});
                        dress.lastAnim = 21;
                        dress.active = true;
                        dress.zOrder = 1600;
                        activeSlots[0] = dress;
                        break;
                    case 3:
                        dress = new Sprite();
                        dress.init(new int[]{36, 0, 0, 150, 245});
                        dress.lastAnim = 21;
                        dress.active = true;
                        dress.zOrder = 1550;
                        activeSlots[0] = dress;
                        break;
                    }
                    break;
                // Slot 4 is one of the slots the closing slot 6 check can hide, so a sprite placed
                // here can end the call inactive.
                case 1:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{39, 0, 0, 150, 245});
                        dress.lastAnim = 22;
                        dress.active = true;
                        dress.zOrder = 890;
                        activeSlots[4] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{33, 1, 0, 150, 245});
                        dress.lastAnim = 22;
                        dress.active = true;
                        dress.zOrder = 960;
                        activeSlots[4] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{32, 0, 0, 150, 245});
                        dress.lastAnim = 22;
                        dress.active = true;
                        dress.zOrder = 1100;
                        activeSlots[4] = dress;
                        break;
                    case 3:
                        dress = new Sprite();
                        dress.init(new int[]{32, 1, 0, 150, 245});
                        dress.lastAnim = 22;
                        dress.active = true;
                        dress.zOrder = 1780;
                        activeSlots[4] = dress;
                        break;
                    }
                    break;
                // Slot 5 is also subject to the closing slot 6 check.
                case 2:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{36, 1, 0, 150, 245});
                        dress.lastAnim = 23;
                        dress.active = true;
                        dress.zOrder = 2300;
                        activeSlots[5] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{32, 2, 0, 150, 245});
                        dress.lastAnim = 23;
                        dress.active = true;
                        dress.zOrder = 2400;
                        activeSlots[5] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{32, 3, 0, 150, 245});
                        dress.lastAnim = 23;
                        dress.active = true;
                        dress.zOrder = 2700;
                        activeSlots[5] = dress;
                        break;
                    }
                    break;
                // Slot 6 is the slot the closing check reads, so choices here decide whether slots
                // 2 to 5 are hidden at the end of this and later calls.
                case 3:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{40, 2, 0, 150, 245});
                        dress.lastAnim = 24;
                        dress.active = true;
                        // The zOrder values in this branch, 4460 to 4720, are the largest set
                        // anywhere in this method.
                        dress.zOrder = 4560;
                        activeSlots[6] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{39, 1, 0, 150, 245});
                        dress.lastAnim = 24;
                        dress.active = true;
                        dress.zOrder = 4720;
                        activeSlots[6] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{33, 2, 0, 150, 245});
                        dress.lastAnim = 24;
                        dress.active = true;
                        dress.zOrder = 4460;
                        activeSlots[6] = dress;
                        break;
                    }
                    break;
                }
                break;
            // Category 2 uses if/else on iType instead of a switch. iType 0 writes slot 11, iType
            // 1 writes slot 12, and any other iType writes nothing. Every item here has first init
            // value 8, with second values 3 to 9.
            case 2:
                if (iType == 0) {
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{8, 3, 0, 150, 245});
                        dress.lastAnim = 31;
                        dress.active = true;
                        dress.zOrder = 560;
                        activeSlots[11] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{8, 4, 0, 150, 245});
                        dress.lastAnim = 31;
                        dress.active = true;
                        dress.zOrder = 820;
                        activeSlots[11] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{8, 5, 0, 150, 245});
                        dress.lastAnim = 31;
                        dress.active = true;
                        dress.zOrder = 1100;
                        activeSlots[11] = dress;
                        break;
                    case 3:
                        dress = new Sprite();
                        dress.init(new int[]{8, 6, 0, 150, 245});
                        dress.lastAnim = 31;
                        dress.active = true;
                        dress.zOrder = 1200;
                        activeSlots[11] = dress;
                        break;
                    case 4:
                        dress = new Sprite();
                        dress.init(new int[]{8, 7, 0, 150, 245});
                        dress.lastAnim = 32;
                        dress.active = true;
                        dress.zOrder = 600;
                        activeSlots[11] = dress;
                        break;
                    }
                } else if (iType == 1) {
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{8, 8, 0, 150, 245});
                        dress.lastAnim = 32;
                        dress.active = true;
                        dress.zOrder = 800;
                        activeSlots[12] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{8, 9, 0, 150, 245});
                        dress.lastAnim = 32;
                        dress.active = true;
                        dress.zOrder = 900;
                        activeSlots[12] = dress;
                    }
                }
                break;
            // Category 3 maps iType 0 to slot 2, iType 1 to slot 3 and iType 2 to slot 1. Slots 2
            // and 3 can be hidden again by the closing slot 6 check right after they are set.
            case 3:
                switch (iType) {
                case 0:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{31, 0, 0, 150, 245});
                        dress.lastAnim = 41;
                        dress.active = true;
                        dress.zOrder = 1200;
                        activeSlots[2] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{41, 0, 0, 150, 245});
                        dress.lastAnim = 41;
                        dress.active = true;
                        dress.zOrder = 930;
                        activeSlots[2] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{38, 0, 0, 150, 245});
                        dress.lastAnim = 41;
                        dress.active = true;
                        dress.zOrder = 1100;
                        activeSlots[2] = dress;
                        break;
                    case 3:
                        dress = new Sprite();
                        dress.init(new int[]{34, 0, 0, 150, 245});
                        dress.lastAnim = 41;
                        dress.active = true;
                        dress.zOrder = 990;
                        activeSlots[2] = dress;
                    }
                    break;
                case 1:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{35, 0, 0, 150, 245});
                        dress.lastAnim = 42;
                        dress.active = true;
                        dress.zOrder = 1240;
                        activeSlots[3] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{40, 3, 0, 150, 245});
                        dress.lastAnim = 42;
                        dress.active = true;
                        dress.zOrder = 1760;
                        activeSlots[3] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{39, 2, 0, 150, 245});
                        dress.lastAnim = 42;
                        dress.active = true;
                        dress.zOrder = 1380;
                        activeSlots[3] = dress;
                        break;
                    case 3:
                        dress = new Sprite();
                        dress.init(new int[]{33, 3, 0, 150, 245});
                        dress.lastAnim = 42;
                        dress.active = true;
                        dress.zOrder = 1860;
                        activeSlots[3] = dress;
                    }
                    break;
                // Slot 1 is not among the slots the closing check hides, so its new sprite stays
                // active.
                case 2:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{37, 2, 0, 150, 245});
                        dress.lastAnim = 43;
                        dress.active = true;
                        dress.zOrder = 1300;
                        activeSlots[1] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{37, 3, 0, 150, 245});
                        dress.lastAnim = 43;
                        dress.active = true;
                        dress.zOrder = 1400;
                        activeSlots[1] = dress;
                        break;
                    }
                    break;
                }
                break;
            // Category 4 maps iType 0 to slot 8, iType 1 to slot 10 and iType 2 to slot 9. Its
            // slot 8 items reuse first init value 8 with second values 0 to 2.
            case 4:
                switch (iType) {
                case 0:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{8, 0, 0, 150, 245});
                        dress.lastAnim = 51;
                        dress.active = true;
                        dress.zOrder = 800;
                        activeSlots[8] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{8, 1, 0, 150, 245});
                        dress.lastAnim = 51;
                        dress.active = true;
                        dress.zOrder = 680;
                        activeSlots[8] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{8, 2, 0, 150, 245});
                        dress.lastAnim = 51;
                        dress.active = true;
                        dress.zOrder = 780;
                        activeSlots[8] = dress;
                    }
                    break;
                case 1:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        dress.init(new int[]{4, 0, 0, 150, 245});
                        dress.lastAnim = 52;
                        dress.active = true;
                        dress.zOrder = 900;
                        activeSlots[10] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        // Sub-choices 1 and 2 for slot 10 pass 261 as the last init value, where
                        // sub-choices 0 and 3 pass 245.
                        dress.init(new int[]{4, 1, 0, 150, 261});
                        dress.lastAnim = 52;
                        dress.active = true;
                        dress.zOrder = 780;
                        activeSlots[10] = dress;
                        break;
                    case 2:
                        dress = new Sprite();
                        dress.init(new int[]{4, 2, 0, 150, 261});
                        dress.lastAnim = 52;
                        dress.active = true;
                        dress.zOrder = 880;
                        activeSlots[10] = dress;
                        break;
                    case 3:
                        dress = new Sprite();
                        dress.init(new int[]{4, 3, 0, 150, 245});
                        dress.lastAnim = 52;
                        dress.active = true;
                        dress.zOrder = 600;
                        activeSlots[10] = dress;
                    }
                    break;
                case 2:
                    switch (categorySubID) {
                    case 0:
                        dress = new Sprite();
                        // The slot 9 items pass 240 as the last init value, unlike the 245 used by
                        // the other slots in this category.
                        dress.init(new int[]{37, 0, 0, 150, 240});
                        dress.lastAnim = 53;
                        dress.active = true;
                        dress.zOrder = 500;
                        activeSlots[9] = dress;
                        break;
                    case 1:
                        dress = new Sprite();
                        dress.init(new int[]{37, 1, 0, 150, 240});
                        dress.lastAnim = 53;
                        dress.active = true;
                        dress.zOrder = 720;
                        activeSlots[9] = dress;
                    }
                }
        }

        // Runs after every call, whichever branch ran or if none matched. While slot 6 holds a
        // sprite with seqId above 0, slots 4, 5, 2 and 3 are hidden, including one placed by this
        // same call. Slot 6 must hold a sprite, and so must the dress entry at currentIndex and
        // its child 6, since both are read here.
        if (activeSlots[6].seqId > 0) {
            System.out.println(dresses[currentIndex].children[6].seqId);
            // Nothing in this method sets these slots active again. A later choice for one of them
            // creates a new active sprite, which this check hides again as long as slot 6
            // qualifies.
            activeSlots[4].active = false;
            activeSlots[5].active = false;
            activeSlots[2].active = false;
            activeSlots[3].active = false;
        }
    }
}
