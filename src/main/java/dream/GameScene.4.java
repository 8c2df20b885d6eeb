/*
 * Runs one frame of the game scene, drawing and updating per call, with the nextState byte
 * choosing which screen is shown. Each call draws first and then reads ByteReader.pressedKeys, so
 * a key press changes nextState and takes effect on the next call. The branches share many static
 * and instance fields. Opening a dialog sets a flag and its panel geometry, and closing it puts
 * panelX, panelY, panelWidth and panelOffset back to 110, 60, 0 and 0. Loading is spread over
 * several frames, through states 6, 4 and 5, or 36 and then 35. Screen images are set to null and
 * System.gc is called when their screen is left.
 */
package dream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields such as money, score, itemCount and coins belong to the class rather than to an
 * instance, so their values outlive any single GameScene.
 */
public class GameScene {
    private static final byte STATE_BASE = 1;
    private static final byte STATE_INIT = 5;
    private static final byte STATE_MAX = 17;
    private static final byte STATE_SELECT = 25;
    private static final byte STATE_SHOP = 27;
    /**
     * Uses the MIDP system face, plain style and small size. renderState sets this font at the
     * start of every frame before anything is drawn.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    /**
     * When set, state 1 draws only the options menu and returns early, so frameTicks is not
     * incremented on those frames.
     */
    public boolean paused;
    private boolean exitRequested;
    private boolean restartRequested;
    public boolean drawing;
    public char[] charBuffer = new char[3];
    /**
     * Chooses the branch of renderState. A value with no case draws nothing for that frame but
     * still increments frameTicks.
     */
    private byte nextState;
    /**
     * Counts the loading frames of state 6. Steps 0 and 1 call loadImages, step 2 loads the world
     * scene, flags and animation, and steps up to 31 only wait.
     */
    private short loadStep;
    private Image digitsImage;
    private Image clothesImage;
    public static byte gameState;
    /**
     * Goes up by one every 100 frames of free play. It drives the running cost, a possible random
     * event on every tenth value, and the alarm timing.
     */
    public static int score;
    public static Image[] images;
    private int blinkTimer;
    private static int count;
    private static Image backgroundImage;
    private static Image faceImage;
    private static Image bgImage;
    private static Image portraitImage;
    private static Image overlayImage;
    /**
     * Running costs lower it every score tick. A negative value opens the stage 22 dialog.
     */
    private static long money;
    private static short frameCounter2;
    private static boolean actionBusy;
    private static boolean flagA;
    private static boolean dialogVisible;
    private int frameTimer;
    /**
     * Position in the dialog script. -2 is the opening help screen and -1 waits for the 10-frame
     * cue; other values are set directly to pick a message.
     */
    private int stage = -2;
    private static boolean actorDefeated;
    private boolean hasNew;
    /**
     * Number of entries of dresses that are counted. It picks the cost tier, bounds the
     * random-event index, and only the value 1 shuts the men's shop.
     */
    private static int itemCount;
    /**
     * Six alarm slots. A slot with a nonzero offset fires when score has advanced by exactly that
     * offset since its start count in alarmStartCounts. An offset of zero turns the slot off.
     */
    private int[] alarmOffsets = {0, 0, 0, 0, 0, 0};
    private int[] alarmStartCounts = new int[6];
    private static boolean dirty2;
    private static boolean choiceMade;
    private static int choiceIndex;
    private static int currentIndex;
    private int difficulty = 1;
    private int currentSlot = -1;
    private boolean alarmTriggered;
    private static boolean active;
    private boolean confirmed;
    private boolean pending;
    private boolean resumeRequested;
    private boolean confirmPending;
    private boolean pauseFlag;
    private short currentIndex2 = -1;
    /**
     * After a purchase succeeds, each slot whose loop is false is replaced from the chosen dress's
     * children. Each looping slot is copied back into the dress instead.
     */
    public Sprite[] activeSlots = new Sprite[16];
    private boolean noAccess;
    private boolean active2 = true;
    private boolean showingTips;
    private boolean busy2;
    private boolean firstRun = true;
    private boolean flagB;
    private Sprite cursorItem;
    /**
     * One-shot guard, so the stage 21 hint can appear at most once when the area is left with
     * fewer than three items.
     */
    private boolean firstTime = true;
    /**
     * Shared by states 4 and 36. It counts the wipe frames 1 to 21 and is then set back to 0 for
     * the next wipe.
     */
    private static byte fadeStep;
    public char[] initials = new char[3];
    public byte cursor;
    public byte blinkTick;
    /**
     * Zero-based rank slot that state 9 fills in. It is shown to the player as one-based.
     */
    public static byte difficulty2;
    private Sprite player;
    private Sprite[] dresses = new Sprite[11];
    private int frameTicks;
    /**
     * Frame counter for the loading screens of states 6 and 36. A value of 0 means the screen has
     * not started yet, and that frame clears the screen to black.
     */
    public static int coins;
    public static int bonus2;
    /**
     * Arrays of text lines. helpTexts[0] holds the opening help, and helpText is indexed by
     * activity, 0 to 5.
     */
    private static final String[][] helpTexts;
    private static final String[][] helpText;
    private static int bytesCount;
    Sprite animator = new Sprite();
    private static long frameStart;
    private static boolean ended;
    private static long costEnergy;
    private static long bonusTotal;
    int bonus;
    private int drawn;
    private int category;
    private int buyStep;
    private static boolean dialogOpen;
    private static int purchaseResult;
    /**
     * Dialog panel geometry. Each dialog sets its own values while open and restores 110, 60, 0
     * and 0 on close, so the next dialog starts from the same values.
     */
    int panelX = 107;
    int panelY = 60;
    int panelWidth;
    int panelOffset;
    int frameCounter;
    int[] frameOffsets = {0, 2, 4, 6, 8, 10, 12, 14};
    int pendingAction = -1;
    int counter;
    int delay;
    int currentAction = -1;
    int energy = 10;
    int panelHeight = 59;
    long countdown = 10L;
    boolean dirty3;
    public static byte[][] backgroundRows;
    private static int nextEventId;

