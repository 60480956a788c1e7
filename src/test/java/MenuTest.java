import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    @Test
    public void optionsFromTheMainMenuChangeASettingAndBackReturnsToTheSameItems() throws Exception {
        Phone.boot();
        GameCanvas.pendingCount = -1;
        Phone.key(Phone.FIRE);
        assertTrue(GameCanvas.sfxEnabled);
        assertEquals(0, GameCanvas.currentLevel3);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals(2, GameCanvas.currentLevel3);
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.RIGHT);
        assertEquals(1, GameCanvas.difficulty);
        Phone.key(Phone.SOFT2);
        assertEquals(2, GameCanvas.difficulty);
        assertEquals(GameCanvas.getString(1, 19), Phone.call("tileName", 17));
        assertEquals(GameCanvas.getString(1, 22), Phone.call("tileName", 20));
        Phone.key(Phone.SOFT1);
        assertEquals(1, GameCanvas.currentLevel3);
        assertEquals(1, GameCanvas.cursorPos);
        Phone.key(Phone.SOFT1);
        assertEquals(6, GameCanvas.screenId);
        assertEquals(0, GameCanvas.currentLevel3);
        assertEquals(3, GameCanvas.cursorPos);
        assertEquals(-1, GameCanvas.pendingCount);
        GameCanvas.difficulty = 0;
    }

    @Test
    public void popRestoresScreenMenuAndCursorAndAnEmptyStackIsLeftAlone() throws Exception {
        Phone.boot();
        GameCanvas.pendingCount = -1;
        Phone.call("loadLevel", 2, 3);
        Phone.call("pushState");
        GameCanvas.screenId = 9;
        Phone.call("loadLevel", 0, 1);
        Phone.call("popState");
        assertEquals(6, GameCanvas.screenId);
        assertEquals(2, GameCanvas.currentLevel3);
        assertEquals(3, GameCanvas.cursorPos);
        Phone.call("popState");
        assertEquals(-1, GameCanvas.pendingCount);
        assertEquals(2, GameCanvas.currentLevel3);
    }
}
