import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The town jobs: talking to the NPCs, taking and turning in quests, the quest log, the notices,
 * and the quest conditions, quest rewards and titles they rest on.
 */
public class TownJobsTest {

    @Test
    public void talkToEachTownNpc() throws Exception {
        toTown();
        GameCanvas2 e = Phone.engine();
        // a save in the middle of quest 1, so no NPC has quest talk to give
        e.quest.setState(true, false, (byte) 1, 0);

        // NPC 0: each help topic opens its section of /info_npc.ugt
        String[] topics = {"道具", "秘宝", "称号", "连击", "技能", "秘籍", "返回"};
        String[] sections = {"道具可在刘婶处", "宝物装备后", "完成任务可获得", "连续命中敌人", "升级获得技能点", "在关卡出口按8"};
        walkTo(0);
        for (int i = 0; i < sections.length; i++) {
            assertTrue(talk().contains("回来啦？想知道什么，尽管问我。"));
            assertEquals(10, Phone.state());
            if (i == 0) {
                assertShows(Phone.drawn(1), topics);
            }
            for (int k = 0; k < i; k++) {
                Phone.key(-2);
            }
            Phone.key(-5);
            assertEquals(11, Phone.state());
            assertTrue(Phone.drawn(1).contains(sections[i]));
            Phone.key(-7);
            assertEquals(31, Phone.state());
        }

        // NPC 1 only talks
        walkTo(1);
        assertTrue(talk().contains("村里一切安好，多亏有你。"));
        assertEquals(31, Phone.state());

        // NPC 2: the records, and the menu's back entry
        walkTo(2);
        assertTrue(talk().contains("练武要勤"));
        assertShows(Phone.drawn(1), new String[] {"战绩", "返回"});
        Phone.key(-5);
        assertEquals(11, Phone.state());
        assertShows(Phone.drawn(1), new String[] {"游戏时间：", "最大连击数：", "消灭敌人总数：0", "使用道具总数：0"});
        Phone.key(-7);
        talk();
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(31, Phone.state());

        // NPC 3: the trade entry opens the gold shop
        walkTo(3);
        assertTrue(talk().contains("要买点什么？药和符都有。"));
        assertTrue(Phone.drawn(1).contains("买卖"));
        Phone.key(-5);
        assertEquals(35, Phone.state());
        leaveShop();

        // NPC 4, the duck
        walkTo(4);
        Phone.key(-5);
        assertEquals(36, Phone.state());
        assertTrue(Phone.drawn(1).contains("嘎嘎！"));
        Phone.key(-5);
        assertTrue(Phone.drawn(1).contains("这只肉鸭又跑出来了。"));
        Phone.key(-5);
        assertEquals(31, Phone.state());
    }

