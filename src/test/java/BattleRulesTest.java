import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The battle rules on the shipped data: damage, statuses, level growth. */
public class BattleRulesTest extends GameTestBase {
    private static final int[] SNAKE_SWORD = {1, 0, 2, 0, 1, 0};   // skill 0, one enemy
    private Player hero;
    private Actor bandit;

    @Before
    public void boot() throws Exception {
        newGame();
        hero = GameCore.heroes[0];
        bandit = GameCore.spawnUnit(GameCore.unitTypes[0], false);
    }

    /** Whether the actor has status id (BuffTable row: 0 poison, 1 slow, 2 stop). */
    static boolean has(Actor actor, int id) throws Exception {
        // The effects table is private and read by reflection; it stays null until an effect is
        // first applied.
        Field field = Actor.class.getDeclaredField("activeEffects");
        field.setAccessible(true);
        short[][] effects = (short[][]) field.get(actor);
        return effects != null && effects[id][0] == 1;
    }

    /** The bandit's HP lost to one action of the hero. */
    private int hit(int[] action) {
        // 768 is 256 | 512; both flags are cleared so a flag left by the previous hit cannot
        // change this one.
        bandit.removeFlags(768);
        // HP and max HP start at 1000 for each hit, so the loss is 1000 minus what remains, and no
        // hit tested here brings HP near zero.
        bandit.stats[1] = bandit.stats[2] = 1000;
        BattleManager.applyAction(hero, bandit, action);
        return 1000 - bandit.stats[1];
    }

    private static void assertBetween(int low, int high, int value) {
        assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
    }

    /** k = attack * 90..109%, damage = 80% of (k - defense) + 20% of k; a crit doubles the attack; dodge and flag 2048 avoid it. */
    @Test
    public void attackDamageCritDodgeAndImmunity() {
        hero.stats[5] = 50;
        hero.stats[9] = 0;
        bandit.stats[6] = 10;
        bandit.stats[10] = 0;
        for (int i = 0; i < 30; i++) {
            // At the low end, k = 45 gives 80% of 35 plus 20% of 45, which is 28 + 9 = 37.
            assertBetween(37, 45, hit(BattleManager.attackAction));
        }
        // A crit chance of 100 makes every hit a crit, doubling attack to 100, so the low end is k
        // = 90, giving 64 + 18 = 82.
        hero.stats[9] = 100;
        for (int i = 0; i < 30; i++) {
            assertBetween(82, 100, hit(BattleManager.attackAction));
        }
        bandit.stats[10] = 100;
        assertEquals(0, hit(BattleManager.attackAction));
        assertEquals("闪避", ((String[]) bandit.floatTexts.lastElement())[0]);
        bandit.stats[10] = 0;
        bandit.addFlags(2048);
        assertEquals(0, hit(BattleManager.attackAction));
        assertEquals(0, hit(SNAKE_SWORD));
    }

    /** 蛇影剑: skill attack + 20 against skill defense; it poisons 30% of the time and never cures a poisoned target. */
    @Test
    public void skillDamageAndPoisonInflictedButNeverCured() throws Exception {
        hero.stats[7] = 30;
        hero.stats[9] = 0;
        bandit.stats[8] = 10;
        int inflicted = 0;
        for (int i = 0; i < 100; i++) {
            bandit.clearActiveEffects();
            // Skill attack 30 + 20 = 50 against skill defense 10 gives the same 37..45 range as
            // the plain attack.
            assertBetween(37, 45, hit(SNAKE_SWORD));
            inflicted += has(bandit, 0) ? 1 : 0;
        }
        // The expected count is about 30 of 100; the range is wide so a random run does not fail.
        assertBetween(10, 55, inflicted);
        for (int i = 0; i < 30; i++) {
            bandit.applyEffect(0);
            hit(SNAKE_SWORD);
            assertTrue(has(bandit, 0));
        }
    }

    /** Poison takes 5 HP every 20 ticks and wears off after 200; 回春诀 heals 50 and cures it. */
    @Test
    public void poisonTicksWearsOffAndIsCured() throws Exception {
        bandit.stats[1] = bandit.stats[2] = 100;
        bandit.applyEffect(0);
        // 200 ticks hold 10 poison ticks of 5 HP, which takes 100 down to 50.
        for (int i = 0; i < 200; i++) {
            bandit.updateEffects();
        }
        assertEquals(50, bandit.stats[1]);
        assertFalse(has(bandit, 0));

        Player heroine = GameCore.heroes[1];
        heroine.applyEffect(0);
        heroine.stats[1] = 10;
        BattleManager.applyAction(heroine, heroine, new int[]{1, 2, 0, -1, 2, 0});
        assertEquals(60, heroine.stats[1]);
        assertFalse(has(heroine, 0));
        assertEquals("减中毒", ((String[]) heroine.floatTexts.elementAt(0))[0]);
    }

    /** 缠丝手 may slow (speed -50%) for 200 ticks, 点穴手 may stop (speed 0) for 100; one status of a kind at a time; the speed comes back as they wear off. */
    @Test
    public void slowAndStopHoldTheTurnGaugeUntilTheyWearOff() throws Exception {
        int speed = bandit.stats[0];
        for (int i = 0; i < 100 && !has(bandit, 1); i++) {
            hit(new int[]{1, 3, 2, 0, 1, 2});
        }
        assertEquals(speed / 2, bandit.stats[0]);
        for (int i = 0; i < 100 && !has(bandit, 2); i++) {
            hit(new int[]{1, 4, 2, 0, 1, 3});
        }
        assertEquals(0, bandit.stats[0]);
        assertFalse(bandit.applyEffect(2));
        // Stop ends after 100 ticks while slow, at 200, still holds the speed at half.
        for (int i = 0; i < 100; i++) {
            bandit.updateEffects();
        }
        assertFalse(has(bandit, 2));
        assertEquals(speed / 2, bandit.stats[0]);
        for (int i = 0; i < 100; i++) {
            bandit.updateEffects();
        }
        assertFalse(has(bandit, 1));
        assertEquals(speed, bandit.stats[0]);
    }

    /** Exp past stats[11] raises the level by the growth curves, refills HP/MP, keeps the rest; a skill point every 5 levels; the chapter caps it. */
    @Test
    public void levelUpFollowsTheGrowthCurvesUpToTheChapterCap() {
        int maxHp = hero.stats[2];
        hero.stats[1] = 1;
        hero.stats[31] = 40;
        // 40 exp minus the 30 needed leaves 10, and the next level needs 36.
        assertEquals(2, hero.levelUp());
        assertEquals(maxHp + 12, hero.stats[2]);
        assertEquals(hero.stats[2], hero.stats[1]);
        assertEquals(hero.stats[4], hero.stats[3]);
        assertEquals(36, hero.stats[11]);
        assertEquals(10, hero.stats[31]);

        hero.stats[31] = 30000;
        assertEquals(6, hero.levelUp());   // levelThresholds[0] = 7
        assertEquals(1, hero.stats[35]);        // at 6
        // -1 means no level was gained.
        assertEquals(-1, hero.levelUp());
        GameCore.levelIndex = 1;
        assertEquals(39, hero.levelUp());
        assertEquals(7, hero.stats[35]);        // at 11, 16, ... 36

        hero.stats[34] = 39;                    // a class capped at 39: no growth, the exp is kept
        GameCore.levelIndex = 2;
        int attack = hero.stats[5];
        int exp = hero.stats[31];
        assertEquals(-1, hero.levelUp());
        assertEquals(attack, hero.stats[5]);
        assertEquals(exp, hero.stats[31]);
    }
}
