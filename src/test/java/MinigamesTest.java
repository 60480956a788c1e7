import static org.junit.Assert.*;

import org.junit.Test;

/** The three minigames from practice (menu 9): a win and a loss each, then the way back. */
public class MinigamesTest {

    /** Starts minigame id as practice does, through its transition, on board level. */
    static void start(int id, int level) throws Exception {
        Phone.boot();
        Phone.call("loadMenu", 9, id - 25);
        Phone.call("pushState");
        GameCanvas.levelIndex = level;
        GameCanvas.dirtyFlags = -1;
        GameCanvas.changeScene(id);
        Phone.frames(32);
        assertEquals(id - 3, GameCanvas.screenId);
    }

    /** Plays until the banner hands back to menu 9, then checks how the game ended. */
    static void end(boolean won) throws Exception {
        for (int i = 0; i < 60 && GameCanvas.screenId != 6; i++) {
            Phone.frames(1);
        }
        assertEquals(6, GameCanvas.screenId);
        assertEquals(9, GameCanvas.currentMenu);
        assertEquals(won ? -1 : 1, GameCanvas.dialogChoice);
        assertNull(GameCanvas.boardSprites);
        assertNull(GameCanvas.clockSprite);
    }

    static void timeOut() throws Exception {
        GameCanvas.countdown = 1;
        end(false);
    }

    /** Paints a frame with the bottom message scrolled into its box and returns the box. */
    static int[] bottomMessage() {
        GameCanvas.statusScroll = -10;
        Phone.frames(1);
        int[] rgb = new int[96 * 9];
        GameCanvas.backgroundImage.getRGB(rgb, 0, 96, 16, 138, 96, 9);
        return rgb;
    }

    @Test
    public void maskWinsWhenEveryColumnMatchesAndLosesOnTime() throws Exception {
        start(26, 0);
        int[] guess = (int[]) Phone.get("guessDigits");
        int[] frame = (int[]) Phone.get("columnOffsets");
        int[] target = (int[]) Phone.get("targetDigits");
        for (int c = 0; c < 4; c++) {
            assertEquals(c, Phone.get("cursor"));
            while ((guess[c] + frame[c]) % 3 != target[c]) {
                Phone.key((guess[c] + frame[c]) % 3 < target[c] ? Phone.RIGHT : Phone.LEFT);
            }
            Phone.key(Phone.DOWN);
        }
        int[] idle = bottomMessage();
        Phone.key(Phone.FIRE);
        // The sweep keeps its own message, not the idle one.
        assertTrue(GameCanvas.checkTimer > 0);
        assertFalse(java.util.Arrays.equals(idle, bottomMessage()));
        end(true);
        start(26, 1);
        timeOut();
    }

    @Test
    public void routeWinsWhenTheFlowReachesTheExitAndLosesOnTime() throws Exception {
        start(27, 0);
        // Turns on board 0 for the path 4 5 9 8 12 13 14 15 11, cursor moves between them; 11 starts turned right.
        int[] keys = {-20, -5, -20, -6, -20, -20, -2, -6, -20, -20, -20, -5, -20, -5, -20, -5, -20, -20};
        for (int k : keys) {
            Phone.key(k);
        }
        assertEquals(15, Phone.get("cursor"));
        end(true);
        start(27, 1);
        timeOut();
    }

    @Test
    public void hackWinsOnTheRightWordCrossesOutAWrongOneAndLosesOnTime() throws Exception {
        start(28, 0);
        String[] words = (String[]) Phone.get("hackWords");
        int answer = (Integer) Phone.get("answerWord");
        type(words[(answer + 1) % 3]);
        assertFalse(((boolean[]) Phone.get("wordAvailable"))[(answer + 1) % 3]);
        type(words[answer]);
        end(true);
        start(28, 0);
        timeOut();
    }

    @Test
    public void practiceMaskPausedResumesAndQuitsBackToMenu9() throws Exception {
        Phone.boot();
        // Sound on, extras, practice, the mask game.
        int[] keys = {-20, -6, -6, -20, -6, -6, -6, -20, -20};
        for (int k : keys) {
            Phone.key(k);
        }
        Phone.frames(32);
        assertEquals(23, GameCanvas.screenId);
        // The MIDlet paused over the game opens menu 8 too; resume goes back to the game.
        GameCanvas.showPauseScreen();
        GameCanvas.needsRedraw = false;
        assertEquals(17, GameCanvas.screenId);
        assertEquals(8, GameCanvas.currentMenu);
        PauseTest.resume();
        assertEquals(23, GameCanvas.screenId);
        Phone.key(Phone.SOFT2);
        GameCanvas.inputLock = 0;
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(6, GameCanvas.screenId);
        assertEquals(9, GameCanvas.currentMenu);
        assertEquals(1, GameCanvas.cursorPos);
        assertNull(GameCanvas.boardSprites);
    }

    /** Types a word on the phone keys: 2 = ABC ... 7 = PQRS ... 9 = WXYZ. */
    static void type(String word) throws Exception {
        String firsts = "ADGJMPTW";
        for (int i = 0; i < 4; i++) {
            int k = 7;
            while (firsts.charAt(k) > word.charAt(i)) {
                k--;
            }
            for (int n = firsts.charAt(k); n <= word.charAt(i); n++) {
                Phone.key('2' + k);
            }
        }
    }
}
