import static org.junit.Assert.*;

import org.junit.Test;

public class SoundPlayerTest {

    // Asks for a sound as the game does and waits until the player thread has taken it.
    static void play(int id) throws Exception {
        GameCanvas.playSoundEffect(id);
        for (int i = 0; i < 200 && SoundPlayer.requestedTrack != -1; i++) {
            Thread.sleep(10);
        }
        assertEquals("request " + id + " taken", -1, SoundPlayer.requestedTrack);
    }

    static void stop() throws Exception {
        GameCanvas.soundPlayer.stopSound();
        for (int i = 0; i < 200 && SoundPlayer.player != null; i++) {
            Thread.sleep(10);
        }
        assertFalse(SoundPlayer.isPlaying());
    }

    @Test
    public void requestRulesThroughTheGamesPlayer() throws Exception {
        Phone.boot();
        assertNotNull(SoundPlayer.tracks[11]);
        GameCanvas.sfxEnabled = true;
        // A stop asked with nothing playing must not stop the next track.
        GameCanvas.soundPlayer.stopSound();
        play(0);
        Thread.sleep(50);
        assertTrue(SoundPlayer.isPlaying());
        play(4); // priority 1 loses to 0
        assertEquals(0, SoundPlayer.currentTrack);
        play(1); // equal priority replaces
        assertEquals(1, SoundPlayer.currentTrack);
        play(102); // 100+ waits for a track below 100
        assertEquals(1, SoundPlayer.currentTrack);
        stop();
        play(102);
        assertEquals(102, SoundPlayer.currentTrack);
        stop();
        play(13); // no slot: dropped, not retried
        assertEquals(-1, SoundPlayer.currentTrack);
        GameCanvas.sfxEnabled = false;
        GameCanvas.playSoundEffect(6);
        assertEquals(-1, SoundPlayer.requestedTrack);
        GameCanvas.shutdown();
        Thread.sleep(100);
        SoundPlayer.requestTrack(6);
        Thread.sleep(100);
        assertEquals("thread ended", 6, SoundPlayer.requestedTrack);
    }
}
