/*
 * Drives the game: a thread started by the constructor shows four splash images, then alternates
 * between a menu scene and a game scene, asking for a repaint each frame and pacing frames to
 * frameRate. Key events from the system set bits in keyState, and paint() turns them into
 * per-frame press and release edges before the active scene renders. The game thread and paint()
 * hand off through the frameReady flag, and sceneReady keeps paint() from rendering while a scene
 * is being built. Static helpers decode big-endian and little-endian numbers from streams and byte
 * arrays, draw clipped, mirrored and composite sprites, and play looping MIDI tracks.
 */
package dream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MainCanvas extends GameCanvas implements Runnable {

    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    /**
     * Key bits for keyState and the edge masks; each is a distinct power of two, so several keys
     * can be down at once and one mask can test several keys.
     */
    static final int KEY_UP = 1;
    static final int KEY_DOWN = 2;
    static final int KEY_LEFT = 4;
    static final int KEY_RIGHT = 8;
    static final int KEY_LEFT_SOFT = 16;
    static final int KEY_RIGHT_SOFT = 32;
    static final int KEY_1 = 256;
    static final int KEY_2 = 512;
    static final int KEY_3 = 1024;
    static final int KEY_4 = 2048;
    static final int KEY_5 = 4096;
    static final int KEY_6 = 8192;
    static final int KEY_7 = 16384;
    static final int KEY_8 = 32768;
    static final int KEY_9 = 65536;
    static final int KEY_0 = 131072;
    static final int KEY_STAR = 262144;
    static final int KEY_POUND = 524288;
    static final int KEY_FIRE = 1048576;
    public static MainCanvas instance = null;
    private static GameMenuScreen menuScene = null;
    private static GameScene gameScene = null;
    /**
     * Live bits of the keys now down, written by the system event thread in keyPressed,
     * keyRepeated and keyReleased.
     */
    public static int keyState = 0x0;
    /**
     * These three are only updated by updateKeyEdges at the start of each paint, so edges are
     * counted per drawn frame.
     */
    public static long prevKeyState = 0L;
    public static long pressedKeys = 0L;
    public static long releasedKeys = 0L;
    private static Random random = null;
    /**
     * Target frames per second; by integer division the frame budget is 1000 / 12 = 83 ms.
     */
    private static byte frameRate = 12;
    private static long frameCount = 0L;
    private static long frameStartTime = -1L;
    /**
     * Splash countdown; paint() decrements it once per call until it reaches 0, and run() stays in
     * its splash loop until then, at about 50 ms per tick plus paint time.
     */
    private static byte splashTicks = 90;
    public static boolean paused = false;
    public static boolean richStart = false;
    /**
     * paint() renders scenes only while this is true.
     */
    private static boolean sceneReady = false;
    /**
     * Handshake flag: run() clears it before requesting a repaint and sets it after
     * serviceRepaints returns; paint() waits while it is set.
     */
    private static boolean frameReady = false;
    public static Graphics graphics = null;
    /**
     * Runtime total memory when the canvas was made; sleepFrame compares free memory against it.
     */
    private static long initialMemory = 0L;
    public static int[] lineBuffer = new int[SCREEN_HEIGHT];
    public static int unusedIndex = -1;
    public static int[] palette = {16579584, 16632627, 16619520, 16540928, 16384000, 13172987, 26366, 51707, 6485504};
    /**
     * When true, run() skips repaints but still paces frames, so paint() and updateKeyEdges do not
     * run.
     */
    public static boolean renderDisabled;
    private static short[] shortBuffer;
    private static String[] midiFiles = new String[]{"/res/0.MID", "/res/1.MID", "/res/2.MID", "/res/3.MID", "/res/4.MID", "/res/5.MID", "/res/6.MID", "/res/7.MID", "/res/8.MID"};
    public static Player player;
    /**
     * -1 means no track is playing or loaded.
     */
    public static int currentTrack = -1;

    public MainCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased rather than
        // suppressing game keys.
        super(false);
        setFullScreenMode(true);
        instance = this;
        // State is reset before the thread starts, since run() reads these fields at once.
        resetState();
        initialMemory = Runtime.getRuntime().totalMemory();
        Thread mainThread = new Thread(this);
        mainThread.start();
    }

    private void resetState() {
        menuScene = null;
        gameScene = null;
        frameCount = 0L;
        sceneReady = false;
        frameReady = false;
        random = new Random();
    }

    /**
     * After a clear, a key still held gives no press edge until the system sends another pressed
     * or repeated event for it.
     */
    public static void clearKeys() {
        keyState = 0x0;
        pressedKeys = 0L;
        releasedKeys = 0L;
        prevKeyState = 0L;
    }

    /**
     * A bit lands in pressedKeys if it is in keyState now but was not last time, and in
     * releasedKeys the reverse. Example: previous 0b0101 and now 0b0110 give pressed 0b0010 and
     * released 0b0001. A key pressed and released between two calls leaves no edge.
     */
    public static void updateKeyEdges() {
        pressedKeys = ~prevKeyState & keyState;
        releasedKeys = prevKeyState & ~keyState;
        prevKeyState = keyState;
    }

    protected void keyPressed(int keyCode) {
        keyState = (int) (keyState | keyToMask(keyCode));
    }

    /**
     * Repeats set a bit that is already set, so they add no new press edge unless the keys were
     * cleared in between.
     */
    protected void keyRepeated(int keyCode) {
        keyState = (int) (keyState | keyToMask(keyCode));
    }

    protected void keyReleased(int keyCode) {
        keyState = (int) (keyState & ~keyToMask(keyCode));
    }

    /**
     * True only during the paint after the key went down, since pressedKeys is rebuilt on every
     * paint.
     */
    public static boolean wasPressed(int keyMask, boolean refreshProfile) {
        return (pressedKeys & keyMask) != 0L;
    }

    /**
     * Reads the live state, so the answer can change between two calls in the same frame.
     */
    public static boolean isHeld(int keyMask, boolean refreshProfile) {
        return (keyState & keyMask) != 0;
    }

    // Maps device key codes to the key bit masks above
    private long keyToMask(int keyCode) {
        // Codes not listed give 0, so keyPressed and keyReleased leave keyState as it was. Space
        // and the select code both map to KEY_FIRE; the positive codes are the character codes of
        // the keypad keys.
        switch (keyCode) {
            case -7:
                return KEY_RIGHT_SOFT;
            case -6:
                return KEY_LEFT_SOFT;
            case -5:
                return KEY_FIRE;
            case -4:
                return KEY_RIGHT;
            case -3:
                return KEY_LEFT;
            case -2:
                return KEY_DOWN;
            case -1:
                return KEY_UP;
            case 32:
                return KEY_FIRE;
            case 35:
                return KEY_POUND;
            case 42:
                return KEY_STAR;
            case 48:
                return KEY_0;
            case 49:
                return KEY_1;
            case 50:
                return KEY_2;
            case 51:
                return KEY_3;
            case 52:
                return KEY_4;
            case 53:
                return KEY_5;
            case 54:
                return KEY_6;
            case 55:
                return KEY_7;
            case 56:
                return KEY_8;
            case 57:
                return KEY_9;
            default:
                return 0L;
        }
    }

    public void run() {
        // Splash screens count down in paint()
        while (0 != splashTicks) {
            // Cleared before the request so paint() does not wait, and set again once the frame is
            // drawn.
            frameReady = false;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException interruptedException) {
            }
            frameReady = true;
        }
        boolean running = true;
        boolean inMenu = true;
        boolean inGame = false;
        // The menu is built only after the splash ends, and sceneReady then opens rendering to it.
        menuScene = new GameMenuScreen();
        sceneReady = true;
        while (running) {
            while (inMenu) {
                frameStartTime = System.currentTimeMillis();
                if (menuScene != null) {
                    // An inactive menu either ends the program, if it asked to exit, or is
                    // replaced by a new game scene.
                    if (!menuScene.active) {
                        if (menuScene.exitRequested) {
                            running = false;
                            inMenu = false;
                        } else {
                            // sceneReady is false while the game scene is built, so a repaint
                            // meanwhile draws no scene; the old menu is dropped and garbage
                            // collected before the new scene is made.
                            sceneReady = false;
                            menuScene = null;
                            System.gc();
                            gameScene = new GameScene();
                            inMenu = false;
                            inGame = true;
                            sceneReady = true;
                        }
                    }
                    frameReady = false;
                    if (!renderDisabled) {
                        repaint();
                        serviceRepaints();
                    }
                    frameReady = true;
                    // Sleeps the rest of the 83 ms budget: a 30 ms frame sleeps 53 ms, and an
                    // overrun gives a negative delay that sleepFrame skips.
                    sleepFrame(1000 / frameRate - (System.currentTimeMillis() - frameStartTime));
                }
            }
            while (inGame) {
                // While hidden, paused is set and the loop spins without drawing or sleeping until
                // showNotify clears it.
                if (!paused) {
                    frameStartTime = System.currentTimeMillis();
                    if (gameScene != null && !gameScene.active) {
                        if (gameScene.exitRequested) {
                            running = false;
                            inMenu = false;
                            inGame = false;
                        } else {
                            // The game-to-menu switch leaves sceneReady true, so paint() may
                            // render the new menu at once.
                            gameScene = null;
                            System.gc();
                            menuScene = new GameMenuScreen();
                            inGame = false;
                            inMenu = true;
                        }
                    }
                    frameReady = false;
                    if (!renderDisabled) {
                        repaint();
                        serviceRepaints();
                    }
                    frameReady = true;
                    sleepFrame(1000 / frameRate - (System.currentTimeMillis() - frameStartTime));
                }
            }
        }
        frameReady = false;
        // Reached only when a scene asks to exit; frameReady is cleared first so a pending paint()
        // does not wait.
        GameMIDlet.quit();
    }

    public void paint(Graphics screen) {
        // Edges are taken per paint, so a frame's scene sees the key changes since the last drawn
        // frame.
        updateKeyEdges();
        graphics = screen;
        // Wait until the game thread has requested this frame
        while (frameReady) {
        }
        // Each splash screen is drawn only on one splashTicks value, and that image stays on
        // screen while the counter falls to the next value. The counter starts at 90, and the
        // images appear at 90, 72, 54 and 18.
        if (splashTicks == 90) {
            // Splash frames clear to white and draw the image centred on the screen (anchor 3 is
            // HCENTER | VCENTER), then drop the image so its memory can be collected.
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            Image image = null;

            try {
                image = Image.createImage("/res/mt.png");
            } catch (Exception e) {
            }

            screen.drawImage(image, 120, 160, 3);
            image = null;
            System.gc();
        }
        if (72 == splashTicks) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            Image image = null;

            try {
                image = Image.createImage("/res/box.png");
            } catch (Exception e) {
            }

            graphics.drawImage(image, 120, 160, 3);
            image = null;
            System.gc();
        }
        if (54 == splashTicks) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            Image image = null;

            try {
                image = Image.createImage("/res/sp.png");
            } catch (Exception e) {
            }

            graphics.drawImage(image, 120, 160, 3);
            image = null;
            System.gc();
        }
        if (18 == splashTicks) {
            drawLogo(graphics);
        }
        // Splash and scenes never draw in the same call: while the counter is above 0 it only
        // counts down.
        if (splashTicks != 0) {
            --splashTicks;
        } else if (sceneReady) {
            if (menuScene != null) {
                menuScene.render(graphics);
            }
            if (gameScene != null) {
                gameScene.render(graphics);
            }
            // The test compares the old value, so the counter goes to Long.MIN_VALUE and is then
            // set back to 0.
            if (frameCount++ == Long.MAX_VALUE) {
                frameCount = 0L;
            }

        }
    }

    // Sleeps for the rest of the frame, or collects garbage when memory runs low
    public void sleepFrame(long delay) {
        // Garbage collection replaces the sleep when free memory is zero or under a tenth of
        // initialMemory. Example: initialMemory 2,000,000 with 150,000 free gives 13, so it
        // collects; with 400,000 free it gives 5 and it sleeps.
        if (Runtime.getRuntime().freeMemory() > 0L && initialMemory / Runtime.getRuntime().freeMemory() < 10L) {
            if (delay <= 0L) {
                return;
            }

            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        } else {
            System.gc();
        }
    }

    protected void showNotify() {
        paused = false;
        super.showNotify();
    }

    protected void hideNotify() {
        // Hiding during play asks the game scene to pause and stops the music; paused halts the
        // game loop until showNotify.
        if (gameScene != null) {
            gameScene.pauseRequested = true;
            MainCanvas.stopTrack();
        }
        paused = true;
        super.hideNotify();
    }

    public static void drawClippedSprite(Graphics pg, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        // Shows only the width x height part of image at srcX, srcY by clipping to the target
        // rectangle and drawing the whole image shifted so that part lands at x, y (anchor 0 is
        // taken as TOP | LEFT). The clip is cut at the right and bottom screen edges: x 230 with
        // width 14 gives a clip 10 wide. The caller's clip is restored after.
        short oldClipX = (short) pg.getClipX();
        short oldClipY = (short) pg.getClipY();
        short oldClipWidth = (short) pg.getClipWidth();
        short oldClipHeight = (short) pg.getClipHeight();
        short clipX = (short) x;
        short clipY = (short) y;
        short clipWidth = (short) width;
        short clipHeight = (short) height;
        if (x + clipWidth > SCREEN_WIDTH) {
            clipWidth = (short) (SCREEN_WIDTH - x);
        }
        if (y + clipHeight > SCREEN_HEIGHT) {
            clipHeight = (short) (SCREEN_HEIGHT - y);
        }
        pg.setClip(clipX, clipY, clipWidth, clipHeight);
        pg.drawImage(image, x - srcX, y - srcY, 0);
        pg.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    public static void drawMirroredRegion(Graphics pg, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        // Clips like drawClippedSprite but draws the source region itself through drawRegion, so
        // the target corner stays at x, y; the caller's clip is restored after.
        short oldClipX = (short) pg.getClipX();
        short oldClipY = (short) pg.getClipY();
        short oldClipWidth = (short) pg.getClipWidth();
        short oldClipHeight = (short) pg.getClipHeight();
        int clipX = x;
        int clipY = y;
        int clipWidth = width;
        int clipHeight = height;
        if (x + clipWidth > SCREEN_WIDTH) {
            clipWidth = (short) (SCREEN_WIDTH - x);
        }
        if (y + clipHeight > SCREEN_HEIGHT) {
            clipHeight = (short) (SCREEN_HEIGHT - y);
        }
        pg.setClip(clipX, clipY, clipWidth, clipHeight);
        // Transform 2 is game.Sprite.TRANS_MIRROR (lcdui), a left-right mirror of the region.
        graphics.drawRegion(image, srcX, srcY, width, height, 2, x, y, 0);
        pg.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    public static void drawFlippedRegion(Graphics pg, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        // Same clipping as drawMirroredRegion, with the upside-down transform instead.
        short oldClipX = (short) pg.getClipX();
        short oldClipY = (short) pg.getClipY();
        short oldClipWidth = (short) pg.getClipWidth();
        short oldClipHeight = (short) pg.getClipHeight();
        int clipX = x;
        int clipY = y;
        int clipWidth = width;
        int clipHeight = height;
        if (x + clipWidth > SCREEN_WIDTH) {
            clipWidth = (short) (SCREEN_WIDTH - x);
        }
        if (y + clipHeight > SCREEN_HEIGHT) {
            clipHeight = (short) (SCREEN_HEIGHT - y);
        }
        pg.setClip(clipX, clipY, clipWidth, clipHeight);
        // Transform 1 is game.Sprite.TRANS_MIRROR_ROT180 (lcdui), an upside-down copy of the
        // region.
        graphics.drawRegion(image, srcX, srcY, width, height, 1, x, y, 0);
        pg.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    // Draws text from a strip of 14x14 glyphs laid out in the order of charset
    public static void drawText(Graphics pg, int x, int y, String text, String charset, Image font) {
        // Each character's position in charset picks its glyph: with charset "0123456789", "42"
        // takes glyphs at source x 56 and 28 and draws them at x and x + 14. A character missing
        // from charset gives index -1, so the image lands just past the clip and that cell stays
        // blank.
        for (int index = 0; index < text.length(); ++index) {
            drawClippedSprite(pg, font, x + index * 14, y, charset.indexOf(String.valueOf(text.charAt(index))) * 14, 0, 14, 14);
        }
    }

    public static int randomInRange(int min, int max) {
        // Returns a value from min to max inclusive. Negatives are folded to non-negative, and
        // Integer.MIN_VALUE negates to itself and the mask turns it into 0. Example: min 3, max 5
        // and value 7 give 7 % 3 + 3 = 4.
        int value = random.nextInt();
        if (value < 0) {
            value = -value & Integer.MAX_VALUE;
        }

        return value % (max - min + 1) + min;
    }

    public static void onStart() {
    }

    public static void onDestroy() {
    }

    public static void onPause() {
    }

    public static int readInt(InputStream stream) throws IOException {
        try {
            // Four bytes as a big-endian int: 0x00 0x00 0x01 0x2C give 300. End of stream is not
            // told apart, since read() returns -1 and the mask turns it into 255; only an
            // exception yields -1.
            return ((stream.read() & 255) << 24) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 8) + (stream.read() & 255);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static short readShort(InputStream stream) throws IOException {
        try {
            // Two bytes big-endian, then cut to a signed short: 0x01 0x2C give 300, and 0xFF 0xFE
            // give -2.
            return (short) (((stream.read() & 255) << 8) + (stream.read() & 255));
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static short readByte(InputStream stream) throws IOException {
        // The byte is signed, so 0xFF comes back as -1.
        return MainCanvas.readBytes(stream, 1)[0];
    }

    // Reads up to length bytes in chunks of at most 1024; returns null on a read error
    public static byte[] readBytes(InputStream stream, int length) {
        // The result has the full length even if the stream ends early; the unread tail stays
        // zero.
        byte[] buffer = new byte[length];
        int read;
        for (int offset = 0; offset < buffer.length; offset += read) {
            byte[] chunk;
            // Example: length 2500 reads chunks of 1024, 1024, then 452. A short read advances
            // offset only by what was read, and the next chunk is sized from what remains.
            if (offset + 1024 < buffer.length) {
                chunk = new byte[1024];
            } else {
                chunk = new byte[buffer.length - offset];
            }
            try {
                read = stream.read(chunk);
            } catch (Exception e) {
                return null;
            }
            if (read <= 0) {
                break;
            }
            System.arraycopy(chunk, 0, buffer, offset, read);
        }
        return buffer;
    }

    public static void applyClipFrames(int[] buffer, int x, int y, int[] frames, boolean flipX, boolean flipY) {
        // Walks frames as records of seven ints, using entries 2 to 6 as width, height, flags, x
        // offset and y offset, and sets the graphics clip to each record's on-screen rectangle.
        // Flag bits 1 and 2 toggle the horizontal and vertical mirror against flipX and flipY; a
        // flip subtracts the offsets instead of adding them, and a mirror moves the rectangle back
        // by its own size. Each visible record replaces the previous clip.
        int top = 0;
        int bottom = SCREEN_HEIGHT;
        try {
            for (int index = 0; index < frames.length; index += 7) {
                int base = index;
                int flags = frames[base + 4];
                int width = frames[base + 2];
                int height = frames[base + 3];
                boolean mirrorX = (flags & 1) != 0 ? !flipX : flipX;
                boolean mirrorY = (flags & 2) != 0 ? !flipY : flipY;
                int drawX = x;
                int drawY = y;
                drawX = flipX ? drawX - frames[base + 5] : drawX + frames[base + 5];
                drawY = flipY ? drawY - frames[base + 6] : drawY + frames[base + 6];
                drawX -= mirrorX ? width : 0;
                drawY -= mirrorY ? height : 0;
                // A record is used only if it touches the screen; one reaching above row 0 is
                // clipped from there: drawY -5 and height 20 give a clip 15 tall. An index error
                // from a short array is caught and ends the walk.
                if (drawY + height >= top && drawY < bottom && drawX + width >= 0 && drawX < SCREEN_WIDTH) {
                    if (drawY < top) {
                        graphics.setClip(drawX, top, width, height - top + drawY);
                        graphics.clipRect(drawX, top, width, height - top + drawY);
                    } else {
                        graphics.setClip(drawX, drawY, width, height);
                        graphics.clipRect(drawX, drawY, width, height);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // Draws the parts of a composite sprite described by data, cut from image by the rectangles in frames
    public static void drawComposite(Image image, int x, int y, byte[] data, short[][] frames, boolean flipX, boolean flipY) {
        int top = 0;
        int bottom = SCREEN_HEIGHT;
        // data[0] is an unsigned count N, the part count sits at index 4N + 6, and parts follow
        // from 4N + 7 as four bytes each: frame index (unsigned), flags, signed x offset, signed y
        // offset. Example with N = 2: the count is data[14] and the first part is data[15] to
        // data[18]. Each frames[i] holds source x, y, width and height.
        byte partCount = data[1 + 4 * (data[0] & 255) + 1 + 4];
        for (int part = 0; part < partCount; ++part) {
            int base = 1 + 4 * (data[0] & 255) + 1 + 1 + 4 + part * 4;
            // Here bit 2 mirrors across x and bit 1 across y, the reverse of applyClipFrames; bit
            // 4 rotates the part.
            byte flags = data[base + 1];
            int frameIndex = data[base + 0];
            // Bytes are signed, so an index byte of 0xC8 reads as -56 and becomes 200.
            if (frameIndex < 0) {
                frameIndex += 256;
            }
            int srcX = frames[frameIndex][0];
            int srcY = frames[frameIndex][1];
            int width = frames[frameIndex][2];
            int height = frames[frameIndex][3];
            boolean mirrorX = (flags & 2) != 0 ? !flipX : flipX;
            boolean mirrorY = (flags & 1) != 0 ? !flipY : flipY;
            int drawX = x;
            int drawY = y;
            drawX = flipX ? drawX - data[base + 2] : drawX + data[base + 2];
            drawY = flipY ? drawY - data[base + 3] : drawY + data[base + 3];
            int transform = 0;
            boolean rotated = (flags & 4) != 0;
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            if (rotated) {
                // Rotation remaps the source rectangle and swaps width with height and the image
                // sizes. Example: a 100 x 60 image with frame {10, 20, 30, 15} gives source x 60 -
                // 20 - 15 = 25, source y 10, width 15, height 30.
                int swap = srcX;
                srcX = imageHeight - srcY - height;
                srcY = swap;
                swap = width;
                width = height;
                height = swap;
                swap = imageWidth;
                imageWidth = imageHeight;
                imageHeight = swap;
                // Together with the mirror step below, a rotated part ends up shifted left by its
                // new width when not mirrored across x, and unshifted when mirrored.
                drawX += mirrorX ? width : -width;
                // Transform values are the lcdui game.Sprite TRANS_* constants. Rotation uses 6; a mirror
                // toggles 2 (horizontal) or 1 (vertical), and after the rotation the two trade.
                transform |= 6;
            }
            // Without rotation an x mirror gives 2, a y mirror 1 and both 3; with rotation, 6
            // becomes 7 for an x mirror, 4 for a y mirror and 5 for both. Each mirror also moves
            // the corner back by the part's width or height.
            if (mirrorX) {
                transform ^= rotated ? 1 : 2;
                drawX -= width;
            }
            if (mirrorY) {
                transform ^= rotated ? 2 : 1;
                drawY -= height;
            }
            // Parts off screen are skipped. A part above row 0 is trimmed: drawY -4 and height 16
            // move srcY down 4 and leave 12 rows drawn from row 0. The clip set for the part is
            // left in place afterwards.
            if (drawY + height >= top && drawY < bottom && drawX + width >= 0 && drawX < SCREEN_WIDTH) {
                if (drawY < top) {
                    srcY += top - drawY;
                    height -= top - drawY;
                    drawY = top;
                }
                graphics.setClip(drawX, drawY, width, height);
                graphics.clipRect(drawX, drawY, width, height);
                // An untransformed part draws the whole image shifted so the source rectangle
                // lands at drawX, drawY (anchor 20 is TOP | LEFT), with the clip showing only that
                // part.
                if (transform == 0) {
                    graphics.drawImage(image, drawX - srcX, drawY - srcY, 20);
                    continue;
                }
                graphics.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 0);
            }
        }
    }

    public static final short readShortAt(byte[] data, int offset) {
        // Two big-endian unsigned bytes into a short: 0x01 0xF0 give high 1 and low -16, so 256 -
        // 16 = 240, then + 256 = 496. A high byte of 0x80 or more makes the short negative.
        short high = data[offset++];
        if (high < 0) {
            high = (short) (high + 256);
        }

        short value = (short) ((high << 8) + data[offset]);
        if (data[offset] < 0) {
            value = (short) (value + 256);
        }

        return value;
    }

    static int readIntLittleEndian(byte[] data, int offset) {
        int value = 0;

        // The loop starts at offset + 3, so that byte ends up most significant: 0x2C 0x01 0x00
        // 0x00 give 300. A negative byte is corrected by adding 256 after it is added.
        for (int index = 3; index >= 0; --index) {
            value = (value << 8) + data[index + offset];
            if (data[index + offset] < 0) {
                value += 256;
            }
        }

        return value;
    }

    public static void noOpD(int first, int second) {
    }

    private static void noOpE() {
    }

    private final void drawLogo(Graphics pg) {
        // Clears to black and draws the logo with its top centre at 120, 120 (anchor 17 is HCENTER
        // | TOP).
        pg.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        pg.setColor(0);
        pg.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        Image image = null;

        try {
            image = Image.createImage("/res/logo.png");
        } catch (Exception e) {
        }

        pg.drawImage(image, 120, 120, 17);
        image = null;
        System.gc();
    }

    public static void playTrack(int track) {
        // Asking for the track that is already playing changes nothing; any other call, including
        // the same track while stopped, closes the old player and loads again.
        if (currentTrack == track && player != null && player.getState() == Player.STARTED) return;
        stopTrack();
        currentTrack = track;
        try {
            // An index outside 0 to 8 throws inside the try and is handled like a load failure.
            player = Manager.createPlayer("".getClass().getResourceAsStream(midiFiles[track]), "audio/midi");
            player.setLoopCount(Integer.MAX_VALUE);
            player.realize();
            // With sound off the player is realized but left unstarted, so the next playTrack call
            // for this track loads it again.
            if (GameMenuScreen.soundSetting > 0) {
                player.start();
            }
        } catch (Exception e) {
            // A failure leaves no player and no current track, the same state stopTrack leaves.
            player = null;
            currentTrack = -1;
        }
    }

    public static void stopTrack() {
        try {
            // The track is cleared first, so the next playTrack reloads even if closing the player
            // fails.
            currentTrack = -1;
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                player.close();
            }
            player = null;
            System.gc();
        } catch (Exception e) {
            if (player != null) player.close();
            player = null;
        }
    }
}
