import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

/**
 * Jobs 1-4, 9 and 10 of issue 11: the start, the sound prompt and opening CG, the cover menu,
 * a new game through the prologue to the town, quitting and pausing.
 */
public class StartJobsTest {

    // 1. The real start: with no "/_bb" the splash's check fails and the MIDlet ends before any
    // game screen is built. Behind a passed splash waits the sound prompt.
    @Test
    public void startEndsWithoutDataAndPassedShowsSoundPrompt() throws Exception {
        Phone.start(true);
        Phone.frames(3);
        assertEquals(1, Phone.state());

        final _Project[] started = new _Project[1];
        MIDlet ended = ended(new Runnable() {
            public void run() {
                // A MIDlet context of its own, as the emulator gives each MIDlet it starts.
                MIDletBridge.setThreadMIDletContext(new MIDletContext());
                started[0] = new _Project();
                try {
                    started[0].startApp();
                } catch (RuntimeException e) {
                    // The emulator has already dropped the MIDlet the splash still shows.
                }
            }
        });
        assertSame(started[0], ended);
        assertNull(started[0].screen);
    }

    // 2. Sound on or off, then the opening CG; -7 skips it to the cover, other keys wait for its end.
    @Test
    public void soundChoiceThenOpeningCg() throws Exception {
        Phone.start(true);
        Phone.key(-6);
        assertTrue(field(Phone.engine(), "musicEnabled", Boolean.class));
        assertEquals(2, Phone.state());
        Phone.key(-5);
        assertEquals(2, Phone.state());
        int n = 0;
        while (Phone.state() == 2 && n++ < 1500) {
            Phone.key(-5);
        }
        assertEquals(4, Phone.state());
        // Keys other than -7 end the CG only at its last part, the cover.
        assertEquals(4, field(Phone.engine(), "phase", Integer.class).intValue());

        Phone.start(false);
        Phone.key(-7);
        assertFalse(field(Phone.engine(), "musicEnabled", Boolean.class));
        assertEquals(2, Phone.state());
        Phone.key(-7);
        assertEquals(4, Phone.state());
    }

    // 3. The cover menu wraps over its six entries and each one opens its screen.
    @Test
    public void coverMenuWrapsAndOpensEachEntry() throws Exception {
        Phone.toCover(true);
        assertEquals(0, menuIndex());
        for (int i = 0; i < 6; i++) {
            Phone.key(-4);
        }
        assertEquals(0, menuIndex());
        Phone.key(-3);
        assertEquals(5, menuIndex());
        Phone.key(52);
        Phone.key(54);
        assertEquals(5, menuIndex());

        int[] screens = {100, 100, 7, 6, 5};
        for (int entry = 0; entry < screens.length; entry++) {
            while (menuIndex() != entry) {
                Phone.key(-4);
            }
            Phone.key(-5);
            assertEquals("entry " + entry, screens[entry], Phone.state());
            Phone.key(-7);
            Phone.frames(2);
            assertEquals("back from entry " + entry, 4, Phone.state());
        }
    }

    // 4. Unpaid, New game opens the SMS shop at "all stages", which refuses and grants nothing.
    @Test
    public void newGameUnpaidShopRefuses() throws Exception {
        Phone.toCover(true);
        Phone.key(-5);
        assertEquals(100, Phone.state());
        assertEquals(4, field(Phone.engine().treasureShop, "selected", Byte.class).byteValue());
        Phone.pay();
        assertFalse(Phone.engine().treasureShop.isUnlocked((byte) 4));
        Phone.key(-7);
        assertEquals(4, Phone.state());
        assertFalse(GameState.saveExists("ugame_project7_base"));
        Phone.toCover(false);
        assertFalse(Phone.engine().treasureShop.isUnlocked((byte) 4));
    }