    @Test
    public void takeQuestBuyItsGoodsAndTurnItIn() throws Exception {
        toTown();
        GameCanvas2 e = Phone.engine();
        GameState g = e.gameState;
        // a save at quest 3 (备药: buy one 小还丹 from NPC 3), with gold to buy it
        e.quest.setState(false, false, (byte) 3, 0);
        g.addGold(500);

        walkTo(3);
        assertTrue(talk().contains("出门在外，身上要带着药"));
        assertTrue(e.quest.isDialogOpen());
        assertShows(Phone.drawn(1), new String[] {"备药", "去刘婶那里买一份药。"});
        Phone.key(-6);
        assertTrue(e.quest.accepted);
        assertFalse(e.quest.finished);
        assertTrue(Phone.drawn(1).contains("到刘婶处买药"));

        // its progress: one 小还丹 bought in NPC 3's shop
        talk();
        Phone.key(-5);
        assertEquals(35, Phone.state());
        buy(0);
        assertEquals(1, e.bag.itemCounts[0]);
        assertTrue(e.quest.finished);
        leaveShop();
        assertTrue(Phone.drawn(1).contains("到刘婶处交付任务"));

        // turned in: the summary lists the rewards, -6 takes them
        assertTrue(talk().contains("好，这件宝物你也带着防身。"));
        assertTrue(e.quest.isSummaryOpen());
        assertShows(Phone.drawn(1), new String[] {"获得秘宝：玉佩", "获得金钱：200"});
        int gold = g.getGold();
        Phone.key(-6);
        assertEquals(gold + 200, g.getGold());
        assertTrue(e.bag.isBuffActive((byte) 17));
        assertEquals(17, e.equippedIdC);
        assertEquals(4, e.quest.index);
        assertFalse(e.quest.accepted);
        DataInputStream saved = savedQuest();
        assertFalse(saved.readBoolean());
        assertFalse(saved.readBoolean());
        assertEquals(4, saved.readByte());

        // reaching quest 4 without 福星高照 offers it in the SMS shop
        assertEquals(100, Phone.state());
        assertTrue(Phone.drawn(1).contains("福星高照"));
        for (int i = 0; i < 3 && Phone.state() == 100; i++) {
            Phone.key(-7);
        }
        // then the first treasure's notice, whose answer opens the bag's treasure list
        assertTrue(notice().contains("秘宝获得后就起作用"));
        Phone.key(-6);
        assertEquals(32, Phone.state());
        assertEquals(1, e.arrowIndex);
        closeCharacterMenu();
    }

    @Test
    public void questLogListsTheAcceptedQuest() throws Exception {
        toTown();
        GameCanvas2 e = Phone.engine();
        e.quest.setState(false, false, (byte) 3, 0);
        walkTo(3);
        talk();
        Phone.key(-6);

        openCharacterMenu();
        for (int i = 0; i < 4; i++) {
            Phone.key(-4);
        }
        assertShows(Phone.drawn(1), new String[] {"备药", "去刘婶那里买一份药。"});
        Phone.key(-5);
        Phone.key(-2);
        Phone.key(-1);
        assertTrue(Phone.drawn(1).contains("备药"));
        Phone.key(-7);
        Phone.key(-7);
        settle();
        assertEquals(31, Phone.state());
    }

    @Test
    public void noticesOfFirstOrbComboQuestItemAndTitle() throws Exception {
        Phone.toStage(3);
        // a save with quest 5 (寻物) taken: stage 3 then holds its quest item
        Phone.engine().quest.setState(true, false, (byte) 5, 0);
        enter(3);
        GameCanvas2 e = Phone.engine();
        GameState g = e.gameState;

        // the first beaten monster's EXP orbs
        g.monsters[0].hp = 0;
        assertTrue(notice().contains("紫色小球"));
        answer();
        g.monsters[1].hp = 0;
        Phone.frames(10);
        assertEquals(31, Phone.state());

        // the first combo of 15 hits, when the run ends
        GameCanvas2.comboCount = 15;
        GameCanvas2.comboTimer = 0;
        assertTrue(notice().contains("橙色小球"));
        answer();

        // the quest item, picked up on the way right
        walkRight(400);
        assertTrue(notice().contains("获得任务物品"));
        assertTrue(e.quest.finished);
        Phone.key(-5);
        assertEquals(31, Phone.state());

        // a title: level 30, checked when the character menu closes, gives 小有名气 (level 10)
        // and then 百炼成钢, whose notice is the one shown
        g.setLevel(30);
        openCharacterMenu();
        Phone.key(-7);
        assertTrue(notice().contains("获得称号“百炼成钢”"));
        answer();
        assertTrue(e.titleSet.isUnlocked(6));
    }

