import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The consumption center (menu 108), the SMS-paid services and prompts, quitting. */
public class PaidServiceTest extends GameTestBase {
    Player lead;
    Player heroine;

    @Before
    public void boot() throws Exception {
        newGame();
        lead = GameCore.heroes[0];
        heroine = GameCore.heroes[1];
    }

    /** Item i of menu 108, opened from the map with the right soft key if needed. */
    static void service(int i) {
        // The right soft key opens menu 108 from the map; inside it the key is not pressed again.
        if (GameMenu2.currentMenu != 108) {
            press(-7);
        }
        // At most seven moves down, so an index the center never reaches ends the loop instead of
        // hanging the test.
        for (int n = 0; n < 7 && GameCore.shopIndex != i; n++) {
            press(-2);
        }
        press(-5);
    }

    /** The Stage.testInfo text of the SMS prompt on screen. */
    static String prompt() throws Exception {
        // smsIndex is private, so it is called through reflection to turn the SMS screen number
        // into an index into Stage.testInfo.
        Method index = GameCore.class.getDeclaredMethod("smsIndex", int.class);
        index.setAccessible(true);
        return Stage.testInfo[((Integer) index.invoke(null, Integer.valueOf(MenuTest.sms()))).intValue()];
    }

    /** Confirms the prompt, waits for the billing stand-in and dismisses its answer; true when paid. */
    static boolean send() throws Exception {
        // Only valid while a prompt holds the game busy.
        assertTrue(GameCore.isBusy());
        press(-6);
        // This polls every 2 ms with no time limit, so a send that never clears smsBusy hangs the
        // test.
        while (((Boolean) field(GameCore.class, "smsBusy")).booleanValue()) {
            Thread.sleep(2);
        }
        tick(1);
        String answer = (String) field(GameCore.class, "smsResult");
        press(-5);
        assertEquals(0, MenuTest.sms());
        assertFalse(GameCore.isBusy());
        // Only an answer starting with 发送成功 counts as paid; any other answer is a refusal.
        return answer.startsWith("发送成功");
    }

    @Test
    public void eachServiceShowsItsPromptAndTheRefusalGrantsNothing() throws Exception {
        // Both arrays are indexed by i - 2 for services 2 to 5.
        int[] screens = {16, 17, 33, 35};
        int[] texts = {0, 1, 7, 9};
        for (int i = 2; i <= 5; i++) {
            service(i);
            assertEquals(screens[i - 2], MenuTest.sms());
            assertEquals(Stage.testInfo[texts[i - 2]], prompt());
            press(-2);   // the center waits under the prompt
            assertEquals(i, GameCore.shopIndex);
            // testPaid is false here, so every prompt is refused.
            assertFalse(send());
            assertEquals(108, GameMenu2.currentMenu);
        }
        // After four refusals, both heroes are still level 1 and the money is still the starting
        // 200.
        assertEquals(1, lead.stats[16]);
        assertEquals(1, heroine.stats[16]);
        assertFalse(BattleManager.doubleExp);
        assertFalse(BattleManager.doubleGold || GameCore.bonusActive);
        assertEquals(200, lead.getMoney());
    }

    @Test
    public void paidServicesGrantLevelsBonusesAndSilver() throws Exception {
        SmsProvider.testPaid = true;
        service(2);
        assertTrue(send());
        // One paid service 2 takes both heroes from level 1 to 6, five levels in one step.
        assertEquals(6, lead.stats[16]);
        assertEquals(6, heroine.stats[16]);
        assertEquals(1, lead.stats[35]);   // a skill point every 5 levels
        Stage.counts[1] = 0;   // a service that charges no message is not paid
        service(3);
        assertFalse(send());
        assertFalse(BattleManager.doubleExp);
        Stage.counts[1] = 1;
        service(3);
        assertTrue(send());
        assertTrue(BattleManager.doubleExp);
        service(4);
        assertTrue(send());
        assertTrue(BattleManager.doubleGold && GameCore.bonusActive);
        service(5);
        assertTrue(send());
        // The starting 200 plus 1000 from service 5 gives 1200.
        assertEquals(1200, lead.getMoney());
        // At level 60 service 2 shows the 等级已满 notice and no prompt.
        lead.stats[16] = 60;
        service(2);
        assertEquals(0, MenuTest.sms());   // 等级已满: nothing to sell
        assertTrue(GameMenu2.levelFull);
        press(-5);
        assertEquals(108, GameMenu2.currentMenu);
    }

