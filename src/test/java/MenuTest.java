/*
 * Opens options from the main menu, raises the difficulty first with RIGHT and then with SOFT2,
 * and backs out twice, checking that each back restores the menu and cursor it came from and
 * empties the state stack.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    @Test
    public void optionsFromTheMainMenuChangeASettingAndBackReturnsToTheSameItems() throws Exception {
        Phone.boot();
        Phone.key(Phone.FIRE);
        assertTrue(GameCanvas.sfxEnabled);
        assertEquals(0, GameCanvas.currentMenu);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // The second FIRE opens menu 2, the options list.
        Phone.key(Phone.FIRE);
        assertEquals(2, GameCanvas.currentMenu);
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.RIGHT);
        assertEquals(1, GameCanvas.difficulty);
        Phone.key(Phone.SOFT2);
        assertEquals(2, GameCanvas.difficulty);
        Phone.key(Phone.SOFT1);
        assertEquals(1, GameCanvas.currentMenu);
        assertEquals(1, GameCanvas.cursorPos);
        Phone.key(Phone.SOFT1);
        assertEquals(6, GameCanvas.screenId);
        assertEquals(0, GameCanvas.currentMenu);
        assertEquals(3, GameCanvas.cursorPos);
        assertEquals(-1, GameCanvas.stackTop);
        // Reset, because the static setting carries into other tests.
        GameCanvas.difficulty = 0;
    }
}
