package hamburg.appbase.datingmessenger.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.SparseArray;

import a.a.a.b_2;
import a.a.a.c_2;
import a.a.a.d_2;

import com.google.android.exoplayer2.af;
import com.google.android.exoplayer2.ag;
import com.google.android.exoplayer2.h.g;
import com.google.android.exoplayer2.h.o;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.j_2;
import com.google.android.exoplayer2.k.h;
import com.google.android.exoplayer2.k.l;
import com.google.android.exoplayer2.k.n;
import com.google.android.exoplayer2.l.ac;
import com.google.android.exoplayer2.w;
import com.google.android.exoplayer2.y;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.AudioItem;

import java.util.ArrayList;

/**
 * Singleton that plays a list of AudioItems one at a time. currentIndex -1 means nothing is
 * selected, and every notify method returns early in that case.
 */
public class ExoAudioPlayer implements AudioManager.OnAudioFocusChangeListener, y.a_2 {

    public static final ExoAudioPlayer INSTANCE = new ExoAudioPlayer();

    private af player;


    private final ArrayList<AudioItem> playlist = new ArrayList<>();
    private int currentIndex = -1;
    private final ArrayList<PlaybackListener> listeners = new ArrayList<>();
    private h.a_2 sourceFactory;
    private g mediaSource;
    private AudioManager audioManager;

    /**
     * Player and source factory are built once from the application context, so the singleton
     * keeps no activity.
     */
    private ExoAudioPlayer() {
        l allocator = new l();
        com.google.android.exoplayer2.j.a_2.a_3 bandwidthMeter
                = new com.google.android.exoplayer2.j.a_2.a_3(allocator);

        com.google.android.exoplayer2.j.c_2 trackSelector = new com.google.android.exoplayer2.j.c_2(bandwidthMeter);

        player = j_2.a(DatingMessengerApplication.instance.getApplicationContext(), trackSelector);

        String userAgent = ac.a(DatingMessengerApplication.instance.getApplicationContext(), "ExoPlayerTest");
        sourceFactory = new n(DatingMessengerApplication.instance.getApplicationContext(), userAgent);

        player.a(this);
    }

    /**
     * Key 17 by default. When AppConfig.enabled is set, 141 is preferred, then 251, then 140.
     * Returns null if the chosen key is absent.
     */
    private d_2 pickStream(SparseArray<d_2> streams) {
        int itag = 17;
        if (AppConfig.enabled) {
            if (streams.get(141) != null) {
                itag = 141;
            } else if (streams.get(251) != null) {
                itag = 251;
            } else if (streams.get(140) != null) {
                itag = 140;
            }
        }

        return streams.get(itag);
    }

    private static void log(Object... parts) {
        AppConfig.logEvent("StaticExoAudioPlayer", parts);
    }

    public interface PlaybackListener {
        void onPlayStateChanged(Boolean isPlaying, AudioItem activeItem);
        void onTrackStarted(AudioItem item);
        void onTrackStopped(AudioItem item);
        void onPlaybackStopped();
    }



    private void notifyPlayState(boolean isPlaying) {
        if (currentIndex == -1) return;
        for (PlaybackListener listener : listeners)
            listener.onPlayStateChanged(isPlaying, playlist.get(currentIndex));
    }

    @SuppressLint("StaticFieldLeak")
    private void loadCurrent() {
        // An empty list or no selection ends playback instead of indexing into the list.
        if (playlist.size() == 0 || currentIndex == -1) {
            stopPlayback();
            return;
        }


        String youtubeLink = "http://youtube.com/watch?v=" + playlist.get(currentIndex).getVideoId();

        c_2 ex = new c_2(DatingMessengerApplication.instance) {
            @Override
            protected void a(SparseArray<d_2> streamArray, b_2 videoMeta) {
                if (streamArray == null) {
                    stopPlayback();
                    return;
                }

                d_2 stream = pickStream(streamArray);
                // No usable stream URL ends playback and clears the selection, so later
                // notifications are skipped.
                if (stream == null || stream.a().isEmpty()) {
                    stopPlayback();
                    currentIndex = -1;
                    return;
                }

                try {
                    if (player != null) {
                        mediaSource = new com.google.android.exoplayer2.h.e_2.a_2(sourceFactory).a(Uri.parse(stream.a()));
                        player.a(mediaSource);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log(e.getMessage());
                    // stop() also clears currentIndex and tells listeners that playback stopped.
                    stop();
                }
            }
        };

        ex.execute(youtubeLink);
    }

    private void notifyTrackStarted() {
        if (currentIndex == -1) return;
        for (PlaybackListener listener : listeners)
            listener.onTrackStarted(playlist.get(currentIndex));
    }

    private void notifyTrackStopped() {
        if (currentIndex == -1) return;
        for (PlaybackListener listener : listeners)
            listener.onTrackStopped(playlist.get(currentIndex));
    }

    private void stopPlayback() {
        for (PlaybackListener listener : listeners)
            listener.onPlaybackStopped();
        if (audioManager != null)
            audioManager.abandonAudioFocus(this);
    }

    /**
     * Returns false if the audio service is unavailable or focus is denied; callers then skip
     * loading.
     */
    private boolean requestFocus() {
        if (audioManager == null)
            audioManager = (AudioManager) DatingMessengerApplication.instance.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return false;

        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }



    //public methods
    public void seekTo(int pos) {
        if (player != null)
            player.a((long) pos);
    }

    /**
     * A listener added twice is stored once, but it still gets the current state right away on
     * every call.
     */
    public void addListener(PlaybackListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);

        if (player.f() && currentIndex != -1) {
            listener.onTrackStarted(playlist.get(currentIndex));
        } else if (currentIndex != -1) {
            listener.onTrackStopped(playlist.get(currentIndex));
        } else {
            listener.onPlaybackStopped();
        }
    }

