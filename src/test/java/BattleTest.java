import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** A battle from the map encounter to its outcome, through GameCore and BattleManager. */
public class BattleTest extends GameTestBase {
    private static final int GREY = 0x808080;   // the battle background

    @Before
    public void boot() throws Exception {
        newGame();
    }

    /**
     * The field is a byte, so field() hands back a Byte; intValue lets callers compare it with int
     * literals.
     */
    static int state() throws Exception {
        return ((Byte) field(BattleManager.class, "state")).intValue();
    }

    static int gameState() throws Exception {
        return ((Byte) field(GameCore.class, "gameState")).intValue();
    }

    /**
     * Ticks one frame at a time, so it stops on the first frame of state s. After 3000 frames the
     * assert fails the test instead of looping on.
     */
    static void untilBattle(int s) throws Exception {
        for (int i = 0; i < 3000 && state() != s; i++) {
            tick(1);
        }
        assertEquals(s, state());
    }

    static void untilGame(int s) throws Exception {
        for (int i = 0; i < 3000 && gameState() != s; i++) {
            tick(1);
        }
        assertEquals(s, gameState());
    }

    /** The hero walks into the map enemy; its battle has the fixed formation 山贼 (+ 蛇影刺客). Nobody dodges or crits. */
    static void encounter(boolean both) throws Exception {
        // Actor 17 holds the battle's setup, so its stats must be set before the hero reaches
        // actor 16.
        BattleManager trigger = (BattleManager) GameCore.findActor(17);
        trigger.stats[32] = 1;
        if (!both) {
            // With both false, slot 35 is set to -1; the tests that pass false deal with
            // enemyUnits[0] alone.
            trigger.stats[35] = -1;
        }
        Actor enemy = GameCore.findActor(16);
        // The hero stands 12 pixels right of the enemy on its row, so the enemy reaches him within
        // the 100-frame bound. The loop stops once gameState is 6.
        GameCore.player.setPosition((short) (enemy.attrs[8] + 12), enemy.attrs[9]);
        for (int i = 0; i < 100 && gameState() != 6; i++) {
            tick(1);
        }
        tick(1);   // the first load step builds the teams
        calm();
    }

    /** NPC 19's script (task taken) starts the story battle (type 1) against 蛇影刺客. */
    static void storyBattle() throws Exception {
        // Task 0 at 1 is what makes NPC 19's script choose the battle.
        GameCore.taskStates[0] = 1;
        // The spot and attrs[15] put the hero where the next -5 press talks to NPC 19.
        GameCore.player.setPosition((short) 428, (short) 216);
        GameCore.player.attrs[15] = 1;
        press(-5);   // talk
        press(-5);   // close his line: B18,0
        // One more frame lets the script start the battle before calm walks its units.
        tick(1);
        calm();
    }

    /** The leader beats the boss in the story battle, up to its victory pages. */
    static void winStoryBattle() throws Exception {
        storyBattle();
        only(GameCore.heroes[0]);
        win();
    }

    /** The hero on turn strikes the first enemy, left at 1 HP, down: up to the victory pages. */
    static void win() throws Exception {
        // At 1 HP a single attack ends the fight; state 7 is the victory pages.
        BattleManager.enemyUnits[0].stats[1] = 1;
        turn();
        command(0);
        press(-5);
        untilBattle(7);
    }

    /** Picks skill slot in menu 121 (two columns: DOWN steps a row, RIGHT a column). */
    static void pick(int slot) throws Exception {
        // The cursor goes to the even slot on the pick's row, then one -4 for an odd slot. For
        // example, slot 5 moves to index 4, then right.
        command(1);
        MenuTest.row((byte[]) field(GameMenu2.class, "battleSkillState"), slot - slot % 2);
        if (slot % 2 == 1) {
            press(-4);
        }
        press(-5);
    }

    /** Skill slot of the hero on turn, on the target the cursor first shows. */
    static void skill(int slot) throws Exception {
        pick(slot);
        // The second -5 confirms the first target shown, without moving the cursor.
        press(-5);
    }

    static void calm() {
        // Zeroing stats[9] and stats[10] on every unit is the "nobody dodges or crits" of
        // encounter, so damage checks give the same numbers each run.
        for (int i = 0; i < BattleManager.allUnits.length; i++) {
            BattleManager.allUnits[i].stats[9] = 0;
            BattleManager.allUnits[i].stats[10] = 0;
        }
    }

    /** Only that unit's turn gauge fills. */
    static void only(Actor unit) {
        for (int i = 0; i < BattleManager.allUnits.length; i++) {
            // The unit itself is left alone, so if an earlier call zeroed its stats[0], that value
            // must be restored before only is called for it.
            if (BattleManager.allUnits[i] != unit) {
                BattleManager.allUnits[i].stats[0] = 0;
            }
        }
    }

