import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The character menu (state 32): the status tab, skills, the bag with its quick and auto slots,
 * titles and treasures (jobs 16 to 20), then the rules of the skill and treasure upgrades.
 */
public class CharacterJobsTest {
    private static final String LEVEL_TOO_LOW = "未达到条件";
    private static final String NO_POINTS = "技能点不足";
    private static final String NO_GOLD = "金钱不足";
    private static final String NEEDS_PREREQUISITE = "需前置技能";
    private static final String MAXED = "已满级";

    @Test
    public void statusTabShowsThePlayerAndLeavingSaves() throws Exception {
        GameCanvas2 e = toTown();
        e.gameState.addGold(1234);
        e.gameState.setMp(7);
        toMenu(0);
        Frame f = frame();
        assertEquals("1", f.number(e.systemDigits, 15, 46));
        assertEquals("1234", f.number(e.digitFont, 10, 127));
        assertEquals(e.gameState.getHp() + "/" + (e.gameState.getMaxHp() + e.gameState.computeHpBonus()), f.number(e.systemDigits, 15, 68));
        assertEquals("7/" + (e.gameState.player.maxMp + e.gameState.computeMpBonus()), f.number(e.systemDigits, 15, 81));
        // The tabs stop at both ends.
        Phone.key(-3);
        assertEquals(0, e.bonusTimer);
        for (int i = 0; i < 6; i++) {
            Phone.key(-4);
        }
        assertEquals(4, e.bonusTimer);
        Phone.key(-7);
        assertTrue(Phone.waitState(31, 50));
        DataInputStream in = record("ugame_project7_base");
        in.skipBytes(5);
        assertEquals(1234, in.readInt());
    }

    @Test
    public void skillUpgradeAndEachRefusalShowsItsMessage() throws Exception {
        GameCanvas2 e = toTown();
        e.gameState.levelUp();
        e.gameState.addGold(1000);
        toMenu(1);
        Phone.key(-5);
        // Cell (0,0) needs level 5.
        assertEquals(LEVEL_TOO_LOW, tryUpgrade());
        // Cell (2,1) needs (2,0) first.
        Phone.key(-3);
        Phone.key(-2);
        assertEquals(NEEDS_PREREQUISITE, tryUpgrade());
        Phone.key(-1);
        assertEquals(null, tryUpgrade());
        assertEquals(1, e.skillLevels[2][0][0]);
        assertEquals(950, e.gameState.getGold());
        assertEquals(1, e.gameState.getSkillPoints());
        assertEquals(MAXED, tryUpgrade());
        Phone.key(-2);
        assertEquals(null, tryUpgrade());
        assertEquals(1, e.skillLevels[2][1][0]);
        assertEquals(650, e.gameState.getGold());
        assertEquals(NO_POINTS, tryUpgrade());
        // Two more levels bring a point each and meet (2,1)'s next requirement, level 4.
        e.gameState.levelUp();
        e.gameState.levelUp();
        e.gameState.spendGold(650);
        assertEquals(NO_GOLD, tryUpgrade());
        // Dismissing the gold shortage opens the SMS shop.
        Phone.key(-5);
        assertEquals(100, Phone.state());
        assertEquals(1, e.skillLevels[2][1][0]);
    }

    @Test
    public void itemsAreUsedFromTheBagTheQuickKeysAndAutomatically() throws Exception {
        GameCanvas2 e = toTown();
        // Picked up in this order, the first two fill the 7 and 9 keys.
        e.gameState.addItem(0, (byte) 0, 3);
        e.gameState.addItem(0, (byte) 3, 3);
        // No regeneration, so that each heal is measured alone.
        e.gameState.player.accuracy = 0;
        e.gameState.player.evasion = 0;
        int maxHp = e.gameState.getMaxHp() + e.gameState.computeHpBonus();
        e.gameState.setHp(10);
        toMenu(2);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(Math.min(210, maxHp), e.gameState.getHp());
        assertEquals(2, e.bag.getCount((byte) 0));
        leaveMenu();
        e.gameState.setHp(10);
        Phone.key(55);
        assertEquals(Math.min(210, maxHp), e.gameState.getHp());
        assertEquals(1, e.bag.getCount((byte) 0));
        e.gameState.setMp(0);
        Phone.key(57);
        assertEquals(Math.min(150, e.gameState.getMaxMp() + e.gameState.computeMpBonus()), e.gameState.getMp());
        assertEquals(2, e.bag.getCount((byte) 3));
        // The auto-use slot as a saved game brings it back: it fires below a fifth.
        e.selectedId = 3;
        e.gameState.setMp(e.gameState.getMaxMp() / 5);
        Phone.frames(2);
        assertEquals(2, e.bag.getCount((byte) 3));
        e.gameState.setMp(e.gameState.getMaxMp() / 5 - 1);
        Phone.frames(1);
        assertEquals(1, e.bag.getCount((byte) 3));
        e.selectedId = 0;
        e.gameState.setHp(1);
        Phone.frames(1);
        assertEquals(Math.min(201, maxHp), e.gameState.getHp());
        // The last unit leaves the bag and its key.
        assertEquals(0, e.bag.getCount((byte) 0));
        assertEquals(-1, e.equippedIdA);
        assertEquals(-1, e.selectedId);
        assertEquals(1, e.slotItemIds.length);
    }

