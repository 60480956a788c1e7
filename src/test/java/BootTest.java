import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {

    @Test
    public void startPathLoadsStringsAndFontsAndShowsTheSoundQuestion() throws Exception {
        Phone.boot();
        assertTrue(GameCanvas.getString(2, 107).length() > 0);
        assertTrue(GameCanvas.getString(2, 227).length() > 0);
        assertNotNull(GameCanvas.fontSprite.frameWidths);
        assertNotNull(GameCanvas.textRenderer.frameWidths);
        assertNotNull(Sprite.charMap);
        Phone.frames(2);
        assertEquals(6, GameCanvas.screenId);
        assertEquals(7, GameCanvas.currentLevel3);
        Phone.key(Phone.DOWN);
        assertEquals(2, GameCanvas.cursorPos);
    }
}
