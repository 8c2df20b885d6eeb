/*
 * Runs one in-game scene: per-frame object behaviour, the pause menu, high-score insertion and the
 * status bar. updateSprites walks every sprite group in cells2 and picks behaviour from each
 * sprite's seqId, its startFrame and the global gameState (0 or 1). Sprites move and animate, and
 * touching the player raises static flags that other code reads: choiceMade/choiceIndex,
 * actorDefeated, flagA/chosenSlot, or actionBusy/actionType/frameCounter2. drawOptionsMenu both
 * draws the six-row pause menu and consumes ByteReader.pressedKeys, so it has to run once per
 * frame while paused; it leaves the scene through nextState, drawing, menuReturned or
 * GameMenuScreen.screenState. insertScore ranks the current money in the eight-entry
 * GameMenuScreen table, and many fields are static, so they are shared by every instance.
 */
package dream;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene {
    public boolean paused = false;
    private boolean exitRequested = false;
    private boolean restartRequested = false;
    public boolean drawing = false;
    public boolean menuReturned = false;
    private byte nextState = 0;
    /**
     * Chooses the extra drawing in drawStatusBar: 0 calls drawRunStage, 1 calls drawStars, and -1
     * (the start value) or any other value draws neither.
     */
    private int pendingKind = -1;
    private static final byte FRAME_DELAY = 5;
    private static final byte SCROLL_SPEED = 25;
    /**
     * One inner array of sprites per group; updateSprites expects every inner array to be non-null
     * and every element to be a Sprite, and skips only those whose active flag is false.
     */
    private static Sprite[][] cells2 = new Sprite[groupTable.length][];
    public static byte gameState;
    public static int score;
    public static Image[] images;
    private static Image backgroundImage;
    private static long money;
    private static short frameCounter2;
    private static boolean actionBusy;
    private static short actionType;
    private static boolean flagA;
    private static boolean dialogVisible;
    /**
     * Six contact slots, chosen through chosenSlot: 0 and 1 belong to kind-49 sprites in state 0,
     * 2 and 3 to the kind-0 table sprite, and 4 and 5 to kind-49 sprites in state 1.
     */
    private boolean[] slotFree = {true, true, true, true, true, true};
    private int frameTimer = 0;
    /**
     * Scene progress counter; updateSprites moves it from 0 to 1 on the first table contact and to
     * 2 after a kind-2 sprite is released, and tests values such as 4.
     */
    private int stage = -2;
    private static boolean actorDefeated;
    private boolean hasNew = false;
    private static int itemCount;
    private static boolean choiceMade;
    private static int choiceIndex;
    private boolean resumeRequested = false;
    private boolean confirmPending = false;
    private boolean pauseFlag = false;
    /**
     * Alternates the two outcomes of a slot contact: when a roll selects the slot branch this is
     * cleared, so the next contact goes to the action branch, which sets it again.
     */
    private boolean directionFlag = true;
    private boolean busy2 = false;
    private boolean bonusLocked = false;
    private byte menuIndex = 0;
    public char[] initials = new char[3];
    public byte cursor = 0;
    public byte blinkTick = 0;
    public static byte difficulty2;
    private Sprite player = null;
    private Sprite[] dresses = new Sprite[11];
    /**
     * Per-slot value read alongside slotFree; an entry of -1 on a slot that is no longer free
     * marks it finished, and finished slots get a fixed frameCounter2 instead of a random one.
     */
    private short[] levelStep = {6, 9, 12, 15, 18, 21};
    private static int chosenSlot;
    Sprite animator = new Sprite();
    /**
     * Dialog panel geometry; 107, 60 and 0 are the resting values that every menu exit restores,
     * while drawOptionsMenu widens the panel to 63, 38, 104 before drawing it.
     */
    int panelX = 107;
    int panelY = 60;
    int panelWidth = 0;
    private static int animFrame;
    public static byte[][] backgroundRows;
    /**
     * Last kind-51 or kind-53 sprite the player touched in gameState 1; it is set together with
     * hasNew.
     */
    private Sprite heldSprite;

    /**
     * Runs one logic step for every active sprite; the breaks inside the inner switches only leave
     * the seqId switch, so the loop always goes on to the next sprite, and at most one collision
     * branch fires per sprite per call.
     */
    private void updateSprites() {
        for (int group = 0; group < cells2.length; group++) {
            int length = cells2[group].length;
            for (int j = 0; j < length; j++) {
                Sprite sprite = cells2[group][j];
                if (sprite.active) {
                    switch (sprite.seqId) {
                        case 0:
                            if (gameState == 0) {
                                // Kind-0 sprites in state 0 react to contact only; startFrame 4
                                // and 0 set choiceIndex 4 and 2, startFrame 5 sets actorDefeated,
                                // and startFrame 8 is the table handled below.
                                if (sprite.startFrame == 4 && this.player.collidesWith(sprite)) {
                                    choiceMade = true;
                                    choiceIndex = 4;
                                    break;
                                } else if (sprite.startFrame == 0 && this.player.collidesWith(sprite)) {
                                    choiceMade = true;
                                    choiceIndex = 2;
                                    break;
                                } else if (sprite.startFrame == 5 && this.player.collidesWith(sprite)) {
                                    actorDefeated = true;
                                    break;
                                } else if (sprite.startFrame == 8 && this.player.collidesWith(sprite)) {
                                    System.out.println("table");
                                    // On the first table contact in stage 0, the dialog opens only
                                    // when itemCount is exactly 1, but the stage always moves on
                                    // to 1.
                                    if (this.stage == 0) {
                                        if (itemCount == 1) {
                                            dialogVisible = true;
                                        }
                                        this.stage++;
                                        break;
                                    } else if (this.stage != 0) {
                                        // Later contacts roll a random number; a roll of 0 or 1
                                        // while directionFlag is set claims a slot, and any other
                                        // case falls through to start an action.
                                        int roll = ByteReader.randomInt(0, 2);
                                        if ((roll == 1 || roll == 0) && this.directionFlag) {
                                            this.directionFlag = false;
                                            System.out.println("in");
                                            // The player's side of the table picks the slot, 2
                                            // when posX is over 80 and 3 otherwise; the slot is
                                            // claimed only if it is still free, its levelStep is
                                            // not -1 and no action is running.
                                            if (this.player.posX > 80) {
                                                if (this.slotFree[2] && this.levelStep[2] != -1 && !actionBusy) {
                                                    System.out.println("left");
                                                    chosenSlot = 2;
                                                    flagA = true;
                                                }
                                            } else if (this.slotFree[3] && this.levelStep[3] != -1 && !actionBusy) {
                                                System.out.println("right");
                                                chosenSlot = 3;
                                                flagA = true;
                                            }
                                            break;
                                        }
                                        // Starts action type 4. frameCounter2 becomes 4 when the
                                        // side's slot is finished, a random value when the slot is
                                        // free, and keeps its previous value otherwise.
                                        if (!actionBusy) {
                                            this.directionFlag = true;
                                            actionBusy = true;
                                            actionType = (short) 4;
                                            if (this.player.posX > 80) {
                                                if (this.levelStep[2] == -1 && !this.slotFree[2]) {
                                                    frameCounter2 = (short) 4;
                                                }
                                                if (this.slotFree[2]) {
                                                    frameCounter2 = (short) ByteReader.randomInt(0, 3);
                                                }
                                            } else {
                                                if (this.levelStep[3] == -1 && !this.slotFree[3]) {
                                                    frameCounter2 = (short) 4;
                                                }
                                                if (this.slotFree[3]) {
                                                    frameCounter2 = (short) ByteReader.randomInt(0, 3);
                                                }
                                            }
                                            this.player.posY += 5;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (gameState == 0) {
                                // startFrame 16 animates on every step and loops back to frame 0
                                // after its last frame; touching it selects choiceIndex 3, while
                                // startFrame 20 and 18 select 1 and 0 without animating.
                                if (sprite.startFrame == 16) {
                                    sprite.update();
                                    if (sprite.isLastFrame()) {
                                        sprite.setFrameIndex(0);
                                    }
                                    if (this.player.collidesWith(sprite)) {
                                        choiceMade = true;
                                        choiceIndex = 3;
                                        break;
                                    }
                                } else if (sprite.startFrame == 20 && this.player.collidesWith(sprite)) {
                                    choiceMade = true;
                                    choiceIndex = 1;
                                    break;
                                } else if (sprite.startFrame == 18 && this.player.collidesWith(sprite)) {
                                    choiceMade = true;
                                    choiceIndex = 0;
                                    break;
                                }
                            }
                            break;
                        case 2:
                            // startFrame 0, 1 and 7 share one state machine. In state 0 the sprite
                            // shows its startFrame animation, and contact sends animation 0 to
                            // state 1. State 1 plays animation 2 once, state 2 holds animation 1
                            // while the player stays on it, and state 3 resets to animation 0 and
                            // returns to state 0.
                            switch (sprite.startFrame) {
                                case 0:
                                case 1:
                                case 7:
                                    switch (sprite.state) {
                                        case 0:
                                            sprite.setAnimation(sprite.startFrame);
                                            if (this.player.collidesWith(sprite)) {
                                                if (sprite.currentAnim == 0) {
                                                    sprite.state = 1;
                                                }
                                                // Touching the animation-7 sprite either starts
                                                // action type 7 or, when the conditions fail, sends
                                                // it to state 4, which later switches the scene to
                                                // gameState 1.
                                                if (sprite.currentAnim == 7) {
                                                    // dresses[0] is read only when stage is 4 or more,
                                                    // because the || short-circuits for earlier stages.
                                                    if (!this.bonusLocked && (this.stage < 4 || !this.dresses[0].active) && itemCount <= 1) {
                                                        if (!actionBusy) {
                                                            actionBusy = true;
                                                            actionType = 7;
                                                            frameCounter2 = (short) ByteReader.randomInt(0, 1);
                                                        }
                                                    } else {
                                                        sprite.state = 4;
                                                    }
                                                    break;
                                                }
                                            }
                                            break;
                                        case 1:
                                            sprite.setAnimation(2);
                                            if (sprite.isLastFrame()) {
                                                sprite.state = 2;
                                                break;
                                            }
                                            break;
                                        case 2:
                                            if (this.player.collidesWith(sprite)) {
                                                sprite.setAnimation(1);
                                                break;
                                            } else {
                                                sprite.state = 3;
                                                break;
                                            }
                                        case 3:
                                            sprite.setAnimation(0);
                                            // Releasing the sprite in stage 0 or 1 opens the
                                            // dialog, jumps to stage 2 and restarts frameTimer; in
                                            // stage 4 it opens the dialog only when the sprite's
                                            // posX is under 120.
                                            if (this.stage == 1 || this.stage == 0) {
                                                dialogVisible = true;
                                                this.stage = 2;
                                                this.frameTimer = 0;
                                            } else if (sprite.posX < 120 && this.stage == 4) {
                                                dialogVisible = true;
                                                this.stage = 4;
                                            }
                                            sprite.state = 0;
                                            break;
                                        case 4:
                                            // State 4 plays animation 8 to its end, then clears
                                            // actionBusy, moves the global gameState to 1 and
                                            // requests nextState 5; state 5 then holds animation
                                            // 7.
                                            sprite.setAnimation(8);
                                            if (sprite.isLastFrame()) {
                                                sprite.state = 5;
                                                actionBusy = false;
                                                gameState = 1;
                                                System.out.println(this.stage);
                                                this.nextState = (byte) 5;
                                                break;
                                            }
                                            break;
                                        case 5:
                                            sprite.setAnimation(7);
                                            break;
                                        default:
                                            break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        // Kind 44 is enabled and animated only while the player touches it; each
                        // time an animation ends, the next one starts, cycling 0 to 3. For
                        // example, animation 3 ends, currentAnim becomes 4, and it wraps to 0.
                        case 44:
                            if (this.player.collidesWith(sprite)) {
                                sprite.enabled = true;
                                sprite.update();
                                if (sprite.isLastFrame()) {
                                    sprite.currentAnim++;
                                    sprite.setFrameIndex(0);
                                }
                                if (sprite.currentAnim > 3) {
                                    sprite.currentAnim = 0;
                                }
                                break;
                            }
                            sprite.enabled = false;
                            break;
                        case 49:
                            if (gameState == 0) {
                                // Sprites with pendingAnim 2 patrol between x 20 and 200 at 3
                                // pixels a step, while all others are handed to wanderSprite once
                                // they pass the on-screen test.
                                if (sprite.pendingAnim != 2) {
                                    // off-screen sprites (other than kinds 9 and 23) are skipped entirely
                                    if (!sprite.active || (sprite.posX - TileMap.cameraX < -16 || sprite.posX - TileMap.cameraX > 256) && sprite.startFrame != 9 && sprite.startFrame != 23) {
                                        break;
                                    }
                                    wanderSprite(sprite);
                                } else {
                                    if (sprite.posX > 200) {
                                        sprite.hitPadX = -3;
                                        sprite.hitPadY = 0;
                                        sprite.layer = 2;
                                    }
                                    if (sprite.posX < 20) {
                                        sprite.hitPadX = 2;
                                        sprite.hitPadY = 0;
                                        sprite.layer = 3;
                                    }
                                    // layer picks the walking animation: 0 and 1 map to animations
                                    // 0 and 1, layer 2 (moving left) to animation 3, and layer 3
                                    // (moving right) to animation 2.
                                    switch (sprite.layer) {
                                        case 0:
                                            sprite.setAnimation(0);
                                            break;
                                        case 1:
                                            sprite.setAnimation(1);
                                            break;
                                        case 2:
                                            sprite.setAnimation(3);
                                            break;
                                        case 3:
                                            sprite.setAnimation(2);
                                            break;
                                    }
                                    sprite.move(sprite.hitPadX, sprite.hitPadY);
                                }
                                // Contact is handled only while no slot is pending and no action
                                // is running. Wandering sprites use slot 0 and patrolling ones
                                // slot 1, with action type 0 and a fixed frameCounter2 of 3 for a
                                // finished slot.
                                if (this.player.collidesWith(sprite) && !flagA && !actionBusy) {
                                    int roll = ByteReader.randomInt(0, 2);
                                    if ((roll == 1 || roll == 0) && this.directionFlag) {
                                        this.directionFlag = false;
                                        if (sprite.pendingAnim != 2) {
                                            if (this.slotFree[0] && this.levelStep[0] != -1 && !actionBusy) {
                                                chosenSlot = 0;
                                                flagA = true;
                                            }
                                        } else if (this.slotFree[1] && this.levelStep[1] != -1 && !actionBusy) {
                                            chosenSlot = 1;
                                            flagA = true;
                                        }
                                        break;
                                    }
                                    if (!actionBusy) {
                                        this.directionFlag = true;
                                        actionBusy = true;
                                        actionType = 0;
                                        if (sprite.pendingAnim != 2) {
                                            if (this.levelStep[0] == -1 && !this.slotFree[0]) {
                                                frameCounter2 = (short) 3;
                                            }
                                            if (this.slotFree[0]) {
                                                frameCounter2 = (short) ByteReader.randomInt(0, 2);
                                                break;
                                            }
                                        } else {
                                            if (this.levelStep[1] == -1 && !this.slotFree[1]) {
                                                frameCounter2 = (short) 3;
                                            }
                                            if (this.slotFree[1]) {
                                                frameCounter2 = (short) ByteReader.randomInt(0, 2);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else if (gameState == 1) {
                                // In gameState 1, pendingAnim 1 patrols x 300 to 500 at 2 pixels a
                                // step and pendingAnim 2 patrols x 30 to 280 at 3; other values
                                // keep their current hitPad velocity.
                                if (sprite.pendingAnim == 1) {
                                    if (sprite.posX > 500) {
                                        sprite.hitPadX = -2;
                                        sprite.hitPadY = 0;
                                        sprite.layer = 2;
                                    }
                                    if (sprite.posX < 300) {
                                        sprite.hitPadX = 2;
                                        sprite.hitPadY = 0;
                                        sprite.layer = 3;
                                    }
                                } else if (sprite.pendingAnim == 2) {
                                    if (sprite.posX > 280) {
                                        sprite.hitPadX = -3;
                                        sprite.hitPadY = 0;
                                        sprite.layer = 2;
                                    }
                                    if (sprite.posX < 30) {
                                        sprite.hitPadX = 3;
                                        sprite.hitPadY = 0;
                                        sprite.layer = 3;
                                    }
                                }
                                switch (sprite.layer) {
                                    case 0:
                                        sprite.setAnimation(0);
                                        break;
                                    case 1:
                                        sprite.setAnimation(1);
                                        break;
                                    case 2:
                                        sprite.setAnimation(3);
                                        break;
                                    case 3:
                                        sprite.setAnimation(2);
                                        break;
                                }
                                sprite.move(sprite.hitPadX, sprite.hitPadY);
                                // Same contact scheme as state 0, but pendingAnim 2 uses slot 4
                                // and the others slot 5, with action type 6 and a fixed
                                // frameCounter2 of 4 for a finished slot.
                                if (this.player.collidesWith(sprite) && !flagA && !actionBusy) {
                                    int roll = ByteReader.randomInt(0, 2);
                                    if ((roll == 1 || roll == 0) && this.directionFlag) {
                                        this.directionFlag = false;
                                        if (sprite.pendingAnim != 2) {
                                            if (this.slotFree[5] && this.levelStep[5] != -1 && !actionBusy) {
                                                chosenSlot = 5;
                                                flagA = true;
                                            }
                                        } else if (this.slotFree[4] && this.levelStep[4] != -1 && !actionBusy) {
                                            chosenSlot = 4;
                                            flagA = true;
                                        }
                                        break;
                                    }
                                    if (!actionBusy) {
                                        this.directionFlag = true;
                                        actionBusy = true;
                                        actionType = 6;
                                        if (sprite.pendingAnim != 2) {
                                            if (this.levelStep[5] == -1 && !this.slotFree[5]) {
                                                frameCounter2 = (short) 4;
                                            }
                                            if (this.slotFree[5]) {
                                                frameCounter2 = (short) ByteReader.randomInt(0, 3);
                                                break;
                                            }
                                        } else {
                                            if (this.levelStep[4] == -1 && !this.slotFree[4]) {
                                                frameCounter2 = (short) 4;
                                            }
                                            if (this.slotFree[4]) {
                                                frameCounter2 = (short) ByteReader.randomInt(0, 3);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 51:
                            if (gameState == 0) {
                                // In state 0, kind 51 patrols vertically between y 300 and 440. At
                                // each edge it rolls once per step, and a roll of 1 turns it
                                // around at 2 pixels a step (layer 1 up, layer 0 down); otherwise
                                // it stops and rolls again on the next step, so it waits a random
                                // number of steps.
                                if (sprite.posY > 440) {
                                    if (ByteReader.randomInt(0, 8) == 1) {
                                        sprite.hitPadY = -2;
                                        sprite.hitPadX = 0;
                                        sprite.layer = 1;
                                    } else {
                                        sprite.hitPadY = 0;
                                        sprite.hitPadX = 0;
                                        sprite.setAnimation(5);
                                    }
                                }
                                if (sprite.posY < 300) {
                                    if (ByteReader.randomInt(0, 8) == 1) {
                                        sprite.hitPadY = 2;
                                        sprite.hitPadX = 0;
                                        sprite.layer = 0;
                                    } else {
                                        sprite.hitPadY = 0;
                                        sprite.hitPadX = 0;
                                        sprite.setAnimation(4);
                                    }
                                }
                                // Touching it in state 0 starts action type 2 with a random
                                // frameCounter2.
                                if (this.player.collidesWith(sprite) && !actionBusy) {
                                    actionBusy = true;
                                    actionType = 2;
                                    frameCounter2 = (short) ByteReader.randomInt(0, 3);
                                }
                            } else if (gameState == 1) {
                                // In state 1 it patrols x 88 to 600, turning left at 4 and right
                                // at 3 pixels a step.
                                if (sprite.posX > 600) {
                                    sprite.hitPadX = -4;
                                    sprite.hitPadY = 0;
                                    sprite.layer = 2;
                                }
                                if (sprite.posX < 88) {
                                    sprite.hitPadX = 3;
                                    sprite.hitPadY = 0;
                                    sprite.layer = 3;
                                }
                                // This contact does not set actionBusy, so it repeats on every
                                // step the player overlaps the sprite and overwrites actionType
                                // and frameCounter2 each time.
                                if (this.player.collidesWith(sprite)) {
                                    this.hasNew = true;
                                    this.heldSprite = sprite;
                                    actionType = 4;
                                    frameCounter2 = (short) 0;
                                }
                            }
                            // The animation is picked from layer after any turn above, and the
                            // sprite then moves by its hitPad velocity, so a stopped sprite with
                            // zero velocity stays in place.
                            switch (sprite.layer) {
                                case 0:
                                    sprite.setAnimation(0);
                                    break;
                                case 1:
                                    sprite.setAnimation(1);
                                    break;
                                case 2:
                                    sprite.setAnimation(3);
                                    break;
                                case 3:
                                    sprite.setAnimation(2);
                                    break;
                            }
                            sprite.move(sprite.hitPadX, sprite.hitPadY);
                            break;
                        case 52:
                            // Kind 52 acts only in gameState 1: it patrols x 88 to 600 and, on
                            // contact, starts action type 3 when its posY is over 120. Otherwise
                            // it starts type 5, with frameCounter2 0 left of x 300 and 1 from
                            // there on.
                            if (gameState == 1) {
                                if (sprite.posX > 600) {
                                    sprite.hitPadX = -3;
                                    sprite.hitPadY = 0;
                                    sprite.layer = 2;
                                }
                                if (sprite.posX < 88) {
                                    sprite.hitPadX = 2;
                                    sprite.hitPadY = 0;
                                    sprite.layer = 3;
                                }
                                switch (sprite.layer) {
                                    case 0:
                                        sprite.setAnimation(0);
                                        break;
                                    case 1:
                                        sprite.setAnimation(1);
                                        break;
                                    case 2:
                                        sprite.setAnimation(3);
                                        break;
                                    case 3:
                                        sprite.setAnimation(2);
                                        break;
                                }
                                sprite.move(sprite.hitPadX, sprite.hitPadY);
                                if (this.player.collidesWith(sprite) && !actionBusy) {
                                    if (sprite.posY > 120) {
                                        actionBusy = true;
                                        actionType = 3;
                                        frameCounter2 = (short) ByteReader.randomInt(0, 4);
                                        break;
                                    } else if (sprite.posX < 300) {
                                        actionBusy = true;
                                        actionType = 5;
                                        frameCounter2 = (short) 0;
                                        break;
                                    } else {
                                        actionBusy = true;
                                        actionType = 5;
                                        frameCounter2 = (short) 1;
                                        break;
                                    }
                                }
                            }
                            break;
                        case 53:
                            // In state 0, kind 53 patrols horizontally between x 260 and 330 at 1
                            // pixel a step, turning or waiting at each edge on a random roll as
                            // kind 51 does, and contact starts action type 1.
                            if (gameState == 0) {
                                if (sprite.posX > 330) {
                                    if (ByteReader.randomInt(0, 8) == 1) {
                                        sprite.hitPadX = -1;
                                        sprite.hitPadY = 0;
                                        sprite.layer = 2;
                                    } else {
                                        sprite.hitPadX = 0;
                                        sprite.hitPadY = 0;
                                        sprite.setAnimation(4);
                                    }
                                }
                                if (sprite.posX < 260) {
                                    if (ByteReader.randomInt(0, 8) == 1) {
                                        sprite.hitPadX = 1;
                                        sprite.hitPadY = 0;
                                        sprite.layer = 3;
                                    } else {
                                        sprite.hitPadX = 0;
                                        sprite.hitPadY = 0;
                                        sprite.setAnimation(4);
                                    }
                                }
                                if (this.player.collidesWith(sprite) && !actionBusy) {
                                    actionBusy = true;
                                    actionType = 1;
                                    frameCounter2 = (short) ByteReader.randomInt(0, 3);
                                }
                            } else if (gameState == 1) {
                                // In state 1 it patrols and reports contact exactly as kind 51
                                // does, setting hasNew and heldSprite without taking actionBusy.
                                if (sprite.posX > 600) {
                                    sprite.hitPadX = -4;
                                    sprite.hitPadY = 0;
                                    sprite.layer = 2;
                                }
                                if (sprite.posX < 88) {
                                    sprite.hitPadX = 3;
                                    sprite.hitPadY = 0;
                                    sprite.layer = 3;
                                }
                                if (this.player.collidesWith(sprite)) {
                                    this.hasNew = true;
                                    this.heldSprite = sprite;
                                    actionType = 4;
                                    frameCounter2 = (short) 0;
                                }
                            }
                            switch (sprite.layer) {
                                case 0:
                                    sprite.setAnimation(0);
                                    break;
                                case 1:
                                    sprite.setAnimation(1);
                                    break;
                                case 2:
                                    sprite.setAnimation(3);
                                    break;
                                case 3:
                                    sprite.setAnimation(2);
                                    break;
                            }
                            sprite.move(sprite.hitPadX, sprite.hitPadY);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void scrollTo(int dx, int dy) {
        // Moves only the player sprite by the given offset.
        this.player.move(dx, dy);
    }

    /**
     * Draws the six-row pause menu and applies at most one key action per call. Down and up move
     * menuIndex, which wraps within 0 to 5; confirm runs the selected row, and back resumes the
     * same way row 0 does.
     */
    private void drawOptionsMenu(Graphics graphics) {
        this.panelY = 38;
        this.panelX = 63;
        this.panelWidth = 104;
        drawDialogOpen(graphics);
        // Resets the clip to the full 240x320 screen so the menu text is not cut by a clip left
        // from earlier drawing.
        graphics.setClip(0, 0, 240, 320);
        short textX = (short) 0;
        String label = "";
        // The rows are Continue, Save progress, Help, Sound, Return to menu and Exit game, drawn
        // at y = 45 + 18 * row, from 45 to 135. Each label is centred: for example, a 48-pixel
        // label gives (240 - 48) >> 1 = 96.
        for (int row = 0; row < 6; row++) {
           switch (row) {
        case 0 :
              label = "继续";
              textX = (short) ( ( 240 - graphics.getFont().stringWidth( label ) ) >> 1 );
              break;
        case 1 :
              label = "存储进度";
              textX = (short) ( ( 240 - graphics.getFont().stringWidth( label ) ) >> 1 );
              break;
        case 2 :
              label = "帮助";
              textX = (short) ( ( 240 - graphics.getFont().stringWidth( label ) ) >> 1 );
              break;
        case 3 :
              label = "音效 ";
              // The Sound row sits 10 pixels left of centre because its on/off word is appended
              // after the width is measured.
              textX = (short) ( ( ( 240 - graphics.getFont().stringWidth( label ) ) >> 1 ) - 10 );
              break;
        case 4 :
              label = "返回菜单";
              textX = (short) ( ( 240 - graphics.getFont().stringWidth( label ) ) >> 1 );
              break;
        case 5 :
              label = "退出游戏";
              textX = (short) ( ( 240 - graphics.getFont().stringWidth( label ) ) >> 1 );
              break;
           }
           if( row == 3 ) {
              if( GameMenuScreen.soundSetting > 0 ) {
                 label = new StringBuffer().append( label ).append( " 开" ).toString();
              } else {
                 label = new StringBuffer().append( label ).append( " 关" ).toString();
              }
           }
           if( row == this.menuIndex ) {
              graphics.setColor( 15790080 );
           } else {
              graphics.setColor( 16777215 );
           }
           graphics.drawString( label, textX, 45 + row * 18, 0 );
        } // for
        graphics.setColor( 16777215 );
        // The Select and Back hints reuse textX from the last row drawn (row 5), so they are
        // placed relative to the Exit game label.
        graphics.drawString( "选择", (int) ( textX - 20), 168, 0 );
        graphics.drawString( "返回", (int) ( textX + 60 ), 168, 0 );
        // key bits: down, up, confirm, back
        if( ( ByteReader.pressedKeys & 2L ) != 0L || ( ByteReader.pressedKeys & 32768L ) != 0L ) {
           this.menuIndex++;
        } else if( ( ByteReader.pressedKeys & 1L ) != 0L || ( ByteReader.pressedKeys & 512L ) != 0L ) {
           this.menuIndex--;
        } else if( ( ByteReader.pressedKeys & 1052688L ) != 0L ) {
           switch( this.menuIndex ) {
           case 0:
              // Continue restarts track 0, saves records, closes the menu and restores the resting
              // panel geometry.
              ByteReader.playTrack( 0 );
              GameMenuScreen.saveRecords();
              this.paused = false;
              this.menuIndex = 0;
              this.panelX = 107;
              this.panelY = 60;
              this.panelWidth = 0;
              break;
           case 1:
              // Save progress stores the game and sets resumeRequested before closing the menu.
              saveState();
              this.resumeRequested = true;
              this.paused = false;
              this.menuIndex = 0;
              this.menuIndex = 0;
              this.panelX = 107;
              this.panelY = 60;
              this.panelWidth = 0;
              break;
           case 2:
              GameMenuScreen.helpScroll = 0;
              // Wraps helpText into lines for the help screen. A line ends when the text from
              // lineStart through the current character reaches 210 pixels, at a newline, or at
              // the final character. The stored line stops before that character; a width break
              // starts the next line on it, while a newline is skipped.
              int lineStart = 0;
              GameMenuScreen.helpLines = new Vector( 30, 2 );
              for( int col = 0; col < GameMenuScreen.helpText.length(); col++ ) {
                 char charAt = GameMenuScreen.helpText.charAt( col );
                 if( graphics.getFont().stringWidth( GameMenuScreen.helpText.substring( lineStart, col + 1 ) ) >= 210 || col == GameMenuScreen.helpText.length() - 1 || charAt == 10 ) {
                    GameMenuScreen.helpLines.addElement( GameMenuScreen.helpText.substring( lineStart, col ) );
                    if( charAt == 10 ) {
                       lineStart = col + 1;
                    } else {
                       lineStart = col;
                    }
                 }
              }
              this.nextState = (byte) 8;
              break;
           case 3:
              // Sound toggles between 0 and 3, and the row label reflects the new value on the
              // next call.
              if( GameMenuScreen.soundSetting > 0 ) {
                 GameMenuScreen.soundSetting = 0;
              } else {
                 GameMenuScreen.soundSetting = 3;
              }
              break;
           case 4:
              // When confirmPending is set, the run ends: music stops and the shared flags are
              // cleared. If the money earns a ranking slot, the scene moves to nextState 9;
              // otherwise records are saved and the menu screen (screenState 1) takes over.
              if( this.confirmPending ) {
                 ByteReader.stopTrack();
                 dialogVisible = false;
                 this.pauseFlag = false;
                 actionBusy = false;
                 actorDefeated = false;
                 flagA = false;
                 System.gc();
                 if( insertScore() != -1 ) {
                    this.nextState = (byte) 9;
                 } else {
                    GameMenuScreen.saveRecords();
                    this.drawing = false;
                    GameMenuScreen.screenState = (byte) 1;
                 }
              } else {
                 // Without confirmPending, the row only records the request and closes the menu.
                 this.restartRequested = true;
                 this.paused = false;
              }
              break;
           case 5:
              // Exit game with confirmPending clears the shared flags, saves records and sets
              // menuReturned while stopping drawing; otherwise it only sets exitRequested and
              // closes the menu.
              if( this.confirmPending ) {
                 ByteReader.stopTrack();
                 dialogVisible = false;
                 this.pauseFlag = false;
                 actionBusy = false;
                 actorDefeated = false;
                 flagA = false;
                 System.gc();
                 GameMenuScreen.saveRecords();
                 this.menuIndex = 0;
                 this.drawing = false;
                 this.menuReturned = true;
              } else {
                 this.exitRequested = true;
                 this.paused = false;
              }
              break;
           }
        } else if( ( ByteReader.pressedKeys & 32L ) != 0L ) {
           ByteReader.playTrack( 0 );
           GameMenuScreen.saveRecords();
           this.paused = false;
           this.menuIndex = 0;
           this.panelX = 107;
           this.panelY = 60;
           this.panelWidth = 0;
        }
        // The wrap runs after the key handling, so moving down from 5 shows 0 and moving up from 0
        // shows 5 in the same frame.
        if( this.menuIndex > 5 ) {
           this.menuIndex = 0;
        }
        if( this.menuIndex < 0 ) {
           this.menuIndex = 5;
        }
    }

    /**
     * Inserts the current money, truncated to int, into the eight-entry ranking and returns the
     * slot, also kept in difficulty2, or -1 when it does not rank. The scan stops at the first
     * score strictly lower than the value, so ties rank below older entries. For example, scores
     * 900, 500, 500, 100 and a value of 500 give slot 3.
     */
    public int insertScore() {
        int value = (int) money;
        int slot;
        for (slot = 0; slot < 8 && value <= GameMenuScreen.rankScores[slot]; slot++) {
        }
        if (slot < 8) {
            difficulty2 = (byte) slot;
            // Shifts entries slot through 6 down by one place, working upward from the bottom so
            // nothing is overwritten before it is copied; the old entry 7 drops off.
            for (int k = 6; k >= slot; k--) {
                GameMenuScreen.rankNames[k + 1] = GameMenuScreen.rankNames[k];
                GameMenuScreen.rankLevels[k + 1] = GameMenuScreen.rankLevels[k];
                GameMenuScreen.rankFlags[k + 1] = GameMenuScreen.rankFlags[k];
                GameMenuScreen.rankScores[k + 1] = GameMenuScreen.rankScores[k];
            }
            GameMenuScreen.rankNames[slot] = new String(GameMenuScreen.rankNames[slot]);
            // The new entry's flag stores gameState + 1 and its level stores score; the name is
            // left as the one already at that slot, whose first three characters seed initials for
            // editing, so that name must be at least three characters long.
            GameMenuScreen.rankFlags[slot] = (byte) (gameState + 1);
            GameMenuScreen.rankScores[slot] = value;
            GameMenuScreen.rankLevels[slot] = score;
            this.cursor = (byte) 0;
            this.initials[0] = GameMenuScreen.rankNames[slot].charAt(0);
            this.initials[1] = GameMenuScreen.rankNames[slot].charAt(1);
            this.initials[2] = GameMenuScreen.rankNames[slot].charAt(2);
        } else {
            difficulty2 = (byte) -1;
        }
        // blinkTick is reset on both paths, whether or not the money ranked.
        this.blinkTick = (byte) 0;
        return difficulty2;
    }

    /**
     * Draws the HUD: it first loads image 61 on demand, ignoring any load failure, then adds the
     * optional pendingKind layer. Finally it draws a black 16-pixel top strip with money at x 20
     * and score at x 210, plus two icons taken from image 61.
     */
    private void drawStatusBar(final Graphics graphics) {
        try {
            if (GameScene.images[61] == null) {
                GameScene.images[61] = Image.createImage("/res/61.png");
            }
        } catch (Exception ex) {
        }

        switch (this.pendingKind) {
            case 0:
                drawRunStage(graphics);
                break;

            case 1:
                drawStars(graphics);
                break;
        }

        // The clip is reset after the pendingKind drawing so the strip and numbers cover the full
        // width.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 16);
        drawNumber(20, 2, GameScene.money, graphics);
        drawNumber(210, 2, GameScene.score, graphics);

        // Both icons are built from a fresh Sprite on each call and rendered at the position their
        // init data gives.
        final Sprite leftIcon = new Sprite();
        leftIcon.init(new int[]{61, 3, 0, 10, 12});
        leftIcon.render(leftIcon.posX, leftIcon.posY);

        final Sprite rightIcon = new Sprite();
        rightIcon.init(new int[]{61, 2, 0, 195, 12});
        rightIcon.render(rightIcon.posX, rightIcon.posY);
    }

    /**
     * Clears the whole 240x320 screen to black, then draws the tile map over it.
     */
    private void drawBlankFrame(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        TileMap.draw(graphics);
    }


}