    @Test
    public void quickSlotsAutoSlotTitleAndTreasureAreWorn() throws Exception {
        GameCanvas2 e = toTown();
        e.gameState.addItem(0, (byte) 0, 1);
        e.gameState.addItem(0, (byte) 3, 1);
        e.gameState.addItem(0, (byte) 6, 1);
        e.titleSet.owned[0] = true;
        toMenu(2);
        Phone.key(-5);
        Phone.key(-5);
        // Item 6 (third cell) to the 7 key, item 0 to the 9 key.
        bagAction(2, 1);
        bagAction(0, 2);
        assertEquals(6, e.equippedIdA);
        assertEquals(0, e.equippedIdB);
        // Item 3 to auto-use, then item 0, which leaves the 9 key.
        bagAction(1, 3);
        assertEquals(3, e.selectedId);
        bagAction(0, 3);
        assertEquals(0, e.selectedId);
        assertEquals(-1, e.equippedIdB);
        // A buff is refused for auto-use.
        bagAction(2, 3);
        assertTrue(frame().strings.contains("该物品无法设置自动"));
        assertEquals(0, e.selectedId);
        Phone.key(-5);
        // The titles tab: the owned title 0 is worn, the locked title 1 is not.
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(-4);
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(0, e.wornTitle);
        Phone.key(-4);
        Phone.key(-5);
        assertEquals(0, e.wornTitle);
        assertEquals(30, e.gameState.computeHpBonus());
        Phone.key(-7);
        leaveMenu();
        assertTrue(frame().strings.contains(e.titleSet.titles[0]));
        // Leaving the menu saved the slots and the title.
        byte[] slots = new byte[5];
        record("ugame_project7_base").readFully(slots);
        assertEquals("[6, -1, 0, -1, 0]", java.util.Arrays.toString(slots));
        // A treasure picked up is worn at once and shown among the treasures.
        e.bag.addSlot((byte) 17, e.gameState.player.posX, e.gameState.player.posY - 8);
        Phone.frames(2);
        assertTrue(e.bag.isBuffActive((byte) 17));
        assertEquals(-1, indexOf(e.slotItemIds, 17));
        assertEquals(127, Phone.state());
        Phone.frames(10);
        Phone.key(-6);
        assertEquals(32, Phone.state());
        assertEquals(17, e.fullItemIds[0]);
    }

    @Test
    public void treasureUpgradeSucceedsFailsOrIsRefused() throws Exception {
        GameCanvas2 e = toTown();
        e.gameState.addItem(1, (byte) 24, 1);
        // The treasure notice leads to the treasures in the bag.
        Phone.frames(10);
        Phone.key(-6);
        Phone.frames(20);
        Phone.key(-5);
        Phone.key(-5);
        // No talisman: refused, and its dismissal opens the SMS shop.
        assertEquals("五行符不足！", tryTreasureUpgrade(true));
        Phone.key(-5);
        assertEquals(100, Phone.state());
        Phone.key(-7);
        assertEquals(32, Phone.state());
        e.gameState.addItem(0, (byte) 16, 2);
        assertEquals("金钱不足", tryTreasureUpgrade(true));
        Phone.key(-5);
        assertEquals(100, Phone.state());
        Phone.key(-7);
        e.gameState.addGold(2000);
        int level = e.gameState.getLevel();
        assertEquals("升级成功，提升人物经验5%", tryTreasureUpgrade(true));
        Phone.key(-5);
        assertEquals(2, e.gameState.getItemOwned((byte) 24));
        assertEquals(level * 5, e.gameState.getExp());
        assertEquals(1000, e.gameState.getGold());
        assertEquals(1, e.bag.getCount((byte) 16));
        assertEquals("升级失败，提升道具经验300点", tryTreasureUpgrade(false));
        Phone.key(-5);
        assertEquals(2, e.gameState.getItemOwned((byte) 24));
        assertEquals(e.gameState.getItemCap((byte) 24) / 2 - 1, e.gameState.getItemStock((byte) 24));
        assertEquals(0, e.gameState.getGold());
        assertEquals(0, e.bag.getCount((byte) 16));
        // At rank 10 the upgrade is refused at no cost.
        e.bag.setStack((byte) 24, 10);
        e.gameState.addItem(0, (byte) 16, 1);
        e.gameState.addGold(1000);
        assertEquals("已满级", tryTreasureUpgrade(true));
        assertEquals(1000, e.gameState.getGold());
        assertEquals(1, e.bag.getCount((byte) 16));
    }

