import static org.junit.Assert.*;

import org.junit.Test;

/** Levels played from their packs: loading (15, 36), the briefing's end, play (16), the score. */
public class LevelTest {

    static GameObject player;

    static void play(int mission) throws Exception {
        Phone.boot();
        GameCanvas.mainSelection = mission;
        Phone.call("startMission");
        for (int i = 0; i < 10 && GameCanvas.screenId != 29; i++) {
            Phone.frames(1);
        }
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.FIRE);
        assertEquals(16, GameCanvas.screenId);
        player = GameCanvas.player;
    }

    static void hold(int code, int frames) {
        Phone.canvas.keyPressed(code);
        Phone.frames(frames);
        Phone.canvas.keyReleased(code);
    }

    static void place(int col) {
        player.x = col * 16 + 8 << 8;
        player.y = 192 << 8;
        Phone.frames(1);
    }

    @Test
    public void onFootAndRetry() throws Exception {
        play(0);
        hold(Phone.LEFT, 8);
        assertEquals(16 + 5 << 8, player.x);
        // standing, up jumps straight up; running, the jump keeps the run onto the block at
        // columns 8-9, past the ammunition, and stops there with no arrow held
        Phone.key(Phone.UP);
        assertTrue(player.y < 192 << 8);
        Phone.frames(20);
        assertEquals(192 << 8, player.y);
        assertEquals(16 + 5 << 8, player.x);
        hold(Phone.RIGHT, 19);
        Phone.key(Phone.UP);
        Phone.frames(20);
        assertEquals(160 << 8, player.y);
        assertEquals(20, player.attributes[13]);
        int x = player.x;
        assertTrue(x > 128 - 5 << 8 && x < 160 + 5 << 8);
        Phone.frames(5);
        assertEquals(x, player.x);
        // the guard patrolling at column 20 takes two pistol shots
        place(16);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.frames(20);
        assertEquals(1, GameCanvas.guardsBeaten);
        assertTrue((GameObject.levelCache[3].flags & 0x80000) != 0);
        // the door at column 31 opens; death in front of the guard at column 35, then retry: all is
        // back, the door shut again, and counted anew
        GameObject.levelCache[1].setAction(1);
        assertEquals(0, GameCanvas.getTile(31, 9));
        player.attributes[21] = player.attributes[22] = 3;
        place(32);
        player.health = 10;
        for (int i = 0; i < 80 && GameCanvas.deathPanelState == 0; i++) {
            Phone.frames(1);
        }
        assertEquals(2, player.state);
        Phone.key(Phone.SOFT2);
        assertEquals(16, GameCanvas.screenId);
        assertEquals(0, GameCanvas.deathPanelState);
        assertEquals(1, GameCanvas.penalty);
        assertEquals(100, player.health);
        assertEquals(2 * 16 + 8 << 8, player.x);
        assertNotNull(GameObject.levelCache[1]);
        assertEquals(1, GameCanvas.getTile(31, 9));
        assertNotNull(GameObject.levelCache[3]);
        assertNotNull(GameObject.levelCache[10]);
        assertEquals(2, GameCanvas.guardTotal);
        assertEquals(0, GameCanvas.guardsBeaten + GameCanvas.shotsHit + player.attributes[21] + player.attributes[22]);
        place(34);
        Phone.canvas.keyPressed(Phone.RIGHT);
        for (int i = 0; i < 20 && GameCanvas.screenId == 16; i++) {
            Phone.frames(1);
        }
        Phone.canvas.keyReleased(Phone.RIGHT);
        assertEquals(38, GameCanvas.screenId);
        Phone.frames(1);
        assertEquals(31, GameCanvas.screenId);
    }

    @Test
    public void chaseScrollsAndWavesHoldIt() throws Exception {
        play(2);
        int y = GameCanvas.camera.y;
        Phone.frames(10);
        assertEquals(y + 10 * GameCanvas.cameraSpeed, GameCanvas.camera.y);
        for (int i = 0; i < 400 && GameCanvas.currentWave == 0; i++) {
            Phone.frames(1);
        }
        assertEquals(1, GameCanvas.currentWave);
        y = GameCanvas.camera.y;
        // the side walls hold the player and turn the raiders
        Phone.canvas.keyPressed(Phone.LEFT);
        for (int f = 0; f < 40; f++) {
            for (int i = 0; i < GameCanvas.waveMemberCount; i++) {
                int x = GameCanvas.waveMembers[i].x;
                assertTrue(x >= 16 + 8 - 2 << 8 && x <= 176 - 8 + 2 << 8);
            }
            player.health = 100;
            Phone.frames(1);
        }
        Phone.canvas.keyReleased(Phone.LEFT);
        assertEquals(16 + 7 << 8, player.x);
        assertEquals(y, GameCanvas.camera.y);
        // waves 1 and 2 follow each other; beaten, the climb goes on
        for (int wave = 1; wave <= 2; wave++) {
            for (int i = 0; i < GameCanvas.waveMemberCount; i++) {
                if (GameCanvas.waveMembers[i].waveId == wave) {
                    GameCanvas.waveMembers[i].hit(100);
                }
            }
            Phone.frames(1);
        }
        assertEquals(0, GameCanvas.currentWave);
        assertEquals(3, player.attributes[21]);
        Phone.frames(2);
        assertTrue(GameCanvas.camera.y > y);
    }

    @Test
    public void chaseCountersFeedTheScore() throws Exception {
        GameCanvas.difficulty = 1;
        play(2);
        for (int i = 0; i < GameCanvas.activeCount; i++) {
            if (GameCanvas.activeObjects[i].hostile) {
                GameCanvas.activeObjects[i].hit(100);
            }
        }
        // the climb carries the player through the first one waiting for rescue, then to the top
        for (int i = 0; i < 1000 && GameCanvas.screenId == 16; i++) {
            Phone.frames(1);
        }
        assertEquals(38, GameCanvas.screenId);
        assertEquals(8, player.attributes[21]);
        assertEquals(1, player.attributes[22]);
        Phone.frames(1);
        // x2 on normal
        assertEquals((3000 + 8 * 100 + 1000) * 2, GameCanvas.chainLength);
        GameCanvas.difficulty = 0;
    }
}
