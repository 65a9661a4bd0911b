/*
 * Checks that the two list diff callbacks compare rows by their shown values. A fresh copy with
 * equal values counts as unchanged, while a copy that differs in one shown field counts as
 * changed, so the list binds that row again.
 */
package hamburg.appbase.datingmessenger.adapters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import hamburg.appbase.datingmessenger.model.AudioItem;
import hamburg.appbase.datingmessenger.model.User;

/** The lists' diffs: a row whose shown values changed is reported changed, so it is bound again. */
public class DiffCallbacksTest {

    @Test
    public void aShareTargetWithANewStatusOrCityIsChanged() {
        User before = user(), online = user(), moved = user();
        online.online = true;
        moved.city = "Kiel";
        // Two distinct objects with equal values count as the same, so contents are compared by
        // value, not by identity.
        assertTrue(new ConversationListAdapter.ConversationDiffCallback(List.of(before), List.of(user())).areContentsTheSame(0, 0));
        // Only online differs, from false to true, and that alone must make the row differ.
        assertFalse(new ConversationListAdapter.ConversationDiffCallback(List.of(before), List.of(online)).areContentsTheSame(0, 0));
        assertFalse(new ConversationListAdapter.ConversationDiffCallback(List.of(before), List.of(moved)).areContentsTheSame(0, 0));
    }

    @Test
    public void aTrackWithANewTitleOrPrivacyIsChanged() {
        AudioItem before = track(), renamed = track(), hidden = track();
        renamed.title = "Rainy Monday";
        hidden.privateFlag = true;
        assertTrue(new PlaylistAdapter.PlaylistDiffCallback(List.of(before), List.of(track())).areContentsTheSame(0, 0));
        assertFalse(new PlaylistAdapter.PlaylistDiffCallback(List.of(before), List.of(renamed)).areContentsTheSame(0, 0));
        assertFalse(new PlaylistAdapter.PlaylistDiffCallback(List.of(before), List.of(hidden)).areContentsTheSame(0, 0));
    }

    /**
     * Builds a fresh user on each call with the same id, name, city and status, so any two calls
     * give equal but distinct objects.
     */
    private static User user() {
        User user = new User();
        user.userId = 3;
        user.firstname = "Ben";
        user.city = "Lübeck";
        user.online = false;
        return user;
    }

    private static AudioItem track() {
        AudioItem item = new AudioItem();
        item.itemId = 12;
        item.title = "Rainy Sunday";
        item.thumbnailUrl = "";
        return item;
    }
}
