/*
 * Plays MIDI tracks held in memory from a background loop. loadTracks copies library entries into
 * rewindable streams, and other threads post a track number through requestTrack or ask for a
 * stop. run polls those static fields and decides by priority whether to replace the current
 * Player. A track number of 100 or more plays the slot of its value modulo 100, but it ranks below
 * any playing track under 100.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {

    /**
     * Indexed by track modulo 100, and a smaller value ranks higher, because a request whose value
     * is greater than the playing track's is dropped: track 12 (value 4) is dropped while track 6
     * (value 3) plays, but track 4 (value 1) replaces it.
     */
    public static final int[] priorities = {0, 0, 0, 0, 1, 1, 3, 3, 3, 2, 2, 3, 4, 2, 2, 2, 0};

    public static boolean running = false;

    public static int requestedTrack = -1;

    public static int currentTrack = -1;

    public static boolean stopRequested = false;

    public static Player player = null;

    public static ByteArrayInputStream[] tracks = new ByteArrayInputStream[12];
    
    // Load Tracks
    public static void loadTracks() {
        System.gc();

        // Only the first twelve entries of the opened library are wrapped, and an empty entry
        // leaves its slot null.
        GameCanvas.openLibrary("/s", true);

        try {
            for (int i = 0; i < 12; i++) {
                if (GameCanvas.libEntries[i] != null) {
                    tracks[i] = new ByteArrayInputStream(GameCanvas.libEntries[i]);
                }
            }
        } catch (Exception ex) {
        }

        GameCanvas.closeLibrary();

        System.gc();
    }

    // Is Playing
    public static boolean isPlaying() {
        if (currentTrack == -1) {
            return false;
        }

        if (player == null) {
            return false;
        }

        if (player.getState() != Player.STARTED) {
            return false;
        }

        return true;
    }

    // Request Track
    public static synchronized void requestTrack(int track) {
        requestedTrack = track;
    }

    // Clears the request the loop has taken, unless a newer one came in meanwhile.
    private static synchronized void clearRequest(int track) {
        if (requestedTrack == track) {
            requestedTrack = -1;
        }
    }

    // Stop Player
    private static void stopPlayer() {
        // Cleared first, so the track counts as ended even if stopping the player throws.
        currentTrack = -1;

        try {
            player.stop();
            player.deallocate();

            player = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Stop Sound
    public final void stopSound() {
        // Set only while a player exists: a flag left set would stop the next track as it starts.
        stopRequested = player != null;
    }

    // Configure
    public final void configure(boolean music, boolean effects, boolean vibration) {
        // A scene entered without effects (a level, back from a minigame) stops what still sounds.
        if (!effects) {
            stopSound();
        }
    }

    // Stop Loop
    public static void stopLoop() {
        running = false;
    }

    // Run
    public final void run() {
        running = true;

        while (running) {
            int track = requestedTrack;

            // A stop request is served before any pending track request in the same pass.
            if (stopRequested && (player != null)) {
                try {
                    stopPlayer();

                    stopRequested = false;
                } catch (Exception ex) {
                    stopRequested = false;
                    continue;
                }
            } else if (track != -1) {
                try {
                    // Drops the request while a higher-ranked track plays, and drops any track of
                    // 100 or more while a track under 100 plays, so requesting 104 over track 6
                    // leaves 6 playing.
                    if ((currentTrack != -1) && (player.getState() == Player.STARTED) && ((priorities[track % 100] > priorities[currentTrack % 100]) || ((track >= 100) && (currentTrack < 100)))) {
                        clearRequest(track);
                        continue;
                    }
                    
                    if ((currentTrack != -1) && (player.getState() == Player.STARTED) && (priorities[track % 100] > priorities[currentTrack % 100])) {
                        continue;
                    }

                    // A switch takes two passes: this one stops the old player, and the next, with
                    // currentTrack now -1, starts the new track.
                    if ((currentTrack != -1) && (player != null)) {
                        stopPlayer();
                        continue;
                    }

                    if (tracks[track % 100] != null) {
                        // Rewinds the slot's stream, since the same slot may be played many times.
                        tracks[track % 100].reset();

                        player = Manager.createPlayer(tracks[track % 100], "audio/midi");
                    } else {
                        // An empty slot still becomes currentTrack with no player, so isPlaying
                        // reports false.
                        player = null;
                    }

                    if (player != null) {
                        player.prefetch();

                        ((VolumeControl) player.getControl("VolumeControl")).setLevel(40);

                        player.start();
                    }

                    currentTrack = track;

                    clearRequest(track);
                } catch (Exception ex) {
                    // A request that fails (a slot with no track) is dropped, not retried for ever,
                    // and a player made for it that did not start is released.
                    if (currentTrack == -1 && player != null) {
                        player.close();
                        player = null;
                    }
                    clearRequest(track);
                    continue;
                }
            } else {
                // With nothing to do, the loop keeps polling the static fields rather than waiting
                // on them.
                Thread.yield();
            }
        }
    }
}
