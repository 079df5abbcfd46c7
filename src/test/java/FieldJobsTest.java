import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The field jobs (issue 11's numbers): moving, fighting, leaving a stage for the world map, being
 * knocked out, a boss stage, the final CG and the quest replay; then the rules of damage, rewards
 * and level-up they rest on. Texts are read from what the frames draw (Text below).
 */
public class FieldJobsTest {

    /** Continues a saved game on the stage and waits until the fade-in lets keys through. */
    private static GameState field(int stage) throws Exception {
        Phone.toStage(stage);
        settle();
        return Phone.engine().gameState;
    }

    private static void settle() {
        for (int i = 0; i < 100 && Phone.engine().paused; i++) {
            Phone.frames(1);
        }
    }

    /** Presses and releases a key and returns what the next frame draws. */
    private static String press(int code) {
        _Project.instance.screen.keyPressed(code);
        _Project.instance.screen.keyReleased(code);
        return Phone.drawn(1);
    }

    /** Holds a key until done, at most max frames. */
    private static void holdUntil(int code, int max, BooleanSupplier done) {
        _Project.instance.screen.keyPressed(code);
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            Phone.frames(1);
        }
        _Project.instance.screen.keyReleased(code);
        Phone.frames(1);
    }

    private static void framesUntil(int max, BooleanSupplier done) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            Phone.frames(1);
        }
    }

    /** Answers notices (and leaves the shop) with -7 until the field is back. */
    private static void backToField() {
        for (int i = 0; i < 30 && (Phone.state() == 127 || Phone.state() == 100); i++) {
            Phone.key(-7);
        }
    }

    /** Waits for the stage to load and its fade-in to end; the town may open with its dialogue. */
    private static void waitStage(final int stage) {
        framesUntil(300, () -> GameState.stageId == stage && (Phone.state() == 31 || Phone.state() == 36 || Phone.state() == 100)
                && !Phone.engine().paused);
        assertEquals(stage, GameState.stageId);
        assertFalse(Phone.engine().paused);
    }

    /** Keeps the stage's monsters standing where they are. */
    private static void calm(GameState s) {
        for (int i = 0; i < s.monsters.length; i++) {
            s.monsters[i].aiDelay = 10000;
            s.monsters[i].setAction((byte) 0);
        }
    }

    /** Puts the hero just left of the monster, facing it, and keeps the monster from acting. */
    private static Actor standBefore(GameState s, int i) {
        Actor m = s.monsters[i];
        m.aiDelay = 10000;
        m.setAction((byte) 0);
        s.player.posX = m.posX - 20;
        s.player.setFlipped(false);
        return m;
    }

    /** Attacks until the monster falls, at most 12 presses. */
    private static void killBefore(final Actor m) {
        for (int i = 0; i < 12 && m.hp > 0; i++) {
            Phone.key(-5);
            Phone.frames(2);
        }
        assertEquals(0, m.hp);
        framesUntil(3, () -> m.dead);
    }

    /** Knocks the hero out against monster i and waits for the notice. */
    private static String knockOut(GameState s, int i) {
        Actor m = s.monsters[i];
        s.player.posX = m.posX - 30;
        s.player.hp = 1;
        framesUntil(200, () -> Phone.state() == 127);
        assertTrue(s.player.dead);
        return Phone.drawn(6);
    }

    // 11. Move, jump, double jump and crouch; the camera follows.
    @Test
    public void heroWalksJumpsDoubleJumpsAndCrouchesWithTheCameraFollowing() throws Exception {
        GameState s = field(1);
        calm(s);
        final Actor hero = s.player;
        int ground = hero.posY;
        assertTrue(hero.isOnGround());

        Phone.hold(-4, 40);
        assertEquals(0, hero.action);
        assertTrue(hero.posX > 200);
        assertEquals(ground, hero.posY);
        assertEquals(hero.posX - GameScreen.screenWidth / 2, GameState.camX);
        int x = hero.posX;
        Phone.hold(-3, 4);
        assertTrue(hero.posX < x);
        assertTrue(hero.isFlipped());

        Phone.key(-1);
        assertFalse(hero.isOnGround());
        // up to the top of the first jump, then the second jump from the air
        framesUntil(20, () -> hero.action == 4);
        int top = hero.posY;
        Phone.key(-1);
        Phone.frames(3);
        assertTrue(hero.posY < top);
        // there is no third
        Phone.frames(3);
        int y = hero.posY;
        Phone.key(-1);
        assertTrue(hero.posY >= y);
        framesUntil(30, () -> hero.isOnGround());
        Phone.frames(1);
        assertEquals(ground, hero.posY);
        assertEquals(0, hero.action);

        Phone.key(-2);
        assertEquals(10, hero.action);
        Phone.frames(4);
        assertEquals(0, hero.action);

        // A looping shake halves until it ends; the next shake then moves the view.
        s.startShake((byte) 0, 4, 2, true);
        Phone.frames(20);
        s.startShake((byte) 2, 3, 1, false);
        int viewX = GameState.currentMap.viewX();
        Phone.frames(1);
        assertEquals(viewX + 3, GameState.currentMap.viewX());
    }

    // 12. The ground combo: 5 in the opening after a hit continues it, the third hit knocks down
    // and hits hardest; then the air attack.
    @Test
    public void threeHitComboEndsInAKnockDownAndTheAirAttackHits() throws Exception {
        GameState s = field(1);
        final Actor hero = s.player;
        final Actor m = standBefore(s, 0);
        m.hp = m.maxHp = 100000;
        // no critical hits, so the hits compare
        hero.critRate = -1000;
        int[] damage = new int[3];
        for (int i = 0; i < 3; i++) {
            int hp = m.hp;
            Phone.key(-5);
            Phone.frames(2);
            assertEquals(21, hero.action);
            damage[i] = hp - m.hp;
            assertEquals(i < 2 ? 5 : 8, m.action);
        }
        assertTrue(damage[2] > damage[0]);
        // the third hit leaves no opening
        Phone.key(-5);
        assertTrue(hero.locked);
        framesUntil(20, () -> hero.action == 0 && m.action == 0);
        assertEquals(0, m.action);

        int hp = m.hp;
        Phone.key(-1);
        // not at once after leaving the ground
        Phone.key(-5);
        assertEquals(3, hero.action);
        framesUntil(10, () -> hero.airTime >= 5);
        Phone.key(-5);
        assertEquals(22, hero.action);
        Phone.frames(2);
        assertTrue(m.hp < hp);
    }

    // 12. The *, # and 0 skills cost Qi; a skill still cooling down and a skill without the Qi
    // for it are refused with their messages.
    @Test
    public void skillsSpendQiAndAreRefusedWhileCoolingDownOrShortOfQi() throws Exception {
        final GameState s = field(1);
        final Actor hero = s.player;
        Actor m = standBefore(s, 0);
        m.hp = m.maxHp = 100000;
        // 龙翔 (*), 流星 (0) and 龙腾 (#) learned, as the skill menu leaves them
        byte[][][] counts = Phone.engine().skillLevels;
        counts[0][0][0] = counts[1][0][0] = counts[2][0][0] = 1;

        int qi = hero.mp;
        int hp = m.hp;
        press(42);
        assertTrue(s.attackA.isActive());
        assertFalse(hero.isActive());
        assertEquals(qi - s.getAttackACost(), hero.mp);
        framesUntil(20, () -> hero.isActive());
        assertTrue(m.hp < hp);

        // (the hero, back, may regain Qi meanwhile)
        qi = hero.mp;
        assertTrue(press(42).contains("技能冷却中"));
        assertFalse(s.attackA.isActive());
        assertTrue(hero.mp >= qi);

        qi = hero.mp;
        press(35);
        assertTrue(s.attackB.isActive());
        assertEquals(qi - s.getSkillCostC(), hero.mp);
        framesUntil(20, () -> hero.isActive());

        qi = hero.mp;
        press(48);
        assertTrue(s.attackC.isActive());
        assertEquals(qi - s.getSkillCostB(), hero.mp);
        framesUntil(20, () -> hero.isActive());

        hero.mp = 10;
        assertTrue(press(35).contains("真气不足"));
        assertFalse(s.attackB.isActive());
        assertTrue(hero.mp >= 10);
    }

    // 12. A killed monster gives its gold and a kill at once and its EXP as orbs that fly to the
    // hero (the first with its notice); here they bring a level-up and its skill point.
    @Test
    public void killedMonsterGivesGoldAKillAndExpOrbsThatLevelTheHeroUp() throws Exception {
        final GameState s = field(1);
        Actor hero = s.player;
        Actor m = standBefore(s, 0);
        // 90 of the 100 EXP that level 1 needs
        s.addExperience(90);
        int gold = s.getGold();
        int kills = s.killCount;
        int points = s.getSkillPoints();
        int exp = m.expReward;
        killBefore(m);
        assertEquals(gold + m.goldReward, s.getGold());
        assertEquals(kills + 1, s.killCount);
        assertEquals(127, Phone.state());
        assertTrue(Phone.drawn(6).contains("敌人死亡时"));
        backToField();

        framesUntil(40, () -> s.getLevel() == 2);
        assertEquals(2, s.getLevel());
        Phone.frames(20);
        assertEquals(90 + exp - 100, s.getExp());
        assertEquals(points + 1, s.getSkillPoints());
        assertEquals(hero.maxHp + s.computeHpBonus(), hero.hp);
        assertTrue(Phone.drawn(3).contains("经脉可升级"));
        assertFalse(m.isActive());
    }

    // 12. Monsters turn to the hero, walk up and hit him.
    @Test
    public void monsterTurnsWalksUpAndHitsTheHero() throws Exception {
        GameState s = field(1);
        calm(s);
        final Actor hero = s.player;
        Actor m = s.monsters[0];
        m.aiDelay = 10;
        // the hero stands behind the monster, which faces left
        assertTrue(m.isFlipped());
        hero.posX = m.posX + 80;
        int x = m.posX;
        final int hp = hero.hp;
        framesUntil(200, () -> hero.hp < hp);
        assertTrue(hero.hp < hp);
        assertFalse(m.isFlipped());
        assertTrue(m.posX > x);
    }

    // 12 (issue 8, 3). The field's per-frame update gives back HP and Qi once a second.
    @Test
    public void hpAndQiComeBackEverySecond() throws Exception {
        GameState s = field(1);
        calm(s);
        Actor hero = s.player;
        hero.hp = 100;
        hero.mp = 10;
        Phone.frames(10);
        assertEquals(100 + hero.accuracy + s.computeAccuracy(), hero.hp);
        assertEquals(10 + hero.evasion + s.computeEvasion(), hero.mp);
        assertTrue(hero.hp > 100);
        assertTrue(hero.mp > 10);
    }

    // 13. The exit tile leads to the world map; a locked node refuses, an unlocked one loads its
    // stage; -7 on the map goes to the town.
    @Test
    public void exitTileOpensTheWorldMapWhoseUnlockedNodeLoadsItsStage() throws Exception {
        GameState s = field(1);
        // stage 2 opened, as a quest does on acceptance
        Phone.engine().nodeDone[1][1] = true;
        walkToExit(s, -4);
        assertTrue(Phone.drawn(1).contains("8(下)键离开当前地图"));
        Phone.key(-2);
        assertEquals(20, Phone.state());
        // stage 3 is locked
        Phone.key(-3);
        Phone.key(-3);
        Phone.key(-5);
        assertEquals(20, Phone.state());
        Phone.key(-4);
        Phone.key(-5);
        waitStage(2);
        assertEquals(31, Phone.state());

        s = Phone.engine().gameState;
        walkToExit(s, -4);
        Phone.key(-2);
        assertEquals(20, Phone.state());
        Phone.key(-7);
        waitStage(127);
    }

    private static void walkToExit(final GameState s, int key) {
        calm(s);
        // from a few steps before it
        s.player.posX = key == -4 ? GameState.currentMap.pixelWidth() - 80 : 80;
        holdUntil(key, 30, () -> s.isPlayerOnExit());
        assertTrue(s.isPlayerOnExit());
    }

    // 26. Knocked out: the notice, 30 % of gold and EXP lost, awake in the town with a third of
    // HP and Qi.
    @Test
    public void knockedOutHeroLosesThirtyPercentAndWakesInTown() throws Exception {
        GameState s = field(1);
        s.addGold(100);
        s.addExperience(50);
        String notice = knockOut(s, 0);
        assertTrue(notice.contains("你被击昏了"));
        assertTrue(notice.contains("损失"));
        Phone.key(-7);
        waitStage(127);
        s = Phone.engine().gameState;
        assertEquals(70, s.getGold());
        assertEquals(35, s.getExp());
        assertEquals((s.getMaxHp() + s.computeHpBonus()) / 3, s.getHp());
        assertEquals((s.getMaxMp() + s.computeMpBonus()) / 3, s.getMp());
        assertFalse(s.player.dead);
    }

    // 28. A boss stage opens with its event (after the SMS shop's tip, the boss's dialogue); the
    // beaten boss finishes the quest to kill it and sets its flag, which the world map's save
    // keeps, and stays beaten.
    @Test
    public void bossStageOpensItsEventAndItsBeatenBossStaysBeaten() throws Exception {
        final GameState s = field(15);
        backToField();
        assertEquals(36, Phone.state());
        closeDialogue();
        assertEquals(31, Phone.state());
        Actor boss = s.monsters[0];
        assertEquals(24, boss.kind);
        assertTrue(boss.isActive());
        // quest 8, to beat this boss, accepted
        Quest quest = Phone.engine().quest;
        quest.setState(true, false, (byte) 8, 0);
        // worn down to its last hp
        boss.hp = 1;
        boss.aiDelay = 10000;
        boss.setAction((byte) 0);
        s.player.posX = boss.posX + 30;
        s.player.setFlipped(true);
        killBefore(boss);
        backToField();
        framesUntil(5, () -> s.unlocked[4]);
        assertTrue(s.unlocked[4]);
        assertTrue(quest.finished);

        Phone.engine().nodeDone[4][4] = true;
        walkToExit(s, -3);
        Phone.key(-2);
        assertEquals(20, Phone.state());
        Phone.key(-5);
        waitStage(15);
        backToField();
        assertEquals(31, Phone.state());
        assertFalse(Phone.engine().gameState.monsters[0].isActive());
        assertFalse(Phone.engine().stageEvent.isOpen());
    }

    private static void closeDialogue() {
        for (int i = 0; i < 30 && Phone.state() == 36; i++) {
            Phone.key(-5);
        }
    }

    /** Walks to the town NPC and presses 5 until done, at most 30 times. */
    private static void talkTo(final GameState s, final int npc, BooleanSupplier done) {
        holdUntil(s.player.posX < s.townNpcs[npc].posX ? -4 : -3, 200, () -> s.hasMenuIcon() && s.findNearbyMenuIcon() == npc);
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            Phone.key(-5);
        }
        assertTrue(done.getAsBoolean());
    }

    // 28. Turning in the last boss's quest plays the final CG, which returns to the town; the
    // quest after it replays the game from quest 6 with the stages locked again.
    @Test
    public void lastBossQuestEndsInTheFinalCgAndTheNextQuestReplays() throws Exception {
        GameState s = field(127);
        final GameCanvas2 e = Phone.engine();
        closeDialogue();
        // quest 8, the boss of stage 15, done, as the save holds it once the boss fell
        e.quest.setState(true, true, (byte) 8, 1);
        talkTo(s, 1, () -> e.quest.isSummaryOpen());
        Phone.key(-6);
        assertTrue(Phone.waitState(126, 60));
        settle();
        assertTrue(Phone.drawn(6).contains("跳过"));
        Phone.key(-7);
        waitStage(127);
        assertEquals(9, e.quest.index);

        int replays = GameCanvas2.state;
        s = e.gameState;
        talkTo(s, 1, () -> e.quest.isDialogOpen());
        Phone.key(-6);
        assertTrue(e.quest.finished);
        talkTo(s, 1, () -> e.quest.isSummaryOpen());
        Phone.key(-6);
        assertEquals(30, Phone.state());
        waitStage(127);
        s = e.gameState;
        assertEquals(6, e.quest.index);
        assertFalse(e.quest.accepted);
        assertEquals(replays + 1, GameCanvas2.state);
        assertTrue(s.unlocked[3]);
        assertFalse(s.unlocked[4]);
        assertTrue(e.nodeDone[0][0]);
        assertFalse(e.nodeDone[4][4]);
    }

    // Damage: defense takes its percent off a hit, but at most 75 %; a hit does at least 1.
    @Test
    public void defenseTakesItsPercentOffAHitButAtMostThreeQuartersAndAHitDoesAtLeastOne() throws Exception {
        GameState s = field(1);
        Actor hero = s.player;
        Actor m = standBefore(s, 0);
        m.hp = m.maxHp = 100000;
        hero.critRate = -1000;
        int[] defense = {0, 50, 90};
        for (int i = 0; i < defense.length; i++) {
            m.defense = defense[i];
            int base = hero.power + s.computeDamage() + GameCanvas2.comboCount / s.getCooldownTurns(0);
            assertHit(hero, m, base * (100 - Math.min(defense[i], 75)) / 100);
        }
        hero.power = -1000;
        assertHit(hero, m, 1);
    }

    /** One ground hit, the first of a combo, does the base damage plus the spread of up to 4 % and 4. */
    private static void assertHit(final Actor hero, Actor m, int base) {
        int hp = m.hp;
        Phone.key(-5);
        Phone.frames(2);
        int d = hp - m.hp;
        assertTrue(d + " from " + base, d >= base && d <= base + base * 4 / 100 + 4);
        framesUntil(10, () -> hero.action == 0);
    }

    // Rewards: a kill's EXP is multiplied by the SMS shop's EXP multiplier (item 2) and raised by
    // meridian 12's percent, its gold by meridian 13's; item 2 also spares gold and EXP on a
    // knock-out.
    @Test
    public void killRewardsGrowWithTheExpMultiplierAndMeridiansAndItemTwoSparesTheKnockOutLoss() throws Exception {
        final GameState s = field(1);
        GameCanvas2 e = Phone.engine();
        PayTask.paid = true;
        e.treasureShop.open((byte) 2);
        Phone.frames(1);
        Phone.pay();
        PayTask.paid = false;
        backToField();
        assertEquals(2, e.treasureShop.getExpMultiplier());
        // meridian 12 (EXP +2 % a level) at level 5, meridian 13 (gold +10 % a level) at level 2
        e.skillLevels[1][3][0] = 5;
        e.skillLevels[1][4][0] = 2;
        Actor m = standBefore(s, 0);
        final int exp = s.getExp() + m.expReward * 2 * 110 / 100;
        int gold = s.getGold() + m.goldReward * 120 / 100;
        killBefore(m);
        backToField();
        assertEquals(gold, s.getGold());
        framesUntil(40, () -> s.getExp() == exp);
        assertEquals(exp, s.getExp());

        String notice = knockOut(s, 1);
        assertTrue(notice.contains("你被击昏了"));
        assertFalse(notice.contains("损失"));
        Phone.key(-7);
        waitStage(127);
        assertEquals(gold, e.gameState.getGold());
        assertEquals(exp, e.gameState.getExp());
    }

    // Level-up: level n needs n·100 EXP; a large gain levels several times and keeps the rest;
    // each level gives a skill point and the growth that the balance table gives that level.
    @Test
    public void largeExpGainLevelsSeveralTimesWithTheBalanceTablesGrowth() throws Exception {
        final GameState s = field(1);
        Actor hero = s.player;
        Actor m = standBefore(s, 0);
        // three orbs of 350: the first alone takes levels 2 and 3
        m.expReward = 1050;
        int points = s.getSkillPoints();
        killBefore(m);
        backToField();
        framesUntil(40, () -> s.getLevel() == 5);
        Phone.frames(10);
        assertEquals(5, s.getLevel());
        assertEquals(1050 - 100 - 200 - 300 - 400, s.getExp());
        assertEquals(points + 4, s.getSkillPoints());
        Actor level5 = new Actor();
        level5.level = 5;
        GameState.applyBalance((byte) 0, level5);
        assertEquals(level5.maxHp, hero.maxHp);
        assertEquals(level5.maxMp, hero.maxMp);
        assertEquals(level5.power, hero.power);
        assertEquals(level5.defense, hero.defense);
        assertEquals(level5.critRate, hero.critRate);
        assertEquals(level5.accuracy, hero.accuracy);
        assertEquals(level5.evasion, hero.evasion);
    }
}
