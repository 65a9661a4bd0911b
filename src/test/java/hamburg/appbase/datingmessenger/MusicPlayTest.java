/*
 * Drives playback of a three-track playlist through the on-screen media controller: a row tap
 * starts a track, then play/pause, next, previous and stop are pressed and checked against the
 * shown title, the player's state and the stream URIs the player was handed. The list returned by
 * record() is filled from the player's thread and polled here. AudioHold reads that list to block
 * the audio output once two events exist, so the short tracks cannot run out and advance on their
 * own. After the hold is released, the controller's screen is destroyed and its progress timer
 * must refuse new tasks.
 */
package hamburg.appbase.datingmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import hamburg.appbase.datingmessenger.helper.ExoAudioPlayer;

/** Playing a playlist with the media controller. */
public class MusicPlayTest extends MusicScreens {

    @Test
    public void aTapPlaysTheTrackAndTheControllerPausesSkipsGoesBackAndStops() {
        RecyclerView rows = bensPlaylist();
        List<String> queue = titles(rows);
        View controller = activity.findViewById(R.id.media_controller);
        TextView title = controller.findViewById(R.id.title);
        List<String> handed = record(title);
        View bar = controller.findViewById(R.id.controller);

        // The hold only engages once the first transition and the first playing event are
        // recorded. Closing it at the end of the try frees the blocked audio thread, so every
        // assertion inside runs while playback is pinned to one track.
        try (AudioHold hold = new AudioHold(() -> handed.size() >= 2)) {
            row(rows, "Rainy Sunday").performClick();
            waitFor("the track to play", () -> handed.size() >= 2);
            assertEquals(List.of(stream("Rainy Sunday"), "playing Rainy Sunday"), handed.subList(0, 2));
            assertEquals(0, bar.getTranslationX(), 0);
            waitFor("a track held", () -> hold.holding);
            // The index is read back from the shown title instead of assumed from the tap, since
            // playback may have moved on before the audio thread blocked.
            int current = queue.indexOf(title.getText().toString());
            assertEquals(stream(queue.get(current)), last(handed));
            press(controller.findViewById(R.id.play_pause));
            assertFalse(player().getPlayWhenReady());
            press(controller.findViewById(R.id.play_pause));
            assertTrue(player().getPlayWhenReady());
            press(controller.findViewById(R.id.play_pause));   // paused again: a tap on its row plays it
            row(rows, queue.get(current)).performClick();
            idle();
            assertEquals(queue.get(current), title.getText().toString());
            assertTrue(player().getPlayWhenReady());
            press(controller.findViewById(R.id.skip_to_next));
            // (current + 1) % 3 wraps around the three public tracks, so from index 2 the next one
            // is index 0.
            assertEquals(queue.get((current + 1) % 3), title.getText().toString());
            waitFor("the next track", () -> last(handed).equals(stream(queue.get((current + 1) % 3))));
            press(controller.findViewById(R.id.skip_to_prev));
            assertEquals(queue.get(current), title.getText().toString());
            waitFor("the track before", () -> last(handed).equals(stream(queue.get(current))));

            press(controller.findViewById(R.id.stop));
            assertEquals(Player.STATE_IDLE, player().getPlaybackState());
            assertEquals("", title.getText().toString());
            assertEquals(bar.getWidth(), bar.getTranslationX(), 0);   // slid away
            assertNull(ExoAudioPlayer.INSTANCE.previous());   // nothing to go back from
            assertEquals("", title.getText().toString());
        }
        // Read before destroy so the same Timer can be checked afterwards;
        // java.util.Timer.schedule throws IllegalStateException once the timer has been cancelled.
        Timer progress = ReflectionHelpers.getField(controller, "timer");
        this.controller.pause().stop().destroy();   // the controller leaves with its screen
        assertThrows("its progress timer ended", IllegalStateException.class, () -> progress.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }
}