    public void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }


    /**
     * startIndex must be an index into list, or -1, which makes loadCurrent stop playback.
     */
    public AudioItem play(ArrayList<AudioItem> list, int startIndex) {
        currentIndex = startIndex;
        playlist.clear();
        playlist.addAll(list);

        player.a(true);
        if (requestFocus()) {
            loadCurrent();
            notifyPlayState(true);

            if (currentIndex != -1 && playlist.size() > 0) {
                return playlist.get(currentIndex);
            }
        }

        return null;
    }

    public AudioItem previous() {
        // Wraps from the first item to the last, e.g. index 0 of 5 items becomes 4.
        currentIndex--;
        if (currentIndex == -1) currentIndex = playlist.size() - 1;

        notifyTrackStarted();
        loadCurrent();

        if (currentIndex != -1 && playlist.size() > 0) {
            return playlist.get(currentIndex);
        }

        return null;
    }

    public AudioItem resume() {
        player.a(true);

        if (currentIndex != -1 && playlist.size() > 0) {
            return playlist.get(currentIndex);
        }

        return null;
    }

    public AudioItem next() {
        // With nothing selected there is nothing to advance. Past the end it wraps, e.g. index 4
        // of 5 becomes 0.
        if (currentIndex == -1) return null;

        currentIndex++;
        if (currentIndex == playlist.size()) currentIndex = 0;

        // Listeners hear of the new track before focus is requested and before it loads.
        notifyTrackStarted();

        if (requestFocus()) {
            loadCurrent();

            if (currentIndex != -1 && playlist.size() > 0) {
                return playlist.get(currentIndex);
            }
        }

        return null;
    }

    public AudioItem pause() {
        player.a(false);
        notifyTrackStopped();

        if (currentIndex != -1 && playlist.size() > 0) {
            return playlist.get(currentIndex);
        }

        return null;
    }

    public void stop() {
        // Cleared first so the notify calls that follow stop early.
        currentIndex = -1;
        player.j();
        stopPlayback();
    }

    //access attributes
    public boolean isPlaying() {
        return player.f();
    }

    public int getCurrentPosition() {
        return player != null ? (int) player.o() : 0;
    }

    public int getRemaining() {
        // Duration minus position, e.g. 180000 - 45000 = 135000, in the player's own units.
        return player != null ? (int) (player.n() - player.o()) : 0;
    }

    public int getDuration() {
        return (int) player.n();
    }

    //listeners:
    //audio focus
    @Override
    public void onAudioFocusChange(int focusChange) {
        log("focusChange", focusChange, AudioManager.AUDIOFOCUS_REQUEST_GRANTED, AudioManager.AUDIOFOCUS_GAIN);
        // Gaining focus resumes and losing it, permanently or for a while, pauses. Other changes,
        // such as ducking, are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                resume();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pause();
                break;
            default:
                break;
        }
    }


    //player callbacks:

    @Override
    public void a(ag timeline, Object manifest, int reason) {}

    @Override
    public void a(o trackGroups, com.google.android.exoplayer2.j.g trackSelections) {}

    @Override
    public void a() {}

    @Override
    public void a_(int repeatMode) {}

    @Override
    public void b(boolean shuffleModeEnabled) {}

    @Override
    public void a(boolean isLoading) {
        notifyPlayState(isLoading);
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            // Case 7 has no break and falls through into the shared cases below.
            case 7:
                log("STATE_ERROR");
                notifyPlayState(false);
                next();
            case 0:
            case 4:
            case 6:
                next();
                break;
            case 1:
                stopPlayback();
                break;
            case 3:
                notifyTrackStarted();
                break;
            default:
                break;
        }
    }

    @Override
    public void b(int shuffleMode) {}

    @Override
    public void a(h_2 error) {
        // On an error, listeners first get a stopped play state, then a track-started notice, and
        // then the player moves to the next item.
        log("onPlayerError");
        notifyPlayState(false);
        notifyTrackStarted();
        next();
    }

    @Override
    public void a(w playbackParameters) {}
}
