import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Issue 11 jobs 5-8, 24 and 25: continue, settings, help, about, the in-game system menu and
 * saving; then the save and load rules of the two game records.
 */
public class MenuJobsTest {
    private static final String SAVED = "游戏已保存";

    // 5. Continue: everything the two records hold comes back on the stage that was saved.
    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        Phone.newGame();
        Phone.key(-7);
        Phone.waitState(31, 200);
        GameCanvas2 e = Phone.engine();
        GameState p = e.gameState;
        p.addGold(1234);
        e.bag.setCount(3, 4);
        e.bag.setTimer((byte) 7, 55);
        e.bag.setStack((byte) 18, 3);
        e.bag.setDuration((byte) 19, 7);
        e.bag.applyBuff((byte) 20, true);
        e.slotItemIds = new byte[] {3, 5};
        e.fullItemIds = new byte[] {18};
        e.equippedIdA = 3;
        e.selectedId = 5;
        e.wornTitle = 2;
        e.skillLevels[0][1][0] = 2;
        e.skillLevels[2][5][0] = 1;
        p.addExperience(7);
        p.player.power = 77;
        p.player.evasion = 9;
        e.nodeDone[1][0] = true;
        GameCanvas2.state = 2;
        e.quest.index = 3;
        e.quest.progress = 4;
        e.titleSet.owned[5] = true;
        p.unlocked[6] = true;
        p.killCount = 12;
        p.saveMapState((byte) 3, true);