    /** Runs the battle to the next hero command; that hero. */
    static Player turn() throws Exception {
        // State 5 with menu 120 open is a hero's command; activeIndex says which player unit it
        // is.
        untilBattle(5);
        assertEquals(120, GameMenu2.currentMenu);
        return (Player) BattleManager.playerUnits[((Integer) field(BattleManager.class, "activeIndex")).intValue()];
    }

    /** Command k of menu 120 攻技物防逃商. */
    static void command(int k) {
        // Counts -4 presses from the first command, so the menu must open with its cursor on 攻.
        for (int i = 0; i < k; i++) {
            press(-4);
        }
        press(-5);
    }

    static Vector pages() throws Exception {
        return (Vector) field(BattleManager.class, "reportPages");
    }

    static boolean drawnAround(int x, int y) {
        // Scans a box 13 pixels wide and 20 high ending just above y; any pixel other than the
        // grey background counts as drawn.
        for (int i = x - 6; i <= x + 6; i++) {
            for (int j = y - 20; j < y; j++) {
                if (pixel(i, j) != GREY) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void mapEnemyReachingTheHeroLoadsTheBattle() throws Exception {
        encounter(true);
        assertSame(GameCore.findActor(17), BattleManager.instance);
        assertEquals(2, BattleManager.playerUnits.length);
        assertEquals(0, BattleManager.enemyUnits[0].attrs[14]);
        assertEquals(1, BattleManager.enemyUnits[1].attrs[14]);
        untilBattle(2);
        assertNull(GameCore.animations[0]);   // the hero's map animation gives way to his battle one
        assertNotNull(GameCore.animations[GameCore.player.attrs[6]]);
        assertNotNull(GameCore.animations[BattleManager.enemyUnits[0].attrs[6]]);
        for (int i = 0; i < GameCore.objectTotal; i++) {
            assertNull(TileMap2.objects[i]);
        }
        turn();
    }

    @Test
    public void aBattleListingFourEnemiesPlacesThemAll() throws Exception {
        BattleManager trigger = (BattleManager) GameCore.findActor(17);
        // With slot 37 at 0 and slots 38 to 40 at 1, the setup lists four enemies.
        trigger.stats[37] = 0;
        trigger.stats[38] = 1;
        trigger.stats[39] = 1;
        trigger.stats[40] = 1;
        encounter(true);
        assertEquals(4, BattleManager.enemyUnits.length);
        turn();
    }

    @Test
    public void attackAndItemCommands() throws Exception {
        encounter(true);
        only(GameCore.heroes[0]);
        Actor bandit = BattleManager.enemyUnits[0];
        Actor assassin = BattleManager.enemyUnits[1];
        Player hero = turn();
        assertSame(GameCore.heroes[0], hero);
        command(0);   // 攻, DOWN to the second enemy
        press(-2);
        press(-5);
        untilBattle(2);
        assertEquals(60, bandit.stats[1]);
        assertTrue(assassin.stats[1] < 120);

        ItemRef bomb = null;
        for (Enumeration e = Player.ownedItems.elements(); e.hasMoreElements(); ) {
            ItemRef item = (ItemRef) e.nextElement();
            if (item.getName().equals("霹雳弹")) {
                bomb = item;
            }
        }
        // Keeping only the bomb makes it the first row of the item menu. The map is keyed by the
        // item key as a string.
        Player.ownedItems.clear();
        Player.ownedItems.put(String.valueOf(bomb.getKey()), bomb);
        turn();
        command(2);   // 物: 霹雳弹 (60) on the first enemy
        press(-5);
        // Holding -5 across one frame catches the hero mid-use for the pixel check; the release
        // comes after it.
        KeyState.keyPressed(-5);
        tick(1);
        assertTrue(drawnAround(hero.attrs[8] + 20, hero.attrs[9]));   // he stays on screen, a step forward, while using it
        KeyState.keyReleased(-5);
        untilBattle(2);
        assertEquals(0, bandit.stats[1]);
        assertEquals(1, bomb.getAmount());
    }

    @Test
    public void defendAndEscapeRefusedInStoryBattle() throws Exception {
        storyBattle();
        assertEquals(1, BattleManager.instance.stats[31]);
        only(GameCore.heroes[0]);
        Player hero = turn();
        int speed = hero.stats[0];
        command(3);   // 防
        // Defending adds half of stats[0], by integer division: 40 becomes 60, and 41 becomes 61.
        assertEquals(speed + speed * 50 / 100, hero.stats[0]);
        assertEquals(11, hero.attrs[3]);
        // In a story battle every escape try leaves the battle running in state 2.
        for (int i = 0; i < 8; i++) {
            turn();
            command(4);   // 逃
            assertEquals(2, state());
        }
    }

    @Test
    public void victoryPaysAndLeavesTheMapWithoutTheEnemy() throws Exception {
        Player hero = GameCore.heroes[0];
        int money = hero.getMoney();
        encounter(false);
        // With stats[0] at 0, the enemy gets no turn before the hero strikes.
        BattleManager.enemyUnits[0].stats[0] = 0;
        win();
        assertEquals("金创药 X1&金钱 20&", pages().elementAt(0));
        assertEquals("[萧云]得经验12&[柳如烟]得经验12&", pages().elementAt(1));
        assertEquals(money + 20, hero.getMoney());
        press(-5);
        press(-5);
        untilGame(4);
        assertNull(BattleManager.instance);
        assertEquals(1, GameCore.battleResults[3]);
        assertFalse(GameCore.findActor(16).hasFlag(8));
        // Thirty more frames show that the map stays up and the hero's map animation is back in
        // slot 0.
        tick(30);
        assertEquals(4, gameState());
        assertNotNull(GameCore.animations[0]);
        assertEquals(0, hero.attrs[6]);
    }

    @Test
    public void doubleGoldAndDoubleExpBonuses() throws Exception {
        BattleManager.doubleGold = true;
        BattleManager.doubleExp = true;
        int money = GameCore.heroes[0].getMoney();
        encounter(false);
        BattleManager.enemyUnits[0].addFlags(256);   // beaten
        untilBattle(7);
        assertEquals("金创药 X1&金钱 80&", pages().elementAt(0));
        assertEquals(money + 80, GameCore.heroes[0].getMoney());
        assertTrue(((String) pages().elementAt(1)).startsWith("[萧云]得经验24&"));
    }

    @Test
    public void theBossLevelsTheHeroesToTheChapterCapWhosePromptLetsThePagesGoOn() throws Exception {
        winStoryBattle();
        assertEquals("[萧云]得经验220&[萧云]升至6级&[柳如烟]得经验220&[柳如烟]升至6级&", pages().elementAt(1));
        press(-5);
        assertEquals("level 6 + 1 reaches levelThresholds[0]", 43, MenuTest.sms());
        press(-7);   // refused: the page goes on
        assertEquals(1, field(BattleManager.class, "messageIndex"));
        press(-5);
        press(-7);
        untilGame(4);
        tick(1);   // the script goes on
        StoryTest.readAll();
        assertEquals(0, GameCore.levelIndex);
        assertEquals(99, GameCore.taskStates[0]);

        encounter(false);   // at the cap no exp is given; paying raises the cap
        BattleManager.enemyUnits[0].addFlags(256);
        untilBattle(7);
        assertEquals("[萧云]得经验0&[柳如烟]得经验0&", pages().elementAt(1));
        press(-5);
        SmsProvider.testPaid = true;
        assertTrue(PaidServiceTest.send());
        assertEquals(1, GameCore.levelIndex);
        assertEquals(1, field(BattleManager.class, "messageIndex"));
        press(-5);
        untilGame(4);
    }

    @Test
    public void aSparringBoutAndAFightThatCannotBeWonGoOnWithTheirScripts() throws Exception {
        Player lead = GameCore.heroes[0];
        int hp = lead.stats[1];
        short speed = lead.stats[0];
        StoryTest.talkTo(20);   // 木人桩: type 2, the heroes can't be hurt
        press(-5);
        tick(1);
        assertEquals(2, BattleManager.instance.stats[31]);
        calm();
        only(BattleManager.enemyUnits[0]);
        // Only the enemy acts, at 100. Three hundred frames of its turns leave the leader's HP
        // unchanged.
        BattleManager.enemyUnits[0].stats[0] = 100;
        tick(300);
        assertEquals(hp, lead.stats[1]);
        // only(enemyUnits[0]) zeroed the leader's stats[0]; it is put back before only(lead),
        // which leaves his own value alone.
        lead.stats[0] = speed;
        only(lead);
        win();
        press(-5);
        press(-5);
        untilGame(4);
        tick(1);
        assertEquals("练完一趟拳脚，浑身舒坦。", field(GameMenu2.class, "messageText"));
        assertFalse(lead.hasFlag(2048));
        StoryTest.readAll();

        GameCore.findActor(15).stats[13] = 0;   // 武师 stands still to be talked to
        StoryTest.talkTo(15);   // type 3: the enemy can't be hurt
        press(-5);
        tick(1);
        assertEquals(3, BattleManager.instance.stats[31]);
        assertTrue(BattleManager.enemyUnits[0].hasFlag(2048));
        lose();
        untilGame(4);
        tick(1);
        assertEquals("武师：功夫还差得远呢，回去好好练吧。", field(GameMenu2.class, "messageText"));
        assertFalse("the heroes are restored", lead.hasFlag(256) || GameCore.heroes[1].hasFlag(256));
        assertEquals(-1, GameCore.battleResults[2]);
    }

    @Test
    public void reviveRaisesAFallenHero() throws Exception {
        encounter(false);
        Player lead = GameCore.heroes[0];
        Player heroine = GameCore.heroes[1];
        short speed = heroine.stats[0];
        int mp = heroine.stats[3];
        only(BattleManager.enemyUnits[0]);
        BattleManager.enemyUnits[0].stats[0] = 100;
        // At 1 HP the enemy's first hit fells the leader; the loop allows up to 500 frames for it.
        lead.stats[1] = 1;
        for (int i = 0; i < 500 && !lead.hasFlag(256); i++) {
            tick(1);
        }
        assertTrue(lead.hasFlag(256));
        // only(enemyUnits[0]) zeroed the heroine's stats[0], so it is restored before her turn.
        heroine.stats[0] = speed;
        only(heroine);
        turn();
        skill(5);   // 回魂术 on the fallen leader, 12 MP
        untilBattle(2);
        assertEquals(mp - 12, heroine.stats[3]);
        assertFalse(lead.hasFlag(256));
        assertTrue(lead.hasFlag(8));
        assertEquals(51, lead.stats[1]);   // 1 on rising, +50 once
    }

    @Test
    public void defeatReturnsToTheMapOrEndsTheGameInAStoryBattle() throws Exception {
        encounter(false);
        lose();
        untilGame(4);
        assertEquals(-1, GameCore.battleResults[3]);
        assertEquals(1, GameCore.heroes[0].stats[1]);
        assertTrue(GameCore.findActor(16).hasFlag(8));

        storyBattle();
        lose();
        untilGame(5);
    }

    /** The enemies act (EnemyUnit.chooseAction) until both heroes fall: 战斗失败. */
    static void lose() throws Exception {
        // Heroes get stats[0] 0 and 1 HP, and enemies get 100, so only enemies act and each hit
        // fells a hero.
        for (int i = 0; i < BattleManager.allUnits.length; i++) {
            Actor unit = BattleManager.allUnits[i];
            boolean hero = unit instanceof Player;
            unit.stats[0] = (short) (hero ? 0 : 100);
            if (hero) {
                unit.stats[1] = 1;
            }
        }
        untilBattle(7);
        assertEquals(-1, ((Byte) field(BattleManager.class, "battleResult")).intValue());
    }

    @Test
    public void escapeEndsAMapBattleAndTheEnemyGoesBackToItsPost() throws Exception {
        encounter(false);
        only(GameCore.heroes[0]);
        // Up to 30 escape tries, stopping once one takes the battle to state 7.
        for (int i = 0; i < 30 && state() != 7; i++) {
            turn();
            command(4);
        }
        assertEquals(2, ((Byte) field(BattleManager.class, "battleResult")).intValue());
        untilGame(4);
        assertEquals(2, GameCore.battleResults[3]);
        Actor enemy = GameCore.findActor(16);
        assertTrue(enemy.hasFlag(8));
        assertEquals(0, enemy.encounterFlag);
        assertEquals(enemy.centerX, enemy.attrs[8]);
        tick(60);
        assertEquals("it waits before it chases again", 4, gameState());
        assertEquals(enemy.centerX, enemy.attrs[8]);
    }

    @Test
    public void rightSoftKeyPausesTheBattleUnderMenu108UntilItIsLeft() throws Exception {
        encounter(false);
        untilBattle(2);
        press(-7);   // even before the first command
        assertTrue(BattleManager.paused);
        assertTrue(GameCore.fromBattle);
        assertEquals(108, GameMenu2.currentMenu);
        assertTrue(pixel(2, 60) != GREY);
        // stats[20] must not move while paused, and the battle state stays 2.
        short gauge = GameCore.heroes[0].stats[20];
        tick(40);
        assertEquals(gauge, GameCore.heroes[0].stats[20]);
        assertEquals(2, state());
        press(-7);
        assertFalse(BattleManager.paused);
        assertFalse(GameCore.fromBattle);
        Player hero = turn();
        press(-7);   // at the command
        assertEquals(108, GameMenu2.currentMenu);
        press(-7);
        assertEquals(120, GameMenu2.currentMenu);
        assertEquals(5, state());
        int hp = BattleManager.enemyUnits[0].stats[1];
        command(0);
        press(-5);
        untilBattle(2);
        assertTrue(BattleManager.enemyUnits[0].stats[1] < hp);
    }
}
