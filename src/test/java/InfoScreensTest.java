/*
 * Checks the help, credits and high-score screens by moving through the menus with key presses,
 * then calling each screen's update routine by name with a key mask written straight into
 * GameCanvas. The help and credits tests point GameCanvas.screen at the off-screen image before
 * running update routines outside paint. The high-score test fills the static score tables and
 * clears them again at its end, because static state carries over into later tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Help, credits and high scores, opened from the menus and run with key masks. */
public class InfoScreensTest {

    /** From the main menu: Extras, then the item at the given place in its list. */
    static void openExtra(int item) throws Exception {
        Phone.boot();
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // Item 1 needs no DOWN press; item 3, the credits, needs two.
        for (int i = 1; i < item; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    @Test
    public void helpPagesThroughAllSevenAndWrapsThenBackReturnsToTheMenu() throws Exception {
        Phone.boot();
        Phone.key(Phone.FIRE);
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertEquals(9, GameCanvas.screenId);
        GameCanvas.screen = Phone.image.getGraphics();
        // Mask 0x10000 turns one page per call, so animPhase reads 1 to 6 for pages 2 to 7, and
        // the seventh turn, page 8, wraps back to 0.
        for (int page = 2; page <= 8; page++) {
            GameCanvas.keyState = 0x10000;
            Phone.call("updateHelpPages");
            assertEquals((page - 1) % 7, GameCanvas.animPhase);
        }
        // Mask 0x8000 leaves help for screen 6 with the cursor at 4.
        GameCanvas.keyState = 0x8000;
        Phone.call("updateHelpPages");
        assertEquals(6, GameCanvas.screenId);
        assertEquals(4, GameCanvas.cursorPos);
    }

    @Test
    public void creditsScrollFasterWhileDownIsHeldStopUnderUpAndStartOver() throws Exception {
        openExtra(3);
        assertEquals(10, GameCanvas.screenId);
        GameCanvas.screen = Phone.image.getGraphics();
        GameCanvas.keyState = 0;
        // With keyState cleared, only the held mask counts: holding 1024 stops the scroll within
        // 20 frames, and one more frame confirms it.
        GameCanvas.heldKeys = 1024;
        for (int i = 0; i < 20; i++) {
            Phone.call("updateScrollText");
        }
        int stopped = GameCanvas.scrollPos;
        Phone.call("updateScrollText");
        assertEquals(stopped, GameCanvas.scrollPos);
        GameCanvas.heldKeys = 2048;
        int last = stopped;
        int frames = 0;
        // Holding 2048 must carry the text to its end and back to the top in fewer than
        // scrollTextHeight/6 frames.
        while (GameCanvas.scrollPos >= last) {
            last = GameCanvas.scrollPos;
            Phone.call("updateScrollText");
            assertTrue(++frames < GameCanvas.scrollTextHeight / 6);
        }
        assertTrue(GameCanvas.scrollPos < 8);
        GameCanvas.heldKeys = 0;
        Phone.key(Phone.SOFT1);
        assertEquals(6, GameCanvas.screenId);
        assertEquals(3, GameCanvas.cursorPos);
    }

    @Test
    public void highScoresOpenOnPageOneOfThreeAndTotalTheUnlockedMissions() throws Exception {
        GameCanvas.unlockedMissions = 3;
        for (int i = 0; i < 10; i++) {
            GameCanvas.bestScores[i] = 1000 * (i + 1);
            GameCanvas.bestGrades[i] = (byte) (4 - i % 3);
        }
        // What the mask game leaves there.
        GameCanvas.blinkTimer = 0;
        openExtra(2);
        Phone.frames(2);
        assertEquals(7, GameCanvas.screenId);
        // Slot 10 holds the total of the three unlocked missions, 1000 + 2000 + 3000, and grade 2,
        // the lowest of the grades 4, 3 and 2 filled in above.
        assertEquals(6000, GameCanvas.bestScores[10]);
        assertEquals(2, GameCanvas.bestGrades[10]);
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SOFT2);
        assertEquals(2, GameCanvas.pageIndex);
        Phone.key(Phone.SOFT2);
        assertEquals(0, GameCanvas.pageIndex);
        Phone.key(Phone.SOFT1);
        assertEquals(1, GameCanvas.currentMenu);
        assertEquals(2, GameCanvas.cursorPos);
        GameCanvas.unlockedMissions = 1;
        java.util.Arrays.fill(GameCanvas.bestScores, 0);
        java.util.Arrays.fill(GameCanvas.bestGrades, (byte) 0);
    }
}
