/*
 * Drives the account screens end to end under Robolectric against the stub server. Each test
 * starts the app through the inherited helpers, clicks and types into the fragments, waits for the
 * screen it expects, and then checks the result on screen, in a started intent, or by reading
 * paths back from the server. Setup swaps System.out for a stream that copies each println(String)
 * line into serverLog, so a test can wait for a server message. Teardown restores the stream and
 * logs out, because the login lives in the static Store and would otherwise carry into the next
 * test. Waiting goes through waitUntil, which moves the main looper's clock on between polls, and
 * read subscribes to server paths until their first answer.
 */
package hamburg.appbase.datingmessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import hamburg.appbase.datingmessenger.fragments.ConversationsFragment;
import hamburg.appbase.datingmessenger.fragments.InitFragment;
import hamburg.appbase.datingmessenger.fragments.LegalInfoFragment;
import hamburg.appbase.datingmessenger.fragments.LoginFragment;
import hamburg.appbase.datingmessenger.fragments.PasswordResetFragment;
import hamburg.appbase.datingmessenger.fragments.PrivacyFragment;
import hamburg.appbase.datingmessenger.fragments.RegisterFragment;
import hamburg.appbase.datingmessenger.fragments.SettingsFragment;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.pickers.DatePickerFragment;
import hamburg.appbase.datingmessenger.pickers.ListPickerFragment;
import hamburg.appbase.lib.auth.KeyValueStore;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.RequestOptions;
import hamburg.appbase.lib.sync.ResultHandler;
import hamburg.appbase.lib.sync.SyncStore;

/**
 * Welcome, register, log in, stay logged in, password reset, legal pages and log out.
 * The app keeps its login in the static Store: each test ends logged out again.
 */
public class AccountTest extends AppTest {
    /** A 1x1 PNG: the picture the gallery hands back. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    /** The server's console (the stub server logs what it does with push routes). */
    private final List<String> serverLog = new CopyOnWriteArrayList<>();
    /**
     * The real stream, kept so logOut can put it back; the replacement also writes through to it,
     * so output still appears in the test log.
     */
    private final PrintStream console = System.out;

    @Before
    public void readServerConsole() {
        // Autoflush is on and only the println(String) overload is overridden, so only lines
        // printed through that overload land in serverLog.
        System.setOut(new PrintStream(console, true) {
            @Override
            public void println(String line) {
                serverLog.add(line);
                super.println(line);
            }
        });
    }

    /** What the logout dialog does, short of ending the process. */
    @After
    public void logOut() {
        // Restored first, so nothing printed during or after the logout is captured into a list no
        // later test reads.
        System.setOut(console);
        // The push token is unregistered while the user is still logged in, and only then is the
        // login dropped.
        Store.instance.pushHandler.unregisterToken();
        Store.instance.logout();
    }

    @Test
    public void welcomeOpensLoginAndRegister() {
        startApp();
        assertNotNull(fragment(InitFragment.class));
        // Before login the tab area is hidden and only the fullscreen welcome shows.
        assertEquals(View.GONE, activity.findViewById(R.id.main_root).getVisibility());
        clickAnimated(screen(), R.id.loginButton);
        waitForFragment(LoginFragment.class);
        activity.onBackPressed();
        // Back from the login screen returns to the welcome fragment, whose own view is searched
        // for the register button.
        clickAnimated(waitForFragment(InitFragment.class).getView(), R.id.register);
        waitForFragment(RegisterFragment.class);
    }

    @Test
    public void registerCreatesTheAccountAndEndsOnTheTabs() throws Exception {
        // Granted up front, so the gallery pick below starts without a permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        startApp();
        clickAnimated(screen(), R.id.register);
        View form = waitForFragment(RegisterFragment.class).getView();

        // nothing filled in: refused before anything is sent, the missing photo is marked
        clickAnimated(form, R.id.apply);
        // With nothing filled in, the photo hint turns to the signal colour and the form stays
        // open.
        assertEquals(activity.getColor(R.color.color_signal), ((TextView) form.findViewById(R.id.tut)).getCurrentTextColor());
        assertNotNull(fragment(RegisterFragment.class));

        // the photo, from the gallery
        clickAnimated(form, R.id.profileImage);
        // The app asks for a picture with ACTION_GET_CONTENT; the test takes that intent and
        // answers it itself.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picture = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        // The content URI is backed by the PNG bytes, so the app can open and read the chosen
        // picture.
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(PNG));
        // The result is delivered as if the gallery had returned the URI.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));

