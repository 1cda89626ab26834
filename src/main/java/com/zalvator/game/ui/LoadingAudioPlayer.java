/*
 * Builds a shuffled music playlist from asset folders and plays it through one MediaPlayer,
 * keeping volume, pause and mute in SharedPreferences. Public methods only change fields and then
 * publish an immutable Desired snapshot. AudioState, the only owner of the MediaPlayer, brings the
 * player in line with the latest snapshot in runAudio. The generation counter rises on every track
 * change and on stop. Player callbacks capture it, so events from a replaced track are ignored.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.zalvator.launcher.util.logging.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** Playlist de audio lida das pastas de assets e tocada em MediaPlayer proprio. */
public final class LoadingAudioPlayer {
    private final Context context;
    private final SharedPreferences prefs;
    private final ArrayList<String> tracks = new ArrayList<>();
    private final AudioState audio = new AudioState();
    private int index;
    private boolean active, foreground = true;
    /**
     * Incremented by prepareTrack and stop; a different generation in the snapshot makes runAudio
     * discard the current player and build a new one.
     */
    private long generation;
    private float volume;
    private boolean paused, muted;
    private Runnable listener;

    public LoadingAudioPlayer(Context context, String prefsName, String... folders) {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The stored volume is clamped to the range 0 to 1.
        volume = Math.max(0f, Math.min(1f, prefs.getFloat("volume", .5f)));
        paused = prefs.getBoolean("paused", false);
        muted = prefs.getBoolean("muted", false);
        ArrayList<String> seen = new ArrayList<>();
        for (String folder : folders) {
            try {
                String[] files = context.getAssets().list(folder);
                if (files == null) continue;
                // Files are checked in sorted order within each folder. A name already taken from
                // an earlier folder is skipped, so a.mp3 present in two folders is listed once,
                // from the first.
                Arrays.sort(files);
                for (String file : files) {
                    String name = file.toLowerCase(Locale.ROOT);
                    // These three file names are left out, compared case-insensitively.
                    boolean excluded = name.equals("everybody_wants_to_rule_the_world.mp3")
                            || name.equals("phonk_jungle.mp3") || name.equals("phonk_phaq.mp3");
                    boolean audioFile = name.endsWith(".mp3") || name.endsWith(".ogg")
                            || name.endsWith(".m4a") || name.endsWith(".wav");
                    if (audioFile && !excluded && !seen.contains(file)) {
                        seen.add(file);
                        // Stored as a path relative to the assets root, which is what openFd
                        // expects.
                        tracks.add(folder + "/" + file);
                    }
                }
            } catch (Exception e) { Log.w("LoadingAudio", "Playlist indisponivel", e); }
        }
    }

    public boolean hasTracks() { return !tracks.isEmpty(); }
    public boolean isPaused() { return paused; }
    public boolean isMuted() { return muted; }
    public float getVolume() { return volume; }
    public int trackCount() { return tracks.size(); }

    public String currentName() {
        if (!hasTracks()) return "";
        // Strips the folder and extension and turns underscores into spaces:
        // loadingmusic/my_song.mp3 becomes "my song". The extension filter guarantees a dot
        // exists.
        String path = tracks.get(index), file = path.substring(path.lastIndexOf('/') + 1);
        return file.substring(0, file.lastIndexOf('.')).replace('_', ' ');
    }

    public void setListener(Runnable listener) { this.listener = listener; }
    private void changed() { Runnable r = listener; if (r != null) r.run(); }

    public void start() {
        // Calling it again while active does nothing; each real start reshuffles and begins at the
        // first track.
        if (active || !hasTracks()) return;
        Collections.shuffle(tracks);
        index = 0;
        active = true;
        prepareTrack();
    }

    public void stop() {
        active = false;
        // The generation bump makes any pending callback for the old track stale, and the
        // published snapshot has no track, so the player is released.
        generation++;
        publishAudio();
    }

    public void setForeground(boolean value) {
        foreground = value;
        syncPlayback();
    }

    /**
     * Unlike togglePause, this does not write the paused flag to preferences.
     */
    public void startPaused() { paused = true; syncPlayback(); changed(); }
    public void togglePause() { paused = !paused; prefs.edit().putBoolean("paused", paused).apply(); syncPlayback(); changed(); }

    public void toggleMute() {
        // At volume 0, muting would change nothing audible, so the volume is restored to 0.5 and
        // mute is cleared instead.
        if (volume == 0f) { volume = .5f; muted = false; }
        else muted = !muted;
        prefs.edit().putFloat("volume", volume).putBoolean("muted", muted).apply();
        applyVolume();
        changed();
    }

    public void setVolume(float value) {
        volume = Math.max(0f, Math.min(1f, value));
        // Any audible volume clears mute; setting 0 leaves the mute flag as it was.
        if (volume > 0f) muted = false;
        prefs.edit().putFloat("volume", volume).putBoolean("muted", muted).apply();
        applyVolume();
        changed();
    }