    @Test
    public void fieldQuestConditionsCountOnTheirStage() throws Exception {
        // type 1 (quest 1): two beaten monsters of kind 11 on stage 1; other kinds do not count
        Phone.toStage(1);
        settle();
        Phone.engine().quest.setState(true, false, (byte) 1, 0);
        Quest q = Phone.engine().quest;
        kill(monster(12));
        assertEquals(0, q.progress);
        kill(monster(11));
        assertEquals(1, q.progress);
        assertTrue(Phone.drawn(1).contains("（1/2）"));
        assertFalse(q.finished);
        kill(monster(11));
        assertTrue(q.finished);

        // type 5 (quest 4): a combo of 5 on stage 2; 4 is not enough
        q.setState(true, false, (byte) 4, 0);
        enter(2);
        q = Phone.engine().quest;
        endCombo(4);
        assertFalse(q.finished);
        endCombo(5);
        assertTrue(q.finished);

        // type 7 (quest 6): every monster of stage 4 beaten
        q.setState(true, false, (byte) 6, 0);
        enter(4);
        q = Phone.engine().quest;
        Actor[] monsters = Phone.engine().gameState.monsters;
        for (int i = 0; i < monsters.length - 1; i++) {
            kill(monsters[i]);
        }
        assertFalse(q.finished);
        kill(monsters[monsters.length - 1]);
        assertTrue(q.finished);

        // type 4 (quest 7): a kind 16 monster of stage 5 drops the goods half the time, with
        // notice 7; the stage is visited again until they come
        q.setState(true, false, (byte) 7, 0);
        for (int visit = 0; visit < 12 && !q.finished; visit++) {
            enter(5);
            q = Phone.engine().quest;
            monsters = Phone.engine().gameState.monsters;
            for (int i = 0; i < monsters.length && !q.finished; i++) {
                if (monsters[i].kind == 16) {
                    kill(monsters[i]);
                    if (q.progress == 1) {
                        assertTrue(notice().contains("获得任务物品"));
                        Phone.key(-5);
                    }
                }
            }
        }
        assertTrue(q.finished);
        assertEquals(1, q.progress);
    }

    @Test
    public void townQuestConditionsSkillAndPurchase() throws Exception {
        toTown();
        GameCanvas2 e = Phone.engine();
        GameState g = e.gameState;
        g.addGold(500);

        // type 2 (quest 2): learning 龙腾 (skills column 2, row 0) finishes it
        e.quest.setState(false, false, (byte) 2, 0);
        walkTo(2);
        talk();
        Phone.key(-6);
        assertFalse(e.quest.finished);
        openCharacterMenu();
        Phone.key(-4);
        Phone.key(-5);
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(1, e.skillLevels[2][0][0]);
        assertTrue(e.quest.finished);
        closeCharacterMenu();

        // taken with 龙腾 already learned, it is finished at once
        e.quest.setState(false, false, (byte) 2, 0);
        talk();
        Phone.key(-6);
        assertTrue(e.quest.accepted);
        assertTrue(e.quest.finished);

        // type 3 (quest 3): two bought where one is asked counts one and finishes
        e.quest.setState(true, false, (byte) 3, 0);
        walkTo(3);
        talk();
        Phone.key(-5);
        buy(1);
        assertEquals(2, e.bag.itemCounts[0]);
        assertEquals(1, e.quest.progress);
        assertTrue(e.quest.finished);
    }

