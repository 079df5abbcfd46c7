import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Jobs 21 (the gold shop) and 23 (the SMS treasure shop), and the rules they rest on. */
public class ShopJobsTest {
    @After
    public void unpaid() {
        PayTask.paid = false;
    }

    @Test
    public void goldShopBuysSellsAndSendsTheShortToTheSmsShop() throws Exception {
        toTown();
        walkToNpc(3);
        Phone.key(-5);
        for (int i = 0; i < 20 && Phone.state() == 36; i++) {
            Phone.key(-5);
        }
        Phone.key(-5); // 买卖
        assertEquals(35, Phone.state());
        GameCanvas2 e = Phone.engine();
        e.gameState.addGold(1000);

        // buy two of item 0 (50 each)
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-1);
        Phone.key(-5);
        assertEquals(2, e.bag.getCount((byte) 0));
        assertEquals(900, e.gameState.getGold());

        // sell one back for a fifth of its price
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(-4);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(1, e.bag.getCount((byte) 0));
        assertEquals(910, e.gameState.getGold());

        // item 16 costs 1000: refused, and the next key opens SMS item 1
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(-3);
        Phone.key(-5);
        Phone.key(-5);
        for (int i = 0; i < 4; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(910, e.gameState.getGold());
        assertEquals(0, e.bag.getCount((byte) 16));
        Phone.key(-5);
        assertEquals(100, Phone.state());
        assertEquals(1, shop("selected"));
        Phone.key(-7);
        assertEquals(35, Phone.state());
        for (int i = 0; i < 4; i++) {
            Phone.key(-7);
        }
        assertEquals(31, Phone.state());
    }

    @Test
    public void smsShopGrantsNothingUnpaidAndEachItemWhenPaid() throws Exception {
        toTown();
        GameCanvas2 e = Phone.engine();
        openSmsList();
        byte[] record = payRecord();

        // unpaid: "operation failed", back to the detail, nothing granted or written
        Phone.key(-5);
        Phone.key(-6);
        awaitPayTask();
        assertEquals(2, shop("state"));
        assertEquals(2, PayTask.status);
        Phone.key(-5);
        assertEquals(1, shop("state"));
        assertFalse(e.treasureShop.isUnlocked((byte) 0));
        assertArrayEquals(record, payRecord());

        PayTask.paid = true;
        Phone.pay(); // item 0: 70 % prices
        assertEquals(3, shop("state"));
        assertTrue(e.treasureShop.isUnlocked((byte) 0));
        Phone.key(-6);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        Phone.pay(); // item 3: 3000 more on each timer but index 2
        assertArrayEquals(new int[] {3000, 3000, 0, 3000, 3000}, e.bag.timers);
        Phone.key(-6);
        Phone.key(-1);
        Phone.key(-5);
        Phone.pay(); // item 2: no death loss, one more EXP multiple, 20000 gold, one talisman
        assertTrue(e.treasureShop.isUnlocked((byte) 2));
        assertEquals(2, e.treasureShop.getExpMultiplier());
        assertEquals(20000, e.gameState.getGold());
        assertEquals(1, e.bag.getCount((byte) 16));
        // that much gold earns a title, whose notice takes the screen; it returns to the game
        assertEquals(127, Phone.state());
        Phone.frames(6);
        Phone.key(-7);
        assertEquals(31, Phone.state());
        openSmsList();
        Phone.key(-2);
        Phone.key(-5);
        Phone.pay(); // item 1: 80000 gold and four talismans
        assertEquals(100000, e.gameState.getGold());
        assertEquals(5, e.bag.getCount((byte) 16));
        Phone.key(-7);
        assertEquals(31, Phone.state());

        // a restart reads "cljPay" back (item 4 was bought by the new game)
        Phone.toCover(false);
        e = Phone.engine();
        assertTrue(e.treasureShop.isUnlocked((byte) 0));
        assertTrue(e.treasureShop.isUnlocked((byte) 2));
        assertTrue(e.treasureShop.isUnlocked((byte) 4));
        assertEquals(2, e.treasureShop.getExpMultiplier());
        assertEquals(10, e.treasureShop.getTotalSpent());
        Phone.key(-5); // Continue: the bought gold and talismans were saved with the game
        assertTrue(Phone.waitState(31, 200));
        assertEquals(100000, e.gameState.getGold());
        assertEquals(5, e.bag.getCount((byte) 16));
    }

    @Test
    public void goldShopPricesQuantitiesAndTheDiscount() throws Exception {
        toTown();
        GameCanvas2 e = Phone.engine();
        e.loadScene((byte) 35);
        e.gameState.addGold(100);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-1);
        Phone.key(-1); // a third unit (150) is beyond 100 gold: the next key opens SMS item 1
        Phone.key(-5);
        assertEquals(100, Phone.state());
        Phone.key(-7);
        Phone.key(-5);
        assertEquals(2, e.bag.getCount((byte) 0));
        assertEquals(0, e.gameState.getGold());

        // SMS item 0 bought: 70 % of the total, so 105 gold buys three at 50
        e.treasureShop.open((byte) 0);
        PayTask.paid = true;
        Phone.pay();
        Phone.key(-7);
        assertEquals(35, Phone.state());
        e.gameState.addGold(105);
        Phone.key(-5);
        Phone.key(-1);
        Phone.key(-1);
        Phone.key(-5);
        assertEquals(5, e.bag.getCount((byte) 0));
        assertEquals(0, e.gameState.getGold());