        type(form, R.id.firstname, "Dora");
        type(form, R.id.lastname, "Dietrich");
        // The gender control's end button; the check below expects gender id 6 from it.
        clickAnimated(form.findViewById(R.id.gender), R.id.buttonEnd);
        clickAnimated(form, R.id.age);
        DatePickerFragment date = waitForFragment(DatePickerFragment.class);
        ((DatePicker) date.getView().findViewById(R.id.date_picker)).updateDate(1995, Calendar.MAY, 17);
        clickAnimated(date.getView(), R.id.apply);
        clickAnimated(waitForFragment(RegisterFragment.class).getView(), R.id.country);
        pick(waitForFragment(ListPickerFragment.class).getView(), "Österreich");
        // The form is looked up again after the picker closes, so typing goes into the register
        // view now on screen.
        form = waitForFragment(RegisterFragment.class).getView();
        type(form, R.id.city, "Wien");
        type(form, R.id.password1, "geheim123");
        type(form, R.id.password2, "geheim123");

        // an invalid and then a taken e-mail address are refused with their messages
        type(form, R.id.mail, "dora@");
        // An address with no domain part fails the e-mail check before anything is sent.
        clickAnimated(form, R.id.apply);
        waitForText(R.string.wrong_email_message);
        type(form, R.id.mail, "anna@example.com");
        // A valid address that an existing account already uses is refused with its own message.
        clickAnimated(form, R.id.apply);
        waitForText(R.string.user_exist);

