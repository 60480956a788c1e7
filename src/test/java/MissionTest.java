/*
 * Exercises both ends of a mission. It runs scoreStage three times for the total, grade, record
 * and unlocking, then follows the browser into a mission through loading and briefing, and out
 * again through the death panel and the pause menu. Counters are set straight into GameCanvas and
 * private routines are called by name; the state stack is built by hand where the ending has to
 * unwind it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MissionTest {

    @Test
    public void scoreStageTotalsGradesRecordsAndUnlocks() throws Exception {
        Phone.boot();
        GameCanvas.unlockedMissions = 1;
        GameCanvas.difficulty = 0;
        GameCanvas.bestScores[0] = 0;
        GameCanvas.bestGrades[0] = 0;
        GameCanvas.mainSelection = 0;
        Phone.call("startMission");
        assertEquals(15, GameCanvas.screenId);
        GameCanvas.shotsHit = 8;
        GameCanvas.shotsFired = 6;
        GameCanvas.attemptsB = 4;
        GameCanvas.bonusPoints = 2;
        GameCanvas.penalty = 1;
        Phone.call("scoreStage");
        // 1000 mission + 8000 accuracy + 20000 without combos + 600 items - 2000 penalty, x1
        assertEquals(27600, GameCanvas.chainLength);
        assertEquals(3, GameCanvas.missionGrade);
        assertEquals(27600, GameCanvas.bestScores[0]);
        assertEquals(3, GameCanvas.bestGrades[0]);
        // Clearing the first mission unlocks the second, and the run ends on screen 31.
        assertEquals(2, GameCanvas.unlockedMissions);
        assertEquals(31, GameCanvas.screenId);

        // A worse run keeps the record.
        Phone.call("startMission");
        GameCanvas.penalty = 5;
        Phone.call("scoreStage");
        // Only the penalty is set after startMission, and the lower total of 11000 leaves the
        // record of 27600 and grade 3 in place.
        assertEquals(1, GameCanvas.shotsFired);
        assertEquals(11000, GameCanvas.chainLength);
        assertEquals(27600, GameCanvas.bestScores[0]);
        assertEquals(3, GameCanvas.bestGrades[0]);

        // The tenth on hard: x3, no unlock, the closing text, then the dialog and the main menu.
        GameCanvas.unlockedMissions = 10;
        GameCanvas.difficulty = 2;
        GameCanvas.mainSelection = 9;
        // The stack is built the way the browser leaves it: the main menu at item 2, then screen
        // 12, so the ending can unwind to the main menu.
        GameCanvas.stackTop = -1;
        Phone.call("loadMenu", 0, 2);
        Phone.call("pushState");
        GameCanvas.screenId = 12;
        Phone.call("pushState");
        Phone.call("startMission");
        // The tenth mission reads missionNumber 0, while the first reads 1 in the browser test.
        assertEquals(0, GameCanvas.missionNumber);
        Phone.call("scoreStage");
        assertEquals(90000, GameCanvas.chainLength);
        assertEquals(10, GameCanvas.unlockedMissions);
        assertEquals(32, GameCanvas.screenId);
        // Nulling iconSprites checks that the ending screen loads them again within two frames.
        GameCanvas.iconSprites = null;
        GameCanvas.inputLock = 0;
        Phone.frames(2);
        assertNotNull(GameCanvas.iconSprites);
        assertEquals(32, GameCanvas.screenId);
        Phone.key(Phone.FIRE);
        assertEquals(19, GameCanvas.screenId);
        // inputLock is cleared so the next FIRE is taken at once rather than after the lock counts
        // down.
        GameCanvas.inputLock = 0;
        Phone.key(Phone.FIRE);
        assertEquals(21, GameCanvas.screenId);
        Phone.key(Phone.FIRE);
        assertEquals(6, GameCanvas.screenId);
        assertEquals(0, GameCanvas.currentMenu);
        assertEquals(-1, GameCanvas.stackTop);
        GameCanvas.difficulty = 0;
    }

    @Test
    public void browserStartsAMissionThroughLoadingAndBriefingAndTheDeathPanelQuits() throws Exception {
        Phone.boot();
        GameCanvas.unlockedMissions = 1;
        GameCanvas.mainSelection = 0;
        // Cleared so the browser has to load the icons itself when it opens.
        GameCanvas.iconSprites = null;
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.frames(2);
        assertEquals(12, GameCanvas.screenId);
        assertNotNull(GameCanvas.iconSprites);
        // the second mission is locked
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(12, GameCanvas.screenId);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertEquals(15, GameCanvas.screenId);
        assertEquals(1, GameCanvas.missionNumber);
        // Loading runs frame by frame; up to ten frames are allowed to reach the briefing, screen
        // 29.
        for (int i = 0; i < 10 && GameCanvas.screenId != 29; i++) {
            Phone.frames(1);
        }
        assertEquals(29, GameCanvas.screenId);
        assertTrue(GameCanvas.texts.length > 0);
        // A briefing that ends with a page break or has two in a row gives empty pages.
        byte[] bytes = GameCanvas.stringBytes[3];
        short[] offsets = GameCanvas.stringOffsets[3];
        GameCanvas.stringBytes[3] = "Go.##Now.#.".getBytes();
        // The single offset, 11, equals the byte length of the test string.
        GameCanvas.stringOffsets[3] = new short[] {11};
        Phone.call("wrapText", 3, 0, 110, 36);
        assertArrayEquals(new String[] {"Go.", "", "Now.", ""}, GameCanvas.texts);
        GameCanvas.stringBytes[3] = bytes;
        // Restored and wrapped again so the real briefing is back before SOFT2 closes it.
        GameCanvas.stringOffsets[3] = offsets;
        Phone.call("wrapText", 3, 0, 110, 36);
        Phone.key(Phone.SOFT2);
        assertEquals(16, GameCanvas.screenId);

        // A hit of 1000 kills the player; up to 60 frames are allowed for the death panel to
        // appear.
        GameCanvas.player.hurt(1000);
        for (int i = 0; i < 60 && GameCanvas.deathPanelState == 0; i++) {
            Phone.frames(1);
        }
        // SOFT1 on the panel opens the pause screen, where FIRE quits to the main menu with the
        // stack emptied.
        Phone.key(Phone.SOFT1);
        assertEquals(17, GameCanvas.screenId);
        Phone.key(Phone.FIRE);
        Phone.frames(2);
        assertEquals(6, GameCanvas.screenId);
        assertEquals(0, GameCanvas.currentMenu);
        assertEquals(-1, GameCanvas.stackTop);
    }
}
