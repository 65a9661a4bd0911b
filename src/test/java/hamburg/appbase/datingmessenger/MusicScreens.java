package hamburg.appbase.datingmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import hamburg.appbase.datingmessenger.fragments.ConversationsFragment;
import hamburg.appbase.datingmessenger.fragments.PlaylistFragment;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.datingmessenger.helper.ExoAudioPlayer;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.AudioItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;
import hamburg.appbase.lib.sync.SyncStore;

/**
 * The music screens as Anna uses them. Ben's seeded playlist holds three public tracks
 * and one private one (stubs/server/server.js). Playing has classes of its own: the
 * app's one player (ExoAudioPlayer) and its thread outlive a test, Robolectric's looper resets don't.
 */
@Config(qualifiers = "w360dp-h1200dp")   // tall enough for the profile header and every playlist row
public abstract class MusicScreens extends AppTest {

    private static final Map<String, String> VIDEO_IDS = Map.of("Harbour Lights", "stubTrack01", "Rainy Sunday", "stubTrack02",
            "Night Train to Berlin", "stubTrack03");

    protected void startAnna() {
        if (Store.instance.userId == -1) startLoggedIn("anna@example.com", PW); else startApp();
    }

    /** Ben's playlist, opened through the picture of Anna's conversation with him. */
    protected RecyclerView bensPlaylist() {
        startAnna();
        RecyclerView conversations = find(shown(ConversationsFragment.class).getView(), RecyclerView.class);
        waitFor("the conversation with Ben", () -> conversations.getChildCount() > 0);
        touch(conversations, conversations.getChildAt(0).findViewById(R.id.profileImage), 0);
        RecyclerView rows = musicTab().getView().findViewById(R.id.recyclerview);
        waitFor("Ben's public tracks", () -> titles(rows).size() == 3);
        return rows;
    }

    protected PlaylistFragment musicTab() {
        UserProfileFragment profile = shown(UserProfileFragment.class);
        ((TabLayout) profile.getView().findViewById(R.id.profile_tab_layout)).getTabAt(2).select();
        return shown(PlaylistFragment.class);
    }

    /** The fragment of the type on the screen (other tabs keep theirs in the background). */
    protected <T extends Fragment> T shown(Class<T> type) {
        List<T> found = new ArrayList<>();
        waitFor(type.getSimpleName(), () -> collect(activity.getSupportFragmentManager(), type, found));
        return found.get(0);
    }

    private static <T extends Fragment> boolean collect(FragmentManager manager, Class<T> type, List<T> found) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.getView() != null && f.getView().isShown()) found.add(type.cast(f));
            if (f.isAdded()) collect(f.getChildFragmentManager(), type, found);
        }
        return !found.isEmpty();
    }

    /** A user's playlist as the app reads it from the server. */
    static List<AudioItem> playlist(int userId) {
        List<AudioItem> items = new ArrayList<>();
        boolean[] done = {false};
        SyncStore.Cancellable read = Store.instance.server.subscribeWith(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper json) {
                items.clear();
                items.addAll(json.getModelList(new ArrayList<AudioItem>(), AudioItem.class, "usersById", userId, "playlistItems"));
                done[0] = true;
            }

            @Override
            public void onError(Exception error) {
                throw new RuntimeException(error);
            }
        }, null, new ListPath("usersById", userId, "playlistItems", ListPath.listOf("_id", "title", "duration", "youtubeId", "private")));
        waitFor("the playlist", () -> done[0]);
        read.cancel();
        return items;
    }

    /** The titles of the rows shown (an empty list hides itself behind its empty text). */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static View row(RecyclerView list, String title) {
        return list.getChildAt(titles(list).indexOf(title));
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }


    // ---- playing ----

    /** The stream the YouTubeExtractor stand-in gives for a track: the stub server's. */
    static String stream(String title) {
        return AppConfig.SERVER + "/yt/stream/" + VIDEO_IDS.get(title);
    }

    /** The player under ExoAudioPlayer, which keeps it to itself. */
    static SimpleExoPlayer player() {
        return ReflectionHelpers.getField(ExoAudioPlayer.INSTANCE, "player");
    }

    /** Records each stream the player is handed, and the controller's title when it starts playing. */
    static List<String> record(TextView controllerTitle) {
        List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();   // read by the player's thread too
        player().addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem item, int reason) {
                events.add(item.playbackProperties.uri.toString());
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                if (playing) events.add("playing " + controllerTitle.getText());
            }
        });
        return events;
    }

    static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Robolectric's AudioTrack takes any amount of audio at once, so the catalogue's short tracks end
     * at once and the player moves on by itself. This holds the audio output (the player's thread) at
     * its first write once the condition holds, until closed, so that the player stays on one track.
     */
    static final class AudioHold implements ShadowAudioTrack.OnAudioDataWrittenListener, AutoCloseable {
        final CountDownLatch release = new CountDownLatch(1);
        final java.util.function.BooleanSupplier from;
        volatile boolean holding;

        AudioHold(java.util.function.BooleanSupplier from) {
            this.from = from;
            ShadowAudioTrack.addAudioDataListener(this);
        }

        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] audio, AudioFormat format) {
            if (!from.getAsBoolean()) return;
            holding = true;
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void close() {
            ShadowAudioTrack.removeAudioDataListener(this);
            release.countDown();
        }
    }

    /** A tap on one of the controller's buttons, which act once their press animation has run. */
    static void press(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
