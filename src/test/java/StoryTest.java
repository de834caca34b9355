import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Talking, triggers and the cutscene, tasks, saving and continuing. */
public class StoryTest extends GameTestBase {
    @Before
    public void boot() throws Exception {
        newGame();
    }

    /** Stands the leader left of actor id, facing it, and presses FIRE. */
    static void talkTo(int id) {
        Actor npc = GameCore.findActor(id);
        // Stands 12 units left of the actor on the same row.
        GameCore.player.setPosition((short) (npc.attrs[8] - 12), npc.attrs[9]);
        GameCore.player.setDirection((short) 1);
        tick(1);
        press(-5);
        tick(1);
    }

    /** Confirms the message box until it stays closed. */
    static void readAll() {
        // At most ten confirms, so a box that never closes leaves the caller's assertion to fail
        // instead of hanging.
        for (int i = 0; i < 10 && GameMenu2.messageShown; i++) {
            press(-5);
            tick(1);
        }
    }

    @Test
    public void talkingShowsTheLinesOneByOne() throws Exception {
        talkTo(10);
        assertTrue(GameMenu2.messageShown);
        assertEquals("老汉：少侠，欢迎来到青石村。", field(GameMenu2.class, "messageText"));
        press(-5);
        tick(1);
        assertEquals("老汉：东边树林里常有山贼出没，出门可要小心。", field(GameMenu2.class, "messageText"));
        press(-5);
        tick(1);
        assertFalse(GameMenu2.messageShown);
        // Holding key -3 must lower x, proving the leader moves left once the box has closed.
        int x = GameCore.player.attrs[8];
        KeyState.keyPressed(-3);
        tick(3);
        KeyState.keyReleased(-3);
        assertTrue("the leader walks again", GameCore.player.attrs[8] < x);

        talkTo(20);   // the MonsterActor acts through its script too
        assertEquals("木人桩：（一具练功用的木人桩，挥拳打去，它也会还手。）", field(GameMenu2.class, "messageText"));
    }

    @Test
    public void aTaskIsGivenListedAndHandedIn() {
        talkTo(11);
        readAll();
        assertEquals(1, GameCore.taskStates[0]);
        press(-6);
        for (int i = 0; i < 4; i++) {
            press(-2);
        }
        press(-6);
        assertEquals(106, GameMenu2.currentMenu);
        assertEquals("0 剿灭山贼", GameMenu2.taskLabels[0][0]);
        assertEquals(" 村长请你去东边打败山贼头目，为民除害。", GameMenu2.taskLabels[0][1]);
        assertEquals("未完成", GameMenu2.taskLabels[0][2]);
        press(-7);
        press(-7);
        assertEquals(-1, GameMenu2.currentMenu);

        // 99 makes the next visit the hand-in, which sets the state to 100 and pays 500.
        GameCore.taskStates[0] = 99;
        int money = GameCore.heroes[0].getMoney();
        talkTo(11);
        readAll();
        assertEquals(100, GameCore.taskStates[0]);
        assertEquals(money + 500, GameCore.heroes[0].getMoney());
    }

    @Test
    public void theTriggerAreaRunsItsEventAndTheCutscenePlays() {
        Actor shadow = GameCore.findActor(22);
        // Flag 16 marks whether the actor is shown.
        assertFalse(shadow.hasFlag(16));
        // This point lies inside the area of trigger actor 14.
        GameCore.player.setPosition((short) 330, (short) 230);
        tick(2);
        assertSame(GameCore.findActor(14), GameCore.activeTrigger);
        assertTrue(GameMenu2.messageShown);
        readAll();
        tick(3);
        assertEquals(0, GameCore.trackSet);
        assertTrue("the track shows its actor", shadow.hasFlag(16));
        tick(40);
        assertTrue("and walks it right", shadow.attrs[8] > 320);
        tick(60);
        // -1 means no track is running.
        assertEquals(-1, GameCore.trackSet);
        assertFalse(shadow.hasFlag(16));
        tick(5);
        assertFalse("the event runs once", GameMenu2.messageShown);
    }

    @Test
    public void aSavePointSavesAndContinueRestoresTheGame() throws Exception {
        Player leader = GameCore.heroes[0];
        leader.setMoney(777);
        Player.stashItem(ItemRef.create(1, 1));
        GameCore.taskStates[0] = 1;
        Player.addTask(0);
        leader.stats[31] = 17;
        talkTo(13);
        readAll();
        short x = leader.attrs[8];
        int items = Player.countItems();

        // This resets the money to 200, so the later 777 can only come from the save.
        GameCore.newGame(0);
        assertEquals(200, GameCore.heroes[0].getMoney());
        GameCore.setGameState((byte) 2);
        byte[] title = (byte[]) field(GameMenu2.class, "mainMenuState");
        title[0] = 1;
        press(-6);
        leader = GameCore.heroes[0];
        assertEquals(777, leader.getMoney());
        assertEquals(17, leader.stats[31]);
        assertEquals(x, leader.attrs[8]);
        assertEquals(items, Player.countItems());
        assertEquals(1, GameCore.taskStates[0]);
        // Task ids are kept as strings.
        assertEquals("0", Player.taskIds.elementAt(0));
        assertEquals(-1, GameMenu2.currentMenu);
    }
}
