import static org.junit.Assert.*;

import java.util.Enumeration;

import org.junit.Before;
import org.junit.Test;

/** Menu 101's tabs and the shops, driven by keys from the map. */
public class MenuTest extends GameTestBase {
    Player lead;
    Player heroine;

    @Before
    public void boot() throws Exception {
        newGame();
        lead = GameCore.heroes[0];
        heroine = GameCore.heroes[1];
    }

    /** Tab n of menu 101 (opened from the map with the left soft key if needed). */
    static void tab(int n) {
        if (GameMenu2.currentMenu != 101) {
            press(-6);
        }
        row(GameMenu2.mainListState, n);
        press(-5);
    }

    static void row(byte[] list, int n) {
        // Up to 20 presses: -2 while the cursor is above n, -1 while below. The assert fails the
        // test if n is never reached.
        for (int i = 0; i < 20 && GameMenu2.selectedIndex(list) != n; i++) {
            press(GameMenu2.selectedIndex(list) < n ? -2 : -1);
        }
        assertEquals(n, GameMenu2.selectedIndex(list));
    }

    /** Puts menu 103's cursor on the item called name; its stack. */
    static ItemRef pick(String name) {
        for (int i = 0; i < GameMenu2.inventoryItems.size(); i++) {
            // inventoryItems holds item keys as strings. The method returns null if no row has the
            // name.
            ItemRef item = Player.findItem((String) GameMenu2.inventoryItems.elementAt(i));
            if (item.getName().equals(name)) {
                row(GameMenu2.inventoryState, i);
                return item;
            }
        }
        return null;
    }

