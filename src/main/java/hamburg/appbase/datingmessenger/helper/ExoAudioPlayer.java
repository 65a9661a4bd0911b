/*
 * Plays a playlist of audio items by turning each item's video id into a stream URL with the
 * YouTube extractor and feeding that URL to one shared ExoPlayer. The singleton holds the playlist
 * and the current index. play, next and previous change the index and call loadCurrent, which
 * extracts asynchronously and prepares the player once extraction completes. Playback asks for
 * audio focus first and pauses or resumes as focus changes. PlaybackListeners hear about loading
 * state, track start and stop, and full stop, while player end and error events move on to the
 * next item, wrapping from the last item back to the first.
 */
package hamburg.appbase.datingmessenger.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.util.SparseArray;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.AudioItem;

import java.util.ArrayList;

public class ExoAudioPlayer implements AudioManager.OnAudioFocusChangeListener, Player.EventListener {

    /**
     * Eager singleton whose constructor reads DatingMessengerApplication.instance, so the
     * application instance must exist before this class is first used.
     */
    public static final ExoAudioPlayer INSTANCE = new ExoAudioPlayer();

    private SimpleExoPlayer player;


    private final ArrayList<AudioItem> playlist = new ArrayList<>();
    /**
     * -1 means nothing is selected, and every notify method and every item-returning method checks
     * for it before indexing the playlist.
     */
    private int currentIndex = -1;
    private final ArrayList<PlaybackListener> listeners = new ArrayList<>();
    private DataSource.Factory sourceFactory;
    private MediaSource mediaSource;
    private AudioManager audioManager;