    // 4. Paid, a new game plays the intro, the prologue on stage 126 with its nine key hints and
    // its final CG, and reaches the town.
    @Test
    public void newGamePlaysPrologueToTown() throws Exception {
        Phone.newGame();
        assertEquals(3, Phone.state());
        assertEquals(126, mapStage());
        for (int i = 0; i < 400 && Phone.state() == 3; i++) {
            Phone.key(48);
        }
        assertTrue(Phone.waitState(36, 100));
        assertEquals(126, GameState.stageId);
        for (int i = 0; i < 50 && Phone.state() == 36; i++) {
            Phone.key(-5);
        }
        assertEquals(31, Phone.state());

        // Each hint waits for its own key and comes after the ones before it; one cut short by a
        // hit of the boss comes again. The move key is held, the skills are lent to the hero.
        GameState game = Phone.engine().gameState;
        String[] hints = {"移动", "陷阱", "第二次跳跃", "进行攻击", "继续攻击", "最后一击", "龙翔", "龙腾", "流星"};
        int[] keys = {-4, -1, -1, -5, -5, -5, 42, 35, 48};
        Actor[] skills = {game.attackA, game.attackB, game.attackC};
        int seen = 0;
        for (int step = 0; step < 30 && seen < keys.length; step++) {
            for (int n = 0; n < 60 && !Phone.engine().stageEvent.isShowing(); n++) {
                Phone.frames(1);
            }
            assertTrue("after hint " + seen, Phone.engine().stageEvent.isShowing());
            int i = 0;
            while (i < hints.length && hintText().indexOf(hints[i]) < 0) {
                i++;
            }
            assertTrue(hintText(), i <= seen);
            seen = Math.max(seen, i + 1);
            // The combo's hints come while the hit before them is still under way.
            assertEquals("hint " + i, i == 4 || i == 5, game.player.action == 21);
            Phone.key(i >= 3 && i <= 5 ? 42 : -5);
            assertTrue("hint " + i, Phone.engine().stageEvent.isShowing());
            int qi = game.player.mp;
            Phone.instance.screen.keyPressed(keys[i]);
            assertFalse("hint " + i, Phone.engine().stageEvent.isShowing());
            if (i == 0) {
                assertEquals(1, game.player.action);
                Phone.frames(5);
            } else if (i >= 6) {
                assertTrue("hint " + i, skills[i - 6].isActive());
                assertTrue("hint " + i, game.player.mp < qi);
            }
            Phone.instance.screen.keyReleased(keys[i]);
            Phone.frames(1);
        }
        assertEquals(keys.length, seen);
        assertTrue(Phone.waitState(126, 100));
        Phone.frames(10);
        Phone.key(-7);
        assertTrue(Phone.waitState(31, 100));
        assertEquals(127, GameState.stageId);
        assertEquals(127, mapStage());
    }

    // 4. With a save present the cursor starts on Continue, and New game asks before overwriting it.
    @Test
    public void newGameOverSaveAsksFirst() throws Exception {
        Phone.newGame();
        Phone.key(-7);
        assertTrue(Phone.waitState(31, 200));
        Phone.engine().gameState.saveMapState((byte) 127, false);
        Phone.toCover(false);
        assertEquals(1, menuIndex());
        Phone.key(-3);
        Phone.key(-5);
        assertEquals(9, Phone.state());
        Phone.key(-7);
        assertEquals(4, Phone.state());
        assertEquals(127, mapStage());
        Phone.key(-3);
        Phone.key(-5);
        Phone.key(-6);
        assertEquals(3, Phone.state());
        assertEquals(126, mapStage());
    }