    @Test
    public void questRewardsOfEachType() throws Exception {
        toTown();
        GameCanvas2 e = Phone.engine();
        GameState g = e.gameState;

        // quest 0, finished by the new game: 300 gold (type 2)
        walkTo(1);
        talk();
        assertTrue(Phone.drawn(1).contains("获得金钱：300"));
        int gold = g.getGold();
        Phone.key(-6);
        assertEquals(gold + 300, g.getGold());
        assertEquals(1, e.quest.index);

        // quest 1 opens world-map node 1,0 when accepted (type 7)
        assertTrue(talk().contains("树林里野兽伤人"));
        assertFalse(e.nodeDone[1][0]);
        Phone.key(-6);
        assertTrue(e.nodeDone[1][0]);
        // done (a save after its kills): level 3 (type 0), 100 EXP (type 3), three 小还丹 (type 1)
        e.quest.setState(true, true, (byte) 1, 2);
        talk();
        assertShows(Phone.drawn(1), new String[] {"获得道具：小还丹：3个", "获得经验：100"});
        Phone.key(-6);
        assertEquals(3, g.getLevel());
        assertEquals(100, g.getExp());
        assertEquals(3, e.bag.itemCounts[0]);

        // quest 2 done: two skill points (type 4) and the title 初出江湖 (type 5), worn at once
        e.quest.setState(true, true, (byte) 2, 0);
        int points = g.getSkillPoints();
        walkTo(2);
        talk();
        assertShows(Phone.drawn(1), new String[] {"获得技能点：2", "获得称号：初出江湖"});
        Phone.key(-6);
        assertEquals(points + 2, g.getSkillPoints());
        assertTrue(e.titleSet.isUnlocked(0));
        assertEquals(0, e.wornTitle);
        assertTrue(notice().contains("获得称号“初出江湖”"));
        answer();

        // (types 8 and 10, the final CG and the replay: FieldJobsTest) quest 9's replay comes at
        // most twice; in a save after two replays, it ends the quests
        GameCanvas2.state = 2;
        e.quest.setState(true, true, (byte) 9, 0);
        walkTo(1);
        talk();
        Phone.key(-6);
        assertEquals(10, e.quest.index);
        assertFalse(e.quest.hasQuest());
        assertEquals(2, GameCanvas2.state);
    }

    @Test
    public void titlesComeWhenTheirCountersReachTheGoal() throws Exception {
        Phone.toStage(3);
        settle();
        GameCanvas2 e = Phone.engine();
        GameState g = e.gameState;

        // 1000 monsters beaten: 百战英雄
        g.killCount = 999;
        kill(g.monsters[0]);
        assertTrue(notice().contains("百战英雄"));
        answer();
        // 10000 gold: 富甲一方
        g.addGold(9999 - g.getGold());
        kill(g.monsters[1]);
        assertTrue(notice().contains("富甲一方"));
        answer();
        // 60 minutes played: 废寝忘食
        g.framesPlayed = 60 * 600 - 1;
        assertTrue(notice().contains("废寝忘食"));
        answer();
        // a combo of 50: 连击高手, not yet 连击之王 (100)
        endCombo(50);
        assertTrue(notice().contains("连击高手"));
        answer();
        assertFalse(e.titleSet.isUnlocked(4));
        // the 100th item used: 药罐子
        g.itemUseCount = 99;
        g.addItem(0, (byte) 0, 1);
        Phone.key(55);
        assertTrue(notice().contains("药罐子"));
        answer();
        // the 50th item held: 收藏家
        g.addItem(0, (byte) 1, 49);
        assertEquals(31, Phone.state());
        e.bag.addSlot((byte) 1, g.player.posX, g.player.posY - 8);
        assertTrue(notice().contains("收藏家"));
        answer();
        // (the level titles: see the notices test) the quest titles never come from a counter
        assertFalse(e.titleSet.isUnlocked(0));
        assertFalse(e.titleSet.isUnlocked(3));
        assertFalse(e.titleSet.isUnlocked(11));
    }

    // ---- helpers ----

    /** A new game's first town visit, its dialogue read. */
    private static void toTown() throws Exception {
        Phone.toStage(127);
        settle();
        pageThrough();
        assertEquals(31, Phone.state());
    }

    /** Continues the saved game on the given stage (a restart, so the engine is new). */
    private static void enter(int stage) throws Exception {
        Phone.engine().gameState.saveMapState((byte) stage, true);
        Phone.toCover(false);
        Phone.key(-5);
        Phone.waitState(31, 200);
        settle();
    }

    /** Draws frames until a screen transition has ended. */
    private static void settle() {
        for (int i = 0; i < 60 && Phone.engine().paused; i++) {
            Phone.frames(1);
        }
        Phone.frames(1);
    }

