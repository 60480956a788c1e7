/*
 * Boots the game through the Phone harness and runs its intro, then checks that string table 2,
 * both font sprites and the character map are loaded, and that screen 6 opens menu 7 with the
 * cursor on 1, which DOWN moves to 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {

    @Test
    public void startPathLoadsStringsAndFontsAndShowsTheSoundQuestion() throws Exception {
        Phone.start();
        Phone.call("runIntro");
        assertTrue(GameCanvas.getString(2, 107).length() > 0);
        assertTrue(GameCanvas.getString(2, 227).length() > 0);
        assertNotNull(GameCanvas.fontSprite.frameWidths);
        assertNotNull(GameCanvas.textRenderer.frameWidths);
        assertNotNull(Sprite.charMap);
        assertEquals(6, GameCanvas.screenId);
        assertEquals(7, GameCanvas.currentMenu);
        assertEquals(1, GameCanvas.cursorPos);
        Phone.frames(2);
        Phone.key(Phone.DOWN);
        assertEquals(2, GameCanvas.cursorPos);
    }
}
