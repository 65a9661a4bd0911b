/*
 * Drives the singles search, its filter, and the bookmark, block and report flows through the
 * app's screens, then checks the outcome both on screen and in what the stub server prints. Before
 * any test runs, the class setup redirects standard output into serverLog. idOf reads seeded user
 * ids from that log, and waitForReport waits in it for stored reports. The helpers find the
 * fragment actually visible by walking nested fragment managers, find list rows by their displayed
 * text, and tap dialog menu entries and buttons by position. Each test logs in itself, and the
 * @After step tears the activity down and logs out, leaving the static Store without a user for
 * the next test.
 */
package hamburg.appbase.datingmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import hamburg.appbase.datingmessenger.fragments.ContactsSearchFragment;
import hamburg.appbase.datingmessenger.fragments.ConversationsFragment;
import hamburg.appbase.datingmessenger.fragments.ChatFragment;
import hamburg.appbase.datingmessenger.fragments.ContactSelectFragment;
import hamburg.appbase.datingmessenger.fragments.PhotoFragment;
import hamburg.appbase.datingmessenger.fragments.PhotosFragment;
import hamburg.appbase.datingmessenger.fragments.ProfileContactsFragment;
import hamburg.appbase.datingmessenger.fragments.ProfileEditFragment;
import hamburg.appbase.datingmessenger.fragments.SearchFilterFragment;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.pickers.AddressPickerFragment;
import hamburg.appbase.datingmessenger.pickers.AgePickerFragment;
import hamburg.appbase.datingmessenger.pickers.CountryPickerFragment;
import hamburg.appbase.datingmessenger.pickers.GenderFilterFragment;
import hamburg.appbase.datingmessenger.pickers.RadiusFragment;
import hamburg.appbase.datingmessenger.views.InputFormSlider;

/**
 * Singles search with its filter, bookmarks, block, report and contacts, against a stub
 * server with 11 users "Single 4" to "Single 14" besides the demo users, so that the singles list
 * has a second page; Single 4 has a photo. The app keeps its login in the static Store: each test
 * logs in and ends logged out, and each works on users the others leave alone.
 */
public class SearchTest extends AppTest {
    /** What the stub server prints, e.g. the reports it stores. */
    private static final List<String> serverLog = new CopyOnWriteArrayList<>();