    static ItemRef owned(String name) {
        for (Enumeration e = Player.ownedItems.elements(); e.hasMoreElements();) {
            ItemRef item = (ItemRef) e.nextElement();
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    static int sms() throws Exception {
        return ((Byte) field(GameCore.class, "smsScreen")).intValue();
    }

    /** Buys count of the selected row in 5/107/112/113: open the trade, count with DOWN, confirm. */
    static void buy(int count) {
        // Each -2 press adds one to the count. For example, buy(2) of 金创药 at 30 costs 60 and takes
        // the stack from 3 to 5.
        press(-5);
        for (int i = 0; i < count; i++) {
            press(-2);
        }
        press(-5);
    }

    @Test
    public void statusShowsEachHeroLeftRightAndBackToTheMap() throws Exception {
        tab(0);
        assertEquals(102, GameMenu2.currentMenu);
        assertSame(lead, field(GameMenu2.class, "currentRole"));
        press(-4);
        assertSame(heroine, field(GameMenu2.class, "currentRole"));
        press(-3);
        assertSame(lead, field(GameMenu2.class, "currentRole"));
        int[] bar = GameMenu2.getFrameRects(65536)[16];
        // Exp at half of stats[11] fills half of the 40-pixel bar: columns 0 to 19 are green,
        // column 20 is not.
        lead.stats[31] = (short) (lead.stats[11] / 2);
        tick(1);
        assertEquals("the exp bar grows with exp", 0x00FF00, pixel(bar[1] + 19, bar[2]));
        assertNotEquals("half of its 40", 0x00FF00, pixel(bar[1] + 20, bar[2]));
        press(-7);
        assertEquals(101, GameMenu2.currentMenu);
        press(-7);
        assertEquals(-1, GameMenu2.currentMenu);
    }

    @Test
    public void equipmentUnequipsAndEquipsTheHeroShown() throws Exception {
        tab(0);
        press(-4);   // the status page leaves the heroine bound
        press(-7);
        tab(1);
        assertEquals(104, GameMenu2.currentMenu);
        int attack = lead.stats[5];
        press(-5);   // 武器
        press(-5);   // 卸下当前装备
        assertEquals(-1, lead.equipSlots[0]);
        // Taking off 青钢剑 takes 8 from stats[5]; wearing it again gives the 8 back.
        assertEquals(attack - 8, lead.stats[5]);
        press(-5);
        press(-2);
        press(-5);   // 青钢剑
        assertEquals(attack, lead.stats[5]);
        assertEquals(-1, heroine.equipSlots[0]);
        press(-7);
        press(-7);
        assertEquals(-1, GameMenu2.currentMenu);
    }

    @Test
    public void equipmentIsRefusedBelowItsLevelAndToTheWrongClass() throws Exception {
        Player.addItem(ItemRef.create(0, 4));   // 翡翠玉佩: 饰品, level 5
        tab(1);
        row(GameMenu2.currentRoleState, 4);
        press(-5);
        press(-2);
        press(-5);
        assertEquals(-1, lead.equipSlots[4]);
        assertTrue(GameMenu2.messageWaiting);   // 等级不够，5等级可穿
        press(-5);
        assertEquals(42, sms());   // the offer to wear it anyway
        // Refusing the offer leaves the slot empty.
        press(-7);
        assertEquals(-1, lead.equipSlots[4]);
        // At level 5 the same steps equip it and add 20 to stats[4].
        lead.stats[16] = 5;
        int mp = lead.stats[4];
        press(-5);
        press(-2);
        press(-5);
        assertTrue(lead.equipSlots[4] != -1);
        assertEquals(mp + 20, lead.stats[4]);

        row(GameMenu2.currentRoleState, 0);
        press(-5);
        press(-5);   // the sword is off: the lead may take it, the heroine is never offered it
        assertEquals(1, GameMenu2.slotItemLists[0][0].size());
        // slotItemLists is indexed by hero, then by slot; the heroine's weapon list stays empty.
        assertEquals(0, GameMenu2.slotItemLists[1][0].size());
        press(-4);
        press(-5);
        press(-2);
        press(-5);
        assertEquals(-1, heroine.equipSlots[0]);
    }

    @Test
    public void itemsAreUsedOnAHeroSoldForHalfAndKeyItemsRefused() throws Exception {
        tab(2);
        assertEquals(103, GameMenu2.currentMenu);
        lead.stats[1] = 10;
        ItemRef potion = pick("金创药");
        press(-5);
        press(-5);   // 给[萧云]使用
        assertEquals(110, lead.stats[1]);
        // One potion is used: the stack goes from 3 to 2, and HP from 10 to 110.
        assertEquals(2, potion.getAmount());
        ItemRef pill = pick("回气丹");
        int money = lead.getMoney();
        press(-5);
        press(-2);
        press(-2);
        press(-5);   // 卖掉
        // 回气丹 sells for 20, and one leaves the stack.
        assertEquals(money + 20, lead.getMoney());
        assertEquals(2, pill.getAmount());
        String[] refused = {"师门信物", "霹雳弹"};
        // Outside battle, key items and battle items are refused; neither the amount nor the money
        // changes.
        for (int i = 0; i < refused.length; i++) {
            ItemRef item = pick(refused[i]);
            int amount = item.getAmount();
            press(-5);
            assertTrue(GameMenu2.messageShown);   // 战斗外不可使用
            assertFalse(GameMenu2.equipDialogOpen);
            press(-5);
            assertEquals(amount, item.getAmount());
        }
        assertEquals(money + 20, lead.getMoney());
    }

    @Test
    public void aSkillPointFromTheBossRaisesASkillOnceUpToItsTopLevel() throws Exception {
        BattleTest.winStoryBattle();
        for (int i = 0; i < 2; i++) {
            press(-5);
            press(-7);   // each victory page is held up by the level cap prompt, refused
        }
        BattleTest.untilGame(4);
        tick(1);
        StoryTest.readAll();
        assertEquals("level 6: a skill point", 1, lead.stats[35]);
        tab(3);
        assertEquals(105, GameMenu2.currentMenu);
        press(-5);   // 蛇影剑
        // The point raises 蛇影剑 from 1 to 2 and is spent.
        assertEquals(2, lead.slots[0].getAmount());
        assertEquals(0, lead.stats[35]);
        press(-5);   // no point left
        assertEquals(2, lead.slots[0].getAmount());
        press(-4);   // the heroine: 回春诀 is at its top level, her point stays
        press(-5);
        assertEquals(1, heroine.slots[0].getAmount());
        assertEquals(1, heroine.stats[35]);
        press(-7);
        assertEquals(101, GameMenu2.currentMenu);
        press(-5);   // 105 again: the list shows the new level
        assertEquals("2", GameMenu2.skillLabels[0][0][1]);
    }

    /** Talks to the shopkeeper (NPC 12, script "S1") until his shop opens. */
    static void shopkeeper() {
        GameCore.player.setPosition((short) 228, (short) 80);
        GameCore.player.setDirection((short) 1);
        tick(1);
        press(-5);
        press(-5);
        assertEquals(107, GameMenu2.currentMenu);
    }

    @Test
    public void theShopkeeperSellsForMoneyAndRefusesWithout() throws Exception {
        tab(2);   // the items tab stays selected in 101
        press(-7);
        press(-7);
        shopkeeper();
        assertEquals(1, GameCore.shopType);
        row(GameMenu2.shopMenuState, 0);   // 金创药 30
        ItemRef potion = owned("金创药");
        buy(2);
        // Two at 30 each, taken from 200.
        assertEquals(200 - 60, lead.getMoney());
        assertEquals(5, potion.getAmount());
        tick(10);
        press(-7);   // the trade dialog opens again; close it
        press(-7);
        assertEquals("the shop goes back to the map, whatever tab 101 was left on", -1, GameMenu2.currentMenu);
        shopkeeper();   // the script went on: he can be talked to again
        // At 20 money even one 金创药 at 30 is too much, so screen 31 opens and nothing changes.
        lead.setMoney(20);
        buy(1);
        assertEquals(31, sms());   // 银两不足: exchange by SMS
        assertEquals(20, lead.getMoney());
        assertEquals(5, potion.getAmount());
        press(-7);
        assertEquals(107, GameMenu2.currentMenu);
        press(-7);
        press(-7);
    }

    @Test
    public void theEquipmentShopSellsEquipsAndStaysOpen() throws Exception {
        press(-7);
        press(-5);   // 仙神装备
        assertEquals(111, GameMenu2.currentMenu);
        row(GameMenu2.shopMenuState, 2);   // 头巾 70
        press(-5);   // its page
        press(-5);   // buy it
        // 头巾 at 70, taken from 200.
        assertEquals(130, lead.getMoney());
        assertTrue(GameMenu2.equipWaiting);   // 现在是否装备？
        press(-5);
        assertEquals("头巾", Player.findItem("" + lead.equipSlots[3]).getName());
        press(-5);   // 装备成功
        assertEquals(111, GameMenu2.currentMenu);
        press(-5);
        press(-5);   // a second one, not worn
        // A second 头巾: 130 minus 70.
        assertEquals(60, lead.getMoney());
        press(-7);
        assertFalse(GameMenu2.equipWaiting);
        assertEquals(111, GameMenu2.currentMenu);
        press(-5);
        press(-5);
        // 60 left is less than the 70 it costs.
        assertEquals(32, sms());   // too expensive now
        press(-7);
        assertEquals(60, lead.getMoney());
        assertEquals(111, GameMenu2.currentMenu);
        press(-7);
        assertEquals(108, GameMenu2.currentMenu);
        press(-7);
        assertEquals(-1, GameMenu2.currentMenu);
    }

    @Test
    public void itemsMenuShopsBuyByCountAndReturnThere() throws Exception {
        press(-7);
        press(-2);   // the center's cursor left on 珍宝阁
        press(-7);
        tab(2);
        ItemRef potion = owned("金创药");
        press(35);   // '#': 珍宝阁
        assertEquals(112, GameMenu2.currentMenu);
        row(GameMenu2.shopMenuState, 1);   // 金创药 30
        buy(3);
        // Three at 30 each from 200 leaves 110.
        assertEquals(110, lead.getMoney());
        assertEquals(6, potion.getAmount());
        tick(12);   // the trade reopens at 3; 99 cost too much
        for (int i = 0; i < 99; i++) {
            KeyState.keyPressed(-2);
            tick(1);
        }
        KeyState.keyReleased(-2);
        press(-5);
        assertEquals(31, sms());
        press(-7);
        assertEquals(112, GameMenu2.currentMenu);
        press(-7);
        press(-7);
        assertEquals(103, GameMenu2.currentMenu);

        press(-4);   // RIGHT: the shop tab
        assertEquals(5, GameMenu2.currentMenu);
        row(GameMenu2.shopMenuState, 2);   // 回气丹 40
        ItemRef pill = owned("回气丹");
        buy(2);
        // Two 回气丹 at 40 each from 110 leaves 30.
        assertEquals(30, lead.getMoney());
        assertEquals(5, pill.getAmount());
        tick(12);
        // 30 is left and 回气丹 costs 40.
        press(-5);   // one more than the money buys
        assertEquals(31, sms());
        press(-7);
        assertEquals(5, GameMenu2.currentMenu);
        assertEquals(5, pill.getAmount());
        press(-3);
        assertEquals(103, GameMenu2.currentMenu);
        assertFalse(GameMenu2.buyingActive);   // its trade doesn't open in the next shop
    }

    @Test
    public void theBattleShopBuysAndAsksForSilverWhenShort() throws Exception {
        BattleTest.storyBattle();
        BattleTest.only(GameCore.heroes[0]);
        BattleTest.turn();
        BattleTest.command(5);   // 商
        assertEquals(113, GameMenu2.currentMenu);
        ItemRef potion = owned("金创药");
        row(GameMenu2.shopMenuState, 1);
        buy(1);
        // One at 30, taken from 200.
        assertEquals(170, lead.getMoney());
        assertEquals(4, potion.getAmount());
        tick(12);   // then 珍宝阁 opens over it
        assertEquals(112, GameMenu2.currentMenu);
        // Two -7 presses close 珍宝阁 and then the battle shop, back to the command menu.
        press(-7);
        press(-7);
        assertEquals(120, GameMenu2.currentMenu);
        BattleTest.command(5);
        lead.setMoney(0);
        buy(1);
        assertEquals(31, sms());
        press(-7);
        assertEquals(113, GameMenu2.currentMenu);
        assertEquals(4, potion.getAmount());
        press(-7);
        press(-7);
        assertEquals(120, GameMenu2.currentMenu);
    }
}
