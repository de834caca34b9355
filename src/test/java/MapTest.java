import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** A new game on the first map, walking, the camera and the actors. */
public class MapTest extends GameTestBase {
    @Before
    public void boot() throws Exception {
        newGame();
    }

    private static Actor actor(int id) {
        return GameCore.findActor(id);
    }

    /** Holds a direction key for ticks. */
    private static void hold(int keyCode, int ticks) {
        KeyState.keyPressed(keyCode);
        tick(ticks);
        KeyState.keyReleased(keyCode);
        tick(1);
    }

    private static void place(Actor actor, int x, int y) {
        actor.setPosition((short) x, (short) y);
    }

    @Test
    public void newGameBuildsThePartyAndTheScene() {
        assertEquals(2, GameCore.partySize);
        Player leader = GameCore.heroes[0];
        assertSame(leader, GameCore.player);
        assertTrue(leader.hasFlag(8192));
        assertTrue(GameCore.heroes[1].hasFlag(16384));
        assertSame(leader, GameCore.heroes[1].partner);
        assertEquals(480, GameCore.mapData.pixelWidth);
        assertTrue(actor(21) instanceof Monster);   // the others show by what they do
        assertNotNull(GameCore.animations[0]);
        assertNotNull(TileMap2.objects[0]);
        actor(15).stats[13] = 0;   // the wanderer stands still: a step taken after the entry lists are built leaves their cell
        tick(1);
        for (int i = 0; i < GameCore.staticActors.length; i++) {
            Actor actor = GameCore.staticActors[i];
            if (actor.hasFlag(16)) {
                // A value below 0 in layer 2 is a free cell.
                assertTrue("actor " + actor.attrs[1] + " stands on a free cell and is drawn", GameCore.mapData.readCell((byte) 2, actor.attrs[8], actor.attrs[9]) < 0);
            }
        }
    }

    @Test
    public void theLeaderWalksTheCameraFollowsAndThePartnerFollows() {
        Player leader = GameCore.player;
        place(leader, 100, 160);
        tick(1);
        hold(-4, 30);
        assertTrue(leader.attrs[8] > 250);
        // The camera keeps the leader 88 pixels from the left edge, half of the 176-pixel screen.
        assertEquals(leader.attrs[8] - 88, GameCore.cameraX);
        Player partner = GameCore.heroes[1];
        assertTrue(partner.attrs[8] < leader.attrs[8] && partner.attrs[8] > 200);
        assertEquals(leader.attrs[9], partner.attrs[9]);
        assertNotEquals("the leader is drawn", 0x3a8c3a, pixel(leader.attrs[8] - GameCore.cameraX, leader.attrs[9] - GameCore.cameraY - 8));
        hold(50, 10);
        assertTrue("2 walks up", leader.attrs[9] < 160);
    }

    @Test
    public void wallsAndPeopleStopTheLeader() {
        Player leader = GameCore.player;
        place(leader, 40, 160);
        hold(-3, 20);
        // The border wall keeps the leader's x at 16 or more.
        assertTrue("the border wall", leader.attrs[8] >= 16);
        place(leader, 100, 80);
        hold(-4, 20);
        // The leader stops more than 6 pixels short of the old man at x 128.
        assertTrue("the old man at 128: " + leader.attrs[8] + "," + leader.attrs[9], leader.attrs[8] < 128 - 6);
    }

    /** Attribute values of -84 and below are no entry list; cells that are not square are found by row height and column width. */
    @Test
    public void cellAttributesOutsideTheEntryListsAndCellsThatAreNotSquare() {
        TileMap2 map = GameCore.mapData;
        // -100 is below -84, so after one frame cell (6,6) is in no entry list and does not block.
        map.writeCellLinear((byte) 2, 6, 6, (byte) -100);
        tick(1);
        assertFalse(map.isBlocked(6 * 16, 6 * 16));
        // Row r starts at r times the width in cells. With 480 pixels and 16-pixel columns the
        // width is 30, so column 1, row 3 is index 91.
        int width = map.pixelWidth / map.cellWidth;
        // With 8-pixel rows, y 26 falls in row 3.
        map.cellHeight = 8;
        map.writeCell((byte) 2, 20, 26, (byte) 7);   // column 1, row 3
        assertEquals(7, map.readValue((byte) 2, 3 * width + 1));
        assertEquals(7, map.readCell((byte) 2, 20, 26));
        assertTrue(map.isBlocked(20, 26));
    }

    @Test
    public void npcsActByTheirClass() {
        Actor wanderer = actor(15);
        int x = wanderer.attrs[8];
        int y = wanderer.attrs[9];
        boolean moved = false;
        for (int i = 0; i < 400 && !moved; i++) {
            tick(1);
            moved = wanderer.attrs[8] != x || wanderer.attrs[9] != y;
            // Checked on every frame, not only at the end.
            assertTrue("stays in its range", Math.abs(wanderer.attrs[8] - 200) <= 32 && Math.abs(wanderer.attrs[9] - 240) <= 32);
        }
        assertTrue("the wanderer wanders", moved);

        Actor enemy = actor(16);
        place(GameCore.player, 310, 70);
        // Manhattan distance to the hero; the check also passes if the enemy has already started a
        // battle.
        int before = Math.abs(enemy.attrs[8] - 310) + Math.abs(enemy.attrs[9] - 70);
        tick(10);
        assertTrue("the map enemy comes at the hero",
                Math.abs(enemy.attrs[8] - 310) + Math.abs(enemy.attrs[9] - 70) < before || BattleManager.instance != null);
    }
}