    private static void pageThrough() {
        for (int i = 0; i < 20 && Phone.state() == 36; i++) {
            Phone.key(-5);
        }
    }

    /** Talks to the NPC the hero touches; returns what the first line drew, then reads on. */
    private static String talk() {
        Phone.key(-5);
        assertEquals(36, Phone.state());
        String line = Phone.drawn(1);
        pageThrough();
        return line + Phone.drawn(1);
    }

    private static void walkTo(int npc) {
        GameState g = Phone.engine().gameState;
        int key = g.player.posX < g.townNpcs[npc].posX ? -4 : -3;
        _Project.instance.screen.keyPressed(key);
        for (int i = 0; i < 300 && g.findNearbyMenuIcon() != npc; i++) {
            Phone.frames(1);
        }
        _Project.instance.screen.keyReleased(key);
        Phone.frames(3);
        assertEquals(npc, g.findNearbyMenuIcon());
    }

    /** Walks right until x or until a notice stops the hero. */
    private static void walkRight(int x) {
        GameState g = Phone.engine().gameState;
        _Project.instance.screen.keyPressed(-4);
        for (int i = 0; i < 300 && g.player.posX < x && Phone.state() == 31; i++) {
            Phone.frames(1);
        }
        _Project.instance.screen.keyReleased(-4);
        Phone.frames(1);
    }

    private static void openCharacterMenu() {
        Phone.key(-7);
        assertTrue(Phone.waitState(32, 30));
        settle();
    }

    private static void closeCharacterMenu() {
        for (int i = 0; i < 5 && Phone.state() == 32; i++) {
            Phone.key(-7);
            settle();
        }
        assertEquals(31, Phone.state());
    }

    /** In the gold shop: buys the first goods item, one more than extra times. */
    private static void buy(int extra) {
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5);
        for (int i = 0; i < extra; i++) {
            Phone.key(-1);
        }
        Phone.key(-5);
    }

    private static void leaveShop() {
        for (int i = 0; i < 5 && Phone.state() == 35; i++) {
            Phone.key(-7);
        }
        assertEquals(31, Phone.state());
    }

    /** Waits for a notice, lets its panel open, and returns what it draws. */
    private static String notice() {
        assertTrue(Phone.waitState(127, 40));
        Phone.frames(5);
        return Phone.drawn(1);
    }

    /** Answers a confirmable notice; the field comes back. */
    private static void answer() {
        Phone.key(-6);
        assertEquals(31, Phone.state());
    }

    /** Beats a monster; the first one's orb notice is answered. */
    private static void kill(Actor m) {
        boolean orbSeen = Phone.engine().gameState.unlocked[2];
        m.hp = 0;
        Phone.frames(2);
        if (!orbSeen) {
            assertTrue(notice().contains("紫色小球"));
            Phone.key(-6);
        }
    }

    private static Actor monster(int kind) {
        Actor[] monsters = Phone.engine().gameState.monsters;
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].kind == kind && monsters[i].hp > 0) {
                return monsters[i];
            }
        }
        throw new AssertionError("no monster of kind " + kind);
    }

    /** A run of n hits ends. */
    private static void endCombo(int n) {
        GameCanvas2.comboCount = n;
        GameCanvas2.comboTimer = 0;
        Phone.frames(2);
    }

    /** The map record, read up to its quest fields (accepted, finished, index, progress). */
    private static DataInputStream savedQuest() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ugame_project7_map", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.readByte();
        boolean[][] nodes = Phone.engine().nodeDone;
        for (int i = 0; i < nodes.length; i++) {
            in.skipBytes(nodes[i].length);
        }
        in.readByte();
        return in;
    }

    private static void assertShows(String drawn, String[] texts) {
        for (int i = 0; i < texts.length; i++) {
            assertTrue("not drawn: " + texts[i] + " in " + drawn, drawn.contains(texts[i]));
        }
    }
}
