package hamburg.appbase.datingmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import hamburg.appbase.datingmessenger.fragments.ChatFragment;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.datingmessenger.helper.FBMessagingService;
import hamburg.appbase.datingmessenger.helper.MessageReplyService;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.sync.ListPath;

/**
 * The push token, notifications of new messages while the app
 * is in the background, and replies from a notification. The stub server delivers no push; it keeps
 * what it handed to Firebase for each device token (GET /push/token), and the test hands that to
 * the app's messaging service as Firebase would. Other users write from Phones of their own.
 */
public class PushTest extends AppTest {
    /** This device's token as the server knows it; Firebase hands a new one in the token test. */
    private static String deviceToken = FirebaseInstanceId.getInstance().getToken();

    @Test
    public void loginAndANewTokenRegisterTheDeviceForPushes() throws Exception {
        startAnna();
        Phone ben = Phone.login("ben@example.com");
        int conversation = ben.send(Store.instance.userId, "text", "Hallo Anna");
        assertEquals("Hallo Anna", latestPush().getString("body"));

        messagingService().handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"));
        // a later call on the app's socket is answered after its androidAddRoute
        await(Store.instance.server.query(new ListPath("stopTyping"), conversation));
        deviceToken = "token-2";
        ben.send(Store.instance.userId, "text", "Bist du da?");
        assertEquals("Bist du da?", latestPush().getString("body"));
    }

    @Test
    public void aMessageInTheBackgroundShowsItsConversationAndATapOpensIt() throws Exception {
        startAnna();
        int anna = Store.instance.userId;
        Phone ben = Phone.login("ben@example.com"), clara = Phone.login("clara@example.com");
        int withBen = ben.send(anna, "text", "Hallo?");
        deliver(latestPush());
        assertNull("no notification in the foreground", notification(200000 + withBen));
        controller.pause();   // another screen of the app shows, and the first one stops after it
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        controller.stop();
        ben.send(anna, "text", "Noch da?");
        deliver(latestPush());
        assertNull("none while another screen of the app shows", notification(200000 + withBen));
        other.pause();
        controller.restart().resume();
        other.stop().destroy();

        controller.pause().stop();
        ben.send(anna, "text", "Kommst du heute?");
        deliver(latestPush());
        int withClara = clara.send(anna, "text", "Und morgen?");
        deliver(latestPush());
        NotificationCompat.MessagingStyle.Message shown = NotificationCompat.MessagingStyle
                .extractMessagingStyleFromNotification(notification(200000 + withBen)).getMessages().get(0);
        assertEquals("Kommst du heute?", shown.getText().toString());
        assertEquals("Ben Brandt", shown.getPerson().getName().toString());

        tap(notification(200000 + withBen));
        assertEquals(withBen, waitForFragment(ChatFragment.class).getConversationId());
    }

    @Test
    public void otherPushesShowTheirTypeTextAndATapOpensTheirTarget() throws Exception {
        startAnna();
        Phone ben = Phone.login("ben@example.com"), clara = Phone.login("clara@example.com");
        controller.pause().stop();
        ben.send(Store.instance.userId, "ring", "");
        deliver(latestPush());
        assertEquals(activity.getString(R.string.rrring), notification(0).extras.getString(Notification.EXTRA_TEXT));

        // a push about a user rather than a conversation: its body stays, a tap opens the profile
        deliver(new JSONObject().put("title", "Clara Christ").put("body", "Clara hat dein Profil besucht")
                .put("data", new JSONObject().put("user", clara.id).put("type", "visit").toString()));
        assertEquals("Clara hat dein Profil besucht", notification(0).extras.getString(Notification.EXTRA_TEXT));
        tap(notification(0));
        assertEquals(clara.id, waitForFragment(UserProfileFragment.class).getArguments().getInt("userId"));
    }

    @Test
    public void aReplyFromTheNotificationSendsTheTextOrShowsTheError() throws Exception {
        startAnna();
        int anna = Store.instance.userId;
        Phone ben = Phone.login("ben@example.com");
        ben.call("androidAddRoute", new JSONObject().put("token", "bens-phone"));
        controller.pause().stop();
        int conversation = ben.send(anna, "text", "Essen um acht?");
        deliver(latestPush());
        reply(notification(200000 + conversation), "Gern!");
        waitFor("the notification cleared", () -> notification(200000 + conversation) == null);
        JSONArray toBen = pushes("bens-phone");
        assertEquals("Gern!", toBen.getJSONObject(toBen.length() - 1).getString("body"));

        ben.send(anna, "text", "Doch nicht.");
        deliver(latestPush());
        ben.call("blockUser", anna);
        try {
            reply(notification(200000 + conversation), "Warum?");
            waitFor("the error notification", () -> showsError(notification(200000 + conversation)));
        } finally {
            ben.call("unblockUser", anna);
        }

        ben.send(anna, "text", "Hallo?");
        deliver(latestPush());
        Store.instance.logout();   // anna has logged out since
        reply(notification(200000 + conversation), "Ja?");
        waitFor("the error notification", () -> showsError(notification(200000 + conversation)));
    }

    private boolean showsError(Notification notification) {
        return activity.getString(R.string.main_error).equals(notification.extras.getString(Notification.EXTRA_TEXT));
    }

    /** Back to the app, so that the delayed disconnect of a paused app can't reach the next test. */
    @After
    public void backToTheApp() {
        if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            controller.restart().resume();
        }
    }

    /** Anna's app on its tabs; methods of this class share the app's login. */
    private void startAnna() {
        if (Store.instance.userId == -1) {
            startLoggedIn("anna@example.com", PW);
        } else {
            startApp();
        }
    }

    private static FBMessagingService messagingService() {
        return Robolectric.buildService(FBMessagingService.class).create().get();
    }

    /** Hands a push to the app's messaging service as Firebase does: its data as a RemoteMessage. */
    private static void deliver(JSONObject data) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            message.addData(key, data.getString(key));
        }
        messagingService().onMessageReceived(message.build());
        idle();
    }

    private static JSONArray pushes(String token) throws Exception {
        try (InputStream in = new URL(AppConfig.SERVER + "/push/" + token).openStream()) {
            return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private static JSONObject latestPush() throws Exception {
        JSONArray all = pushes(deviceToken);
        return all.getJSONObject(all.length() - 1);
    }

    private static Notification notification(int id) {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** A tap on the notification: Android starts its content intent, and the running activity gets it. */
    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller.newIntent(intent).restart().resume();
        idle();
        return intent;
    }

    /** Typing into the notification's reply field: Android fills the text into the action's intent. */
    private static void reply(Notification notification, String text) throws Exception {
        NotificationCompat.Action action = NotificationCompat.getAction(notification, 0);
        Bundle results = new Bundle();
        results.putCharSequence("key_text_reply", text);
        Intent fillIn = new Intent();
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
        action.getActionIntent().send(RuntimeEnvironment.getApplication(), 0, fillIn);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MessageReplyService.class, started).create().startCommand(0, 1);
    }
}
