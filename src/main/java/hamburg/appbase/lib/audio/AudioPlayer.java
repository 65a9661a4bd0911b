package hamburg.appbase.lib.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.Date;

/**
 * Process-wide singleton holding at most one MediaPlayer, so only one source plays at a time.
 */
public class AudioPlayer {

    public static final AudioPlayer INSTANCE = new AudioPlayer();

    private MediaPlayer mediaPlayer = null;
    private String currentSource = "";
    private long startTimeMillis = 0;
    /** Non-zero while the player is paused. */
    private long pausedAtMillis = 0;

    private AudioPlayer() {
    }

    /**
     * Clearing startTimeMillis makes elapsedMillis() return 0 once released. The player is reset
     * before release, and the field is nulled so play() can create a new one.
     */
    public void release() {
        MediaPlayer mp = mediaPlayer;
        if (mp != null) {
            startTimeMillis = 0;
            pausedAtMillis = 0;
            mp.reset();
            mp.release();
            mediaPlayer = null;
            currentSource = "";
        }
    }

    /**
     * Keeps the player and its position, so the next play() of the same source resumes it.
     * isActive() is false while paused.
     */
    public void pause() {
        if (mediaPlayer != null && pausedAtMillis == 0) {
            mediaPlayer.pause();
            pausedAtMillis = new Date().getTime();
        }
    }

    /**
     * Returns false and leaves the current player untouched if one is already active or source is
     * null. On success, currentSource and startTimeMillis describe the new player. A paused player
     * resumes for the same source and is released for another.
     */
    public boolean play(String source) {
        if (pausedAtMillis != 0) {
            if (currentSource.equals(source)) {
                mediaPlayer.start();
                // The pause does not count as elapsed time.
                startTimeMillis += new Date().getTime() - pausedAtMillis;
                pausedAtMillis = 0;
                return true;
            }
            release();
        }

        if (mediaPlayer == null && source != null) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.reset();
                mediaPlayer.setDataSource(source);
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // startTimeMillis is 0 only before play() finishes or after release(), so
                        // completion releases only a fully set-up player.
                        if (startTimeMillis > 0) {
                            release();
                        }
                    }
                });
                currentSource = source;
            } catch (Exception e) {
                e.printStackTrace();
                // The failed player is dropped without release(), and currentSource keeps its old
                // value.
                mediaPlayer = null;
                return false;
            }
            startTimeMillis = new Date().getTime();
            return true;
        }

        return false;
    }

    public boolean isActive() {
        return mediaPlayer != null && pausedAtMillis == 0;
    }

    public boolean isActive(String source) {
        // A null source matches any active player.
        return mediaPlayer != null && pausedAtMillis == 0 && (source == null || source.equals(currentSource));
    }

    public int elapsedMillis() {
        // The int cast wraps after Integer.MAX_VALUE ms, about 24.8 days.
        return startTimeMillis == 0 ? 0 : (int)(new Date().getTime()-startTimeMillis);
    }

    public int getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }
}