    public void next() { advance(1); }
    public void previous() { advance(-1); }

    private void advance(int direction) {
        if (!hasTracks()) return;
        // Wraps in both directions: with 5 tracks at index 0, going back gives (0 − 1 + 5) % 5 =
        // 4.
        index = (index + direction + tracks.size()) % tracks.size();
        // While inactive, only the index moves and no player is created.
        if (active) prepareTrack();
        changed();
    }

    private void applyVolume() { publishAudio(); }
    private void syncPlayback() { publishAudio(); }
    /**
     * Only prepareTrack bumps the generation, so volume and pause changes keep the current player
     * and a track change replaces it.
     */
    private void prepareTrack() { generation++; publishAudio(); }

    private void publishAudio() {
        // The track is null when inactive; play needs active, foreground and not paused; muted
        // sends volume 0 without losing the stored volume.
        audio.desired.set(new Desired(
                generation,
                active && hasTracks() ? tracks.get(index) : null,
                active && foreground && !paused,
                muted ? 0f : volume));
        audio.offer();
    }

    /**
     * Replaced as a whole, so the audio side always reads fields that belong to one request.
     */
    private static final class Desired {
        final long generation; final String track; final boolean play; final float volume;
        Desired(long generation, String track, boolean play, float volume) {
            this.generation = generation; this.track = track; this.play = play; this.volume = volume;
        }
    }

    /** Único estado que possui o MediaPlayer. */
    private final class AudioState extends HypeAudioMailbox {
        /**
         * Starts with no track, so nothing is played before the first publish.
         */
        final AtomicReference<Desired> desired =
                new AtomicReference<>(new Desired(0, null, false, 0f));
        MediaPlayer owned;
        long ownedGeneration = -1;
        long failedGeneration = -1;
        boolean prepared;

        @Override boolean idle() {
            return owned == null && desired.get().track == null;
        }

        /**
         * Fields are cleared before release, so callbacks that check owned != mp return early;
         * listeners are detached so the released player does not call back.
         */
        private void releaseOwned() {
            MediaPlayer old = owned;
            owned = null;
            prepared = false;
            if (old == null) return;
            try {
                old.setOnPreparedListener(null);
                old.setOnCompletionListener(null);
                old.setOnErrorListener(null);
            } catch (RuntimeException ignored) {}
            try { old.release(); } catch (RuntimeException ignored) {}
        }

        @Override void runAudio() {
            Desired request = desired.get();
            // The player survives volume and pause changes but is dropped when the track is
            // removed or the generation changes.
            if (owned != null && (request.track == null || ownedGeneration != request.generation)) releaseOwned();
            // A generation that already failed is not retried; a track change or restart creates a
            // new generation.
            if (request.track == null || failedGeneration == request.generation) return;
            if (owned == null) {
                MediaPlayer player;
                try { player = new MediaPlayer(); }
                catch (RuntimeException e) { failedGeneration = request.generation; return; }
                owned = player; ownedGeneration = request.generation;
                long trackGeneration = request.generation;
                try (AssetFileDescriptor afd = context.getAssets().openFd(request.track)) {
                    player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // Ignores a prepare that finishes after the request moved on; otherwise it
                    // marks the player prepared and runs runAudio again to apply volume and play
                    // state.
                    player.setOnPreparedListener(mp -> {
                        if (owned != mp || desired.get().generation != trackGeneration
                                || desired.get().track == null) return;
                        prepared = true;
                        runAudio();
                        HypeAudioMailbox.MAIN.post(() -> {
                            if (active && generation == trackGeneration) changed();
                        });
                    });
                    // The finished track moves to the next one on the main thread, but only if
                    // that track is still the active request.
                    player.setOnCompletionListener(mp -> {
                        if (owned != mp || desired.get().generation != trackGeneration) return;
                        HypeAudioMailbox.MAIN.post(() -> {
                            if (active && generation == trackGeneration) next();
                        });
                    });
                    // Returning true tells MediaPlayer the error is handled, so it does not also
                    // fire the completion callback and skip ahead.
                    player.setOnErrorListener((mp, what, extra) -> {
                        if (owned == mp) { failedGeneration = trackGeneration; releaseOwned(); }
                        HypeAudioMailbox.MAIN.post(() -> {
                            if (active && generation == trackGeneration) changed();
                        });
                        return true;
                    });
                    player.prepareAsync();
                } catch (Exception e) {
                    failedGeneration = trackGeneration; releaseOwned();
                }
            }
            // If a newer request arrived during setup, the old one is not applied; the work goes
            // back to offer() instead.
            if (desired.get() != request) { offer(); return; }
            MediaPlayer player = owned;
            if (player == null) return;
            try {
                player.setVolume(request.volume, request.volume);
                // Start and pause wait until the player is prepared; until then only the volume is
                // set, and the prepared callback calls runAudio again.
                if (prepared) {
                    if (request.play) player.start();
                    else if (player.isPlaying()) player.pause();
                }
            } catch (RuntimeException ignored) {}
        }
    }
}
