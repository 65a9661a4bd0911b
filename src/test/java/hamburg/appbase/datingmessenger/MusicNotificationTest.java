/*
 * Robolectric test of the playback notification: it starts a track from a playlist, builds the
 * notification service from the intent the app started, and reads the foreground notification's
 * actions and title through the service's shadow. Button taps are replayed by sending each
 * action's saved intent straight to the media session's callback, reached by reflection.
 */
package hamburg.appbase.datingmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import hamburg.appbase.datingmessenger.helper.PlaybackNotificationHelper;

/** The playback notification. */
public class MusicNotificationTest extends MusicScreens {

    @Test
    public void playbackNotificationShowsWhilePlayingAndItsButtonsActOnThePlayer() {
        RecyclerView rows = bensPlaylist();
        // The playlist's titles in their shown order, used to check next and previous.
        List<String> queue = titles(rows);
        row(rows, "Harbour Lights").performClick();
        Application app = activity.getApplication();
        waitFor("the notification's service to start", () -> shadowOf(app).peekNextStartedService() != null);
        // Robolectric only records started services, so the service is built from the recorded
        // intent and its start command issued by hand.
        ServiceController<PlaybackNotificationHelper> service = Robolectric.buildService(PlaybackNotificationHelper.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowService shown = shadowOf(service.get());
        waitFor("the notification", () -> shown.getLastForegroundNotification() != null);
        assertEquals(List.of("Previous", "Pause", "Next", "Stop"), buttons(shown));

        tap(shown, "Pause");
        assertFalse(player().getPlayWhenReady());
        assertEquals(List.of("Previous", "Play", "Next", "Stop"), buttons(shown));
        tap(shown, "Play");
        assertTrue(player().getPlayWhenReady());
        // The label's switch back to Pause is waited for, not asserted at once.
        waitFor("the pause button", () -> buttons(shown).get(1).equals("Pause"));
        int current = queue.indexOf(title(shown));
        tap(shown, "Next");
        // Next moves one place on, wrapping after the last of three tracks; e.g. from index 2 it
        // goes to 0.
        assertEquals(queue.get((current + 1) % 3), title(shown));
        tap(shown, "Previous");
        // Previous returns to the track that played before Next.
        assertEquals(queue.get(current), title(shown));
        tap(shown, "Stop");
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        // Stop must both end the foreground state and remove the notification.
        assertTrue(shown.isForegroundStopped() && shown.getNotificationShouldRemoved());
        service.destroy();
    }

    static List<String> buttons(ShadowService service) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : service.getLastForegroundNotification().actions) titles.add(action.title.toString());
        return titles;
    }

    static String title(ShadowService service) {
        return service.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * A tap on a notification button: a media-button broadcast to the app's MediaReceiver, which hands
     * it to the media session. Robolectric's MediaSession has no system service behind it, so that
     * hand-over reaches no callback here: the button's intent goes to the session's callback as it
     * would on a device.
     */
    static void tap(ShadowService service, String button) {
        // The action is found by its title's position among the buttons; an unknown title gives
        // index -1 and fails.
        Intent intent = shadowOf(service.getLastForegroundNotification().actions[buttons(service).indexOf(button)].actionIntent).getSavedIntent();
        assertEquals(PlaybackNotificationHelper.MediaReceiver.class.getName(), intent.getComponent().getClassName());
        try {
            // The static session and its mImpl field are read by reflection; getCallback is made
            // accessible since its class may not be public.
            Object impl = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(PlaybackNotificationHelper.class, "mediaSession"), "mImpl");
            java.lang.reflect.Method callback = impl.getClass().getMethod("getCallback");
            callback.setAccessible(true);
            ((MediaSessionCompat.Callback) callback.invoke(impl)).onMediaButtonEvent(intent);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
