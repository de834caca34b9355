import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The title screen and its items. */
public class TitleTest extends GameTestBase {
    @Before
    public void boot() throws Exception {
        // exitConfirming is static and outlives a test; it is cleared so an earlier exit does not
        // leave the title waiting for confirmation.
        java.lang.reflect.Field confirming = GameMenu2.class.getDeclaredField("exitConfirming");
        confirming.setAccessible(true);
        confirming.setBoolean(null, false);
        startGame();
        GameCore.platformType = 2;
        Stage.hasRecommend = true;
        titleState()[0] = 0;
    }

    private static byte[] titleState() throws Exception {
        return (byte[]) field(GameMenu2.class, "mainMenuState");
    }

    /** Moves the title cursor right to item, then confirms it with the left soft key. */
    private static void choose(int item) throws Exception {
        // At most six moves, one for each title item.
        for (int i = 0; i < 6 && titleState()[0] != item; i++) {
            press(-4);
        }
        press(-6);
    }

    @Test
    public void startShowsTheCoverAndCyclesTheItems() throws Exception {
        assertEquals(0, GameMenu2.currentMenu);
        assertNotNull(GameMenu2.backgroundImage);
        assertEquals("精品推荐", GameMenu2.mainMenuItems[2]);
        int[] seen = new int[6];
        for (int i = 0; i < 6; i++) {
            seen[titleState()[0]]++;
            press(-4);
        }
        // Six presses right visit each of the six items once and wrap back to item 0.
        assertArrayEquals(new int[]{1, 1, 1, 1, 1, 1}, seen);
        press(-3);
        // Left from item 0 wraps to item 5.
        assertEquals(5, titleState()[0]);
    }

    @Test
    public void titleSkipsTheRecommendItemWhenThereIsNone() throws Exception {
        Stage.hasRecommend = false;
        // Without a recommendation the cursor goes 0, 1, 3, skipping item 2, and left from 3
        // returns to 1.
        press(-4);
        press(-4);
        assertEquals(3, titleState()[0]);
        press(-3);
        assertEquals(1, titleState()[0]);
    }

    private void checkScrollsAndGoesBack(int item, int menu) throws Exception {
        choose(item);
        assertEquals(menu, GameMenu2.currentMenu);
        tick(2);
        // The screen is 176 by 220 pixels.
        int[] before = new int[176 * 220];
        screen.getRGB(before, 0, 176, 0, 0, 176, 220);
        tick(3);
        int[] after = new int[176 * 220];
        screen.getRGB(after, 0, 176, 0, 0, 176, 220);
        assertFalse("the text scrolls", java.util.Arrays.equals(before, after));
        press(-7);
        assertEquals(0, GameMenu2.currentMenu);
    }

    @Test
    public void helpScrollsAndReturns() throws Exception {
        checkScrollsAndGoesBack(4, 1);
    }

    @Test
    public void aboutScrollsAndReturns() throws Exception {
        checkScrollsAndGoesBack(3, 3);
    }

    @Test
    public void recommendOpensItsUrl() throws Exception {
        choose(2);
        assertEquals("http://localhost:8080/", requests.lastElement());
    }

    @Test
    public void exitShowsMoreGamesThenDownloadsOrGoesBack() throws Exception {
        choose(5);
        tick(1);
        assertEquals(2, GameMenu.entryCount);
        press(-2);
        assertEquals(1, GameMenu.selected);
        press(-6);
        assertEquals(GameMenu.urls[1], requests.lastElement());
        GameMenu.syncRecord(false);
        assertEquals(1, GameMenu.syncState);
        press(-7);   // 取消: the title again, its items still work
        assertFalse(destroyed);
        assertEquals(2, BattleTest.gameState());
        assertEquals(0, GameMenu2.currentMenu);
        press(-3);
        assertEquals(4, titleState()[0]);
        choose(0);
        assertEquals(4, BattleTest.gameState());
    }

    @Test
    public void exitWithoutMoreGamesQuitsAtOnce() throws Exception {
        // These statics are restored in finally so later tests see the entries again.
        String[] records = GameMenu.records;
        GameMenu.hasEntries = false;
        try {
            choose(5);
            tick(1);
            assertTrue(destroyed);
        } finally {
            GameMenu.hasEntries = true;
            GameMenu.records = records;
        }
    }
}
