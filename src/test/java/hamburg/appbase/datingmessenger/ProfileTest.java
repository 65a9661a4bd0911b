package hamburg.appbase.datingmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import hamburg.appbase.datingmessenger.fragments.BlockedContactsFragment;
import hamburg.appbase.datingmessenger.fragments.ConversationsFragment;
import hamburg.appbase.datingmessenger.fragments.InitFragment;
import hamburg.appbase.datingmessenger.fragments.SettingsFragment;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.views.HeadlinedCheckbox;

/**
 * The own and other users' profiles, settings, blocked users (editing the profile and its
 * photo: ProfileEditTest). All as Anna; Ben is her conversation partner.
 */
public class ProfileTest extends AppTest {

    /** Test methods share the store: after the first login Anna comes back through the stored one. */
    static void start(AppTest test) {
        if (!Store.instance.authManager.isAnyLoggedIn()) {
            test.startLoggedIn("anna@example.com", PW);
            return;
        }
        test.startApp();
        waitFor("the stored login", () -> Store.instance.userId != -1 && test.fragment(InitFragment.class) == null);
    }

    static void back(AppTest test) {
        click(test.activity.getWindow().getDecorView(), R.id.actionbarBackButton);
    }

    /** The profile tab shows the own name, age and city, country and the four tabs. */
    @Test
    public void ownProfileShowsDataAndTabs() {
        start(this);
        click(activity.findViewById(android.R.id.content), R.id.tab_profile);
        View profile = waitForFragment(UserProfileFragment.class).getView();
        waitFor("the name", () -> text(profile, R.id.displayname).equals("Anna Albers"));
        assertEquals("Deutschland", text(profile, R.id.country));
        assertTrue(text(profile, R.id.city).matches("\\d+ years, Hamburg"));
        assertEquals(4, ((TabLayout) profile.findViewById(R.id.profile_tab_layout)).getTabCount());
    }

    /** A conversation's picture opens the partner's profile, without the contacts tab. */
    @Test
    public void otherProfileFromConversationPicture() {
        start(this);
        View profile = openBenFromConversation();
        waitFor("Ben's name", () -> text(profile, R.id.displayname).equals("Ben Brandt"));
        assertTrue(text(profile, R.id.city).matches("\\d+ years, Lübeck"));
        TabLayout tabs = profile.findViewById(R.id.profile_tab_layout);
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(1).view.performClick();
        idle();
        assertEquals(1, ((ViewPager) profile.findViewById(R.id.viewpager)).getCurrentItem());
    }

    /** Each settings switch is saved on the server and shown again on reopening. */
    @Test
    public void settingsSwitchesAreSavedAndShownAgain() {
        start(this);
        int[] switches = {R.id.checkboxSounds, R.id.readingStatus, R.id.onlineStatus, R.id.notifications, R.id.mute};
        View settings = openSettings();
        waitFor("the stored settings", () -> states(settings, switches).equals("11110"));
        for (int id : switches) {
            click(settings, id);
        }
        back(this);
        View reopened = openSettings();
        waitFor("the saved settings", () -> states(reopened, switches).equals("00001"));
    }

    /**
     * Blocked users (and blocking from a profile's menu): Anna blocks Ben, who then cannot message her; the
     * blocked users list shows him, and unblocking removes him from it and lets him message again.
     */
    @Test
    public void blockedUsersListAndUnblock() throws Exception {
        start(this);
        View profile = openBenFromConversation();
        waitFor("Ben's profile", () -> text(profile, R.id.displayname).equals("Ben Brandt"));
        click(profile, R.id.add);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor("the block to hide Ben's details", () -> profile.findViewById(R.id.displayname).getVisibility() == View.GONE);
        Phone ben = Phone.login("ben@example.com");
        assertTrue(assertThrows(Exception.class, () -> ben.send(1, "text", "Hallo")).getMessage().contains("blocked"));
        back(this);
        click(openSettings(), R.id.blocked_users);
        RecyclerView list = waitForFragment(BlockedContactsFragment.class).getView().findViewById(R.id.blocked_user_recyclerview);
        waitFor("Ben in the list", () -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.user_name).equals("Ben Brandt"));
        View revoke = list.getChildAt(0).findViewById(R.id.revoke);
        list.getAdapter().notifyDataSetChanged();   // new data: until the list is laid out again, its rows have no position
        revoke.performClick();   // so a tap then does nothing
        idle();
        click(list.getChildAt(0), R.id.revoke);
        waitFor("an empty list", () -> list.getChildCount() == 0);
        ben.send(1, "text", "Hallo");   // sent
    }

    private View openSettings() {
        click(activity.findViewById(android.R.id.content), R.id.tab_profile);
        waitForFragment(UserProfileFragment.class);
        click(activity.getWindow().getDecorView(), R.id.actionbarImageButton);
        return waitForFragment(SettingsFragment.class).getView();
    }

    private static String states(View settings, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            out.append(((HeadlinedCheckbox) settings.findViewById(id)).isChecked() ? 1 : 0);
        }
        return out.toString();
    }

    private View openBenFromConversation() {
        RecyclerView list = waitForFragment(ConversationsFragment.class).getView().findViewById(R.id.conversation_recyclerview);
        waitFor("the conversation", () -> list.getChildCount() > 0);
        touch(list, list.getChildAt(0).findViewById(R.id.profileImage), 0);
        return waitForFragment(UserProfileFragment.class).getView();
    }
}