    @Test
    public void skillChecksRunInOrderAndGrowWithTheSkillLevel() throws Exception {
        GameCanvas2 e = toTown();
        e.gameState.addGold(50);
        toMenu(1);
        Phone.key(-5);
        Phone.key(-3);
        assertEquals(null, tryUpgrade());
        assertEquals(0, e.gameState.getSkillPoints());
        // Without points, a maxed skill says so; any other says the points are short, before
        // its level and gold.
        assertEquals(MAXED, tryUpgrade());
        Phone.key(-4);
        assertEquals(NO_POINTS, tryUpgrade());
        // The level is checked before the gold.
        e.gameState.levelUp();
        e.gameState.levelUp();
        assertEquals(LEVEL_TOO_LOW, tryUpgrade());
        // (2,1) costs 300 at first, then needs level 2 + 1 * 2 and 300 * 2 gold.
        Phone.key(-3);
        Phone.key(-2);
        e.gameState.addGold(300);
        assertEquals(null, tryUpgrade());
        assertEquals(0, e.gameState.getGold());
        e.gameState.addGold(600);
        assertEquals(LEVEL_TOO_LOW, tryUpgrade());
        e.gameState.levelUp();
        assertEquals(null, tryUpgrade());
        assertEquals(2, e.skillLevels[2][1][0]);
        assertEquals(0, e.gameState.getGold());
    }

    @Test
    public void treasureUpgradeRollChanceCarryAndCap() throws Exception {
        GameCanvas2 e = toTown();
        e.gameState.addItem(1, (byte) 24, 1);
        e.gameState.addItem(0, (byte) 16, 4);
        e.gameState.addGold(4000);
        Phone.frames(10);
        Phone.key(-6);
        Phone.frames(20);
        Phone.key(-5);
        Phone.key(-5);
        // Rank 5 succeeds on a roll below 100 - 6 * 9 = 46; a failure adds half the cap less one.
        e.bag.setStack((byte) 24, 5);
        assertTreasureRoll(46, "升级失败，提升道具经验300点");
        assertEquals(5, e.gameState.getItemOwned((byte) 24));
        assertEquals(700 / 2 - 1, e.gameState.getItemStock((byte) 24));
        assertTreasureRoll(45, "升级成功，提升人物经验5%");
        assertEquals(6, e.gameState.getItemOwned((byte) 24));
        // Points that reach the cap (800 at rank 6) raise the rank and carry the rest.
        e.bag.setDuration((byte) 24, 700);
        assertTreasureRoll(99, "升级失败，提升道具经验300点");
        assertEquals(7, e.gameState.getItemOwned((byte) 24));
        assertEquals(700 + 399 - 800, e.gameState.getItemStock((byte) 24));
        // Reaching rank 10 clears the points.
        e.bag.setStack((byte) 24, 9);
        assertTreasureRoll(0, "升级成功，提升人物经验5%");
        assertEquals(10, e.gameState.getItemOwned((byte) 24));
        assertEquals(0, e.gameState.getItemStock((byte) 24));
    }

    private static void assertTreasureRoll(int roll, String message) throws Exception {
        seedRoll(roll, roll);
        Phone.key(-6);
        assertTrue(frame().strings.contains(message));
        Phone.key(-5);
    }

    private static GameCanvas2 toTown() throws Exception {
        // A new process starts with no screen state; the last test may have left one.
        GameState.currentScreen = 0;
        Phone.toStage(127);
        for (int i = 0; i < 60 && Phone.state() != 31; i++) {
            Phone.key(-5);
            Phone.frames(3);
        }
        assertEquals(31, Phone.state());
        return Phone.engine();
    }

    /** From the field, opens the character menu on the given tab. */
    private static void toMenu(int tab) {
        Phone.key(-7);
        assertTrue(Phone.waitState(32, 50));
        Phone.frames(20);
        for (int i = 0; i < tab; i++) {
            Phone.key(-4);
        }
    }

