/*
 * Runs a 3-by-4 memory card mini-game that updateAndDraw advances and draws one frame per call: it
 * lazily loads its images, tiles a background, deals six pairs of card ids from one of four fixed
 * layouts, moves a cursor with keys and flips cards. The flip, match and mismatch steps are spread
 * over several frames by the flipping, dirty3 and pendingMismatch flags, and keys are read only
 * while all three are clear. Finishing every pair, or pressing the exit key, frees the images and
 * cards, resets the board for the next entry and sets nextState; finishing also raises the
 * frameTime of dresses[bytesCount] within levelLimits. updateLevelSprites separately tests the
 * player against one group of cells2 sprites.
 */
package dream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DreamGame {
    /**
     * Set to 1 on exit, to 28 by the other soft key and to 17 once every pair is matched.
     */
    private byte nextState = 0;
    private static Sprite[][] cells2 = new Sprite[groupSizes.length][];
    public static Image[] images;
    private static Image backgroundImage;
    private static Image faceImage;
    private static boolean active;
    private boolean busy2 = false;
    private boolean firstRun = true;
    private Sprite player = null;
    private Sprite[] dresses = new Sprite[11];
    private static final long[][] levelLimits;
    private static int bytesCount;
    int bonus = 0;
    /**
     * Cursor pixel offsets move in steps of 32 and wrap: x runs 25, 57, 89, 121 and y runs 30, 62,
     * 94. They always change together with cursorCol (0–3) and cursorRow (0–2), so each pair stays
     * in step.
     */
    int cursorX = 25;
    int cursorY2 = 30;
    int cursorCol = 0;
    int cursorRow = 0;
    /**
     * Position of the other face-up card found when a card is chosen; both the match step and the
     * mismatch step act on it.
     */
    int matchRow;
    int matchCol;
    // card states: 0 face down, 1 face up, 2 matched
    int[][] cellStates = {
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0}
    };
    /**
     * The deal for the current board, read row by row into cellIds.
     */
    byte[] pairPattern;
    short[][] cellIds;
    Sprite[][] cells;
    boolean needsInit = true;
    boolean dirty3 = false;
    boolean pendingMismatch = false;
    boolean flipping = false;
    boolean pairReset = false;
    boolean dirtyFlag = false;
    boolean upperDone = false;
    /**
     * Counts frames after a flip ends; the match or mismatch step acts when this reaches 5 and
     * then resets it to 0.
     */
    int waitFrames = 0;

    private void updateAndDraw(Graphics g) {
        try {
            // A failed load is ignored and leaves the slot null, so the load is tried again on the
            // next frame.
            if (faceImage == null) {
                faceImage = Image.createImage("/res/face.png");
            }
            if (images[59] == null) {
                images[59] = Image.createImage("/res/59.png");
            }
            if (images[55] == null) {
                images[55] = Image.createImage("/res/55.png");
            }
        } catch (Exception err) {
        }

        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Tiles 32-pixel squares past the 240x320 screen edge. The source x cycles over three
        // frames of faceImage; for example, col 1 and row 1 give (1+1)%3*32 = 64.
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 11; row++) {
                ByteReader.drawClippedSprite(g, faceImage, col * 32, row * 32, ((col + row) % 3) * 32, 0, 32, 32);
            }
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("帮助", 0, 315, 36);
        g.drawString("返回", 240, 315, 40);

        // Builds a fresh board on the first frame and again after each exit or completion, because
        // both paths set needsInit back to true.
        if (needsInit) {
            cells = new Sprite[3][4];
            cellIds = new short[3][4];
            int pairIndex = 0;
            // Any result other than 0, 1 or 2 falls through to the last layout.
            int pattern = ByteReader.randomInRange(0, 3);
            if (pattern == 0) {
                // Each layout holds the ids 2 to 7 exactly twice, which gives six pairs over the
                // twelve cells.
                pairPattern = new byte[] {4, 7, 5, 2, 6, 3, 6, 2, 3, 7, 5, 4};
            } else if (pattern == 1) {
                pairPattern = new byte[] {3, 7, 3, 2, 4, 7, 5, 2, 4, 6, 5, 6};
            } else if (pattern == 2) {
                pairPattern = new byte[] {6, 7, 2, 7, 3, 3, 4, 5, 4, 2, 5, 6};
            } else {
                pairPattern = new byte[] {5, 4, 5, 3, 6, 7, 2, 4, 6, 2, 3, 7};
            }

            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 4; col++) {
                    cells[row][col] = new Sprite();
                    // Every card starts face down with frame set 59. Row 1, col 2 sits at x
                    // 40+64+30 = 134 and y 60+32+50 = 142.
                    cells[row][col].init(new int[] {59, 1, 0, 40 + col * 32 + 30, 60 + row * 32 + 50});
                    cellIds[row][col] = pairPattern[pairIndex++];
                    cellStates[row][col] = 0;
                }
            }
            needsInit = false;
        }

        // Keys are ignored while a card is animating or a match or mismatch is pending. This keeps
        // cursorRow and cursorCol fixed while they still index the card being flipped.
        if (!flipping && !pendingMismatch && !dirty3) {
            if ((ByteReader.pressedKeys & 2052L) != 0L) {
                cursorX -= 32;
                cursorCol--;
                // Stepping left from column 0 gives x = -7 and col = -1, which wrap to 121 and 3.
                if (cursorX < 25) {
                    cursorX = 121;
                }
                if (cursorCol < 0) {
                    cursorCol = 3;
                }
            } else if ((ByteReader.pressedKeys & 8200L) != 0L) {
                cursorX += 32;
                cursorCol++;
                if (cursorX > 121) {
                    cursorX = 25;
                }
                if (cursorCol > 3) {
                    cursorCol = 0;
                }
            } else if ((ByteReader.pressedKeys & 513L) != 0L) {
                cursorY2 -= 32;
                cursorRow--;
                if (cursorY2 < 30) {
                    cursorY2 = 94;
                }
                if (cursorRow < 0) {
                    cursorRow = 2;
                }
            } else if ((ByteReader.pressedKeys & 32770L) != 0L) {
                cursorY2 += 32;
                cursorRow++;
                if (cursorY2 > 94) {
                    cursorY2 = 30;
                }
                if (cursorRow > 2) {
                    cursorRow = 0;
                }
            } else if ((ByteReader.pressedKeys & 1052672L) != 0L) {
                // Matched cards can't be chosen. Choosing a card that is already face up starts a
                // flip back down.
                if (cellStates[cursorRow][cursorCol] != 2) {
                    flipping = true;
                    cells[cursorRow][cursorCol].setAnimation(0);

                    // look for another face-up card to compare with
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 4; col++) {
                            // Looks for a face-up card other than the one chosen. If one is found,
                            // a mismatch is assumed until the ids are compared.
                            if (cellStates[row][col] == 1 && (row != cursorRow || col != cursorCol)) {
                                pendingMismatch = true;
                                matchRow = row;
                                matchCol = col;
                                // Equal ids turn the pending mismatch into a match, which is
                                // completed after the wait.
                                if (cellIds[row][col] == cellIds[cursorRow][cursorCol]) {
                                    pendingMismatch = false;
                                    dirty3 = true;
                                }
                                break;
                            }
                        }
                    }
                }
            } else {
                // The exit key drops the cards and the three images, then resets the cursor, flags
                // and bonus so that the next entry deals a new board.
                if ((ByteReader.pressedKeys & 32L) != 0L) {
                    this.nextState = 1;
                    bytesCount = 0;
                    this.player.posX = 345;
                    this.player.posY = 118;
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 4; col++) {
                            cells[row][col] = null;
                        }
                    }

                    faceImage = null;
                    images[59] = null;
                    images[55] = null;
                    System.gc();
                    needsInit = true;
                    dirty3 = false;
                    pendingMismatch = false;
                    flipping = false;
                    cursorCol = 0;
                    cursorRow = 0;
                    cursorX = 25;
                    cursorY2 = 30;
                    this.bonus = 0;
                    // Returns before the cards are drawn and before the completion check, since
                    // cells now holds nulls.
                    return;
                } else if ((ByteReader.pressedKeys & 16L) != 0L) {
                    // Unlike exit, this path leaves the board intact and goes on drawing the
                    // frame.
                    this.nextState = 28;
                }
            }
        }

        if (flipping) {
            // A face-down card plays its flip frames and then shows its id's frame set and becomes
            // face up.
            if (cellStates[cursorRow][cursorCol] == 0) {
                if (cells[cursorRow][cursorCol].isLastFrame()) {
                    cells[cursorRow][cursorCol].setAnimation(cellIds[cursorRow][cursorCol]);
                    cellStates[cursorRow][cursorCol] = 1;
                    flipping = false;
                } else {
                    cells[cursorRow][cursorCol].update();
                }
            } else if (cellStates[cursorRow][cursorCol] == 1) {
                if (cells[cursorRow][cursorCol].isLastFrame()) {
                    cells[cursorRow][cursorCol].setAnimation(1);
                    cellStates[cursorRow][cursorCol] = 0;
                    flipping = false;
                } else {
                    cells[cursorRow][cursorCol].update();
                }
            }
        } else if (!flipping) {
            if (dirty3) {
                waitFrames++;
                // After 5 waiting frames, both cards are marked matched and keep showing their
                // id's frame set.
                if (waitFrames == 5) {
                    cellStates[cursorRow][cursorCol] = 2;
                    cells[cursorRow][cursorCol].setAnimation(cellIds[cursorRow][cursorCol]);
                    cellStates[matchRow][matchCol] = 2;
                    cells[matchRow][matchCol].setAnimation(cellIds[matchRow][matchCol]);
                    dirty3 = false;
                    waitFrames = 0;
                }
            } else if (pendingMismatch) {
                waitFrames++;
                if (waitFrames == 5) {
                    // The reset starts only when both cards are still face up.
                    if (cellStates[cursorRow][cursorCol] == 1 && cellStates[matchRow][matchCol] == 1) {
                        cells[cursorRow][cursorCol].setAnimation(0);
                        cells[matchRow][matchCol].setAnimation(0);
                        pairReset = true;
                        cellStates[cursorRow][cursorCol] = 0;
                        cellStates[matchRow][matchCol] = 0;
                    }
                    waitFrames = 0;
                }

                // Both cards play their flip frames on the same frames. Each one sets its own done
                // flag on reaching the last frame, so they may finish on different frames.
                if (pairReset) {
                    if (cells[matchRow][matchCol].isLastFrame()) {
                        cells[matchRow][matchCol].setAnimation(1);
                        dirtyFlag = true;
                    } else {
                        cells[matchRow][matchCol].update();
                    }

                    if (cells[cursorRow][cursorCol].isLastFrame()) {
                        cells[cursorRow][cursorCol].setAnimation(1);
                        upperDone = true;
                    } else {
                        cells[cursorRow][cursorCol].update();
                    }
                }

                // The mismatch clears only after both cards have finished turning back.
                if (dirtyFlag && upperDone) {
                    pendingMismatch = false;
                    pairReset = false;
                    dirtyFlag = false;
                    upperDone = false;
                }
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                cells[row][col].render(cells[row][col].posX, cells[row][col].posY);
            }
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(255, 242, 0);
        // The cursor box sits 30 pixels right of and 50 pixels below the cursor offsets; for
        // example, cursorX 57 draws at x 87.
        g.drawRect(this.cursorX + 30, this.cursorY2 + 50, 30, 30);

        // The board is complete only when all twelve cards are in state 2.
        boolean allMatched = true;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                if (cellStates[row][col] != 2) {
                    allMatched = false;
                    break;
                }
            }
        }

        if (allMatched) {
            if (firstRun) {
                firstRun = false;
            }

            this.nextState = 17;
            this.player.posX = 345;
            this.player.posY = 118;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 4; col++) {
                    cells[row][col] = null;
                }
            }

            faceImage = null;
            images[59] = null;
            images[55] = null;
            System.gc();
            needsInit = true;
            dirty3 = false;
            pendingMismatch = false;
            flipping = false;
            cursorCol = 0;
            cursorRow = 0;
            cursorX = 25;
            cursorY2 = 30;
            // The reward applies only while frameTime is below limit [2] and elapsed + updateTime
            // + frameTime is below limit [3]. For example, bonus 0 and frameTime 3 against a limit
            // of 5 give 4.
            if (this.dresses[bytesCount].frameTime < levelLimits[bytesCount][2]) {
                if (this.dresses[bytesCount].elapsed + this.dresses[bytesCount].updateTime + this.dresses[bytesCount].frameTime < levelLimits[bytesCount][3]) {
                    active = true;
                    this.dresses[bytesCount].frameTime += (long) (this.bonus + 1);
                } else {
                    active = false;
                }
            } else {
                active = false;
            }
            // Keeps frameTime from going past limit [2].
            if (this.dresses[bytesCount].frameTime > levelLimits[bytesCount][2]) {
                this.dresses[bytesCount].frameTime = levelLimits[bytesCount][2];
            }
            bytesCount = 0;
            return;
        }
    }

    /**
     * For each active sprite in the given group whose seqId is not 50, 44 or 2 and that collides
     * with the player, sets the player's hitPadX and hitPadY to 0. The level must be a valid index
     * into cells2.
     */
    private void updateLevelSprites(int level) {
        Sprite[] cellArr = cells2[level];
        int length = cellArr.length;

        for (int i = 0; i < length; i++) {
            Sprite cell = cellArr[i];
            if (cell.active && cell.seqId != 50 && this.player.collidesWith(cell) && cell.seqId != 44 && cell.seqId != 2) {
                this.player.hitPadX = 0;
                this.player.hitPadY = 0;
            }
        }
    }
}
