/**
 * The twelve titles. owned marks the owned titles (saved with the map record); the worn one is
 * GameCanvas2.wornTitle, chosen in the titles tab. checkTitle(k) grants title k once its
 * counter reaches its goal; titles with counter 0 come only as quest rewards (unlockTitle).
 */
public final class CursorGrid {
    public String[] titles = {"初出江湖", "药罐子", "收藏家", "大力士", "连击之王", "连击高手",
            "小有名气", "富甲一方", "百炼成钢", "废寝忘食", "百战英雄", "天下无双"};
    private static final String[] DESCRIPTIONS = {
            "获得条件：完成任务\n效果：生命+30，真气+20，暴击+3",
            "获得条件：使用道具100次\n效果：药品效果提升50%",
            "获得条件：持有道具50件\n效果：无",
            "获得条件：完成任务\n效果：攻击提升50%",
            "获得条件：最大连击数达到100\n效果：连击300以上时一击必杀",
            "获得条件：最大连击数达到50\n效果：闪避加倍",
            "获得条件：等级达到10\n效果：无",
            "获得条件：金钱达到10000\n效果：命中加倍，防御+5",
            "获得条件：等级达到30\n效果：装备效果提升50%",
            "获得条件：游戏时间达到60分钟\n效果：无",
            "获得条件：消灭敌人1000个\n效果：生命+1000，真气+600，攻击+100，防御+15，暴击+30",
            "获得条件：完成任务\n效果：生命+5000，真气+3000，攻击+500，防御+75，暴击+100"};
    // Counter per title: 0 quest only, 1 items used, 2 items held, 3 level, 4 gold, 5 max combo,
    // 6 kills, 7 minutes played.
    private static final byte[] COUNTER = {0, 1, 2, 0, 5, 5, 3, 4, 3, 7, 6, 0};
    private static final int[] GOAL = {0, 100, 50, 0, 100, 50, 10, 10000, 30, 60, 1000, 0};
    private GameState gameState;
    public boolean[] owned = new boolean[12];
    public int newTitle;
    // The description panels of the titles tab.
    public TextPanel[] descriptionPanels = new TextPanel[12];

    public CursorGrid(GameState gameState) {
        this.gameState = gameState;
        for (int i = 0; i < this.descriptionPanels.length; i++) {
            this.descriptionPanels[i] = new TextPanel((byte) 9, this.titles[i] + "\n" + DESCRIPTIONS[i], 30, 171, 183, 117, false);
        }
    }

    public final boolean isUnlocked(int k) {
        return this.owned[k];
    }

    // The worn title.
    public static boolean isWorn(int k) {
        return _Project.instance.screen.engine.wornTitle == k;
    }

    public final void checkTitle(byte k) {
        if (!this.owned[k] && COUNTER[k] != 0 && count(COUNTER[k]) >= GOAL[k]) {
            unlockTitle(k);
        }
    }

    public final void unlockTitle(int k) {
        this.owned[k] = true;
        this.newTitle = k;
        _Project.instance.screen.engine.showNotice((byte) 6, true, true);
    }

    private int count(byte counter) {
        switch (counter) {
            case 1:
                return this.gameState.itemUseCount;
            case 2:
                int n = 0;
                int[] counts = _Project.instance.screen.engine.bag.itemCounts;
                for (int i = 0; i < counts.length; i++) {
                    n += counts[i];
                }
                return n;
            case 3:
                return this.gameState.getLevel();
            case 4:
                return this.gameState.getGold();
            case 5:
                return this.gameState.maxCombo;
            case 6:
                return this.gameState.killCount;
            default:
                return this.gameState.framesPlayed / 600;
        }
    }
}
