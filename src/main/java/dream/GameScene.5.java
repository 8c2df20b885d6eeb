/*
 * Draws the game scene's menu screens and reads one frame of key input per call: the three-letter
 * name entry, star selection, the star archive, the recruitment dialog, a scrolling text line and
 * a help message. Each paint method draws from shared fields and then tests ByteReader.pressedKeys
 * against key masks, with else-if chains so only the first matching mask acts in a frame. A screen
 * exits by writing nextState and putting the panel geometry back to 110, 60, 0, 0. Stars live in
 * dresses, with itemCount entries filled and bytesCount as the shown entry; money is charged by
 * recruiting and by inviting.
 */
package dream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

///////// 游戏场景
public class GameScene {
    /**
     * Passed to loadStage when the name-entry confirm mask fires.
     */
    public static byte gameState;               // 游戏状态

    /**
     * Indexed by resource number; the select and archive screens fill slots 51 and 53 on first
     * use.
     */
    public static Image images[];               // 图片资源

    public byte nameCursor = 0;                 // 姓名输入光标
    /**
     * Three initials, each cycled through A to Z with wraparound by the name-entry key branches.
     */
    public char[] charBuffer = new char[3];     // 姓名缩写字符
    /**
     * Written by the screens to ask for the next screen: 1 when going back, or 24, 22, 23, 20, 19
     * or 16 when inviting, picked by choiceIndex.
     */
    private byte nextState = 0;

    /**
     * The character under the cursor is drawn only when this value modulo 4 is 1, so it shows on
     * one value in four and the cursor blinks.
     */
    private int blinkTimer = 0;                 // 闪烁定时器
    private static Image backgroundImage = null;
    private static Image overlayImage = null;

    private static boolean flagA = false;
    private static boolean actorDefeated = false;

    /**
     * Portrait sprite, reinitialised from image 51 or 53 only when needRedraw is set, then drawn
     * at its own posX and posY.
     */
    Sprite animator = new Sprite();
    /**
     * Set when the shown star changes, so the portrait is rebuilt once and not on every frame.
     */
    boolean needRedraw = true;
    /**
     * Step of the recruitment dialog, 0 to 5, advanced by paintDialog.
     */
    int dialogStep = 0;

    private static long costEnergy;
    private static long timeMark;
    /**
     * On the select screen, true means the chosen star is busy, and a notice replaces the stat
     * panel until it is dismissed.
     */
    static boolean gameOver;
    private Sprite heldSprite = null;

    private int extraCounter = 0;
    /**
     * Panel geometry; portrait and stats are drawn only once panelX is below 20, and every exit
     * puts these back to 110, 60, 0 and 0.
     */
    int panelX = 107;
    int panelY = 60;
    int panelWidth = 0;
    int panelOffset = 0;
    int[] evenSteps = {0, 2, 4, 6, 8, 10, 12, 14};
    int scrollY = 0;
    public static byte[][] dataTable;

    /**
     * Draws the initials prompt and edits charBuffer in place. The row y is 18 * 5 + 30 + 20 = 140
     * and the caption sits 18 above it at 122. Initials are drawn at x 76, 84 and 92 between "* "
     * and " *".
     */
    protected void paintNameEntry(Graphics g) { // 姓名输入界面
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0, 0, 255);
        g.drawString("输入您的姓名", 50, 106, 0);
        int startY = 30;
        int spacing = 18;
        int baseY = spacing * 5 + startY + 20;
        int centerY = startY;
        int posY = 76;
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        centerY += 20;
        int lineY = centerY + spacing;
        int offsetY = baseY;
        // Centres the caption on the 240-pixel-wide screen: (240 - text width) / 2.
        g.drawString("名字缩写:", (240 - g.getFont().stringWidth("名字缩写:")) / 2, offsetY - 18, 0);
        int textX = 60;
        GameMenuScreen.drawText(g, "* ", textX, offsetY);
        GameMenuScreen.drawText(g, " ", textX + 8, offsetY);
        textX += 16;
        String str = new String(charBuffer, 0, charBuffer.length);
        // The cursor position is skipped on frames where the blink test fails, and the x step of 8
        // is kept either way so the other letters do not shift.
        for (int i = 0; i < 3; i += 1) {
            if (i != nameCursor) {
                GameMenuScreen.drawText(g, str.substring(i, i + 1), textX, offsetY);
            } else if (blinkTimer % 4 == 1) {
                GameMenuScreen.drawText(g, str.substring(i, i + 1), textX, offsetY);
            }

            textX += 8;
        }

