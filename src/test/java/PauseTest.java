import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

    // Chooses the highlighted item of the pause menu, "resume", as a player does.
    static void resume() {
        Phone.canvas.showNotify();
        assertFalse(GameCanvas.canvasHidden);
        // The game loop counts the pause's input lock down, one a frame.
        GameCanvas.inputLock = 0;
        Phone.canvas.keyPressed(Phone.FIRE);
        Phone.frames(1);
        Phone.canvas.keyReleased(Phone.FIRE);
    }

    @Test
    public void hiddenDuringPlayResumesWherePlayStopped() throws Exception {
        Phone.boot();
        int depth = GameCanvas.stackTop;
        GameCanvas.screenId = 16;
        GameCanvas.cursorPos = 2;
        Phone.canvas.hideNotify();
        assertTrue(GameCanvas.canvasHidden);
        assertEquals(17, GameCanvas.screenId);
        assertEquals(3, GameCanvas.currentMenu);
        assertEquals(16, GameCanvas.menuReturnScreen);
        Phone.frames(1);
        assertEquals(17, GameCanvas.screenId);
        resume();
        assertEquals(16, GameCanvas.screenId);
        assertEquals(7, GameCanvas.currentMenu);
        assertEquals(2, GameCanvas.cursorPos);
        assertEquals(depth, GameCanvas.stackTop);
    }
}