    // 9. Quit from the cover, and from the field through the system menu's quit notice.
    @Test
    public void quitEndsTheMidlet() throws Exception {
        Phone.toCover(true);
        Phone.key(-3);
        assertSame(Phone.instance, ended(new Runnable() {
            public void run() {
                Phone.key(-5);
            }
        }));

        Phone.newGame();
        Phone.key(-7);
        assertTrue(Phone.waitState(36, 200));
        Phone.frames(10);
        Phone.key(-6);
        assertEquals(33, Phone.state());
        Phone.key(-1);
        Phone.key(-5);
        assertEquals(127, Phone.state());
        Phone.frames(10);
        // Declined, the notice returns to the game the menu was opened from.
        Phone.key(-7);
        assertEquals(36, Phone.state());
        Phone.key(-6);
        Phone.key(-1);
        Phone.key(-5);
        Phone.frames(10);
        assertSame(Phone.instance, ended(new Runnable() {
            public void run() {
                Phone.key(-6);
            }
        }));
    }

    // 10. A hidden screen pauses the game; only 5 resumes it.
    @Test
    public void hiddenScreenPausesUntilFive() throws Exception {
        Phone.start(true);
        Phone.key(-7);
        Phone.frames(5);
        Phone.instance.screen.hideNotify();
        int timer = field(Phone.engine(), "cgFrame", Integer.class).intValue();
        Phone.frames(5);
        Phone.key(-7);
        assertEquals(2, Phone.state());
        assertEquals(timer, field(Phone.engine(), "cgFrame", Integer.class).intValue());
        assertTrue(drawn(0xffba00));
        Phone.key(53);
        assertTrue(field(Phone.engine(), "cgFrame", Integer.class).intValue() > timer);
        assertFalse(drawn(0xffba00));
        Phone.key(-7);
        assertEquals(4, Phone.state());
    }

    /**
     * Runs the action with the emulator's end of a MIDlet recorded rather than carried out (it
     * would start MicroEmulator's launcher in place of the test phone), and returns the MIDlet
     * that called notifyDestroyed, checked against MicroEmulator's own state: the MIDlet is
     * marked destroyed and its context dropped. The phone is then put back as it was.
     */
    private static MIDlet ended(Runnable action) throws Exception {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final MIDlet[] ended = new MIDlet[1];
        _Project phone = _Project.instance;
        MIDletContext phoneContext = MIDletBridge.getMIDletContext(phone);
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        Object playing = players.get(null);
        long elapsed = ((Long) Phone.get("elapsed")).longValue();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("notifyDestroyed")) {
                            ended[0] = ((MIDletContext) args[0]).getMIDlet();
                            return null;
                        }
                        if (m.getName().equals("destroyMIDletContext")) {
                            return null;
                        }
                        return m.invoke(emulator, args);
                    }
                }));
        players.set(null, new ArrayList());
        try {
            Thread t = new Thread(action);
            t.start();
            t.join(10000);
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
            players.set(null, playing);
        }
        if (ended[0] != null) {
            Field destroyed = MIDlet.class.getDeclaredField("destroyed");
            destroyed.setAccessible(true);
            assertTrue(destroyed.getBoolean(ended[0]));
            assertNull(MIDletBridge.getMIDletContext(ended[0]));
            destroyed.setBoolean(phone, false);
        }
        if (MIDletBridge.getMIDletContext(phone) == null) {
            MIDletBridge.registerMIDletContext(phoneContext);
        }
        _Project.instance = phone;
        Phone.set("midlet", phone);
        Phone.set("elapsed", Long.valueOf(elapsed));
        return ended[0];
    }

    private static int menuIndex() throws Exception {
        return field(Phone.engine(), "menuIndex", Integer.class).intValue();
    }

    private static int mapStage() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ugame_project7_map", false);
        try {
            return rs.getRecord(1)[0];
        } finally {
            rs.closeRecordStore();
        }
    }

    private static String hintText() throws Exception {
        Object panel = field(Phone.engine().guide, "hint", Object.class);
        String[] lines = field(panel, "lines", String[].class);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /** Whether the last frame drew a pixel of the colour. */
    private static boolean drawn(int rgb) {
        int[] px = new int[240 * 320];
        Phone.screenImage.getRGB(px, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }

    private static <T> T field(Object o, String name, Class<T> type) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(o));
    }
}
