package dream;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: either boots the whole MIDlet in MicroEmulator's headless host (key codes go
 * through the display as on a phone), or sets up the emulator without the game thread so that a
 * test can drive screens one frame at a time.
 */
final class Harness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    static Graphics g;
    static Image screen;

    /** Starts GameMIDlet as a phone does and waits for the main menu. */
    static void boot() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "dream.GameMIDlet"});
        waitFor(() -> get(MainCanvas.class, "menuScene") != null);
    }

    /** Sets up the emulator with no game thread; frames are then run by hand. */
    static void offline() throws Exception {
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return Harness.class.getResourceAsStream(n); }
            public boolean platformRequest(String u) { return false; }
        };
        Common emu = new Common(ctx);
        emu.setRecordStoreManager(new MemoryRecordStoreManager());
        emu.setDevice(DeviceImpl.create(ctx, Harness.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        MIDletBridge.setCurrentMIDlet(new javax.microedition.midlet.MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean b) { }
        });
        set(MainCanvas.class, "random", new Random(1));
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
        MainCanvas.graphics = g;
        new GameMenuScreen();
    }

    /** One frame of a scene with the given key bits newly pressed (and held). */
    static void frame(Object scene, long keys) throws Exception {
        MainCanvas.pressedKeys = keys;
        MainCanvas.keyState = (int) keys;
        scene.getClass().getMethod("render", Graphics.class).invoke(scene, g);
    }

    /** Runs a new scene's loading frames into play, confirming the name entry of a new game. */
    static void play(GameScene s) throws Exception {
        for (int n = 0; n < 200 && i(s, "nextState") != 1; n++) {
            frame(s, i(s, "nextState") == 14 ? 0x1000 : 0);
        }
    }

    /** New stars through the recruiting dialog's last step (dialogStep 5). */
    static void recruit(GameScene s, int n) throws Exception {
        for (int k = 0; k < n; k++) {
            set(s, "recruitSprite", new Sprite());
            set(s, "recruitOpen", true);
            set(s, "dialogStep", 5);
            frame(s, 0);
            set(GameScene.class, "dialogVisible", false);
        }
    }

    /** Presses and releases a device key, each time waiting until the game has sampled it. */
    static void key(int code) throws Exception {
        down(code);
        up(code);
    }

    static void down(int code) throws Exception {
        long mask = mask(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        waitFor(() -> (MainCanvas.keyState & MainCanvas.prevKeyState & mask) != 0);
    }

    /** Once the release is sampled, the frame that took the press has been drawn. */
    static void up(int code) throws Exception {
        long mask = mask(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        waitFor(() -> ((MainCanvas.keyState | MainCanvas.prevKeyState) & mask) == 0);
    }

    static long mask(int code) throws Exception {
        Method m = MainCanvas.class.getDeclaredMethod("keyToMask", int.class);
        m.setAccessible(true);
        return (Long) m.invoke(MainCanvas.instance, code);
    }

    /** Waits until the game thread has drawn n more frames. */
    static void frames(int n) throws Exception {
        long end = i(MainCanvas.class, "frameCount") + n;
        waitFor(() -> i(MainCanvas.class, "frameCount") >= end);
    }

    interface Check { boolean ok() throws Exception; }

    /** Waits for the game's own state; the minute allowed is for a slow, shared machine. */
    static void waitFor(Check c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static Object get(Object o, String name) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object v) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o instanceof Class ? null : o, v);
    }

    static GameMenuScreen menu() throws Exception { return (GameMenuScreen) get(MainCanvas.class, "menuScene"); }

    static GameScene scene() throws Exception { return (GameScene) get(MainCanvas.class, "gameScene"); }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static int i(Object o, String name) throws Exception { return ((Number) get(o, name)).intValue(); }
}