        type(form, R.id.mail, "dora@example.com");
        clickAnimated(form, R.id.apply);
        waitForTabs();
        // One read fetches the plain fields and the ids or names of the linked gender, country and
        // profile image.
        JSONObject me = read(new ListPath("usersById", Store.instance.userId, ListPath.listOf("firstname", "lastname", "city", "birthday")),
                new ListPath("usersById", Store.instance.userId, "gender", ListPath.listOf("_id")),
                new ListPath("usersById", Store.instance.userId, "country", ListPath.listOf("name")),
                new ListPath("usersById", Store.instance.userId, "profileImage", ListPath.listOf("_id")));
        JsonWrapper user = new JsonWrapper(me);
        int id = Store.instance.userId;
        assertEquals("Dora Dietrich Wien", user.getString(null, "usersById", id, "firstname") + " "
                + user.getString(null, "usersById", id, "lastname") + " " + user.getString(null, "usersById", id, "city"));
        assertEquals(6, user.getInt(-1, "usersById", id, "gender", "_id"));
        assertEquals("Österreich", user.getString(null, "usersById", id, "country", "name"));
        Calendar birthday = Calendar.getInstance();
        // The birthday comes back as epoch milliseconds; year and day of month are compared in the
        // default time zone.
        birthday.setTimeInMillis(user.getLong(-1, "usersById", id, "birthday"));
        assertEquals(1995, birthday.get(Calendar.YEAR));
        assertEquals(17, birthday.get(Calendar.DAY_OF_MONTH));
        // Any positive id shows that the picked picture was uploaded and linked to the new user.
        assertTrue(user.getInt(-1, "usersById", id, "profileImage", "_id") > 0);
    }

    @Test
    public void logInShowsTheTabsOrTheMessage() {
        startApp();
        clickAnimated(screen(), R.id.loginButton);
        View login = waitForFragment(LoginFragment.class).getView();
        type(login, R.id.mail, "nobody@example.com");
        type(login, R.id.password1, PW);
        clickAnimated(login, R.id.loginButton);
        // An unknown address and a wrong password each produce their own message before the
        // correct login succeeds.
        waitForText(R.string.user_not_found);
        type(login, R.id.mail, "anna@example.com");
        type(login, R.id.password1, "wrong-one");
        clickAnimated(login, R.id.loginButton);
        waitForText(R.string.login_failed_pw_mail);
        type(login, R.id.password1, PW);
        clickAnimated(login, R.id.loginButton);
        // After a successful login the login fragment is gone from the activity.
        waitForTabs();
        assertNull(fragment(LoginFragment.class));

        // a tab's badge takes each margin on its own axis
        activity.showBadge(R.id.tab_chats, 2, -666, -666, 5, 7);
        // The badge view is the second child of the tab item's parent; the item view itself is the
        // first child.
        q.rorbin.badgeview.Badge badge = (q.rorbin.badgeview.Badge) ((ViewGroup) activity.findViewById(R.id.tab_chats).getParent()).getChildAt(1);
        // The offsets read back are the two margin arguments 5 and 7, one on each axis.
        assertEquals("5.0 7.0", badge.getGravityOffsetX(true) + " " + badge.getGravityOffsetY(true));
    }

    @Test
    public void passwordResetSendsForTwoMatchingAddresses() {
        startApp();
        clickAnimated(screen(), R.id.loginButton);
        clickAnimated(waitForFragment(LoginFragment.class).getView(), R.id.passwordResetButton);
        View reset = waitForFragment(PasswordResetFragment.class).getView();
        // Two equal addresses without a top-level domain still fail the format check.
        type(reset, R.id.mail, "clara@example");
        type(reset, R.id.emailRepeat, "clara@example");
        clickAnimated(reset, R.id.pw_resetButton);
        waitForText(R.string.wrong_email_message);
        type(reset, R.id.mail, "clara@example.com");
        type(reset, R.id.emailRepeat, "clara@example.de");
        clickAnimated(reset, R.id.pw_resetButton);
        // Differing addresses are refused with the mismatch message.
        waitForText(R.string.wrong_email_message_eq);
        type(reset, R.id.emailRepeat, "clara@example.com");
        clickAnimated(reset, R.id.pw_resetButton);
        waitForText(R.string.password_reset_info);
        // After the reset mail is sent, the app returns to the login screen.
        waitForFragment(LoginFragment.class);
    }

    @Test
    public void stayLoggedInAfterARestartAndWhenTheConnectionComesBack() {
        startLoggedIn("ben@example.com", PW);
        int ben = Store.instance.userId;
        // only the salted key is kept, and it is enough for the logins below
        KeyValueStore stored = ReflectionHelpers.getField(Store.instance.authManager.getDefaultProvider(), "storage");
        assertNull(stored.get("simpleHashedPW"));
        // the app ends: a new process has no user and no connection, only the stored credentials
        controller.pause().stop().destroy();
        Store.instance.server.disconnect();
        Store.instance.userId = -1;
        startApp();
        waitForTabs();
        assertNull(fragment(LoginFragment.class));
        assertNull(fragment(InitFragment.class));
        // The stored credentials log the same user in again without any login screen.
        assertEquals(ben, Store.instance.userId);

        // back from the background after the connection was dropped: on READY the stored login runs
        controller.pause().stop();
        Store.instance.server.disconnect();
        // The test waits until the store reports the connection as unavailable before bringing the
        // activity back.
        waitFor("the connection to drop", () -> Store.instance.server.getState() == SyncStore.State.UNAVAILABLE);
        controller.start().resume();
        // This read only answers once the connection is back and the stored login has run again.
        JSONObject me = read(new ListPath("usersById", ben, ListPath.listOf("firstname")));
        assertEquals("Ben", new JsonWrapper(me).getString(null, "usersById", ben, "firstname"));
    }

    @Test
    public void legalPagesOpenFromWelcomeAndSettings() {
        startApp();
        clickAnimated(screen(), R.id.agbButton);
        assertLoaded(waitForFragment(PrivacyFragment.class), R.string.url_legal_terms);
        activity.onBackPressed();
        clickAnimated(waitForFragment(InitFragment.class).getView(), R.id.impresButton);
        LegalInfoFragment legal = waitForFragment(LegalInfoFragment.class);
        assertLoaded(legal, R.string.url_legal_info);
        // a mail link on the page: a mail to its address
        WebView web = legal.getView().findViewById(R.id.textInfo);
        // The page's WebViewClient is called directly with a mail link, as a tap on that link
        // would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:info@appbase.hamburg");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new String[] {"info@appbase.hamburg"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The started intent is a mail with the address as recipient and the rfc822 type.
        assertEquals("message/rfc822", mail.getType());
        // The logged-out activity is torn down before the same pages are opened from settings as a
        // logged-in user.
        controller.pause().stop().destroy();

        startLoggedIn("anna@example.com", PW);
        clickAnimated(openSettings().getView(), R.id.impressum);
        assertLoaded(waitForFragment(LegalInfoFragment.class), R.string.url_legal_info);
        activity.onBackPressed();
        clickAnimated(waitForFragment(SettingsFragment.class).getView(), R.id.privacy);
        assertLoaded(waitForFragment(PrivacyFragment.class), R.string.url_legal_terms);
    }

    @Test
    public void logOutForgetsTheLoginAndTheNextStartWelcomes() {
        startLoggedIn("clara@example.com", PW);
        int clara = Store.instance.userId;
        clickAnimated(openSettings().getView(), R.id.logout);
        // The confirmation dialog is confirmed through its positive button.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SecurityManager none = System.getSecurityManager();
        // While this manager is installed, every permission check passes except exit, which
        // throws; a System.exit in the app then surfaces here as a SecurityException instead of
        // ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            idle();
            // If idling returns normally, the app never tried to exit, and the test fails.
            fail("the app did not end");
        } catch (SecurityException ended) {
            // closeApplication: the process ends here
        } finally {
            // The previous manager is put back even when the exit or the failure was raised.
            System.setSecurityManager(none);
        }
        assertTrue(activity.isFinishing());
        assertFalse(Store.instance.authManager.isAnyLoggedIn());
        // The server prints this line once the user's push routes are down to zero; serverLog is
        // polled until it appears.
        waitFor("the push route's removal", () -> serverLog.contains("[server] push: user " + clara + " has 0 route(s)"));

        startApp();
        idle();
        assertNotNull(fragment(InitFragment.class));
        // The next start finds no stored login, so the welcome screen shows and the user id stays
        // -1.
        assertEquals(-1, Store.instance.userId);
    }

    // ---- helpers ----

    private SettingsFragment openSettings() {
        activity.findViewById(R.id.tab_profile).performClick();
        idle();
        waitForFragment(UserProfileFragment.class);
        View settings = activity.findViewById(R.id.actionbarImageButton);
        // The settings button is polled until it is visible before it is clicked.
        waitUntil("the settings button", () -> settings.getVisibility() == View.VISIBLE);
        settings.performClick();
        idle();
        return waitForFragment(SettingsFragment.class);
    }

    private static void assertLoaded(Fragment page, int url) {
        WebView web = page.getView().findViewById(R.id.textInfo);
        // The page counts as loaded when the WebView's last URL equals the URL string resource.
        assertEquals(page.getString(url), shadowOf(web).getLastLoadedUrl());
    }

    private View screen() {
        // The activity's content root, so a click helper can search every view on screen.
        return activity.findViewById(android.R.id.content);
    }

    /** Clicks the row of a list picker that shows the text. */
    private static void pick(View picker, String text) {
        RecyclerView list = picker.findViewById(R.id.recyclerview);
        // Only rows currently laid out are children of the RecyclerView, so the wanted row must be
        // on screen; otherwise an AssertionError names the missing text.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Waits, letting the app's clock run on, until the text shows (a snackbar's, say). */
    private void waitForText(int resId) {
        String text = activity.getString(resId);
        // The quotes set the text apart in the message waitFor gives when it stops waiting.
        waitUntil("\"" + text + "\"", () -> shows(activity.getWindow().getDecorView(), text));
    }

    private static boolean shows(View view, String text) {
        // isShown also requires every ancestor to be visible, so hidden copies of the text do not
        // count; the search goes depth first through each ViewGroup.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void waitForTabs() {
        // The tabs count as shown only once a user is set, the chats tab fragment exists and the
        // tab root is visible.
        waitUntil("the tabs", () -> Store.instance.userId != -1 && fragment(ConversationsFragment.class) != null
                && activity.findViewById(R.id.main_root).getVisibility() == View.VISIBLE);
    }

    private static void waitUntil(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each poll moves the main looper's clock 100 ms, so delayed posts such as snackbars
            // get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Reads paths from the server the way the app's screens do. */
    private static JSONObject read(ListPath... paths) {
        // The handler fills this reference and waitFor polls it, so the reference carries the
        // answer between the two.
        AtomicReference<JSONObject> result = new AtomicReference<>();
        SyncStore.Cancellable subscription = Store.instance.server.subscribeWith(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper json) {
                result.set(json.json);
            }

            @Override
            public void onError(Exception e) {
                // A server error is turned into an AssertionError from inside the handler.
                throw new AssertionError(e);
            }
        }, RequestOptions.create(), paths);
        waitFor("the server's answer", () -> result.get() != null);
        // Only the first answer is needed, so the subscription is cancelled right after it
        // arrives.
        subscription.cancel();
        return result.get();
    }
}
