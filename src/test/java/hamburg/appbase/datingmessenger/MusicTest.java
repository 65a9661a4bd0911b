/*
 * Exercises a profile's playlist tab and the add-audio screen against the stub server. The first
 * test checks that another user's list hides a private track and that PlaylistAdapter rebinds a
 * recycled row for an item without an id. It also checks that the search narrows the rows, that a
 * public copy reaches the own playlist, and that a swipe deletes it from both screen and server.
 * The second test searches tracks, waits for durations, checks that answers to too-short or
 * superseded queries are dropped, and adds a track privately. Server state is read back through
 * playlist() rather than taken from the screen.
 */
package hamburg.appbase.datingmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import hamburg.appbase.datingmessenger.adapters.PlaylistAdapter;
import hamburg.appbase.datingmessenger.fragments.AddAudioFragment;
import hamburg.appbase.datingmessenger.fragments.PlaylistFragment;
import hamburg.appbase.datingmessenger.model.AudioItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.views.SearchBarView;

/** A profile's playlist tab and adding audio. */
public class MusicTest extends MusicScreens {

    @Test
    public void playlistTabShowsPublicItemsSearchesCopiesAndSwipeDeletes() {
        RecyclerView rows = bensPlaylist();
        assertFalse(titles(rows).contains("Summer in the City"));   // his private one
        // The two items are bound into one holder in turn, so the second bind must overwrite the
        // row built for the first even though noId leaves itemId at its default.
        AudioItem first = new AudioItem(), noId = new AudioItem();   // a track the server sent without its id
        first.itemId = 1;
        first.title = "Harbour Lights";
        first.thumbnailUrl = noId.thumbnailUrl = "";
        noId.title = "Rainy Sunday";
        PlaylistAdapter adapter = new PlaylistAdapter(new ArrayList<>(List.of(first, noId)));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);   // the row, recycled for it
        assertEquals("Rainy Sunday", text(holder.itemView, R.id.title));
        // Two levels up from the list is the layout that also holds the search field and the add
        // button, and add stays hidden on another user's playlist.
        View others = (View) rows.getParent().getParent();
        assertFalse(others.findViewById(R.id.add).isShown());
        // Upper-case "BER" still matches "Night Train to Berlin" and none of the other titles, so
        // the filter ignores case.
        type(others, R.id.search_field, "BER");
        idle();
        assertEquals(List.of("Night Train to Berlin"), titles(rows));

        rows.getAdapter().notifyDataSetChanged();   // new data: until the list is laid out again, its rows have no position
        row(rows, "Night Train to Berlin").findViewById(R.id.download).performClick();   // so a tap then does nothing
        idle();
        // The row is looked up again after idle(), because the layout pass may have bound a
        // different child view to this title.
        View download = row(rows, "Night Train to Berlin").findViewById(R.id.download);
        assertTrue(download.isShown());
        download.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // public
        // The copy is matched by its video id, and the public choice from the dialog must arrive
        // on the server as not private.
        waitFor("the copy in Anna's list", () -> playlist(Store.instance.userId).stream().anyMatch(i -> i.videoId.equals("stubTrack03") && !i.isPrivate()));
        waitFor("the download icon to go", () -> !row(rows, "Night Train to Berlin").findViewById(R.id.download).isShown());

        click(activity.findViewById(android.R.id.content), R.id.tab_profile);
        RecyclerView own = musicTab().getView().findViewById(R.id.recyclerview);
        waitFor("the copy on Anna's tab", () -> titles(own).contains("Night Train to Berlin"));
        controller.pause().resume();   // a window over the app a moment: the rows still answer
        View copy = row(own, "Night Train to Berlin");
        // A negative offset of half the row's width drags it to the left.
        touch(own, copy, -copy.getWidth() / 2f);   // swipe left: the delete option shows
        touch(own, copy.findViewById(R.id.delete), 0);
        waitFor("the row to go", () -> !titles(own).contains("Night Train to Berlin"));
        assertTrue(playlist(Store.instance.userId).stream().noneMatch(i -> i.videoId.equals("stubTrack03")));
    }

    @Test
    public void addAudioListsTracksWithDurationsAndAddsPrivately() throws InterruptedException {
        startAnna();
        click(activity.findViewById(android.R.id.content), R.id.tab_profile);
        click(musicTab().getView(), R.id.add);
        AddAudioFragment add = shown(AddAudioFragment.class);
        SearchBarView search = find(activity.getWindow().getDecorView(), SearchBarView.class);
        RecyclerView results = add.getView().findViewById(R.id.audio_result_recyclerView);
        search.getSearchField().setText("Su Mmer");
        waitFor("the search results", () -> titles(results).equals(List.of("Summer in the City")));
        // foundAudios is the fragment's own list; the durations fill in after the titles appear,
        // so they are polled separately.
        List<AudioItem> found = ReflectionHelpers.getField(add, "foundAudios");
        waitFor("the durations", () -> "PT0M28S".equals(found.get(0).duration));
        search.getSearchField().setText("S");   // under two characters: no search, an empty list
        assertEquals(0, results.getAdapter().getItemCount());
        search.getSearchField().setText("Night");   // cut short before its answer comes: the answer is dropped
        search.getSearchField().setText("N");
        // Twenty rounds of 100 ms give a late answer two seconds of real time; each round runs the
        // posted main-thread work, so an answer that was not dropped would show up as rows.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            idle();
            assertEquals(0, results.getAdapter().getItemCount());
        }

        search.getSearchField().setText("su");
        // The wait also covers every result's duration, because the added item is expected to
        // carry one to the server.
        waitFor("two results", () -> titles(results).size() == 2 && found.stream().allMatch(i -> i.duration != null));
        row(results, "Summer in the City").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // private
        waitFor("the message", () -> ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text))
                .getText().toString().equals("\"Summer in the City\" was added to your playlist"));
        // get() fails the test if the server holds no item with this video id.
        AudioItem added = playlist(Store.instance.userId).stream().filter(i -> i.videoId.equals("stubTrack04")).findFirst().get();
        assertEquals("PT0M28S", added.duration);
        assertTrue(added.isPrivate());

        // Back returns to the own playlist tab, which must have reloaded to show the new row with
        // its private marker.
        activity.onBackPressed();
        RecyclerView own = shown(PlaylistFragment.class).getView().findViewById(R.id.recyclerview);
        waitFor("the new row", () -> titles(own).contains("Summer in the City"));
        assertTrue(row(own, "Summer in the City").findViewById(R.id.privateList).isShown());
    }
}