        GameMenuScreen.drawText(g, " ", textX, offsetY);
        GameMenuScreen.drawText(g, "*", textX + 8, offsetY);
        // Moving left stops at position 0.
        if ((ByteReader.pressedKeys & 1050624L) != 0L) {
            if (nameCursor > 0) {
                nameCursor = (byte) (nameCursor - 1);
            }
        } else if ((ByteReader.pressedKeys & 1056768L) != 0L) {
            nameCursor = (byte) (nameCursor + 1);
        } else if ((ByteReader.pressedKeys & 1081344L) != 0L) {
            // Wraps Z back to A; any other letter steps to the next character code, so 'C' becomes
            // 'D'.
            if (charBuffer[nameCursor] == 'Z') {
                charBuffer[nameCursor] = 'A';
            } else {
                ++charBuffer[nameCursor];
            }
        } else if ((ByteReader.pressedKeys & 1049088L) != 0L) {
            // The reverse direction wraps A to Z.
            if (charBuffer[nameCursor] == 'A') {
                charBuffer[nameCursor] = 'Z';
            } else {
                --charBuffer[nameCursor];
            }
        } else if ((ByteReader.pressedKeys & 1052672L) != 0L) {
            // Confirm moves the cursor on and calls loadStage with the current gameState while the
            // cursor is at most 3.
            ++nameCursor;
            if (nameCursor <= 3) {
                loadStage(gameState);
            }
        }

    }

    // 场景数据
    private static Vector items;
    /**
     * Player funds; lowered by the invitation fee tiers and by recruitment deposits from costs.
     */
    private static long money;
    /**
     * frameCounter2 and actionType pick the replyTexts entry that paintScrollText scrolls;
     * actionBusy is cleared once that text has left the screen.
     */
    private static short frameCounter2;
    private static boolean actionBusy;
    private static short actionType;

    /**
     * Frames since the scrolling line started; each one moves the text 8 pixels left.
     */
    private int scrollOffset = 0; // 滚动偏移
    /**
     * Set when a recruitment completes and when the help message closes on the first run.
     */
    private static boolean dialogVisible = false;

    /**
     * Stage counter: set to 20 after a recruitment, to 16 when the first help message closes, and
     * moved from 3 to 4 when the archive closes.
     */
    private int stage = -2;    // 当前游戏阶段


    private boolean hasNew = false;

    /**
     * Number of filled entries in dresses; recruiting adds one, and the new star goes in slot
     * itemCount - 1 after the increment.
     */
    private static int itemCount;     // 当前明星数量
     /**
      * Picks the next state and music track when inviting, and where the player is placed when
      * going back from the select screen.
      */
     private static int choiceIndex = 0;   // 当前选择索引
    /**
     * Fee tier for an invitation: 0, 1 and 2 cost 20, 80 and 320; any other value charges nothing.
     */
    int bonus = 0;      // 费用档次
    /**
     * Serial counters handed to each new star's marker sprite and post-incremented: A for stars
     * without autoUpdate, B for those with it.
     */
    private short nextSerialA = 1;      // 精灵序号A
    private short nextSerialB = 0;      // 精灵序号B
    private boolean busy2 = false; // 额外状态标记a
    /**
     * Chooses whether closing the help message sets stage 16 or asks for state 30.
     */
    private boolean firstRun = true;

    public static byte difficulty2;

    private Sprite player = null;       // 主角精灵
    /**
     * Star records; the select and archive screens show entry bytesCount.
     */
    private Sprite []dresses = new Sprite[11]; //明星精灵
    /**
     * Maps chosenSlot to a row of helpTexts, e.g. slot 2 shows row 12.
     */
    private short[] levelStep = {6, 9, 12, 15, 18, 21}; // 关卡步骤
    private static int chosenSlot;

    // 招募定金
    private static int[] costs;

    /**
     * Rows of text lines; paintMessage draws every line of the row chosen through levelStep.
     */
    private static final String[][] helpTexts;

    private static final String[][] replyTexts;

    /**
     * Name given to a new star, indexed by its slot.
     */
    private static final String[] starNames;

    /**
     * One row per star slot: columns 0 and 1 fill the values shown on the height and weight rows,
     * 2 to 4 the three stats, and column 5 the autoUpdate choice, where 0 means false.
     */
    private static final long[][] itemData;

    /**
     * Per star: columns 0 to 2 are limits for each stat and column 3 a limit for their sum; a
     * value at or above its limit is drawn with drawSmallNumber.
     */
    private static final long[][] levelLimits;

    private static int nextEventId;
    /**
     * Index of the star on screen; the up and down masks wrap it within 0 to itemCount - 1.
     */
    private static int bytesCount = 0; // 当前选中的明星

    /**
     * Star selection screen: shows the chosen star and either invites it, goes back, or steps to
     * the previous or next star.
     */
    private void paintSelect(Graphics g) {
        // 添加图片加载保护
        try {
            // Images load only when missing, and a load failure is swallowed, leaving that slot
            // null.
            if (images[51] == null) images[51] = Image.createImage("/res/51.png");
            if (images[53] == null) images[53] = Image.createImage("/res/53.png");
        } catch (Exception e) {
            // 处理图片加载异常
        }

        g.setFont(smallFont);
        if (gameOver) { //离开
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            panelY = 60;
            panelY = 100;
            drawDialogClosed(g);
            // The clip width works out to panelWidth, since panelX cancels in the expression.
            g.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 60);
            g.setColor(16777215);
            g.drawString("明星已经外出", 120, 125, 17);
            // Dismissing the busy notice clears gameOver and resets the panel, so the selection
            // panel is drawn again next frame.
            if ((ByteReader.pressedKeys & 1052720L) != 0L) { // 按键掩码：0001 0000 0001 0000 0011 0000
                gameOver = false;
                panelX = 110;
                panelY = 60;
                panelWidth = 0;
                panelOffset = 0;
            }
        } else {
            panelY = 40;
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            drawDialogOpen(g);
            g.setColor(16777215);
            g.setClip(this.panelX + 10,this.panelY + 4, this.panelX + this.panelWidth - this.panelX, 147);
            // Arrows to both sides are drawn only when there is more than one star to step
            // through.
            if (itemCount > 1) { //数量指示箭头
                g.setColor(16777215);
                g.drawLine(130, 55, 140, 55);
                g.drawLine(135, 50, 140, 55);
                g.drawLine(135, 60, 140, 55);
                g.drawLine(40, 55, 50, 55);
                g.drawLine(45, 50, 40, 55);
                g.drawLine(45, 60, 40, 55);
            }
            g.drawString("选择明星", 95, 45, 20);
            g.drawString("姓名:", 20, 63, 20);
            g.drawString("身高:           cm", 20, 81, 20);
            g.drawString("体重:           kg", 20, 99, 20);
            g.drawString("表演:", 20, 117, 20);
            g.drawString("演唱:", 20, 135, 20);
            g.drawString("形体:", 20, 153, 20);
            g.drawString(dresses[bytesCount].label, 70, 63, 0);
            // autoUpdate stars use image 51 for the portrait, the others image 53.
            if (needRedraw) {
                if (dresses[bytesCount].autoUpdate) {
                    animator.init(new int[]{51, 0, 0, 200, 165});
                } else {
                    animator.init(new int[]{53, 0, 0, 200, 165});
                }
                needRedraw = false;
            }
            g.setClip(this.panelX + 10,this.panelY + 4, this.panelX + this.panelWidth - this.panelX, 147);
            if (panelX < 20) {
                animator.setAnimation(0);
                animator.render(animator.posX, animator.posY);
                drawNumber(70,84,dresses[bytesCount].lastTime,g);
                drawNumber(70, 102, dresses[bytesCount].startTime, g);
                // If the three stats together reach the column 3 limit, all three are drawn small;
                // otherwise each is compared with its own limit, e.g. elapsed 40 with limit 30 is
                // small while the others may stay normal.
                if (dresses[bytesCount].elapsed+dresses[bytesCount].updateTime+dresses[bytesCount].frameTime>=levelLimits[bytesCount][3]){
                    drawSmallNumber(70,120,dresses[bytesCount].elapsed ,g);
                    drawSmallNumber(70,138,dresses[bytesCount].updateTime,g);
                    drawSmallNumber(70,156,dresses[bytesCount].frameTime,g);
                }else{
                    if (dresses[bytesCount].elapsed>=levelLimits[bytesCount][0]) drawSmallNumber(70,120,dresses[bytesCount].elapsed ,g); else drawNumber(70,120,dresses[bytesCount].elapsed,g);
                    if (dresses[bytesCount].updateTime>=levelLimits[bytesCount][1]) drawSmallNumber(70,138,dresses[bytesCount].updateTime,g);else drawNumber(70,138, dresses[bytesCount].updateTime,g);
                    if (dresses[bytesCount].frameTime>=levelLimits[bytesCount][2]) drawSmallNumber(70,156,dresses[bytesCount].frameTime,g);else drawNumber(70,156,dresses[bytesCount].frameTime,g);
                }
            }
            if ((ByteReader.pressedKeys & 1052688L) != 0L) { //邀请
                // A star that is already active cannot be invited; this turns on the busy notice.
                if (dresses[bytesCount].active) {
                    gameOver = true;
                } else { //明星空闲
                    switch (choiceIndex) {
                        case 0: nextState = 24; ByteReader.playTrack(8); break;
                        // For choice 1, nextEventId 0 leads to state 22 with track 5, anything
                        // else to 23 with track 6.
                        case 1: if (nextEventId==0){nextState = 22; ByteReader.playTrack(5);}else {nextState=23; ByteReader.playTrack(6);} break;
                        case 2: nextState = 20; ByteReader.playTrack(7); break;
                        case 3: nextState = 19; ByteReader.playTrack(4); break;
                        case 4: nextState = 16; ByteReader.playTrack(3); break;
                        default: break;
                    }
                    // The overlay reference is dropped and a collection is requested before the
                    // scene changes.
                    overlayImage = null;
                    System.gc();
                    panelX = 110;
                    panelY = 60;
                    panelWidth = 0;
                    panelOffset = 0;
                    needRedraw = true;
                    actorDefeated = false;
                    if (bonus == 0) money -= 20;
                    else if (bonus == 1) money -= 80;
                    else if (bonus == 2) money -= 320;

                }
            } else if ((ByteReader.pressedKeys & 32) != 0L) { //key 5
                nextState = 1;
                overlayImage = null;
                System.gc();
                panelX = 110;
                panelY = 60;
                panelWidth = 0;
                panelOffset = 0;
                actorDefeated = false;
                bytesCount = 0;
                bonus = 0;
                switch (choiceIndex) {
                    case 0:
                        player.posX = 345;
                        player.posY = 118;
                        break;
                    case 1:
                        player.posX = 348;
                        player.posY = 74;
                        break;
                    case 2:
                        player.posX = 304;
                        player.posY = 314;
                        break;
                    case 3:
                        player.posX = 300;
                        player.posY = 78;
                        player.flipFlags = 0;
                        player.setAnimation(4);
                        break;
                    case 4:
                        player.posX = 212;
                        player.posY = 422;
                        break;
                    default:
                        break;
                }
            } else if ((ByteReader.pressedKeys & 2052L) != 0L) { //key 2
                // Wraps downward: with 3 stars, index 0 becomes -1 and then 2.
                --bytesCount;
                if (bytesCount < 0) {
                    bytesCount = itemCount - 1;
                }
                if (itemCount > 1) {
                    needRedraw = true;
                }
            } else if ((ByteReader.pressedKeys & 8200L) != 0L) { // key 8
                // Wraps upward: with 3 stars, index 2 becomes 3, which exceeds 2, so it goes back
                // to 0.
                ++bytesCount;
                if (bytesCount > itemCount - 1) {
                    bytesCount = 0;
                }
                if (itemCount > 1) {
                    needRedraw = true;
                }
            }
        }
    }

    // 字体设置
    public static final Font smallFont = Font.getFont(0, 0, 8);

    /**
     * Read-only star archive: the selection layout plus status and fame, with one exit mask and
     * the same stepping keys.
     */
    private void paintArchive(Graphics g) {
        // 添加图片加载保护
        try {
            if (images[51] == null) images[51] = Image.createImage("/res/51.png");
            if (images[53] == null) images[53] = Image.createImage("/res/53.png");
        } catch (Exception e) {
            // 处理图片加载异常
        }

        panelY = 40;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawDialogOpen(g);
        g.setColor(16777215);
        g.setClip(this.panelX + 10,this.panelY + 4, this.panelX + this.panelWidth - this.panelX, 147);
        if (itemCount > 1) { //数量指示箭头
            g.setColor(16777215);
            g.drawLine(160, 55, 170, 55);
            g.drawLine(165, 50, 170, 55);
            g.drawLine(165, 60, 170, 55);
            g.drawLine(70, 55, 80, 55);
            g.drawLine(75, 50, 70, 55);
            g.drawLine(75, 60, 70, 55);
        }
        g.drawString("明星档案", 95, 45, 20);
        g.drawString("姓名:", 20, 63, 20);
        g.drawString("身高:          cm", 20, 81, 20);
        g.drawString("体重:          kg", 20, 99, 20);
        g.drawString("表演:", 20, 117, 20);
        g.drawString("演唱:", 20, 135, 20);
        g.drawString("形体:", 20, 153, 20);
        g.drawString("状况:", 45, 168, 20);
        g.drawString("知名度:", 85, 135, 20);
        // A star's active flag shows as on a task, otherwise as idle.
        if (!dresses[bytesCount].active) {
            g.drawString("空闲中", 85,168, 20);
        } else{
            g.drawString("任务中", 85,168, 20);
        }
        g.drawString(dresses[bytesCount].label, 70, 63, 0);
        g.setColor(16777215);
        if (needRedraw) {
            if (dresses[bytesCount].autoUpdate) {
                animator.init(new int[]{51, 0, 0, 205, 165});
            } else {
                animator.init(new int[]{53, 0, 0, 205, 165});
            }
            needRedraw = false;
        }
        g.setClip(this.panelX + 10,this.panelY + 4, this.panelX + this.panelWidth - this.panelX, 147);
        if (panelX < 20) {
            animator.setAnimation(0);
            animator.render(animator.posX, animator.posY);
            drawNumber(70,84,dresses[bytesCount].lastTime,g);
            drawNumber(70, 102, dresses[bytesCount].startTime, g);
            // Fame of 100 or more is drawn with the small number routine.
            if (dresses[bytesCount].frameDuration>= 100L) drawSmallNumber(155,  139,dresses[bytesCount].frameDuration,g);
            else drawNumber(155,139,dresses[bytesCount].frameDuration,g);
            if (dresses[bytesCount].elapsed+dresses[bytesCount].updateTime+dresses[bytesCount].frameTime>=levelLimits[bytesCount][3]){
                drawSmallNumber(70,120,dresses[bytesCount].elapsed ,g);
                drawSmallNumber(70,138,dresses[bytesCount].updateTime,g);
                drawSmallNumber(70,156,dresses[bytesCount].frameTime,g);
            }else{
                if (dresses[bytesCount].elapsed>=levelLimits[bytesCount][0]) drawSmallNumber(70,120,dresses[bytesCount].elapsed ,g); else drawNumber(70,120,dresses[bytesCount].elapsed,g);
                if (dresses[bytesCount].updateTime>=levelLimits[bytesCount][1]) drawSmallNumber(70,138,dresses[bytesCount].updateTime,g);else drawNumber(70,138, dresses[bytesCount].updateTime,g);
                if (dresses[bytesCount].frameTime>=levelLimits[bytesCount][2]) drawSmallNumber(70,156,dresses[bytesCount].frameTime,g);else drawNumber(70,156,dresses[bytesCount].frameTime,g);
            }
        }
        // Leaving the archive puts the player at 60, 175 and moves stage from 3 to 4; other stages
        // are left alone.
        if ((ByteReader.pressedKeys & 1052720L) != 0L) { // 按键掩码：0001 0000 0001 0000 0011 0000
            nextState = 1;
            overlayImage = null;
            System.gc();
            panelX = 110;
            panelY = 60;
            panelWidth = 0;
            panelOffset = 0;
            needRedraw = true;
            actorDefeated = false;
            player.posX = 60;
            player.posY = 175;
            bytesCount = 0;
            if (this.stage == 3) {
                stage++;
            }
        } else if ((ByteReader.pressedKeys & 2052L) != 0L) { //key 2
            --bytesCount;
            if (bytesCount < 0) {
                bytesCount = itemCount - 1;
            }
            if (itemCount > 1) {
                needRedraw = true;
            }
        } else if ((ByteReader.pressedKeys & 8200L) != 0L) { // key 8
            ++bytesCount;
            if (bytesCount > itemCount - 1) {
                bytesCount = 0;
            }
            if (itemCount > 1) {
                needRedraw = true;
            }
        }
    }

    /**
     * Recruitment dialog; each confirm press advances dialogStep, and reaching step 5 creates the
     * new star inside this draw call.
     */
    private void paintDialog(Graphics g) {
        panelY = 100;
        drawDialogClosed(g);
        g.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 60);
        g.setColor(16777215);
        if (dialogStep == 0) {
            g.drawString("我发现您很适合做明", 120, 125, 17);
            g.drawString("星。是否考虑下呢？", 120, 145, 17);
        } else if (dialogStep == 1) {
            g.drawString("当然好呀！但要先给", 120, 125, 17);
            g.drawString("我定金。同意吗？", 120, 145, 17);
        } else if (dialogStep == 2) {
            g.drawString("定金已交，你发现了", 120, 125, 17);
            g.drawString("一名未来的明星！", 120, 145, 17);
        } else if (dialogStep == 3) {
            g.drawString("你已经找到了所有的", 120, 125, 17);
            g.drawString("明星！加紧完成任务", 120, 145, 17);
        } else if (dialogStep == 4) {
            g.drawString("您的金钱不够支付定", 120, 125, 17);
            g.drawString("金，招募失败。", 120, 145, 17);
        } else if (dialogStep == 5) {
            // Step 5 does its work in one frame and ends by resetting dialogStep to 0, so the text
            // for step 5 is never shown.
            dialogVisible = true;
            stage = 20;
            nextState = 1;
            panelX = 110;
            panelY = 60;
            panelWidth = 0;
            panelOffset = 0;
            // The count goes up first, so with 2 stars the new one uses dresses[2], itemData[2]
            // and starNames[2].
            itemCount++;
            hasNew = false;

            // 创建新明星对象
            dresses[itemCount - 1] = new Sprite();
            dresses[itemCount - 1].lastTime = itemData[itemCount-1][0];
            dresses[itemCount - 1].startTime = itemData[itemCount-1][1];
            dresses[itemCount - 1].label = starNames[itemCount-1];
            // With ByteReader.unusedFlag set, all three stats start at 50 in place of the table
            // values.
            if (!ByteReader.unusedFlag){
                dresses[itemCount-1].elapsed =  itemData[itemCount-1][2];
                dresses[itemCount-1].updateTime = itemData[itemCount-1][3];
                dresses[itemCount-1].frameTime =  itemData[itemCount-1][4];
            }
            else{
                dresses[itemCount-1].elapsed =  50;
                dresses[itemCount-1].updateTime = 50;
                dresses[itemCount-1].frameTime =  50;
            }
            // 预初始化子精灵容器
            for (int i = 0; i < 16; i++) {
                dresses[itemCount - 1].children[i] = new Sprite();
            }
            // 自动/非自动更新处理
            if (itemData[itemCount-1][5] == 0) {
                dresses[itemCount - 1].autoUpdate = false;
            } else {
                dresses[itemCount - 1].autoUpdate = true;
            }
            // The marker uses image 0x11 with serial A for stars without autoUpdate, or 0xF with
            // serial B for those with it, at slightly different positions.
            if (!dresses[itemCount - 1].autoUpdate) {
                Sprite s = new Sprite();
                s.init(new int[]{0x11, this.nextSerialA++, 0, 152, 191});
                s.lastAnim = 11;
                s.active = true;
                dresses[itemCount - 1].children[14] = s;
            } else {
                Sprite s = new Sprite();
                s.init(new int[]{0xF, this.nextSerialB++, 0, 150, 179});
                s.lastAnim = 11;
                s.active = true;
                dresses[itemCount - 1].children[14] = s;
            }
            // The held sprite is handed to clearSlot and dropped before the dialog resets.
            clearSlot(heldSprite);
            heldSprite = null;
            System.gc();
            dialogStep = 0;
        }
        // Confirm path: 0 goes to 1; 1 goes to 2 and charges the deposit or jumps to 4; 2 goes to
        // 3, and with fewer than 10 stars straight on to 5; from 3 the next step is 5; at 4 the
        // dialog closes.
        if ((ByteReader.pressedKeys & 1052688L) != 0L) { // 按键掩码：0001 0000 0001 0000 0001 0000
            if (dialogStep == 4) {
                nextState = 1;
                panelX = 110;
                panelY = 60;
                panelWidth = 0;
                panelOffset = 0;
                hasNew = false;
                dialogStep = 0;
            } else {
                if (dialogStep == 3) {
                    dialogStep = 4;
                }
                ++dialogStep;
                if (dialogStep == 3) {
                    if (itemCount < 10) {
                        dialogStep = 5;
                    }
                } else if (dialogStep == 2) {
                    // The deposit is checked before it is taken: with money 100 and a cost of 150,
                    // dialogStep becomes 4 and money is unchanged.
                    if (money >= costs[itemCount]) {
                        money -= costs[itemCount];
                    } else {
                        dialogStep = 4;
                    }
                }
            }
        } else if ((ByteReader.pressedKeys & 32) != 0L) { //key 5
            // Backing out in the first two steps resets the dialog without setting nextState; at
            // the shortage notice it closes the dialog like confirm.
            if (dialogStep == 0 || dialogStep == 1) {
                hasNew = false;
                dialogStep = 0;
            } else if (dialogStep == 4) {
                nextState = 1;
                panelX = 110;
                panelY = 60;
                panelWidth = 0;
                panelOffset = 0;
                hasNew = false;
                dialogStep = 0;
            }
        }
    }

    /**
     * Scrolls one reply line right to left along the bottom strip, one step per call, and clears
     * actionBusy when it has passed.
     */
    private final void paintScrollText(Graphics g) {
        // 确保绘制区域
        g.setClip(0, 0, 240, 320); // 全屏裁剪区域
        g.setColor(0);
        // Clears the 24-pixel strip at the bottom so the previous frame's text does not smear.
        g.fillRect(0, 296, 240, 24);
        // Text starts at the right edge and moves 8 pixels per call: offset 0 gives x 240 and
        // offset 30 gives x 0.
        int scrollX = 240 - scrollOffset * 8;
        g.setColor(16777215);
        g.drawString(replyTexts[actionType][frameCounter2], scrollX, 302, 0);
        scrollOffset++;
        // Ends once the text's far end, estimated at 16 pixels per character, is at or left of x
        // 0; an 11-character line ends when x reaches -160, at offset 50.
        if (scrollX + (replyTexts[actionType][frameCounter2].length() - 1) * 16 <= 0) {
            scrollOffset = 0;
            actionBusy = false;
        }
    }

    /**
     * Help message panel: draws every line of the selected helpTexts row centred at x 120, 20
     * pixels apart from y 50.
     */
    private final void paintMessage(Graphics g) {
        panelY = 40;
        drawDialogOpen(g);
        g.setColor(16777215);
        g.setClip(panelX + 10, panelY + 4, panelX + panelWidth - panelX, 147);
        for (int i = 0; i < helpTexts[levelStep[chosenSlot]].length; ++i) {
            g.drawString(helpTexts[levelStep[chosenSlot]][i], 120, 50 + i * 20, 17);
        }
        g.setColor(255, 0, 0);
        // Closing either sets dialogVisible and stage 16 on the first run or asks for state 30,
        // then releases the overlay and resets the panel with panelX at 107.
        if ((ByteReader.pressedKeys & 1052720L) != 0L) { // 按键掩码：0001 0000 0001 0000 0011 0000
            if (firstRun) {
                dialogVisible = true;
                stage = 16;
            } else {
                nextState = 30;
            }
            overlayImage = null;
            System.gc();
            panelX = 107;
            panelY = 60;
            panelWidth = 0;
            panelOffset = 0;
            flagA = false;
        }
    }

}