    @Test
    public void equipmentAboveTheLevelIsWornOnlyWhenPaid() throws Exception {
        service(0);
        MenuTest.row(GameMenu2.shopMenuState, 3);   // 翡翠玉佩, level 5
        press(-5);
        press(-5);
        press(-5);   // wear it: level too low
        assertTrue(GameMenu2.equipNotice);
        // Accepting the notice brings up the payment prompt.
        press(-6);
        assertEquals(37, MenuTest.sms());
        assertEquals(Stage.testInfo[5], prompt());
        SmsProvider.testPaid = true;
        assertTrue(send());
        assertEquals("翡翠玉佩", Player.findItem("" + lead.equipSlots[4]).getName());
        // A paid wear skips the level check but does not raise the level.
        assertEquals(1, lead.stats[16]);
        assertEquals(111, GameMenu2.currentMenu);
        press(-7);
        press(-7);

        SmsProvider.testPaid = false;
        Player.addItem(ItemRef.create(0, 4));
        MenuTest.tab(1);
        press(-4);   // the heroine
        MenuTest.row(GameMenu2.currentRoleState, 4);
        // The first pass is refused and leaves slot 4 empty (-1); the second is paid and fills it.
        for (int paid = 0; paid < 2; paid++) {
            press(-5);
            press(-2);
            press(-5);
            press(-5);   // 等级不够: ask to wear it anyway
            assertEquals(42, MenuTest.sms());
            SmsProvider.testPaid = paid == 1;
            assertEquals(paid == 1, send());
            assertEquals(paid == 1, heroine.equipSlots[4] != -1);
        }
        assertEquals(1, heroine.stats[16]);
    }

    @Test
    public void shortMoneyIsExchangedForSilverWhenPaid() throws Exception {
        // With 0 silver the 30-silver potion cannot be bought, which brings up the exchange
        // prompt.
        lead.setMoney(0);
        service(1);
        MenuTest.row(GameMenu2.shopMenuState, 1);   // 金创药 30
        MenuTest.buy(1);
        assertEquals(31, MenuTest.sms());
        assertEquals(Stage.testInfo[6], prompt());
        SmsProvider.testPaid = true;
        assertTrue(send());
        assertEquals(1000, lead.getMoney());
        assertEquals(112, GameMenu2.currentMenu);
        press(-5);   // the trade is still open: buy now
        // 1000 - 30 = 970: the purchase goes ahead after the exchange.
        assertEquals(970, lead.getMoney());
        tick(12);
        press(-7);
        press(-7);

        lead.setMoney(0);
        service(0);
        press(-5);
        press(-5);
        assertEquals(32, MenuTest.sms());
        assertTrue(send());
        assertEquals(1000, lead.getMoney());
        assertEquals(111, GameMenu2.currentMenu);
    }

    @Test
    public void usedUpSkillSlotsAreUnlockedOnlyWhenPaid() throws Exception {
        StoryTest.talkTo(20);   // the sparring bout: nobody gets hurt
        press(-5);
        tick(1);
        BattleTest.calm();
        BattleTest.only(heroine);
        for (int slot = 4; slot <= 5; slot++) {
            // Ten uses are allowed per slot; the eleventh asks for payment.
            for (int i = 0; i < 10; i++) {
                heroine.stats[3] = heroine.stats[4];
                BattleTest.turn();
                BattleTest.skill(slot);
                BattleTest.untilBattle(2);
            }
            BattleTest.turn();
            BattleTest.pick(slot);   // the 11th use asks to unlock the slot
            assertEquals(slot == 4 ? 39 : 41, MenuTest.sms());
            assertFalse(send());
            assertEquals(121, GameMenu2.currentMenu);
            // A refused unlock leaves no payload waiting.
            assertNull(GameMenu2.pendingPayload);
            if (slot == 4) {
                press(-5);
                SmsProvider.testPaid = true;
                assertTrue(send());
                assertTrue(GameCore.skill4Unlocked);
                SmsProvider.testPaid = false;
                press(-5);
                assertNotNull(GameMenu2.pendingPayload);
                press(-5);
            } else {
                // Slot 5 is cancelled here, so it stays locked until menu 105 unlocks it.
                press(-7);
            }
        }
        assertFalse(GameCore.skill5Unlocked);

        BattleTest.win();   // back on the map: menu 105 asks too
        press(-5);
        press(-5);
        BattleTest.untilGame(4);
        tick(1);
        StoryTest.readAll();
        MenuTest.tab(3);
        press(-4);
        MenuTest.row(GameMenu2.skillCurrentState, 5);
        press(-5);
        assertEquals(40, MenuTest.sms());
        assertFalse(send());
        assertFalse(GameCore.skill5Unlocked);
        press(-5);
        SmsProvider.testPaid = true;
        assertTrue(send());
        assertTrue(GameCore.skill5Unlocked);
    }

    @Test
    public void quittingSavesTheMoneyAndShowsTheTitle() throws Exception {
        lead.setMoney(1234);
        service(6);
        assertEquals(2, BattleTest.gameState());
        assertEquals(0, GameMenu2.currentMenu);
        // Zeroed so that hasRecord has to read the value back from the record.
        GameCore.savedMoney = 0;
        assertTrue(GameCore.hasRecord("DS_RMS_SAVEMONEY", 1));
        assertEquals(1234, GameCore.savedMoney);
    }
}
