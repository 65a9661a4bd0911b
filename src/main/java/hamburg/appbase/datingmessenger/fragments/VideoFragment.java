/*
 * Plays one video URL in an ExoPlayer that lives as long as the fragment's view, and ties playback
 * to audio focus. onCreateView builds and prepares the player, then either restores the saved
 * position and play flag or starts playing once focus is granted; onSaveInstanceState writes those
 * two values under the keys read back there. onPause stops playback, onResume restarts it only
 * mid-video, and onDestroyView releases the player and gives focus back. The player and the lazily
 * fetched AudioManager are the state these callbacks share.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ui.PlayerView;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.model.AppConfig;

public class VideoFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener, Player.EventListener {

    private String url = null;

    private SimpleExoPlayer player;
    private AudioManager audioManager;

    public static VideoFragment newInstance(String url) {
        Bundle args = new Bundle();

        args.putString("url", url);

        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private static void log(Object... o) {
        AppConfig.logEvent("VideoFragment", o);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // A missing "url" argument leaves url null, so onCreateView builds no player and player
        // stays null.
        url = getArguments().getString("url", null);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video, container, false);

        if (url != null) {
            PlayerView videoView = v.findViewById(R.id.videoView);

            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            // The player gets an adaptive track selector and a bandwidth meter, is attached to the
            // view, and reports its events to this fragment.
            player = new SimpleExoPlayer.Builder(getContext()).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
            videoView.setPlayer(player);
            player.addListener(this);

            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                    Util.getUserAgent(getContext(), "ExoPlayerTest"));
            // The URL is loaded as a single progressive file through a data source factory built
            // on this fragment's context.
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
            player.prepare(mediaSource);
            // After recreation the saved position and play flag are applied as they were; a fresh
            // view starts playing only if focus is granted, and otherwise stays prepared but
            // paused.
            if (savedInstanceState != null) {
                player.seekTo(savedInstanceState.getLong("position"));
                player.setPlayWhenReady(savedInstanceState.getBoolean("playback"));
            } else if (requestAudioFocus()) {
                player.setPlayWhenReady(true);
            }
        }

        initPlayer();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are the ones onCreateView reads back on recreation.
        if (player != null) {
            outState.putLong("position", player.getCurrentPosition());
            outState.putBoolean("playback", player.getPlayWhenReady());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes only mid-video: position 0 (not started) or a position equal to the duration
        // (finished) leaves it paused, both compared as int milliseconds. Example: at 12000 of
        // 60000 ms it asks for focus and plays.
        if (player != null && (int) player.getCurrentPosition() != 0 && (int) player.getCurrentPosition() != (int) player.getDuration()) {
            log("resume video");
            if (requestAudioFocus()) {
                player.setPlayWhenReady(true);
            }
        }
    }

    @Override
    public void onPause() {
        // Acts only when playback was requested, so an already paused video logs nothing.
        if (player != null && player.getPlayWhenReady()) {
            log("onPlayerStatePause video");
            player.setPlayWhenReady(false);
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Released with its view; a new view builds a new player
        if (player != null) {
            player.release();
            player = null;
        }
        // audioManager is fetched on the first focus request, so focus is given back only if it
        // was ever requested.
        if (audioManager != null) audioManager.abandonAudioFocus(this);
        super.onDestroyView();
    }

    private void initPlayer() {

    }

    /**
     * Fetches the AudioManager from the application context on first use and keeps it; returns
     * true only when music-stream focus gain is granted, and false if the service is unavailable
     * or the request gives any other result.
     */
    private boolean requestAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) DatingMessengerApplication.instance.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }

        if (audioManager == null) return false;

        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return true;
        else return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Gain restarts playback and permanent or transient loss pauses it; any other change, such
        // as a transient loss that allows ducking, leaves playback as it is.
        switch (focusChange) {
            case (AudioManager.AUDIOFOCUS_GAIN):
                player.setPlayWhenReady(true);
                break;
            case (AudioManager.AUDIOFOCUS_LOSS):
            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
                player.setPlayWhenReady(false);
                break;
        }
    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Repeats the focus request on every state change while playback is requested, so playback
        // started in other ways, such as from the player view's controls, also takes focus.
        if (playWhenReady) requestAudioFocus();
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean isPlaying) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }
}