        // selling takes no discount: a fifth of the full price, at most the count held
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(-4);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5);
        for (int i = 0; i < 6; i++) {
            Phone.key(-1);
        }
        Phone.key(-5);
        assertEquals(0, e.bag.getCount((byte) 0));
        assertEquals(50, e.gameState.getGold());

        // the treasure (1000) at 70 %
        e.gameState.addGold(650);
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(-3);
        Phone.key(-5);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(0, e.gameState.getGold());
        assertArrayEquals(new byte[] {18}, e.fullItemIds);

        // its notice leads to the treasure tab; back in the shop it sells for a fifth, 200
        Phone.frames(6);
        Phone.key(-7);
        assertEquals(32, Phone.state());
        for (int i = 0; i < 5 && Phone.state() != 31; i++) {
            Phone.key(-7);
            Phone.frames(12);
        }
        assertEquals(31, Phone.state());
        e.loadScene((byte) 35);
        Phone.key(-4);
        Phone.key(-5);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(200, e.gameState.getGold());
        assertEquals(0, e.fullItemIds.length);
        assertArrayEquals(new byte[] {18}, e.tabZeroAltItems);
    }

    @Test
    public void aShopPurchaseCountsOnlyForItsOwnItemInABuyingQuest() throws Exception {
        toTown();
        GameCanvas2 e = Phone.engine();
        e.loadScene((byte) 35);
        e.gameState.addGold(1050);
        e.quest.setState(true, false, (byte) 3, 0); // quest 3: buy one of item 0
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5);
        assertTrue(e.quest.finished);

        e.quest.setState(true, false, (byte) 3, 0);
        Phone.key(-7);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5); // the treasure, item 18
        assertArrayEquals(new byte[] {18}, e.fullItemIds);
        assertFalse(e.quest.finished);
        assertEquals(0, e.quest.progress);
    }

    @Test
    public void payRecordIsWrittenOnFirstStartAndReadBackOnRestart() throws Exception {
        Phone.toCover(true);
        // 5 counts, 5 flags, EXP multiple 1, 0 spent
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0}, payRecord());
        PayTask.paid = true;
        Phone.key(-5); // New game asks for item 4; one paid message completes it
        assertEquals(4, shop("selected"));
        Phone.key(-6);
        awaitPayTask();
        Phone.key(-5);
        assertEquals(3, shop("state"));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 2}, payRecord());
        Phone.key(-7);
        PayTask.paid = false;

        Phone.toCover(false);
        assertTrue(Phone.engine().treasureShop.isUnlocked((byte) 4));
        assertEquals(2, Phone.engine().treasureShop.getTotalSpent());
        Phone.key(-5); // Continue needs item 4, read back: no shop this time
        assertTrue(Phone.waitState(31, 200));
    }

    @Test
    public void bossStageTipOpensTheSmsShopOnEveryVisit() throws Exception {
        Phone.toStage(15);
        Phone.frames(15);
        assertEquals(100, Phone.state());
        assertEquals(3, shop("selected"));
        Phone.key(-7);
        // back to the cover through the system menu's main-menu entry, then Continue
        Phone.frames(12);
        Phone.key(-6);
        for (int i = 0; i < 5; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.frames(6);
        Phone.key(-6);
        assertTrue(Phone.waitState(4, 50));
        Phone.key(-5);
        assertTrue(Phone.waitState(100, 200));
        assertEquals(15, GameState.stageId);
    }

    /** Brings the town up with its first-visit dialogue read. */
    private static void toTown() throws Exception {
        Phone.toStage(127);
        for (int i = 0; i < 40 && Phone.state() != 31; i++) {
            Phone.key(-5);
        }
        assertEquals(31, Phone.state());
    }

    private static void walkToNpc(int npc) {
        GameState p = Phone.engine().gameState;
        _Project.instance.screen.keyPressed(-4);
        for (int i = 0; i < 300 && p.findNearbyMenuIcon() != npc; i++) {
            Phone.frames(1);
        }
        _Project.instance.screen.keyReleased(-4);
        Phone.frames(3);
        assertEquals(npc, p.findNearbyMenuIcon());
    }

    /** System menu (-6), its entry 2: the SMS shop's list. */
    private static void openSmsList() throws Exception {
        Phone.frames(12);
        Phone.key(-6);
        assertEquals(33, Phone.state());
        Field cursor = GameCanvas2.class.getDeclaredField("systemRow");
        cursor.setAccessible(true);
        while (cursor.getInt(Phone.engine()) != 2) {
            Phone.key(-2);
        }
        Phone.key(-5);
        assertEquals(100, Phone.state());
        assertEquals(0, shop("state"));
    }

    private static void awaitPayTask() throws Exception {
        while (PayTask.status == 4) {
            Thread.sleep(2);
        }
        Phone.frames(1);
    }

    private static int shop(String name) throws Exception {
        Field f = TreasureShop.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(Phone.engine().treasureShop)).intValue();
    }

    private static byte[] payRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("cljPay", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