        Phone.toCover(false);
        Phone.key(-5);
        assertTrue(Phone.waitState(31, 200));
        e = Phone.engine();
        p = e.gameState;
        assertEquals(3, GameState.stageId);
        assertEquals(1234, p.getGold());
        assertEquals(4, e.bag.getCount((byte) 3));
        assertEquals(55, e.bag.getTimer((byte) 7));
        assertEquals(3, e.bag.getStack((byte) 18));
        assertEquals(7, e.bag.getDuration((byte) 19));
        assertTrue(e.bag.isBuffActive((byte) 20));
        assertArrayEquals(new byte[] {3, 5}, e.slotItemIds);
        assertArrayEquals(new byte[] {18}, e.fullItemIds);
        assertEquals(3, e.equippedIdA);
        assertEquals(5, e.selectedId);
        assertEquals(2, e.wornTitle);
        assertEquals(2, e.skillLevels[0][1][0]);
        assertEquals(1, e.skillLevels[2][5][0]);
        assertEquals(7, p.getExp());
        assertEquals(77, p.player.power);
        assertEquals(9, p.player.evasion);
        assertTrue(e.nodeDone[1][0]);
        assertFalse(e.nodeDone[1][1]);
        assertEquals(2, GameCanvas2.state);
        assertEquals(3, e.quest.index);
        assertEquals(4, e.quest.progress);
        assertTrue(e.titleSet.owned[5]);
        assertTrue(p.unlocked[6]);
        assertEquals(12, p.killCount);
    }

    // 6. Settings from the cover: each row flips its label, music stops and starts, -7 returns.
    @Test
    public void coverSettingsToggleEachRowAndReturn() throws Exception {
        Phone.start(true);
        Phone.key(-6);
        Phone.key(-7);
        assertTrue(Phone.waitState(4, 50));
        assertEquals(Player.STARTED, bgm().getState());
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-5);
        assertEquals(7, Phone.state());
        String shown = Phone.drawn(1);
        assertTrue(shown.contains("游戏音乐：开启"));
        assertTrue(shown.contains("手机震动：开启"));
        assertTrue(shown.contains("玩家称号：显示"));
        assertTrue(shown.contains("敌人信息：显示"));

        Phone.key(-5);
        assertNotEquals(Player.STARTED, bgm().getState());
        assertTrue(Phone.drawn(1).contains("游戏音乐：关闭"));
        Phone.key(53);
        assertEquals(Player.STARTED, bgm().getState());
        Phone.key(-2);
        Phone.key(-3);
        Phone.key(56);
        Phone.key(54);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-6);
        shown = Phone.drawn(1);
        assertTrue(shown.contains("游戏音乐：开启"));
        assertTrue(shown.contains("手机震动：关闭"));
        assertTrue(shown.contains("玩家称号：隐藏"));
        // The cursor stops at the last row, so this flips enemy info.
        assertTrue(shown.contains("敌人信息：隐藏"));

        Phone.key(-7);
        assertEquals(4, Phone.state());
    }

    // 6 and 24. Settings from the system menu take effect on the field: vibration on a skill hit,
    // the worn title over the hero, level and HP over monsters; -7 goes back to the menu.
    @Test
    public void fieldSettingsTakeEffect() throws Exception {
        toStage(1);
        GameCanvas2 e = Phone.engine();
        // A learned skill, a worn title, and the first-orb notice already seen.
        e.skillLevels[0][0][0] = 1;
        e.wornTitle = 0;
        e.gameState.unlocked[2] = true;
        String shown = Phone.drawn(1);
        assertTrue(shown.contains(e.titleSet.titles[0]));
        assertTrue(shown.contains("Lv "));
        assertTrue(skillHits() > 0);

        Phone.key(-6);
        assertEquals(33, Phone.state());
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(7, Phone.state());
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-7);
        assertEquals(33, Phone.state());
        Phone.key(-7);
        assertEquals(31, Phone.state());
        shown = Phone.drawn(1);
        assertFalse(shown.contains(e.titleSet.titles[0]));
        assertFalse(shown.contains("Lv "));
        assertEquals(0, skillHits());
    }

    // 7. Help opens from the cover, scrolls down and up, and -7 returns to the cover.
    @Test
    public void helpScrollsAndReturns() throws Exception {
        Phone.toCover(true);
        Phone.key(-3);
        Phone.key(-3);
        Phone.key(-3);
        Phone.key(-5);
        assertEquals(6, Phone.state());
        checkScrolls();
        Phone.key(-7);
        assertEquals(4, Phone.state());
    }

    // 8. About opens from the cover; its text fits the page, so the scroll keys leave it still;
    // -7 returns to the cover.
    @Test
    public void aboutOpensAndReturns() throws Exception {
        Phone.toCover(true);
        Phone.key(-3);
        Phone.key(-3);
        Phone.key(-5);
        assertEquals(5, Phone.state());
        String text = Phone.drawn(1);
        assertTrue(text.contains("关于"));
        Phone.key(-2);
        Phone.key(-1);
        Phone.key(56);
        assertEquals(text, Phone.drawn(1));
        Phone.key(-7);
        assertEquals(4, Phone.state());
    }

    // 24. The system menu on a stage: -7 and entry 0 resume, entry 2 opens the SMS shop, help
    // returns to the menu, entry 1 returns to the town (saved there), and the cursor wraps up to
    // entry 5, the main menu. (Quit, entry 6, is job 9's test.)
    @Test
    public void systemMenuEntries() throws Exception {
        toStage(1);
        Phone.key(-6);
        assertEquals(33, Phone.state());
        Phone.key(-7);
        assertEquals(31, Phone.state());
        Phone.key(-6);
        Phone.key(-5);
        assertEquals(31, Phone.state());

        Phone.key(-6);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(100, Phone.state());
        Phone.key(-7);
        assertEquals(31, Phone.state());

        Phone.key(-6);
        Phone.key(56);
        Phone.key(56);
        Phone.key(56);
        Phone.key(56);
        Phone.key(53);
        assertEquals(6, Phone.state());
        Phone.key(-7);
        assertEquals(33, Phone.state());

        Phone.key(-1);
        Phone.key(-1);
        Phone.key(-1);
        Phone.key(-5);
        assertEquals(127, Phone.state());
        Phone.frames(10);
        Phone.key(-6);
        assertTrue(Phone.waitState(36, 200));
        assertEquals(127, GameState.stageId);
        assertEquals(127, mapStage());
        Phone.frames(10);

        Phone.key(-6);
        assertEquals(33, Phone.state());
        Phone.key(50);
        Phone.key(50);
        Phone.key(-6);
        assertEquals(127, Phone.state());
        Phone.frames(10);
        Phone.key(-6);
        assertEquals(4, Phone.state());
    }

    // 25. Leaving the town for the world map saves and shows "game saved"; arriving in the town
    // saves and shows it too; a restart continues from the save.
    @Test
    public void savePointsShowTheNoticeAndARestartContinues() throws Exception {
        Phone.toStage(127);
        assertTrue(Phone.drawn(20).contains(SAVED));
        for (int i = 0; i < 50 && Phone.state() != 31; i++) {
            Phone.key(-5);
        }
        GameCanvas2 e = Phone.engine();
        e.gameState.addGold(321);
        for (int i = 0; i < 40 && !e.gameState.isPlayerOnExit(); i++) {
            Phone.hold(-4, 10);
        }
        assertFalse(Phone.drawn(1).contains(SAVED));
        Phone.key(-2);
        assertEquals(20, Phone.state());
        assertTrue(Phone.drawn(1).contains(SAVED));

        Phone.toCover(false);
        Phone.key(-5);
        assertTrue(Phone.waitState(31, 200));
        assertEquals(127, GameState.stageId);
        assertEquals(321, Phone.engine().gameState.getGold());
    }

    // A missing record, the player's or the map's: Continue starts a new game on fresh records.
    @Test
    public void missingRecordStartsANewGame() throws Exception {
        String[] stores = {"ugame_project7_base", "ugame_project7_map"};
        for (int i = 0; i < stores.length; i++) {
            Phone.newGame();
            Phone.key(-7);
            Phone.waitState(31, 200);
            Phone.engine().gameState.addGold(50);
            Phone.engine().gameState.saveMapState((byte) 3, true);
            RecordStore.deleteRecordStore(stores[i]);
            Phone.toCover(false);
            Phone.key(-5);
            assertEquals(stores[i], 3, Phone.state());
            assertEquals(stores[i], 126, mapStage());
            Phone.key(-7);
            assertTrue(stores[i], Phone.waitState(31, 200));
            assertEquals(stores[i], 126, GameState.stageId);
            assertEquals(stores[i], 0, Phone.engine().gameState.getGold());
        }
    }

    /** Starts the field on a stage and lets its opening transition finish. */
    private static void toStage(int stage) throws Exception {
        Phone.toStage(stage);
        Phone.frames(10);
    }

    /** Scrolls the open text panel down and back up, checking the first line drawn moves. */
    private static void checkScrolls() {
        String top = Phone.drawn(1);
        Phone.key(-2);
        Phone.key(56);
        String down = Phone.drawn(1);
        assertNotEquals(top, down);
        Phone.key(-1);
        Phone.key(50);
        assertEquals(top, Phone.drawn(1));
    }

    /**
     * Fires the '*' skill until a monster loses HP (at most 80 tries) and returns the number of
     * times the phone vibrated meanwhile.
     */
    private static int skillHits() throws Exception {
        final Device device = DeviceFactory.getDevice();
        final int[] vibrations = new int[1];
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            vibrations[0]++;
                        }
                        return m.invoke(device, args);
                    }
                }));
        try {
            int hp = monsterHp();
            for (int i = 0; i < 80 && monsterHp() == hp; i++) {
                Phone.key(42);
                Phone.frames(5);
            }
            assertTrue(monsterHp() < hp);
        } finally {
            DeviceFactory.setDevice(device);
        }
        return vibrations[0];
    }

    private static int monsterHp() {
        Actor[] monsters = Phone.engine().gameState.monsters;
        int hp = 0;
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].isActive()) {
                hp += monsters[i].hp;
            }
        }
        return hp;
    }

    private static Player bgm() throws Exception {
        Field f = GameCanvas2.class.getDeclaredField("bgmPlayer");
        f.setAccessible(true);
        return (Player) f.get(null);
    }

    /** The stage a Continue would resume on, read from the map record. */
    private static int mapStage() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ugame_project7_map", false);
        try {
            return store.getRecord(1)[0];
        } finally {
            store.closeRecordStore();
        }
    }
}
