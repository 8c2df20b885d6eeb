/*
 * Runs two timed training mini-games and a dialog that comes before one of them. Each is drawn
 * fresh on every call and reads ByteReader.pressedKeys for input. drawConfirm draws its sliding
 * panel through drawDialogOpen, then hands off by writing nextState and copying the chosen bonus
 * into difficulty. drawFaceGame and drawDance load their images into static fields only when
 * missing and advance their own counters on each call. When a game finishes, it raises one stat of
 * dresses[bytesCount] within levelLimits, frees its images and resets bytesCount to 0. The panel
 * fields are shared by both dialog drawers and are put back to 107, 60, 0, 0 before the next
 * slide.
 */
package dream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene {
    /**
     * Scene code that the handlers write for the caller to act on: 1 after the back key, 17 after
     * a finished game, 28 after the help key and 34 after a confirmed choice.
     */
    private byte nextState = (byte) 0;
    /**
     * Shared image table indexed by slot. The games fill slots 55 and 62 when they are empty and
     * clear slot 55 when they exit.
     */
    public static Image[] images;
    private static Image
            backgroundImage, faceImage, bgImage, danceItemImage;
    private static Image overlayImage;
    private boolean started = false;
    private static boolean choiceMade = false;
    /**
     * Speed setting for both games, copied from bonus when the dialog is confirmed. The face
     * cursor steps every 5 - difficulty calls and the dance light changes every 13 - difficulty
     * calls, so difficulty 1 gives 4 and 12.
     */
    private int difficulty = 1;
    /**
     * Set true when a finished game actually raised a stat, and false when the caps blocked the
     * increase.
     */
    private static boolean active = false;
    private boolean pending = false;
    private boolean busy2 = false;
    private boolean firstRun = true;
    /**
     * Created once, on the first face-game call, and kept; after that only its animation frame
     * changes.
     */
    private Sprite cursorItem;

    private Sprite player = null;
    private Sprite[] dresses = new Sprite[11];

    public static int bonus2 = 0;

    // Per-level caps: [0] face stat, [2] dance stat, [3] combined stats.
    private static long[][] levelLimits;
    /**
     * Index of the dress whose stats a finished game raises, shared by dresses and levelLimits.
     * Every exit from a finished game puts it back to 0.
     */
    private static int bytesCount = 0;

    Sprite animator = new Sprite();
    /**
     * Extra points added on top of the base 1 when a game raises a stat. The back key in the
     * dialog and in the dance game resets it to 0.
     */
    int bonus = 0;

    /**
     * Sliding panel state shared by both dialog drawers: left edge, top, inner width, and the
     * count of 7-pixel edge tiles.
     */
    int panelX = 107;
    int panelY = 60;
    int panelWidth = 0;
    int panelOffset = 0;
    /**
     * Pixels the left edge moves per call. The width grows by twice this, so the right edge at
     * panelX + 12 + panelWidth moves out by the same amount.
     */
    int slideSpeed = 6;

    /**
     * Cursor animation frame for the face game, cycling 0 to 15 in either direction.
     */
    int frame = 0;
    int frameCounter = 0;
    /**
     * Direction of the cursor cycle; each hit reverses it.
     */
    boolean forward = true;
    /**
     * Current face-game target. It is used as an index into frameOffsets and as the ring slot for
     * the hit effect, and a new one is picked after every hit.
     */
    int target2 = ByteReader.randomInRange(0, 7);
    int hits = 0;
    /**
     * Cursor frame that counts as a hit for each target. It is always twice the target index, so
     * target 3 needs frame 6.
     */
    int[] frameOffsets = {0, 2, 4, 6, 8, 10, 12, 14};
    /**
     * Dance pad currently lit, 0 to 3. It is set to 4 after any scored or wrong press, so no pad
     * is lit and the same light cannot be scored twice.
     */
    private static int animFrame;
    /**
     * Dance pad pressed during this call, or -1 for none. It is compared with animFrame on the
     * next call.
     */
    int pendingAction = -1;
    /**
     * Number of matched dance presses, which is also the number of tick marks drawn. The game ends
     * once it passes 10.
     */
    int misses = 0;
    int counter = 0;
    int delay = 0;
    boolean dirtyFlag = false;

    public static byte[][] backgroundRows;

    /**
     * Draws the confirm dialog over a black screen and waits for a choice. It is called every
     * frame, so the panel keeps sliding open until drawDialogOpen stops it; the options inside
     * come from drawUpgradeMenu.
     */
    private void drawConfirm(Graphics graphics) {
        // Forced to 40 on every call, overriding the 60 that the exit paths restore, so this
        // dialog always sits higher than the closed panel.
        panelY = 40;
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        drawDialogOpen(graphics);
        // The clip width works out to panelWidth, so the text is revealed as the panel widens,
        // starting 10 pixels inside the left edge.
        graphics.setClip(panelX + 10, panelY + 4, (panelX + panelWidth) - panelX, 147);
        graphics.setColor(0xffffff);
        graphics.drawString("是否进行表情训练", 120, 50, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("请选择方案：", 120, 70, Graphics.TOP | Graphics.HCENTER);
        drawUpgradeMenu(graphics);
        // Confirm keys leave for scene 34. They drop the frame image, restore the panel for its
        // next slide and carry the chosen bonus over as difficulty.
        if ((ByteReader.pressedKeys & 0x101010L) != 0L) {
            nextState = 34;
            overlayImage = null;
            System.gc();
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            panelOffset = 0;

            difficulty = bonus;
            choiceMade = false;
            return;
        }
        // Back key returns to scene 1, moves the player back to 212, 422 and clears bonus so no
        // upgrade carries over.
        if ((ByteReader.pressedKeys & 0x20L) != 0L) {
            nextState = 1;
            overlayImage = null;
            System.gc();
            player.x = 212;

            player.y = 422;
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            panelOffset = 0;
            bonus = 0;
            choiceMade = false;
        }
    }

    /**
     * Draws the shorter three-row panel with 90 pixels of fill. Each call advances the same slide
     * as drawDialogOpen by one step.
     */
    private void drawDialogClosed(Graphics graphics) {
        try {
            // The frame image is reloaded on every call. A failed load is ignored and leaves
            // whatever overlayImage already held.
            overlayImage = Image.createImage("/res/dialog.png");
        } catch (Exception e) {
        }
        graphics.setClip(0, 0, 240, 320);
        // One slide step. Starting from panelX 107 with speed 6, the edge reaches 5 after 17 calls
        // with width 204. The 18th call clamps panelX to 0 at width 216 and the slide stops, so
        // the 220 cap is not reached at this speed.
        if (panelX > 0) {
            panelX -= slideSpeed;
            if (panelX < 0) panelX = 0;
            panelWidth += slideSpeed * 2;
            if (panelWidth > 220) panelWidth = 220;
        }
        graphics.setColor(29, 88, 109);
        // The fill width is 12 + panelWidth, since the panelX terms cancel.
        graphics.fillRect(panelX + 4, panelY + 4, panelX + 12 + panelWidth - panelX, 90);
        // Number of 7-pixel top and bottom edge tiles. At width 216 this is (216 + 7) / 7 = 31.
        panelOffset = (panelX + 12 + panelWidth - panelX - 5) / 7;
        for (int i = 0; i < panelOffset; i++) {
            ByteReader.drawClippedSprite(graphics, overlayImage, panelX + 5 + i * 7, panelY, 5, 0, 7, 4);
            ByteReader.drawClippedSprite(graphics, overlayImage, panelX + 5 + i * 7, (panelY + 34) + 29 + 29, 5, 34, 7, 5);
        }
        // The last top and bottom tiles are drawn flush against the right corner, covering any
        // part of the edge that the whole-tile count leaves short.
        ByteReader.drawClippedSprite(graphics, overlayImage, ((panelX + 12) + panelWidth) - 7, panelY, 5, 0, 7, 4);
        ByteReader.drawClippedSprite(graphics, overlayImage, ((panelX + 12) + panelWidth) - 7, (panelY + 34) + 29 + 29, 5, 34, 7, 5);
        // Corners and side strips are cut from fixed regions of dialog.png: the left column at x
        // 0, the right column at 12 and 13. Each side is built from 29-pixel pieces stacked below
        // a 5-pixel corner.
        ByteReader.drawClippedSprite(graphics, overlayImage, panelX, panelY, 0, 0, 5, 5);
        ByteReader.drawClippedSprite(graphics, overlayImage, panelX, panelY + 5, 0, 5, 4, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, panelX, (panelY + 5) + 29, 0, 5, 4, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, panelX, (panelY + 5) + 29 + 29, 0, 5, 4, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, panelX, ((panelY + 34) + 29) + 29, 0, 34, 5, 6);
        ByteReader.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, panelY + 5, 13, 5, 5, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, (panelY + 5) + 29, 13, 5, 5, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, (panelY + 5) + 29 + 29, 13, 5, 5, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, (panelX + 12) + panelWidth, ((panelY + 34) + 29) + 29, 12, 34, 6, 6);
        ByteReader.drawClippedSprite(graphics, overlayImage, (panelX + 12) + panelWidth, panelY, 12, 0, 6, 5);
        // Edge markers appear only once the panel is nearly open, placed below the last row at
        // panelY + 85.
        if (panelX < 10) {
            Sprite leftEdge = new Sprite();
            leftEdge.init(new int[]{61, 0, 0, 20, panelY + 85});
            leftEdge.render(leftEdge.x, leftEdge.y);
            Sprite rightEdge = new Sprite();
            rightEdge.init(new int[]{61, 1, 0, 220, panelY + 85});
            rightEdge.render(rightEdge.x, rightEdge.y);
        }
    }

    /**
     * Draws the taller five-row panel with 147 pixels of fill, used by drawConfirm. The slide and
     * tiling work exactly as in drawDialogClosed.
     */
    private void drawDialogOpen(Graphics graphics) {
        try {
            overlayImage = Image.createImage("/res/dialog.png");
        } catch (Exception e) {
        }
        graphics.setClip(0, 0, 240, 320);
        if (panelX > 0) {
            panelX -= slideSpeed;
            if (panelX < 0) panelX = 0;
            panelWidth += slideSpeed * 2;
            if (panelWidth > 220) panelWidth = 220;
        }
        graphics.setColor(29, 88, 109);
        // The bottom edge sits at panelY + 34 + 4 × 29, which with panelY 40 puts it at y 190.
        graphics.fillRect(panelX + 4, panelY + 4, panelX + 12 + panelWidth - panelX, 147);
        panelOffset = (panelX + 12 + panelWidth - panelX - 5) / 7;
        for (int i = 0; i < panelOffset; i++) {
            ByteReader.drawClippedSprite(graphics, overlayImage, panelX + 5 + i * 7, panelY, 5, 0, 7, 4);
            ByteReader.drawClippedSprite(graphics, overlayImage, panelX + 5 + i * 7, ((panelY + 34) + 29 + 29 + 29) + 29, 5, 34, 7, 5);
        }
        ByteReader.drawClippedSprite(graphics, overlayImage, ((panelX + 12) + panelWidth) - 7, panelY, 5, 0, 7, 4);
        ByteReader.drawClippedSprite(graphics, overlayImage, ((panelX + 12) + panelWidth) - 7, ((panelY + 34) + 29 + 29 + 29) + 29, 5, 34, 7, 5);
        ByteReader.drawClippedSprite(graphics, overlayImage, panelX, panelY, 0, 0, 5, 5);
        ByteReader.drawClippedSprite(graphics, overlayImage, panelX, panelY + 5, 0, 5, 4, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, panelX, (panelY + 5) + 29, 0, 5, 4, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, panelX, ((panelY + 5) + 29) + 29, 0, 5, 4, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, panelX, (((panelY + 5) + 29) + 29) + 29, 0, 5, 4, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, panelX, ((((panelY + 5) + 29) + 29) + 29) + 29, 0, 5, 4, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, panelX, ((((panelY + 34) + 29) + 29) + 29) + 29, 0, 34, 5, 6);
        ByteReader.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, panelY + 5, 13, 5, 5, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, (panelY + 5) + 29, 13, 5, 5, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, ((panelY + 5) + 29) + 29, 13, 5, 5, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, (((panelY + 5) + 29) + 29) + 29, 13, 5, 5, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, (panelX + 13) + panelWidth, ((((panelY + 5) + 29) + 29) + 29) + 29, 13, 5, 5, 29);
        ByteReader.drawClippedSprite(graphics, overlayImage, (panelX + 12) + panelWidth, ((((panelY + 34) + 29) + 29) + 29) + 29, 12, 34, 6, 6);
        ByteReader.drawClippedSprite(graphics, overlayImage, (panelX + 12) + panelWidth, panelY, 12, 0, 6, 5);
        // The threshold is 20 here rather than 10, so the markers at panelY + 150 appear two steps
        // earlier in the slide, at panelX 17 instead of 5.
        if (panelX < 20) {
            Sprite leftEdge = new Sprite();
            leftEdge.init(new int[]{61, 0, 0, 20, panelY + 150});
            leftEdge.render(leftEdge.x, leftEdge.y);
            Sprite rightEdge = new Sprite();
            rightEdge.init(new int[]{61, 1, 0, 215, panelY + 150});
            rightEdge.render(rightEdge.x, rightEdge.y);
        }
    }

    /**
     * Face-training timing game. A cursor cycles through 16 frames, and the player must press the
     * action key when the frame equals frameOffsets[target2]. Ten hits finish the game and raise
     * the dress's face stat.
     */
    private void drawFaceGame(Graphics graphics) {

        try {
            // Images load only when missing, so they survive between calls and are reloaded only
            // after an exit has nulled them. Any load failure is swallowed.
            if (faceImage == null) {
                faceImage = Image.createImage("/res/face.png");
            }
            if (bgImage == null) {
                bgImage = Image.createImage("/res/faceitem.png");
            }
            if (images[55] == null) {
                images[55] = Image.createImage("/res/55.png");
            }
            if (images[62] == null) {
                images[62] = Image.createImage("/res/62.png");
            }
        } catch (Exception e) {
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Background tiles: 8 by 11 tiles of 32 pixels cover 256 by 352, more than the screen. The
        // source tile is (col + row) mod 3, which gives diagonal stripes; for example, col 1 row 1
        // takes the tile at x 64.
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 11; row++) {
                ByteReader.drawClippedSprite(graphics, faceImage, col * 32, row * 32, (col + row) % 3 * 32, 0, 32, 32);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString("帮助", 0, 315, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", 210, 315, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setColor(7, 0, 76);
        graphics.fillArc(54, 90, 124, 140, 0, 360);
        // Eight target icons around the ring, each cut from its own 16-pixel column of
        // faceitem.png. The positions match the arc cases below, so the icon from x 32 drawn at
        // 111, 101 is target 0.
        ByteReader.drawClippedSprite(graphics, bgImage, 111, 101, 32, 0, 16, 15);
        ByteReader.drawClippedSprite(graphics, bgImage, 143, 117, 48, 0, 16, 15);
        ByteReader.drawClippedSprite(graphics, bgImage, 160, 151, 64, 0, 16, 15);
        ByteReader.drawClippedSprite(graphics, bgImage, 143, 186, 80, 0, 16, 15);
        ByteReader.drawClippedSprite(graphics, bgImage, 111, 201, 96, 0, 15, 16);
        ByteReader.drawClippedSprite(graphics, bgImage, 78, 185, 112, 0, 16, 15);
        ByteReader.drawClippedSprite(graphics, bgImage, 61, 151, 0, 0, 16, 15);
        ByteReader.drawClippedSprite(graphics, bgImage, 79, 118, 16, 0, 16, 15);
        Sprite title = new Sprite();
        title.init(new int[]{55, 0, 0, 226, 320});
        title.render(title.x, title.y);
        Sprite helpLabel = new Sprite();
        helpLabel.init(new int[]{55, 1, 1, 18, 36});
        helpLabel.render(helpLabel.x, helpLabel.y);
        // The hint icon in the top-left shows the current target. Its column is target2 + 2
        // wrapped to 0..7, so target 0 shows column 2 (the icon drawn at 111, 101) and target 6
        // wraps to column 0 (the icon at 61, 151).
        int frameCol = target2 + 2;
        if (frameCol > 7) {
            frameCol -= 8;
        }
        ByteReader.drawClippedSprite(graphics, bgImage, 8, 10, frameCol * 16, 0, 16, 15);
        // One tick per hit, stacked 3 pixels apart upward from y 313.
        for (int stack = 0; stack < hits; stack++) {
            Sprite tickItem = new Sprite();
            tickItem.init(new int[]{55, 2, 0, 226, 313 - stack * 3});
            tickItem.render(tickItem.x, tickItem.y);
        }
        // The frame advances once every 5 - difficulty calls and wraps from 15 to 0 going forward,
        // or from 0 to 15 going back.
        if (forward) {
            if (++frameCounter == 5 - difficulty) {
                frame++;
                frameCounter = 0;
                if (frame > 15) {
                    frame = 0;
                }
            }
        } else if (++frameCounter == 5 - difficulty) {
            frame--;
            frameCounter = 0;
            if (frame < 0) {
                frame = 15;
            }
        }
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, 240, 320);
        if (cursorItem == null) {
            cursorItem = new Sprite();
            cursorItem.init(new int[]{62, 0, 0, 118, 160});
        }
        cursorItem.setAnimation(frame);
        cursorItem.render(cursorItem.x, cursorItem.y);
        // Action key pressed. Only a press on the matching frame counts; a press on any other
        // frame returns with no penalty.
        if ((ByteReader.pressedKeys & 0x101000L) != 0L) {
            if (frameOffsets[target2] == frame) {
                graphics.setColor(255, 255, 0);
                graphics.setClip(0, 0, 240, 320);
                int step = 0;
                // Draws four yellow rings for steps 2, 4, 6 and 8. Each ring is 2 × step larger
                // than the 16 by 15 icon and centred on the target's icon position.
                while (++step < 10) {
                    if (step % 2 == 0) {
                        switch (target2) {
                            case 0:
                                graphics.drawArc((81 - step) + 30, (51 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                            case 1:
                                graphics.drawArc((113 - step) + 30, (67 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                            case 2:
                                graphics.drawArc((130 - step) + 30, (101 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                            case 3:
                                graphics.drawArc((113 - step) + 30, (136 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                            case 4:
                                graphics.drawArc((81 - step) + 30, (151 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                            case 5:
                                graphics.drawArc((48 - step) + 30, (135 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                            case 6:
                                graphics.drawArc((31 - step) + 30, (101 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                            case 7:
                                graphics.drawArc((49 - step) + 30, (69 - step) + 50, 16 + (2 * step), 15 + (2 * step), 0, 360);
                                break;
                        }
                    }
                }
                // A hit reverses the cursor and picks a new target before the finish check.
                forward = !forward;
                hits++;
                target2 = ByteReader.randomInRange(0, 7);
                // On the tenth hit the game resets, leaves for scene 17 and releases its images.
                if (hits >= 10) {
                    if (firstRun) {
                        firstRun = false;
                    }
                    nextState = 17;
                    hits = 0;
                    frameCounter = 0;
                    frame = 0;
                    forward = true;
                    player.x = 212;

                    player.y = 422;
                    // images[62] and cursorItem are kept; only the tile image, the icon image and
                    // slot 55 are freed.
                    faceImage = null;
                    bgImage = null;
                    images[55] = null;
                    System.gc();
                    // The stat rises by bonus + 1 only while it is below its own cap and the three
                    // stats together stay under the combined cap. The sum is taken before the
                    // increase.
                    if (dresses[bytesCount].elapsed < levelLimits[bytesCount][0] && (dresses[bytesCount].elapsed + dresses[bytesCount].updateTime) + dresses[bytesCount].frameTime < levelLimits[bytesCount][3]) {
                        active = true;
                        Sprite sprite = dresses[bytesCount];
                        sprite.elapsed += bonus + 1;
                    } else {
                        active = false;
                    }
                    // Clamps an increase larger than the remaining room to the cap: with cap 10,
                    // value 9 and bonus 2 the result is 12, stored as 10.
                    if (dresses[bytesCount].elapsed > levelLimits[bytesCount][0]) {
                        dresses[bytesCount].elapsed = levelLimits[bytesCount][0];
                    }
                    bytesCount = 0;
                }
                return;
            }
            return;
        }
        // Back key abandons the game without any stat change and returns to scene 1.
        if ((ByteReader.pressedKeys & 0x20L) != 0L) {
            nextState = 1;
            hits = 0;
            frameCounter = 0;
            frame = 0;
            forward = true;
            player.x = 212;

            player.y = 422;
            faceImage = null;
            bgImage = null;
            images[55] = null;
            System.gc();
            return;
        }
        // Help key goes to scene 28 and leaves the counters and images untouched.
        if ((ByteReader.pressedKeys & 0x10L) != 0L) {
            nextState = 28;
        }
    }

    /**
     * Dance-training reaction game. One of four pads lights at random every 13 - difficulty calls.
     * Pressing the lit pad scores a point, pressing another pad costs two, and more than ten
     * points raise the dress's dance stat.
     */
    private void drawDance(Graphics graphics) {
        try {
            if (faceImage == null) {
                faceImage = Image.createImage("/res/face.png");
            }
            if (danceItemImage == null) {
                danceItemImage = Image.createImage("/res/danceitem.png");
            }
            if (images[55] == null) {
                images[55] = Image.createImage("/res/55.png");
            }
        } catch (Exception e) {
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 11; row++) {
                ByteReader.drawClippedSprite(graphics, faceImage, col * 32, row * 32, (col + row) % 3 * 32, 0, 32, 32);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString("帮助", 0, 315, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", 210, 315, Graphics.BOTTOM | Graphics.RIGHT);
        Sprite title = new Sprite();
        title.init(new int[]{55, 0, 0, 226, 320});
        title.render(title.x, title.y);
        // Score ticks, one per point in misses, stacked like the face game's ticks.
        for (int i = 0; i < misses; i++) {
            Sprite item = new Sprite();
            item.init(new int[]{55, 2, 0, 226, 313 - i * 3});
            item.render(item.x, item.y);
        }
        // A 3 by 3 grid of 40-pixel tiles, with the four pads drawn on top: top, left, right and
        // bottom. The right pad mirrors the left pad's source region and the bottom pad flips the
        // top pad's.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                ByteReader.drawClippedSprite(graphics, danceItemImage, col * 40 + 30 + 30, row * 40 + 40 + 50, 0, 60, 40, 40);
            }
        }
        ByteReader.drawClippedSprite(graphics, danceItemImage, 105, 94, 0, 0, 30, 30);
        ByteReader.drawClippedSprite(graphics, danceItemImage, 65, 135, 30, 0, 30, 30);
        ByteReader.drawMirroredRegion(graphics, danceItemImage, 147, 135, 30, 0, 30, 30);
        ByteReader.drawFlippedRegion(graphics, danceItemImage, 105, 175, 0, 0, 30, 30);
        // The random pick runs before the press is checked. A press is therefore compared with the
        // pad lit at the moment of checking, which may have just changed.
        if (++frameCounter == 13 - difficulty) {
            animFrame = ByteReader.randomInRange(0, 3);
            frameCounter = 0;
        }
        // The lit pad is drawn from the row 30 pixels lower in danceitem.png. An animFrame of 4
        // matches no case and draws nothing.
        switch (animFrame) {
            case 0:
                ByteReader.drawClippedSprite(graphics, danceItemImage, 105, 94, 0, 30, 30, 30);
                break;
            case 1:
                ByteReader.drawClippedSprite(graphics, danceItemImage, 65, 135, 30, 30, 30, 30);
                break;
            case 2:
                ByteReader.drawMirroredRegion(graphics, danceItemImage, 147, 135, 30, 30, 30, 30);
                break;
            case 3:
                ByteReader.drawFlippedRegion(graphics, danceItemImage, 105, 175, 0, 30, 30, 30);
                break;
        }
        // pendingAction holds the press from the previous call; a match scores a point and clears
        // the light.
        if (pendingAction == animFrame) {
            pendingAction = -1;
            animFrame = 4;
            misses++;
            // The eleventh point ends the game. It leaves for scene 17, puts the player at 300, 78
            // on animation 4 and frees the images.
            if (misses > 10) {
                if (firstRun) {
                    firstRun = false;
                }
                nextState = 17;
                player.x = 300;
                player.y = 78;
                player.frameIndex = 0;
                player.setAnimation(4);
                misses = 0;
                frameCounter = 0;
                faceImage = null;
                danceItemImage = null;
                images[55] = null;
                System.gc();
                // Same rule as the face game, but for frameTime against cap [2], still bounded by
                // the combined cap [3].
                if (dresses[bytesCount].frameTime < levelLimits[bytesCount][2] && (dresses[bytesCount].elapsed + dresses[bytesCount].updateTime) + dresses[bytesCount].frameTime < levelLimits[bytesCount][3]) {
                    active = true;
                    Sprite sprite2 = dresses[bytesCount];
                    sprite2.frameTime += bonus + 1;
                } else {
                    active = false;
                }
                if (dresses[bytesCount].frameTime > levelLimits[bytesCount][2]) {
                    dresses[bytesCount].frameTime = levelLimits[bytesCount][2];
                }
                bytesCount = 0;
                return;
            }
        } else if (pendingAction != -1 && pendingAction != animFrame) {
            pendingAction = -1;
            animFrame = 4;
            misses -= 2;
            if (misses < 0) {
                misses = 0;
            }
        }
        // The key masks map presses to pads: 1 left, 2 right, 0 top, 3 bottom. The pressed pad is
        // drawn in its pressed state at once but scored only on the next call, and only the first
        // matching branch counts when several keys are down.
        if ((ByteReader.pressedKeys & 0x804L) != 0L) {
            pendingAction = 1;
            ByteReader.drawClippedSprite(graphics, danceItemImage, 60, 130, 40, 60, 40, 40);
        } else if ((ByteReader.pressedKeys & 0x2008L) != 0L) {
            pendingAction = 2;
            ByteReader.drawClippedSprite(graphics, danceItemImage, 140, 130, 40, 60, 40, 40);
        } else if ((ByteReader.pressedKeys & 0x201L) != 0L) {
            pendingAction = 0;
            ByteReader.drawClippedSprite(graphics, danceItemImage, 100, 90, 40, 60, 40, 40);
        } else if ((ByteReader.pressedKeys & 0x8002L) != 0L) {
            pendingAction = 3;
            ByteReader.drawClippedSprite(graphics, danceItemImage, 100, 170, 40, 60, 40, 40);
        } else if ((ByteReader.pressedKeys & 0x20L) != 0L) {
            ByteReader.playTrack(0);
            nextState = 1;
            bytesCount = 0;
            player.x = 300;

            player.y = 78;
            player.frameIndex = 0;
            player.setAnimation(4);
            misses = 0;
            frameCounter = 0;
            faceImage = null;
            danceItemImage = null;
            images[55] = null;
            System.gc();
            bonus = 0;
        } else if ((ByteReader.pressedKeys & 0x10L) != 0L) {
            nextState = 28;
        }
    }
}