    /**
     * Runs once before this class's tests. The output hook is installed before StubServer.start so
     * that lines printed while the server starts are already collected.
     */
    @BeforeClass
    public static void startServer() throws Exception {   // shadows AppTest's: more users
        // The replacement stream wraps the original System.out with autoflush on. Only
        // println(String) is overridden, so that overload alone is recorded; other print calls
        // pass through unrecorded.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                // serverLog is a CopyOnWriteArrayList, so a line can be added while a waitFor
                // lambda is streaming over the list without a ConcurrentModificationException.
                // Each line is recorded first, then still printed.
                serverLog.add(line);
                super.println(line);
            }
        });
        // Set before StubServer.start, so the property is already present when the server starts.
        System.setProperty("seedUsers", "14");
        StubServer.start();
    }

    @After
    public void logOut() {
        ((DatingMessengerApplication) activity.getApplication()).disableDisconnect();   // the next test goes on
        // The activity goes through its whole lifecycle before Store.instance.logout(), so no
        // screen of this test remains when the next test calls startLoggedIn.
        controller.pause().stop().destroy();
        Store.instance.logout();
    }


    /** The shown row of a list whose name (or text) reads the given text, or null. */
    private static View row(RecyclerView list, String name) {
        // Pending work runs first, so the children read below reflect the latest adapter data.
        settle();
        if (!list.isShown()) {   // an empty list gives way to its empty text
            return null;
        }
        // Only rows currently laid out are searched, so a row scrolled off screen is not found;
        // callers scroll first where a row may lie further down.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row uses its name view if it has one, otherwise its text view. The match is
            // trimmed, exact and case-sensitive, and the first hit wins, so "Single 1" never
            // matches a row reading "Single 14".
            TextView text = row.findViewById(R.id.name) != null ? row.findViewById(R.id.name) : row.findViewById(R.id.text);
            if (text != null && text.getText().toString().trim().equals(name)) {
                return row;
            }
        }
        return null;
    }

    private static RecyclerView list(View root) {
        return root.findViewById(R.id.recyclerview);
    }

    /** Opens a bottom tab. */
    private void tab(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The singles tab, at its list: a second tap on the tab leaves a profile opened there. */
    private RecyclerView singles() {
        tab(R.id.tab_singles);
        // The check needs a visible fragment, not just an existing one, because the tab keeps its
        // search fragment hidden beneath an opened profile.
        if (shown(activity.getSupportFragmentManager(), ContactsSearchFragment.class) == null) {
            tab(R.id.tab_singles);
        }
        RecyclerView list = list(waitForFragment(ContactsSearchFragment.class).getView());
        // The adapter may still be empty right after the tab opens, so the method waits for at
        // least one single.
        waitFor("the singles", () -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The fragment of the type on the screen (other tabs keep theirs, hidden). */
    private <T extends Fragment> T shown(Class<T> type) {
        // The lambda cannot hand back what it found, so once the wait succeeds the fragment is
        // looked up again.
        waitFor(type.getSimpleName(), () -> shown(activity.getSupportFragmentManager(), type) != null);
        return shown(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T shown(FragmentManager manager, Class<T> type) {
        // This is a depth-first search. A fragment of the type counts only if its view exists and
        // isShown(), which also needs every ancestor to be visible. Otherwise any added fragment's
        // child manager is searched, including that of a hidden fragment of the type.
        for (Fragment f : manager.getFragments()) {
            T found = type.isInstance(f) && f.getView() != null && f.getView().isShown() ? type.cast(f)
                    : f.isAdded() ? shown(f.getChildFragmentManager(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The own profile's contacts tab. */
    private RecyclerView ownContacts() {
        tab(R.id.tab_profile);
        TabLayout tabs = shown(UserProfileFragment.class).getView().findViewById(R.id.profile_tab_layout);
        // Index 3 is the fourth tab, the one the own profile has and another user's profile lacks.
        tabs.getTabAt(3).view.performClick();
        settle();
        return list(shown(ProfileContactsFragment.class).getView());
    }

    /** Taps the menu entry of the dialog showing (0 chat, 1 bookmark, 2 report, 3 block). */
    private static void menu(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may be a framework or an AppCompat AlertDialog, and the two share no type
        // that offers getListView, hence the two casts. Any other Dialog type throws
        // ClassCastException.
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        // The child at that index is passed as the clicked view, which assumes the list is not
        // scrolled, so child index equals entry position.
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
    }

    /** Answers the dialog showing with OK. */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button ok = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        settle();
    }

    /** Picks a report reason in the reason dialog showing. */
    private static void reason(String name) {
        // row() returns null when the name is not shown, so a misspelt reason fails the test with
        // a NullPointerException on the next line.
        RecyclerView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        row(reasons, name).performClick();
        settle();
    }

    private void waitForReport(String target) {
        // The target is matched as a substring, so "{\"galleryItem\":" accepts a report on any
        // gallery item. Each report in these tests picks the same reason, so each must end in "
        // for reason 2".
        waitFor("the report " + target, () -> serverLog.stream().anyMatch(l -> l.contains(" reports " + target) && l.endsWith(" for reason 2")));
    }

    /** A user's id, as the server printed it when seeding. */
    private static int idOf(String email) {
        for (String line : serverLog) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(email + "=(\\d+)").matcher(line);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        }
        throw new AssertionError("no user " + email);
    }


    /** A finger drag on a view from x1 to x2, at half its height. */
    private static void drag(View view, float x1, float x2) {
        // All four events share the down time t, and their event times rise 50 ms apart. The
        // midpoint move lets the view see motion before the finger lifts.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x2, y, 0));
        settle();
    }

    private View filterScreen() {
        return waitForFragment(SearchFilterFragment.class).getView();
    }

    /** What the filter's rows show: gender, age, domicile, country, radius. */
    private String[] filterRows() {
        View f = filterScreen();
        return new String[] {text(f, R.id.gender_text), text(f, R.id.age_range), text(f, R.id.address_text),
                text(f, R.id.country_name), text(f, R.id.distance_range)};
    }

    /** Taps a row of the filter and returns the picker it opens. */
    private View picker(int row, Class<? extends Fragment> type) {
        clickAnimated(filterScreen(), row);
        return waitForFragment(type).getView();
    }

    /** Taps the entry of a picker list, once it shows. */
    private static void pick(RecyclerView list, String name) {
        waitFor(name, () -> row(list, name) != null);
        row(list, name).performClick();
        settle();
    }

    private void back() {
        activity.onBackPressed();
        settle();
    }

    @Test
    public void singlesLoadMoreOnScrollingAndOpenAProfile() {
        startLoggedIn("anna@example.com", PW);
        RecyclerView list = singles();
        // The first page holds 10 singles. Scrolling far past the end asks for the next page,
        // which brings this user's list to 13.
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollBy(0, 10000);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 13);
        // Scrolls again so Ben's row, further down, is laid out and row() can find it.
        list.scrollBy(0, 10000);
        row(list, "Ben Brandt").performClick();
        View profile = shown(UserProfileFragment.class).getView();
        waitFor("Ben's profile", () -> text(profile, R.id.displayname).equals("Ben Brandt"));
    }

    @Test
    public void filterByEachValueAndReset() {
        startLoggedIn("ben@example.com", PW);
        clickAnimated(singles().getRootView(), R.id.filter);
        pick(list(picker(R.id.gender_layout, GenderFilterFragment.class)), "Female");
        View ages = picker(R.id.age_layout, AgePickerFragment.class).findViewById(R.id.seekbar_placeholder);
        drag(ages, 0, ages.getWidth() * 0.2f);   // the lower thumb from 0 to 20 (undrawn here, the bar has no padding)
        drag(ages, ages.getWidth(), ages.getWidth() * 0.5f);   // the upper one from 100 to 50
        back();
        type(picker(R.id.address_layout, AddressPickerFragment.class), R.id.address, "Hamburg");
        back();
        pick(list(picker(R.id.country_layout, CountryPickerFragment.class)), "Deutschland");
        InputFormSlider slider = picker(R.id.distance_layout, RadiusFragment.class).findViewById(R.id.distance);
        // The slider's private listener is read so that the wrapper below can forward to it. The
        // app still saves the value while the test records it. A renamed field makes this lookup
        // fail.
        InputFormSlider.OnValueSelectedListener saves = ReflectionHelpers.getField(slider, "valueListener");
        // A one-element array, because the lambda can only capture an effectively final variable;
        // -1 means the listener was never called.
        int[] selected = {-1};
        slider.setValueSelectedListener(value -> {
            selected[0] = value;
            saves.onValueSelected(value);
        });
        View radius = slider.findViewById(R.id.distanceSeekbar);
        // The track runs between the paddings. With a width of 1000 and paddings of 20, the drag
        // ends at 20 + 960 × 0.2 = 212.
        float start = radius.getPaddingLeft();
        drag(radius, start, start + (radius.getWidth() - start - radius.getPaddingRight()) * 0.2f);   // 100 of 500 km
        assertEquals(100, selected[0]);
        back();
        // Kept so that the filter, once reopened, can be compared with exactly what was chosen
        // here.
        String[] chosen = filterRows();
        assertArrayEquals(new String[] {"Female", "20 - 50 years", "Hamburg", "Deutschland", "up to 100 km"}, chosen);

        clickAnimated(filterScreen(), R.id.apply_filter);
        RecyclerView found = list(waitForFragment(ContactsSearchFragment.class).getView());
        // With all five filters set, Anna Albers is the one single left.
        waitFor("only Anna", () -> found.getAdapter().getItemCount() == 1 && row(found, "Anna Albers") != null);
        clickAnimated(found.getRootView(), R.id.filter);
        waitFor("the filter as saved", () -> Arrays.equals(chosen, filterRows()));

        clickAnimated(filterScreen(), R.id.reset_filter);
        // Reset empties every row at once, before any navigation.
        assertArrayEquals(new String[] {"", "", "", "", ""}, filterRows());
        back();
        RecyclerView all = list(waitForFragment(ContactsSearchFragment.class).getView());
        // Without a filter, the list is back to a first page of 10, as in the first test.
        waitFor("a full page of singles again", () -> all.getAdapter().getItemCount() == 10);
    }

    @Test
    public void bookmarkFromTheListAndRemoveFromTheProfile() {
        startLoggedIn("clara@example.com", PW);
        RecyclerView list = singles();
        // Single 14 must be among the laid-out rows for this to work. Entry 1 adds the bookmark
        // without asking, while removing it below needs confirm().
        clickAnimated(row(list, "Single 14"), R.id.addUser);
        menu(1);
        RecyclerView contacts = ownContacts();
        waitFor("Single 14 in the contacts", () -> row(contacts, "Single 14") != null);

        row(contacts, "Single 14").performClick();
        View profile = shown(UserProfileFragment.class).getView();
        waitFor("the profile", () -> text(profile, R.id.displayname).equals("Single 14"));
        clickAnimated(profile, R.id.add);
        menu(1);
        confirm();
        // The message is looked for anywhere in the window, not just inside the profile view.
        waitFor("the message", () -> showsText(activity.getWindow().getDecorView(), "Removed from your contacts"));
        back();
        RecyclerView after = list(shown(ProfileContactsFragment.class).getView());
        waitFor("Single 14 gone from the contacts", () -> row(after, "Single 14") == null);
    }

    @Test
    public void bookmarkFromTheProfileAndRemoveFromTheList() {
        startLoggedIn("clara@example.com", PW);
        RecyclerView list = singles();
        row(list, "Single 13").performClick();
        View profile = shown(UserProfileFragment.class).getView();
        waitFor("the profile", () -> text(profile, R.id.displayname).equals("Single 13"));
        clickAnimated(profile, R.id.add);
        menu(1);
        RecyclerView contacts = ownContacts();
        waitFor("Single 13 in the contacts", () -> row(contacts, "Single 13") != null);

        RecyclerView again = singles();
        // The same menu entry on a bookmarked user now removes the bookmark, which needs
        // confirming.
        clickAnimated(row(again, "Single 13"), R.id.addUser);
        menu(1);
        confirm();
        RecyclerView after = ownContacts();
        waitFor("Single 13 gone from the contacts", () -> row(after, "Single 13") == null);
    }

    @Test
    public void blockFromTheListAndFromAProfileAfterConfirming() {
        startLoggedIn("ben@example.com", PW);
        RecyclerView list = singles();
        clickAnimated(row(list, "Single 12"), R.id.addUser);
        menu(3);
        // Blocking always needs confirming; the same list instance then drops the row.
        confirm();
        waitFor("Single 12 gone from the singles", () -> row(list, "Single 12") == null);

        row(list, "Single 11").performClick();
        View profile = shown(UserProfileFragment.class).getView();
        waitFor("the profile", () -> text(profile, R.id.displayname).equals("Single 11"));
        clickAnimated(profile, R.id.add);
        menu(3);
        confirm();
        // Blocking from a profile keeps it open and hides its details.
        waitFor("the profile hidden", () -> profile.findViewById(R.id.displayname).getVisibility() == View.GONE);
        back();
        RecyclerView after = list(waitForFragment(ContactsSearchFragment.class).getView());
        // row() also returns null for an empty or hidden list, so the item count check keeps a
        // list that has not reloaded from passing.
        waitFor("Single 11 gone from the singles", () -> row(after, "Single 11") == null && after.getAdapter().getItemCount() > 0);
    }

    @Test
    public void reportAUserFromTheListAndFromAProfileAndAGalleryItem() {
        startLoggedIn("anna@example.com", PW);
        RecyclerView list = singles();
        clickAnimated(row(list, "Single 14"), R.id.addUser);
        menu(2);
        RecyclerView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        View sexual = row(reasons, "Sexual content");
        reasons.getAdapter().notifyDataSetChanged();   // new data: until the list is laid out again, its rows have no position
        sexual.performClick();   // so a tap then does nothing
        // After the relayout, this second tap is the one that sends the report.
        reason("Sexual content");
        waitForReport("{\"reportedUser\":" + idOf("single14@example.com") + "}");

        // Each poll scrolls further, loading the second page if needed, until Single 4 is laid
        // out.
        waitFor("Single 4 on the second page", () -> {
            list.scrollBy(0, 1000);
            return row(list, "Single 4") != null;
        });
        row(list, "Single 4").performClick();
        View profile = shown(UserProfileFragment.class).getView();
        RecyclerView photos = list(shown(PhotosFragment.class).getView());
        // the photos are asked for after the report reasons, like the photo's page below
        waitFor("the profile and its photo", () -> text(profile, R.id.displayname).equals("Single 4") && photos.getChildCount() == 1);
        clickAnimated(profile, R.id.add);
        menu(2);
        reason("Sexueller Inhalt");   // this menu shows the server's names
        waitForReport("{\"reportedUser\":" + idOf("single4@example.com") + "}");

        photos.getChildAt(0).performClick();
        View page = shown(PhotoFragment.class).getView();
        waitFor("the photo's page", () -> !text(page, R.id.username).isEmpty());
        // On a photo's page, this action bar button opens the report reasons for the photo.
        clickAnimated(activity.getWindow().getDecorView(), R.id.actionbarTextButton);
        reason("Sexual content");
        // The test does not know the gallery item's id, so any gallery-item report is accepted.
        waitForReport("{\"galleryItem\":");
    }

    @Test
    public void contactsTabListsTheBookmarksOpensAProfileAndReports() {
        startLoggedIn("anna@example.com", PW);
        RecyclerView contacts = ownContacts();
        waitFor("Ben in the contacts", () -> row(contacts, "Ben Brandt") != null);
        row(contacts, "Ben Brandt").performClick();
        View profile = shown(UserProfileFragment.class).getView();
        waitFor("Ben's profile", () -> text(profile, R.id.displayname).equals("Ben Brandt"));

        back();
        RecyclerView again = list(shown(ProfileContactsFragment.class).getView());
        // A contact row's addUser button opens the same menu as in the singles list, where entry 2
        // reports.
        row(again, "Ben Brandt").findViewById(R.id.addUser).performClick();
        settle();
        menu(2);
        reason("Sexual content");
        waitForReport("{\"reportedUser\":" + idOf("ben@example.com") + "}");
    }

    @Test
    public void anEmptyOwnFirstNameLeadsToTheWelcomeAndTheProfileEditing() {
        startLoggedIn("single5@example.com", PW);
        // Opening the own profile is enough for the welcome dialog to show, so the returned list
        // goes unused.
        ownContacts();
        waitFor("the welcome dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        waitForFragment(ProfileEditFragment.class);
    }

    @Test
    public void startAChatFromTheContacts() {
        startLoggedIn("anna@example.com", PW);
        tab(R.id.tab_chats);
        waitForFragment(ConversationsFragment.class);
        // On the chats tab, this action bar button opens the contact selection for a new chat.
        clickAnimated(activity.getWindow().getDecorView(), R.id.actionbarImageButton);
        RecyclerView contacts = (RecyclerView) waitForFragment(ContactSelectFragment.class).getView().findViewById(R.id.contact_select_recyclerview);
        waitFor("Ben in the contacts", () -> row(contacts, "Ben Brandt") != null);
        row(contacts, "Ben Brandt").performClick();
        ChatFragment chat = waitForFragment(ChatFragment.class);
        // The chat counts as opened once a message already in the conversation with Ben shows.
        waitFor("the conversation with Ben", () -> showsText(chat.getView(), "Hi Anna :)"));
    }
}
