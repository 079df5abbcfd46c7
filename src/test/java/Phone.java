import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs the game in MicroEmulator's headless mode, in-process, behind the
 * copy-protection splash and the SMS purchase. It sets the state that a passed splash check
 * leaves (runLevel and the decoded strings with the values verifyHash0/16/18 compare them with),
 * then lets the real initMain and startMain build the game. Frames are drawn by the test through
 * GameScreen.paint, keys go through GameScreen.keyPressed and keyReleased.
 */
public class Phone extends _Project {
    private static boolean booted;
    public static Image screenImage;

    protected void startApp() {
    }

    /** Starts a new game screen, from an empty record store if fresh is set. */
    public static GameScreen start(boolean fresh) throws Exception {
        if (!booted) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Phone"});
            booted = true;
            screenImage = Image.createImage(240, 320);
        }
        if (fresh) {
            ((org.microemu.util.MemoryRecordStoreManager) org.microemu.MIDletBridge.getMicroEmulator()
                    .getRecordStoreManager()).deleteStores();
        }
        passSplash();
        // Every game starts from the same random numbers, so a test plays the same way each run.
        Field generator = Random.class.getDeclaredField("generator");
        generator.setAccessible(true);
        ((java.util.Random) generator.get(null)).setSeed(3);
        PayTask.paid = false;
        PayTask.status = 0;
        // The test draws every frame itself, so the screen's own loop stops at once.
        GameScreen.running = false;
        // The screen states are static and would carry over from the game before.
        GameState.currentScreen = 0;
        GameState.mode = 0;
        instance.initMain();
        instance.startMain();
        // The show() above asks the emulator for one paint of its own; let it finish first.
        while (!instance.screen.isShown()) {
            Thread.sleep(5);
        }
        instance.screen.serviceRepaints();
        return instance.screen;
    }

    private static void passSplash() throws Exception {
        set("runLevel", Integer.valueOf(1));
        String[] strings = (String[]) get("strings");
        long elapsed = ((Long) get("elapsed")).longValue();
        Method hash = GameCanvas2.class.getDeclaredMethod("hashString", new Class[] {String.class});
        hash.setAccessible(true);
        int[] checked = {0, 16, 18};
        for (int i = 0; i < checked.length; i++) {
            strings[checked[i]] = "test" + checked[i];
            int h = ((Integer) hash.invoke(null, new Object[] {strings[checked[i]]})).intValue();
            set("expectedHash" + checked[i], Integer.valueOf((int) (h - elapsed)));
        }
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas2.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Draws n frames. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            instance.screen.paint(screenImage.getGraphics());
        }
    }

    /** Draws n frames through GameScreen.paint and returns every string they draw, one a line. */
    public static String drawn(int n) {
        final StringBuffer texts = new StringBuffer();
        J2SEMutableImage image = (J2SEMutableImage) screenImage;
        for (int i = 0; i < n; i++) {
            Graphics2D g = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
            g.setClip(0, 0, 240, 320);
            instance.screen.paint(new J2SEDisplayGraphics(g, image) {
                public void drawString(String s, int x, int y, int anchor) {
                    texts.append(s).append('\n');
                    super.drawString(s, x, y, anchor);
                }
            });
        }
        return texts.toString();
    }

    /** Presses and releases a key, then draws a frame. */
    public static void key(int code) {
        instance.screen.keyPressed(code);
        instance.screen.keyReleased(code);
        frames(1);
    }

    /** Presses a key, holds it for n frames, then releases it. */
    public static void hold(int code, int n) {
        instance.screen.keyPressed(code);
        frames(n);
        instance.screen.keyReleased(code);
        frames(1);
    }

    /** Draws frames until the screen state is s, at most max frames; returns whether it got there. */
    public static boolean waitState(int s, int max) {
        for (int i = 0; i < max && state() != s; i++) {
            frames(1);
        }
        return state() == s;
    }

    /** In the SMS shop's detail screen: sends messages until the shop shows its result. */
    public static void pay() throws Exception {
        Field f = TreasureShop.class.getDeclaredField("state");
        f.setAccessible(true);
        for (int i = 0; i < 20 && state() == 100 && f.getByte(engine().treasureShop) == 1; i++) {
            key(-6);
            while (PayTask.status == 4) {
                Thread.sleep(2);
            }
            key(-5);
        }
    }

    /** A fresh start, sound off, the opening CG skipped: the cover. */
    public static void toCover(boolean fresh) throws Exception {
        start(fresh);
        key(-7);
        key(-7);
        waitState(4, 50);
    }

    /** New game, paid for by the test: the intro (state 3). */
    public static void newGame() throws Exception {
        toCover(true);
        PayTask.paid = true;
        key(-5);
        pay();
        key(-7);
        PayTask.paid = false;
    }

    /** Starts the field on the given stage through a saved game and the cover's Continue. */
    public static void toStage(int stage) throws Exception {
        newGame();
        key(-7);
        waitState(31, 200);
        engine().gameState.saveMapState((byte) stage, true);
        toCover(false);
        key(-5);
        waitState(31, 200);
        frames(5);
    }

    public static GameCanvas2 engine() {
        return instance.screen.engine;
    }

    public static byte state() {
        return GameState.currentScreen;
    }
}
