import static org.junit.Assert.*;

import org.junit.Test;

/** Mission 1's level events: its scripts (message, view, door, guard) and its terminal's minigame. */
public class EventsTest {

    static GameObject player;

    /** Mission 1 from the main menu: the sound question, New Game, the loading and the briefing. */
    static void play() throws Exception {
        Phone.boot();
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        for (int i = 0; i < 40 && GameCanvas.screenId != 29; i++) {
            Phone.frames(1);
        }
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.FIRE);
        assertEquals(16, GameCanvas.screenId);
        LevelTest.player = player = GameCanvas.player;
    }

    static void runScript() {
        for (int i = 0; i < 200 && GameCanvas.cameraLocked; i++) {
            Phone.frames(1);
        }
        assertFalse(GameCanvas.cameraLocked);
        assertEquals(-1, GameCanvas.messageId);
    }

    static int guards() {
        int n = 0;
        for (int i = 0; i < GameCanvas.activeCount; i++) {
            if (GameCanvas.activeObjects[i].type == 19211) n++;
        }
        return n;
    }

    @Test
    public void alarmShowsItsMessageMovesTheViewAndHandsBack() throws Exception {
        play();
        LevelTest.place(27);
        int x = player.x, guards = guards();
        Phone.call("handleEvent", 0xf1, 50);
        assertTrue(GameCanvas.cameraLocked);
        // the player waits while the view goes to the door (column 31) in 12 ticks
        LevelTest.hold(Phone.RIGHT, 14);
        assertEquals(x, player.x);
        assertEquals(-(31 * 16 + 8 << 8) + (1488 << 4), GameCanvas.cameraTargetX, 12);
        assertEquals(2, GameCanvas.messageId);
        assertEquals(50, GameCanvas.waitTicks);
        runScript();
        // the guard called in is in play now, and one more to put down: all down is 100%
        assertEquals(guards + 1, guards());
        for (int i = 0; i < GameCanvas.activeCount; i++) {
            if (GameCanvas.activeObjects[i].type == 19211) GameCanvas.activeObjects[i].hit(100);
        }
        assertEquals(GameCanvas.guardTotal, GameCanvas.guardsBeaten);
        LevelTest.hold(Phone.LEFT, 4);
        assertTrue(player.x < x);
        // leaving the mission during a message leaves nothing running
        Phone.call("handleEvent", 0xf1, 50);
        Phone.frames(14);
        assertEquals(2, GameCanvas.messageId);
        Phone.call("handleAction", 40);
        assertFalse(GameCanvas.cameraLocked);
        assertEquals(-1, GameCanvas.messageId);
        assertNull(GameCanvas.taskObjects);
        for (int i = 0; i < 100 && GameCanvas.screenId != 6; i++) {
            Phone.frames(1);
        }
        assertEquals(0, GameCanvas.currentMenu);
    }

    @Test
    public void terminalStartsItsMinigameAndALossOrAWinComesBack() throws Exception {
        play();
        // the health pickup at column 22 (record 9) is taken on the way
        LevelTest.place(22);
        Phone.frames(1);
        assertNull(lookup(9));
        LevelTest.place(25);
        enter();
        Phone.frames(32);
        assertEquals(23, GameCanvas.screenId);
        int x = GameCanvas.resumePoint[0] << 8;
        GameCanvas.countdown = 1;
        back(0xf1);
        assertEquals(x, player.x);
        assertNull(lookup(9));
        assertNotNull(lookup(1));
        runScript();
        // off the terminal and on again, then the mask is made
        LevelTest.hold(Phone.LEFT, 3);
        enter();
        Phone.frames(32);
        int[] guess = (int[]) Phone.get("guessDigits");
        int[] frame = (int[]) Phone.get("columnOffsets");
        int[] target = (int[]) Phone.get("targetDigits");
        for (int c = 0; c < 4; c++) {
            while ((guess[c] + frame[c]) % 3 != target[c]) {
                Phone.key((guess[c] + frame[c]) % 3 < target[c] ? Phone.RIGHT : Phone.LEFT);
            }
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        back(1);
        runScript();
        // the door and its terminal are gone, the pickup still is, and the door's cells are floor
        assertEquals(0, GameCanvas.getTile(31, 9));
        assertNull(lookup(1));
        assertNull(lookup(2));
        assertNull(lookup(9));
    }

    static GameObject lookup(int id) {
        for (int i = 0; i < GameCanvas.activeCount; i++) {
            if (GameCanvas.activeObjects[i].id == id) return GameCanvas.activeObjects[i];
        }
        return null;
    }

    static void enter() {
        Phone.canvas.keyPressed(Phone.RIGHT);
        for (int i = 0; i < 40 && GameCanvas.screenId == 16; i++) {
            Phone.frames(1);
        }
        Phone.canvas.keyReleased(Phone.RIGHT);
        assertEquals(26, GameCanvas.screenId);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(1, GameCanvas.minigameLink);
    }

    static void back(int event) {
        for (int i = 0; i < 80 && GameCanvas.screenId != 16; i++) {
            Phone.frames(1);
        }
        assertEquals(16, GameCanvas.screenId);
        assertEquals(event, GameCanvas.pendingTaskId);
    }
}