    private ExoAudioPlayer() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory trackSelectionFactory
                = new AdaptiveTrackSelection.Factory();

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);

        // Built with the application context, so the player is not tied to any activity's
        // lifetime.
        player = new SimpleExoPlayer.Builder(DatingMessengerApplication.instance.getApplicationContext()).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();

        String userAgent = Util.getUserAgent(DatingMessengerApplication.instance.getApplicationContext(), "ExoPlayerTest");
        // Reused by loadCurrent to build the media source for each new stream URL.
        sourceFactory = new DefaultDataSourceFactory(DatingMessengerApplication.instance.getApplicationContext(), userAgent);

        // Registering here lets ended, idle, ready and error events drive the playlist through
        // onPlayerStateChanged and onPlayerError.
        player.addListener(this);
    }

    /**
     * Uses itag 17 unless AppConfig.enabled, in which case it takes the first of 141, 251 and 140
     * that is present, keeping 17 if none is. It returns null when the chosen itag is missing, and
     * loadCurrent treats that as a failure; for example, enabled with only 251 and 140 present
     * picks 251.
     */
    private YtFile pickStream(SparseArray<YtFile> streams) {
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
        void onPlayStateChanged(Boolean isLoading, AudioItem activeItem);
        void onTrackStarted(AudioItem item);
        void onTrackStopped(AudioItem item);
        void onPlaybackStopped();
    }



    /**
     * Does nothing while no item is selected, so listeners never receive an item read from index
     * -1.
     */
    private void notifyPlayState(boolean isLoading) {
        if (currentIndex == -1) return;
        for (PlaybackListener listener : listeners)
            listener.onPlayStateChanged(isLoading, playlist.get(currentIndex));
    }

    @SuppressLint("StaticFieldLeak")
    private void loadCurrent() {
        // An empty playlist or no selection is reported to listeners as a stop and releases audio
        // focus.
        if (playlist.size() == 0 || currentIndex == -1) {
            stopPlayback();
            return;
        }


        String youtubeLink = "http://youtube.com/watch?v=" + playlist.get(currentIndex).getVideoId();

        // Extraction runs in the background, and onExtractionComplete is the only place that
        // prepares the player.
        YouTubeExtractor ex = new YouTubeExtractor(DatingMessengerApplication.instance) {
            @Override
            protected void onExtractionComplete(SparseArray<YtFile> streamArray, VideoMeta videoMeta) {
                // A failed extraction stops playback but keeps the index, so next and previous
                // still work from it.
                if (streamArray == null) {
                    stopPlayback();
                    return;
                }

                YtFile stream = pickStream(streamArray);
                // Without a usable stream the selection is also cleared, so next and previous
                // return null until play is called again.
                if (stream == null || stream.getUrl().isEmpty()) {
                    stopPlayback();
                    currentIndex = -1;
                    return;
                }

                try {
                    if (player != null) {
                        // Replaces the previous source, and prepare starts loading it; the earlier
                        // setPlayWhenReady(true) decides whether sound starts once it is ready.
                        mediaSource = new ProgressiveMediaSource.Factory(sourceFactory).createMediaSource(Uri.parse(stream.getUrl()));
                        player.prepare(mediaSource);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log(e.getMessage());
                    // stop() clears the selection and the player as well as telling listeners.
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

    /**
     * Only notifies listeners and releases focus; it neither stops the player nor clears the
     * index, which stop() does.
     */
    private void stopPlayback() {
        for (PlaybackListener listener : listeners)
            listener.onPlaybackStopped();
        if (audioManager != null)
            audioManager.abandonAudioFocus(this);
    }

    /**
     * Fetches the AudioManager lazily, asks for permanent focus on the music stream, and reports
     * success only when the request is granted.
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
            player.seekTo((long) pos);
    }

    /**
     * Sends the current state straight to the new listener, even one already registered: track
     * started if playing with a selection, track stopped if selected but not playing, otherwise
     * playback stopped.
     */
    public void addListener(PlaybackListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);

        if (player.getPlayWhenReady() && currentIndex != -1) {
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
     * Copies the list's items into the playlist and takes startIndex without a range check. If
     * focus is refused nothing is loaded and null is returned, though play-when-ready stays set.
     */
    public AudioItem play(ArrayList<AudioItem> list, int startIndex) {
        currentIndex = startIndex;
        playlist.clear();
        playlist.addAll(list);

        player.setPlayWhenReady(true);
        if (requestFocus()) {
            // The media notification's service registers itself as a listener once it runs.
            DatingMessengerApplication.instance.startService(new Intent(DatingMessengerApplication.instance, PlaybackNotificationHelper.class));
            loadCurrent();
            // Reports loading until the player's own onLoadingChanged callbacks take over.
            notifyPlayState(true);

            if (currentIndex != -1 && playlist.size() > 0) {
                return playlist.get(currentIndex);
            }
        }

        return null;
    }

    public AudioItem previous() {
        // With nothing selected there is nothing to go back from. From the first item it wraps to
        // the last, e.g. index 0 of 5 items becomes 4.
        if (currentIndex == -1) return null;

        // Unlike next(), this loads without asking for audio focus.
        currentIndex--;
        if (currentIndex == -1) currentIndex = playlist.size() - 1;

        // Listeners hear of the new track before its stream has been extracted.
        notifyTrackStarted();
        loadCurrent();

        if (currentIndex != -1 && playlist.size() > 0) {
            return playlist.get(currentIndex);
        }

        return null;
    }

    /**
     * Only sets play-when-ready, so it restarts sound only for a source that is already prepared;
     * nothing is reloaded.
     */
    public AudioItem resume() {
        player.setPlayWhenReady(true);

        if (currentIndex != -1 && playlist.size() > 0) {
            return playlist.get(currentIndex);
        }

        return null;
    }

    public AudioItem next() {
        if (currentIndex == -1) return null;

        // Past the last item it wraps to the first, e.g. index 4 of 5 items becomes 0.
        currentIndex++;
        if (currentIndex == playlist.size()) currentIndex = 0;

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
        // Keeps the prepared source and position, so resume() continues where playback stopped.
        player.setPlayWhenReady(false);
        notifyTrackStopped();

        if (currentIndex != -1 && playlist.size() > 0) {
            return playlist.get(currentIndex);
        }

        return null;
    }

    public void stop() {
        // Clearing the index first means that any player callback caused by the stop finds no
        // selection, so next() returns without loading.
        currentIndex = -1;
        player.stop();
        stopPlayback();
    }

    //access attributes
    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    public int getCurrentPosition() {
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    public int getRemaining() {
        // Remaining time in milliseconds, e.g. a duration of 180000 at position 30000 gives
        // 150000.
        return player != null ? (int) (player.getDuration() - player.getCurrentPosition()) : 0;
    }

    public int getDuration() {
        return (int) player.getDuration();
    }

    //listeners:
    //audio focus
    @Override
    public void onAudioFocusChange(int focusChange) {
        log("focusChange", focusChange, AudioManager.AUDIOFOCUS_REQUEST_GRANTED, AudioManager.AUDIOFOCUS_GAIN);
        // Gaining focus resumes, and permanent or transient loss pauses; any other change, such as
        // a duckable loss, is ignored.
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
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

    @Override
    public void onSeekProcessed() {}

    @Override
    public void onRepeatModeChanged(int repeatMode) {}

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Passes the player's loading flag straight to listeners for the current item.
        notifyPlayState(isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // End-type states move on to the next item, idle reports a stop, and ready reports the
        // track as started; buffering and any other state fall through to the default.
        switch (playbackState) {
            case 7:
                log("STATE_ERROR");
                notifyPlayState(false);
                next();
                break;
            case 0:
            case Player.STATE_ENDED:
            case 6:
                next();
                break;
            case Player.STATE_IDLE:
                stopPlayback();
                break;
            case Player.STATE_READY:
                notifyTrackStarted();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {}

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        log("onPlayerError");
        notifyPlayState(false);
        notifyTrackStarted();
        next();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
}