    /**
     * Draws and updates one frame for the current nextState. frameTicks is incremented at the end
     * of every call except for the two early returns: the options menu and the refusal at the
     * men's shop.
     */
    public void renderState(Graphics paramGraphics) {
        paramGraphics.setFont(smallFont);
        switch (nextState) {
            case 1:
                // Once a result has been decided, only the success or failure screen is drawn and
                // play stops updating.
                if (confirmed) {
                    if (pending) {
                        drawSuccessScreen(paramGraphics);
                    } else {
                        drawFailScreen(paramGraphics);
                    }
                    // Any key in mask 0x101030 confirms. If insertScore returns anything other
                    // than -1, the initials entry of state 9 follows; otherwise the records are
                    // saved and the menu screen takes over.
                    if ((ByteReader.pressedKeys & 0x101030L) != 0L) {
                        ByteReader.stopTrack();
                        System.gc();
                        if (insertScore() != -1) {
                            nextState = 9;
                            break;
                        }
                        GameMenuScreen.saveRecords();
                        drawing = false;
                        GameMenuScreen.screenState = 1;
                        break;
                    }
                    break;
                }
                drawBlankFrame(paramGraphics);
                drawSprites(paramGraphics);
                drawStatusBar(paramGraphics);
                // active2 starts true, so this runs only on the first play frame while stage is
                // still -2. It opens dialog stage 7 and starts the animator with its five values.
                if (active2 && stage == -2) {
                    active2 = false;
                    dialogVisible = true;
                    stage = 7;
                    animator.init(new int[]{52, 0, 0, 120, 185});
                    break;
                }
                if (showingTips) {
                    updateIntro(paramGraphics);
                    break;
                }
                // frameTimer is incremented before the comparison on every frame, so these are
                // one-shot cues. Frame 10 moves stage from -1 to 0, and frame 50 moves it from 2
                // to 3, each opening the dialog. frameTimer is reset only when the opening help is
                // dismissed.
                if (++frameTimer == 10 && stage == -1) {
                    dialogVisible = true;
                    stage++;
                } else if (frameTimer == 50 && stage == 2) {
                    dialogVisible = true;
                    stage++;
                }
                if (actionBusy) {
                    paintScrollText(paramGraphics);
                }
                // Opening help screen. The lines of helpTexts[0] are drawn 20 pixels apart from y
                // 120, centred on x 120 (anchor 17 is HCENTER|TOP). Confirming drops overlayImage
                // and moves stage to -1, so the 10-frame cue can follow.
                if (stage == -2) {
                    panelY = 105;
                    drawDialogOpen(paramGraphics);
                    paramGraphics.setColor(16777215);
                    paramGraphics.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 89);
                    int i = 0;
                    while (i < helpTexts[0].length) {
                        paramGraphics.drawString(helpTexts[0][i], 120, 120 + i * 20, 17);
                        i++;
                    }
                    if ((ByteReader.pressedKeys & 0x101030L) != 0L) {
                        nextState = 1;
                        overlayImage = null;
                        System.gc();
                        panelX = 110;
                        panelY = 60;
                        panelWidth = 0;
                        panelOffset = 0;
                        stage++;
                        frameTimer = 0;
                    }
                } else {
                    // The overlays are checked in a fixed priority and only the first one that is
                    // set is drawn. Free play in the final else runs only when none is set, so
                    // time, costs and alarms all stand still while any dialog is shown.
                    if (paused) {
                        drawOptionsMenu(paramGraphics);
                        return;
                    }
                    // Refusal at the men's shop ("no male star, cannot enter the menswear shop").
                    // Dismissing it puts the player at y 95, below the y 90 threshold that would
                    // send them straight back into state 36.
                    if (noAccess) {
                        panelX = 0;
                        panelWidth = 220;
                        panelY = 100;
                        drawDialogClosed(paramGraphics);
                        paramGraphics.setClip(panelX, panelY, panelX + 18 + panelWidth, 90);
                        paramGraphics.setColor(16777215);
                        paramGraphics.drawString("没有男明星，不能", 120, 130, 17);
                        paramGraphics.drawString("进入男装店。", 120, 150, 17);
                        if ((ByteReader.pressedKeys & 0x101030L) != 0L) {
                            panelX = 110;
                            panelY = 60;
                            panelWidth = 0;
                            panelOffset = 0;
                            noAccess = false;
                            player.posY = 95;
                            player.flipFlags = 0;
                            player.setAnimation(4);
                        }
                    } else if (flagA) {
                        paintMessage(paramGraphics);
                    } else if (dialogVisible) {
                        drawPlanetName(paramGraphics);
                    } else if (actorDefeated) {
                        paintArchive(paramGraphics);
                    } else if (pauseFlag) {
                        drawRandomEvent(paramGraphics);
                    } else if (resumeRequested) {
                        panelX = 110;
                        panelY = 60;
                        panelWidth = 0;
                        drawSaveSuccess(paramGraphics);
                    } else if (exitRequested) {
                        panelX = 110;
                        panelY = 60;
                        panelWidth = 0;
                        drawQuitConfirm(paramGraphics);
                    } else if (restartRequested) {
                        panelX = 110;
                        panelY = 60;
                        panelWidth = 0;
                        drawReturnConfirm(paramGraphics);
                    } else if (hasNew) {
                        // A new dialog cancels any scrolling text that is still running.
                        if (actionBusy) {
                            actionBusy = false;
                        }
                        paintDialog(paramGraphics);
                    } else if (choiceMade) {
                        // choiceIndex picks the activity screen: makeup, training, music, dance,
                        // or the confirmation for case 4.
                        switch (choiceIndex) {
                            case 0:
                                drawMakeupScreen(paramGraphics);
                                break;
                            case 1:
                                drawTrainingMenu(paramGraphics);
                                break;
                            case 2:
                                drawMusicScreen(paramGraphics);
                                break;
                            case 3:
                                drawDanceScreen(paramGraphics);
                                break;
                            case 4:
                                drawConfirm(paramGraphics);
                                break;
                        }
                    } else if (alarmTriggered) {
                        drawResult(paramGraphics);
                    } else {
                        keepInBounds();
                        // One score tick every 100 frames.
                        if (++blinkTimer == 100) {
                            blinkTimer = 0;
                            score++;
                            // Running cost grows with the number of items owned
                            if (itemCount < 4) {
                                money -= (10 * itemCount);
                            } else if (itemCount < 6) {
                                // Worked tiers per tick: 3 items cost 30, 5 items cost 30+20*2 =
                                // 70, 7 items cost 70+30*2 = 130, and 11 items cost 210+50*2 =
                                // 310. The tiers end at 11, the length of dresses.
                                money -= (30 + 20 * (itemCount - 3));
                            } else if (itemCount < 8) {
                                money -= (70 + 30 * (itemCount - 5));
                            } else if (itemCount < 10) {
                                money -= (130 + 40 * (itemCount - 7));
                            } else if (itemCount < 12) {
                                money -= (210 + 50 * (itemCount - 9));
                            }
                            if (confirmPending) {
                                confirmPending = false;
                            }
                            // On every tenth score value, a random event may start for an item
                            // index chosen at random from 0 to itemCount-1. pauseFlag then takes
                            // over the frame through drawRandomEvent.
                            if (score % 10 == 0 && ByteReader.randomInRange(0, 2) == 1) {
                                pauseFlag = true;
                                currentIndex2 = (short) ByteReader.randomInRange(0, itemCount - 1);
                            }
                        }
                        // Negative money opens the stage 22 dialog. Otherwise, with 11 items, the
                        // stage 23 dialog opens once every dress has a frameDuration of at least
                        // 60.
                        if (money < 0L) {
                            dialogVisible = true;
                            stage = 22;
                        } else if (itemCount == 11) {
                            int j;
                            // The empty loop stops at the first dress below 60, so j reaches
                            // itemCount only when no dress is below 60.
                            for (j = 0; j < itemCount && dresses[j].frameDuration >= 60L; j++) {
                            }
                            if (j == itemCount) {
                                dialogVisible = true;
                                stage = 23;
                            }
                        }
                        // Key bit 16 pauses the game and stops the track; the alarm checks run
                        // only on frames without it. For example, a start count of 20 with an
                        // offset of 5 fires at score 25. If two slots fire together, the higher
                        // index is kept in currentSlot.
                        if ((ByteReader.pressedKeys & 16) == 0L) {
                            for (int j = 0; j < 6; j++) {
                                if (alarmOffsets[j] != 0 && score - alarmStartCounts[j] == alarmOffsets[j]) {
                                    alarmTriggered = true;
                                    currentSlot = j;
                                }
                            }
                        } else {
                            paused = true;
                            ByteReader.stopTrack();
                        }
                    }
                }
                // Walking past x 5 or x 710 in gameState 1 leaves the area. gameState drops to 0
                // and state 5 reloads the stage. Before that it queues the stage 6 dialog or,
                // once, the stage 21 hint.
                if (gameState == 1 && (player.posX < 5 || player.posX > 710)) {
                    gameState = 0;
                    actionBusy = false;
                    if (stage == 6) {
                        dialogVisible = true;
                    } else if (!firstRun && itemCount < 3 && firstTime) {
                        dialogVisible = true;
                        firstTime = false;
                        stage = 21;
                    }
                    nextState = 5;
                }
                // Moving above y 90 starts the shop entry sequence of state 36.
                if (gameState == 1 && player.posY < 90) {
                    nextState = 36;
                    break;
                }
                break;
            case 3:
                // Prompt asking whether to continue. After 120 frames it stops drawing. Keys 16 or
                // 0x100000 reload gameState and resume play, and key 32 ends the run through the
                // ranking check.
                paramGraphics.setClip(0, 0, 240, 320);
                paramGraphics.setColor(-2138570752);
                paramGraphics.fillRect(0, 0, 240, 320);
                ByteReader.drawText(paramGraphics, 60, 50, "是否继续", GameMenuScreen.charset, GameMenuScreen.backgroundImage);
                if (frameTicks > 120) {
                    drawing = false;
                } else {
                    int j = (119 - frameTicks) / 12;
                }
                ByteReader.drawClippedSprite(paramGraphics, GameMenuScreen.flagImage, 0, 197, 0, 0, 12, 11);
                ByteReader.drawClippedSprite(paramGraphics, GameMenuScreen.flagImage, 164, 197, 36, 0, 12, 11);
                if ((ByteReader.pressedKeys & (16|0x100000)) != 0L) {
                    loadStage(gameState);
                    nextState = 1;
                    frameTicks = 0;
                    break;
                }
                if ((ByteReader.pressedKeys & 32) != 0L) {
                    if (insertScore() != -1) {
                        nextState = 9;
                        break;
                    }
                    drawing = false;
                    GameMenuScreen.screenState = 1;
                    paramGraphics.setClip(0, 0, 240, 320);
                }
                break;
            case 4:
                // Runs 21 wipe frames, passing fadeStep to paintWipe, then loads the stage in
                // state 5.
                if (++fadeStep <= 21) {
                    paintWipe(paramGraphics, fadeStep, 0);
                    break;
                }
                fadeStep = 0;
                nextState = 5;
                break;
            case 5:
                loadStage(gameState);
                break;
            case 6:
                // Loading screen that scatters 16 random 32-pixel tiles per frame. coins wraps
                // from 45 to -35 within the same frame, and loading ends only on a frame where it
                // has just wrapped and loadStep has reached 31. Tracing from coins 0: loadStep
                // reaches 31 on frame 31, and frame 45 wraps coins, so state 4 starts then. A
                // slower load would wait a further 80 frames.
                if (coins == 0) {
                    paramGraphics.setClip(0, 0, 240, 320);
                    paramGraphics.setColor(0);
                    paramGraphics.fillRect(0, 0, 240, 320);
                }
                for (int j = 0; j < 16; j++) {
                    int k = ByteReader.randomInRange(0, 8);
                    int m = ByteReader.randomInRange(0, 11);
                    ByteReader.drawClippedSprite(paramGraphics, clothesImage, k * 32, m * 32, (k + m) % 3 * 32, 0, 32, 32);
                }
                paramGraphics.setColor(16777215);
                paramGraphics.drawString("载入中...", 120, 250, 17);
                coins++;
                if (coins == 45) {
                    coins = -35;
                }
                paramGraphics.setClip(0, 0, 240, 320);
                if (loadStep < 2) {
                    loadImages();
                    loadStep++;
                    break;
                }
                if (loadStep == 2) {
                    loadWorldScene();
                    loadWorldFlags();
                    loadWorldAnim();
                    loadStep++;
                    break;
                }
                if (loadStep < 31) {
                    loadStep++;
                    break;
                }
                if (coins == -35) {
                    loadStep = 0;
                    coins = 0;
                    // Releases the loading tiles and resets both counters before the fade in state
                    // 4.
                    images[54] = null;
                    clothesImage = null;
                    System.gc();
                    nextState = 4;
                    break;
                }
                break;
            case 8:
                GameMenuScreen.drawFrame(paramGraphics, 0);
                GameMenuScreen.drawHelp(paramGraphics);
                // Key 32 leaves the help screen and returns to play.
                if ((ByteReader.pressedKeys & 32) != 0L) {
                    nextState = 1;
                    break;
                }
                break;
            case 9: {
                // Ranking entry ("congratulations, you entered the ranking at place N"). Each
                // string is centred by measuring it against the 240-pixel width. The initials row
                // is at y 175 (22*5+45+20) and its label sits 25 pixels above it.
                int j = 45;
                int k = 22;
                int n = k * 5 + j + 20;
                int m = j;
                int i1 = 76;
                GameMenuScreen.drawFrame(paramGraphics, 0);
                paramGraphics.setClip(0, 0, 240, 320);
                paramGraphics.setColor(16777215);
                paramGraphics.drawString("恭喜", (240 - paramGraphics.getFont().stringWidth("恭喜")) / 2, m, 0);
                m += k;
                paramGraphics.drawString("进入排行榜第", (240 - paramGraphics.getFont().stringWidth("进入排行榜第")) / 2, m, 0);
                m += k;
                String str = new StringBuffer().append("").append(difficulty2 + 1).toString();
                paramGraphics.drawString(str, (240 - paramGraphics.getFont().stringWidth(str)) / 2, m, 0);
                m += k;
                paramGraphics.drawString("位 !", (240 - paramGraphics.getFont().stringWidth("位 !")) / 2, m, 0);
                m += k;
                m += 20;
                m += k;
                int i2 = n;
                paramGraphics.drawString("名字缩写:", (240 - paramGraphics.getFont().stringWidth("名字缩写:")) / 2, i2 - 25, 0);
                int i3 = 90;
                // Starting at x 90 it draws "* " and a space, then the three letters at x 106, 114
                // and 122, then a space and "*".
                GameMenuScreen.drawText(paramGraphics, "* ", i3, i2);
                GameMenuScreen.drawText(paramGraphics, " ", i3 + 8, i2);
                i3 += 16;
                String str2 = new String(initials, 0, initials.length);
                int i4 = 0;
                while (i4 < 3) {
                    // The letter under the cursor is drawn on 4 of every 8 frames, which makes it
                    // blink.
                    if (i4 != cursor || blinkTick % 8 < 4) {
                        GameMenuScreen.drawText(paramGraphics, str2.substring(i4, i4 + 1), i3, i2);
                    }
                    i3 += 8;
                    i4++;
                }
                GameMenuScreen.drawText(paramGraphics, " ", i3, i2);
                GameMenuScreen.drawText(paramGraphics, "*", i3 + 8, i2);
                // Left and right keep the cursor within 0 to 2. Up and down cycle the letter
                // through A to Z, wrapping at both ends. Any other key advances the cursor, and
                // moving past the third letter saves the records and opens the ranking screen on
                // this rank.
                if ((ByteReader.pressedKeys & (4|0x800)) != 0L) {
                    if (cursor > 0) {
                        cursor--;
                    }
                } else if ((ByteReader.pressedKeys & (8|0x2000)) != 0L && cursor < 2) {
                    cursor++;
                } else if ((ByteReader.pressedKeys & (1|0x200)) != 0L) {
                    if (initials[cursor] == 'Z') {
                        initials[cursor] = 'A';
                    } else {
                        initials[cursor]++;
                    }
                } else if ((ByteReader.pressedKeys & (2|0x8000)) != 0L) {
                    if (initials[cursor] == 'A') {
                        initials[cursor] = 'Z';
                    } else {
                        initials[cursor]--;
                    }
                } else if (ByteReader.pressedKeys != 0L) {
                    cursor++;
                    if (cursor == 3) {
                        GameMenuScreen.saveRecords();
                        GameMenuScreen.screenState = 5;
                        GameMenuScreen.selectedRank = difficulty2;
                        drawing = false;
                        paramGraphics.setClip(0, 0, 240, 320);
                    }
                }
                // Rewritten every frame, so when saveRecords runs it already holds letters from
                // earlier frames, which the committing key does not change.
                GameMenuScreen.rankNames[difficulty2] = new String(initials);
                // Keeps blinkTick within 1 to 127, so the byte increment never wraps to a negative
                // value.
                if (blinkTick >= 127) {
                    blinkTick = 0;
                }
                blinkTick++;
                break;
            }

            case 14:
                loadStage(gameState);
                break;
            case 15:
                // Shop screen, tiling backgroundImage over an 8 by 11 grid of 32-pixel cells, with
                // the tile column cycling by (j+k)%3.
                paramGraphics.setColor(0);
                paramGraphics.fillRect(0, 0, 240, 320);
                for (int j = 0; j < 8; j++) {
                    for (int k = 0; k < 11; k++) {
                        ByteReader.drawClippedSprite(paramGraphics, backgroundImage, j * 32, k * 32, (j + k) % 3 * 32, 0, 32, 32);
                    }
                }
                paramGraphics.setColor(16777215);
                paramGraphics.setClip(0, 0, 240, 320);
                // drawn picks the labels. Value 2 shows "left/right to select", "buy" and "back".
                // Value 0 shows "switch star", "select", "exit" and the current star's label. Any
                // other value shows "select" and "back". Anchors 20, 36, 40 and 24 are MIDP
                // top-left, bottom-left, bottom-right and top-right.
                if (drawn == 2) {
                    paramGraphics.drawString("左右键选择", 80, 0, 20);
                    paramGraphics.drawString("购买", 0, 315, 36);
                    paramGraphics.drawString("返回", 240, 315, 40);
                } else if (drawn == 0) {
                    paramGraphics.drawString("左右键切换明星", 240, 0, 24);
                    paramGraphics.drawString("选择", 0, 315, 36);
                    paramGraphics.drawString("退出", 240, 315, 40);
                    paramGraphics.drawString(dresses[currentIndex].label, 40, 315, 36);
                } else {
                    paramGraphics.drawString("选择", 0, 315, 36);
                    paramGraphics.drawString("返回", 240, 315, 40);
                }
                drawHud(paramGraphics);
                drawNumber(20, 280, money, paramGraphics);
                // handleInput is not called while the purchase result is open, so other shop input
                // is ignored until it is dismissed. purchaseResult 1 shows success, and any other
                // value shows "purchase failed, not enough money".
                if (dialogOpen) {
                    panelX = 0;
                    panelWidth = 218;
                    panelY = 100;
                    drawDialogClosed(paramGraphics);
                    paramGraphics.setClip(panelX, panelY, panelX + 18 + panelWidth, 60);
                    paramGraphics.setColor(16777215);
                    if (purchaseResult == 1) {
                        paramGraphics.drawString("购买成功", 120, 125, 17);
                    } else {
                        paramGraphics.drawString("购买失败，金钱不够", 120, 125, 17);
                    }
                    if ((ByteReader.pressedKeys & 0x101030L) != 0L) {
                        panelX = 110;
                        panelY = 60;
                        panelWidth = 0;
                        panelOffset = 0;
                        dialogOpen = false;
                        // On success the 16 slots are merged with the chosen dress, and the shop
                        // returns to the star choice (drawn 0) with category and buyStep cleared.
                        if (purchaseResult == 1) {
                            for (int j = 0; j < 16; j++) {
                                if (!activeSlots[j].loop) {
                                    activeSlots[j] = dresses[currentIndex].children[j];
                                } else {
                                    dresses[currentIndex].children[j] = activeSlots[j];
                                }
                            }
                            drawn = 0;
                            category = 0;
                            buyStep = 0;
                        }
                    }
                    break;
                }
                handleInput();
                break;
            case 16:
                drawTimedGame(paramGraphics);
                break;
            case 17:
                panelY = 100;
                drawDialogClosed(paramGraphics);
                paramGraphics.setClip(panelX + 10, panelY + 4, panelWidth, 60);
                paramGraphics.setColor(16777215);
                // When active, shows a gain of bonus+1 for the activity in choiceIndex: 0 and 3
                // add to figure, 2 to singing, 4 to performance. Activity 1 shows weight down and
                // figure up when nextEventId is 0, and weight up and figure down otherwise.
                if (active) {
                    paramGraphics.drawString("顺利完成训练！", 120, 125, 17);
                    int j = bonus + 1;
                    switch (choiceIndex) {
                        case 0:
                            paramGraphics.drawString(new StringBuffer().append("形体属性加").append(j).toString(), 120, 145, 17);
                            break;
                        case 1:
                            if (nextEventId == 0) {
                                paramGraphics.drawString(new StringBuffer().append("体重减").append(j).append(",形体属性加").append(j).toString(), 120, 145, 17);
                                break;
                            }
                            paramGraphics.drawString(new StringBuffer().append("体重加").append(j).append("，形体属性减").append(j).toString(), 120, 145, 17);
                            break;
                        case 2:
                            paramGraphics.drawString(new StringBuffer().append("演唱属性加").append(j).toString(), 120, 145, 17);
                            break;
                        case 3:
                            paramGraphics.drawString(new StringBuffer().append("形体属性加").append(j).toString(), 120, 145, 17);
                            break;
                        case 4:
                            paramGraphics.drawString(new StringBuffer().append("表演属性加").append(j).toString(), 120, 145, 17);
                            break;
                    }
                } else {
                    // Reached when active is false: training finished, but the attribute is at its
                    // limit and cannot grow.
                    paramGraphics.drawString("顺利完成训练，属性", 120, 125, 17);
                    paramGraphics.drawString("达到极限不能增加", 120, 145, 17);
                }
                // Confirming sets choiceIndex and nextEventId to -1, clears bonus and bytesCount,
                // and restores the resting panel.
                if ((ByteReader.pressedKeys & 0x101030L) != 0L) {
                    nextState = 1;
                    bytesCount = 0;
                    choiceIndex = -1;
                    nextEventId = -1;
                    panelX = 110;
                    panelY = 60;
                    panelWidth = 0;
                    panelOffset = 0;
                    bonus = 0;
                    break;
                }
                break;

            case 19:
                drawDance(paramGraphics);
                break;

            case 20:
                drawCatchStage(paramGraphics);
                break;
            case 22:
                drawWeightLossStage(paramGraphics);
                break;
            case 23:
                drawRunStage(paramGraphics);
                break;

            case 24:
                updateAndDraw(paramGraphics);
                break;
            case 28:
                paramGraphics.setFont(smallFont);
                paramGraphics.setColor(0);
                paramGraphics.setClip(0, 0, 240, 320);
                paramGraphics.fillRect(0, 0, 240, 320);
                paramGraphics.setColor(16777215);
                paramGraphics.drawLine(0, 30, 240, 30);
                paramGraphics.drawLine(0, 290, 240, 290);
                paramGraphics.drawString("游戏说明", 120, 10, 17);
                paramGraphics.drawString("返回", 240, 315, 40);
                // Instructions for the chosen activity. Activity 1 uses helpText[5] when
                // nextEventId is 0 and helpText[1] otherwise, matching the two mini-games it can
                // start.
                if (choiceIndex != 1) {
                    for (int j = 0; j < helpText[choiceIndex].length; j++) {
                        paramGraphics.drawString(helpText[choiceIndex][j], 120, 40 + j * 20, 17);
                    }
                } else if (nextEventId == 0) {
                    for (int j = 0; j < helpText[5].length; j++) {
                        paramGraphics.drawString(helpText[5][j], 120, 40 + j * 20, 17);
                    }
                } else {
                    for (int j = 0; j < helpText[1].length; j++) {
                        paramGraphics.drawString(helpText[1][j], 120, 40 + j * 20, 17);
                    }
                }
                // Keys in mask 0x100030 start the mini-game: 0 goes to state 24, 1 to state 22 or
                // 23 by nextEventId, 2 to 20, 3 to 19 and 4 to 16.
                if ((ByteReader.pressedKeys & 0x100030L) != 0L) {
                    switch (choiceIndex) {
                        case 0:
                            nextState = 24;
                            break;
                        case 1:
                            if (nextEventId == 0) {
                                nextState = 22;
                                break;
                            }
                            nextState = 23;
                            break;
                        case 2:
                            nextState = 20;
                            break;
                        case 3:
                            nextState = 19;
                            break;
                        case 4:
                            nextState = 16;
                            break;
                    }
                }
                break;

            case 30:
                findCandidates(paramGraphics);
                break;
            case 31:
                // Queues dialog stage 15, returns to play, and releases overlayImage.
                dialogVisible = true;
                stage = 15;
                nextState = 1;
                overlayImage = null;
                System.gc();
                panelX = 110;
                panelY = 60;
                panelWidth = 0;
                panelOffset = 0;
                break;

            case 32:
                drawSelectMenu(paramGraphics);
                break;
            case 33:
                panelY = 100;
                panelX = 210;
                drawDialogClosed(paramGraphics);
                paramGraphics.setClip(panelX + 10, panelY + 4, panelWidth, 60);
                paramGraphics.setColor(16777215);
                // Training failed. Confirming puts the player at (348, 74), resets panelHeight to
                // 59, energy to 10 and the counters, and drops faceImage and images 55 and 56.
                paramGraphics.drawString("训练失败了！", 120, 140, 17);
                if ((ByteReader.pressedKeys & 0x101030L) != 0L) {
                    nextState = 1;
                    player.posX = 348;
                    player.posY = 74;
                    panelHeight = 59;
                    currentAction = -1;
                    energy = 10;
                    frameCounter = 0;
                    countdown = 0L;
                    faceImage = null;
                    images[56] = null;
                    images[55] = null;
                    System.gc();
                    panelX = 110;
                    panelY = 60;
                    panelWidth = 0;
                    panelOffset = 0;
                    bonus = 0;
                    break;
                }
                break;
            case 34:
                paintSelect(paramGraphics);
                break;
            case 35:
                loadSlotArt(paramGraphics);
                break;

            case 36:
                try {
                    if (clothesImage == null) {
                        clothesImage = Image.createImage("/res/clothestile.png");
                    }
                } catch (Exception e) {
                }

                // x below 300 is the women's shop and 300 or more is the men's shop. With
                // itemCount 1 the men's shop is refused through noAccess and play resumes at y 94.
                if (player.posX < 300) {
                    dirty2 = false;
                } else {
                    dirty2 = true;
                }
                if (dirty2 && itemCount == 1) {
                    noAccess = true;
                    player.posY = 94;
                    nextState = 1;
                    return;
                }
                if (player.posY < 89) {
                    player.posY = 89;
                }
                // coins counts frames here. 0 clears the screen to black. 1 to 29 scatter tiles
                // with "loading…" and the greeting, which is women's shop or, when itemCount is
                // above 1, men's shop. 30 runs the 21-frame wipe and then hands over to state 35
                // with coins and fadeStep reset.
                if (coins == 0) {
                    paramGraphics.setColor(0);
                    paramGraphics.fillRect(0, 0, 240, 320);
                    coins++;
                    break;
                } else if (coins < 30) {
                    for (int j = 0; j < 16; j++) {
                        int k = ByteReader.randomInRange(0, 8);
                        int m = ByteReader.randomInRange(0, 11);
                        ByteReader.drawClippedSprite(paramGraphics, clothesImage, k * 32, m * 32, (k + m) % 3 * 32, 0, 32, 32);
                        paramGraphics.setColor(16777215);
                        paramGraphics.drawString("加载中…", 120, 270, 17);
                    }
                    if (player.posX < 300) {
                        paramGraphics.drawString("欢迎光临女装店", 120, 250, 17);
                    } else if (itemCount > 1) {
                        paramGraphics.drawString("欢迎光临男装店", 120, 250, 17);
                    }
                    coins++;
                    break;
                } else if (coins == 30) {
                    if (++fadeStep <= 21) {
                        paintWipe(paramGraphics, fadeStep, 0);
                        break;
                    }
                    fadeStep = 0;
                    coins = 0;
                    nextState = 35;
                    break;
                }
                break;
        }
        // Counts every call that reaches this point, whatever the state. State 3 uses it for its
        // 120-frame limit.
        frameTicks++;
    }


}
