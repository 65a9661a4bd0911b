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

import com.google.android.exoplayer2.af;
import com.google.android.exoplayer2.ag;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.j_2;
import com.google.android.exoplayer2.w;
import com.google.android.exoplayer2.y;
import com.google.android.exoplayer2.h.e_2;
import com.google.android.exoplayer2.h.o;
import com.google.android.exoplayer2.j.a_2;
import com.google.android.exoplayer2.j.c_2;
import com.google.android.exoplayer2.j.g;
import com.google.android.exoplayer2.k.l;
import com.google.android.exoplayer2.k.n;
import com.google.android.exoplayer2.l.ac;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.model.AppConfig;

/**
 * Plays the video at the "url" argument. The same instance also receives audio focus changes and
 * player callbacks.
 */
public class VideoFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener, y.a_2 {

    private String url = null;

    private af player;
    private AudioManager audioManager;

    /**
     * The URL travels in the arguments so it survives fragment recreation. A null URL gives a view
     * with no player.
     */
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
        // Arguments must have been set through newInstance; otherwise getArguments() returns null
        // and this throws.
        url = getArguments().getString("url", null);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video, container, false);

        // Without a URL, player is never created and stays null.
        if (url != null) {
            SimpleExoPlayerView videoView = v.findViewById(R.id.videoView);

            l bandwidthMeter = new l();
            a_2.a_3 videoTrackSelectionFactory = new a_2.a_3(bandwidthMeter);
            c_2 trackSelector = new c_2(videoTrackSelectionFactory);

            player = j_2.a(getContext(), trackSelector);
            videoView.setPlayer(player);
            player.a(this);

            n dataSourceFactory = new n(getContext(),
                    ac.a(getContext(), "ExoPlayerTest"));
            e_2 mediaSource = new e_2.a_2(dataSourceFactory).a(Uri.parse(url));
            player.a(mediaSource);
            // On recreation, the values saved under "position" and "playback" are restored and
            // focus is not requested. The saved playback flag is applied as it was.
            if (savedInstanceState != null) {
                player.a(savedInstanceState.getLong("position"));
                player.a(savedInstanceState.getBoolean("playback"));
            } else if (requestAudioFocus()) {
                player.a(true);
            }
        }

        initPlayer();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("position", player.o());
        outState.putBoolean("playback", player.f());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both values are narrowed to int before comparing, so long values beyond int range wrap
        // first.
        if ((int) player.o() != 0 && (int) player.o() != (int) player.n()) {
            log("resume video");
            if (requestAudioFocus()) {
                player.a(true);
            }
        }
    }

    @Override
    public void onPause() {
        if (player.f()) {
            log("onPlayerStatePause video");
            player.a(false);
        }

        super.onPause();
    }

    private void initPlayer() {

    }

    /**
     * Returns true only when the system grants focus; a missing AudioManager counts as refused.
     * The service is fetched once through the application context and cached.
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
        // Permanent and transient loss are treated alike. LOSS_TRANSIENT_CAN_DUCK and other values
        // leave playback unchanged.
        switch (focusChange) {
            case (AudioManager.AUDIOFOCUS_GAIN):
                player.a(true);
                break;
            case (AudioManager.AUDIOFOCUS_LOSS):
            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
                player.a(false);
                break;
        }
    }

    @Override
    public void a() {

    }

    @Override
    public void a(ag timeline, Object manifest, int reason) {

    }

    @Override
    public void a(o trackGroups, g trackSelections) {

    }

    @Override
    public void a(boolean isLoading) {

    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        // Focus is requested again on every callback with playWhenReady true, and the result is
        // ignored.
        if (playWhenReady) requestAudioFocus();
    }

    @Override
    public void b(boolean isPlaying) {

    }

    @Override
    public void b(int reason) {

    }

    @Override
    public void a_(int repeatMode) {

    }

    @Override
    public void a(w playbackParameters) {

    }

    @Override
    public void a(h_2 error) {

    }
}
