/*
 * Saves progress and settings with persistState(true), overwrites them, and reads them back with
 * persistState(false). With the record store deleted, the load must leave the values already set.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

    /**
     * One setting drives every field: setting 1 gives difficulty 1, controlMode 1, speed 2 and
     * sound off, while setting 0 gives 0, 0, 1 and sound on.
     */
    static void setState(int missions, int score, int setting) {
        GameCanvas.unlockedMissions = missions;
        GameCanvas.mainSelection = missions - 1;
        GameCanvas.bestScores[missions - 1] = score;
        GameCanvas.bestGrades[missions - 1] = (byte) setting;
        GameCanvas.difficulty = setting;
        GameCanvas.controlMode = setting & 1;
        GameCanvas.speed = 1 + (setting & 1);
        GameCanvas.sfxEnabled = setting == 0;
    }

    static void assertState(int missions, int score, int setting) {
        assertEquals(missions, GameCanvas.unlockedMissions);
        assertEquals(missions - 1, GameCanvas.mainSelection);
        assertEquals(score, GameCanvas.bestScores[missions - 1]);
        assertEquals(setting, GameCanvas.bestGrades[missions - 1]);
        assertEquals(setting, GameCanvas.difficulty);
        assertEquals(setting & 1, GameCanvas.controlMode);
        assertEquals(1 + (setting & 1), GameCanvas.speed);
        assertEquals(setting == 0, GameCanvas.sfxEnabled);
    }

    @Test
    public void savedProgressAndSettingsComeBackOnLoad() throws Exception {
        Phone.boot();
        setState(4, 12345, 1);
        Phone.call("persistState", true);
        // Overwritten so the load has to bring back every saved value.
        setState(1, 0, 0);
        Phone.call("persistState", false);
        assertState(4, 12345, 1);
        // Back to the defaults for the tests that follow.
        setState(1, 0, 0);
    }

    @Test
    public void noRecordLeavesTheDefaults() throws Exception {
        Phone.boot();
        try {
            // Removes any saved record so the load finds none; the exception thrown when none
            // exists is ignored.
            RecordStore.deleteRecordStore(GameCanvas.RECORD_STORE_NAME);
        } catch (Exception e) {
            // There was none yet.
        }
        setState(1, 0, 0);
        Phone.call("persistState", false);
        assertState(1, 0, 0);
    }
}