    /**
     * In the skill tab, opens the detail of the cell under the cursor and tries the upgrade.
     * Returns the refusal drawn, after dismissing it, or null when none is shown.
     */
    private static String tryUpgrade() throws Exception {
        Phone.key(-5);
        Phone.key(-5);
        String[] refusals = {LEVEL_TOO_LOW, NO_POINTS, NO_GOLD, NEEDS_PREREQUISITE, MAXED};
        String shown = null;
        Frame f = frame();
        for (int i = 0; i < refusals.length; i++) {
            if (f.strings.contains(refusals[i])) {
                shown = refusals[i];
            }
        }
        if (shown == null) {
            // Succeeded, or the detail stays open: close it.
            if (getBoolean(Phone.engine(), "detailOpen")) {
                Phone.key(-7);
            }
        } else if (!shown.equals(NO_GOLD)) {
            Phone.key(-5);
            Phone.key(-7);
        }
        return shown;
    }

    private static void leaveMenu() {
        for (int i = 0; i < 4; i++) {
            Phone.key(-7);
        }
        assertTrue(Phone.waitState(31, 50));
        Phone.frames(2);
    }

    /** In the bag's item grid, moves along row 0 to the given cell and takes an action of its menu. */
    private static void bagAction(int cell, int action) throws Exception {
        Field f = GameCanvas2.class.getDeclaredField("cursorPos");
        f.setAccessible(true);
        int[] cursor = (int[]) f.get(Phone.engine());
        while (cursor[0] != cell) {
            Phone.key(cursor[0] < cell ? -4 : -3);
        }
        Phone.key(-5);
        for (int i = 0; i < action; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
    }

    /**
     * In a treasure's description, tries the upgrade with the roll made to succeed or fail, and
     * returns the message drawn.
     */
    private static String tryTreasureUpgrade(boolean succeed) throws Exception {
        GameCanvas2 e = Phone.engine();
        int threshold = 100 - (e.gameState.getItemOwned((byte) 24) + 1) * 9;
        seedRoll(succeed ? 0 : threshold, succeed ? threshold - 1 : 99);
        Phone.key(-6);
        Frame f = frame();
        String[] messages = {"升级成功，提升人物经验5%", "升级失败，提升道具经验300点", "五行符不足！", "金钱不足", "已满级"};
        for (int i = 0; i < messages.length; i++) {
            if (f.strings.contains(messages[i])) {
                return messages[i];
            }
        }
        return null;
    }

    /** Seeds the game's random numbers so that the next Random.nextInt(100) lies in [lo, hi]. */
    private static void seedRoll(int lo, int hi) throws Exception {
        Field f = Random.class.getDeclaredField("generator");
        f.setAccessible(true);
        for (long seed = 0;; seed++) {
            int roll = (new java.util.Random(seed).nextInt() >>> 1) % 100;
            if (roll >= lo && roll <= hi) {
                ((java.util.Random) f.get(null)).setSeed(seed);
                return;
            }
        }
    }

    private static int indexOf(byte[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static DataInputStream record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        return in;
    }

    private static boolean getBoolean(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(o);
    }

    /** Draws one frame and records the strings and the image cells it draws. */
    private static Frame frame() {
        final Frame f = new Frame();
        J2SEMutableImage img = (J2SEMutableImage) Phone.screenImage;
        Graphics2D g2 = (Graphics2D) ((BufferedImage) img.getImage()).getGraphics();
        g2.setClip(0, 0, 240, 320);
        J2SEDisplayGraphics g = new J2SEDisplayGraphics(g2, img) {
            public void drawString(String s, int x, int y, int anchor) {
                f.strings.add(s);
                super.drawString(s, x, y, anchor);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                f.cells.add(new Object[] {image, new int[] {getClipX(), getClipY(), getClipX() - x}});
                super.drawImage(image, x, y, anchor);
            }
        };
        _Project.instance.screen.paint(g);
        return f;
    }

    private static final class Frame {
        final List strings = new ArrayList();
        final List cells = new ArrayList();

        /** The number drawn with the given digit strip at row y: digits, '/' for cell 10. */
        String number(Image font, int glyphs, int y) {
            int w = font.getWidth() / glyphs;
            List xs = new ArrayList();
            for (int i = 0; i < cells.size(); i++) {
                Object[] c = (Object[]) cells.get(i);
                int[] v = (int[]) c[1];
                if (c[0] == font && v[1] == y) {
                    xs.add(Integer.valueOf(v[0] * 100 + v[2] / w));
                }
            }
            Collections.sort(xs);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < xs.size(); i++) {
                int cell = ((Integer) xs.get(i)).intValue() % 100;
                sb.append(cell < 10 ? (char) ('0' + cell) : cell == 10 ? '/' : '?');
            }
            return sb.toString();
        }
    }
}
