package hamburg.appbase.datingmessenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import hamburg.appbase.datingmessenger.fragments.ChatFragment;
import hamburg.appbase.datingmessenger.fragments.ContactSelectFragment;
import hamburg.appbase.datingmessenger.fragments.ConversationsFragment;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Message;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.audio.AudioRecorder;
import hamburg.appbase.lib.auth.AndroidStorage;
import hamburg.appbase.lib.auth.PasswordAuthProvider;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;
import hamburg.appbase.lib.sync.SyncStore;

/**
 * Conversations and chat (issue 11, jobs 1-5): Anna's app; the other side is another user's phone,
 * the app's own sync store logged in as a new account.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ChatScreens extends AppTest {
    static final String PW = "demo1234";
    static final int ANNA = 1;   // the first of the server's demo users
    final List<Partner> partners = new ArrayList<>();

    @Before
    public void allowDevices() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Closes Anna's screen (its fragments drop their subscriptions) without the app's delayed
     * disconnect, which would hit the next test's login. Robolectric drops what is queued on the main
     * looper when a test ends, where a running app goes on: the refreshes that the last steps set off
     * (the store's paths under way) finish first, or a path stays "under way" for the next tests.
     */
    @After
    public void finish() {
        for (Partner p : partners) p.store.disconnect();
        if (controller == null) return;
        List<?> underWay = org.robolectric.util.ReflectionHelpers.getField(Store.instance.server.cache.queue, "readyPaths");
        long[] quietSince = {0};
        waitFor("the app's refreshes", () -> {
            long now = System.currentTimeMillis();
            quietSince[0] = !underWay.isEmpty() ? 0 : quietSince[0] == 0 ? now : quietSince[0];
            return quietSince[0] != 0 && now - quietSince[0] > 500;
        });
        DatingMessengerApplication.instance.disableDisconnect();
        controller.pause().stop().destroy();
    }

    // ---- Anna's screens -------------------------------------------------------------------------

    /** Anna's app on its chats tab, its list loaded (from then on the server's pushes reach it). */
    void startAnna() {
        if (Store.instance.userId == -1) startLoggedIn("anna@example.com", PW);
        else startApp();
        RecyclerView list = waitForFragment(ConversationsFragment.class).getView().findViewById(R.id.conversation_recyclerview);
        waitFor("the conversations", () -> list.getAdapter().getItemCount() > 0);
    }

    /** Opens the chat from its row in the conversation list; gives the message list. */
    RecyclerView openChat(String name) {
        tap(row(name), R.id.username);
        RecyclerView list = waitForFragment(ChatFragment.class).getView().findViewById(R.id.messageRecyclerView);
        waitFor("the messages", () -> list.getChildCount() > 1);
        return list;
    }

    /** Picks a kind in the chat's send dialog (the paper clip). */
    void sendType(int label) {
        fragment(ChatFragment.class).getView().findViewById(R.id.chatSendFile).performClick();
        settle();
        RecyclerView kinds = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < kinds.getChildCount(); i++) {
            if (text(kinds.getChildAt(i), R.id.gender).equals(activity.getString(label))) kinds.getChildAt(i).performClick();
        }
        settle();
    }

    /** The picker the app started answers with the chosen item, as Android hands it back. */
    void answer(Uri item) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(item));
        settle();
    }

    /** The row of a conversation, scrolled into view (the list shows only the rows that fit). */
    View row(String name) {
        RecyclerView list = waitForFragment(ConversationsFragment.class).getView().findViewById(R.id.conversation_recyclerview);
        waitFor("the row of " + name, () -> {
            for (int i = 0; findRow(list, name) == null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));   // the next layout pass
            }
            return findRow(list, name) != null;
        });
        return findRow(list, name);
    }

    static View findRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.username).startsWith(name)) return list.getChildAt(i);
        }
        return null;
    }

    static boolean shown(RecyclerView list, String message) {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.messageContent, R.id.messageTime}) {
                View v = list.getChildAt(i).findViewById(id);
                if (v != null && ((TextView) v).getText().toString().equals(message)) return true;
            }
        }
        return false;
    }

    /** The read/received state icon of the newest message. */
    static ImageView tick(RecyclerView list) {
        return list.getChildAt(list.getChildCount() - 1).findViewById(R.id.messageState);
    }

    String header(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int badge(View row) {
        ViewGroup frame = (ViewGroup) row.findViewById(R.id.conversation_rowFG).getParent();
        return org.robolectric.util.ReflectionHelpers.getField(frame.getChildAt(1), "number");   // the number the badge draws
    }

    // ---- a finger on the screen ---------------------------------------------------------------

    static void tap(View row, int id) {
        float[] at = centre((RecyclerView) row.getParent(), row.findViewById(id));
        touch((RecyclerView) row.getParent(), at[0], at[1], at[0], at[1]);
    }

    static void swipeLeft(View row) {
        float[] at = centre((RecyclerView) row.getParent(), row);
        touch((RecyclerView) row.getParent(), row.getWidth() - 10, at[1], 10, at[1]);
    }

    static float[] centre(RecyclerView list, View view) {
        int[] l = new int[2], v = new int[2];
        list.getLocationInWindow(l);
        view.getLocationInWindow(v);
        return new float[]{v[0] - l[0] + view.getWidth() / 2f, v[1] - l[1] + view.getHeight() / 2f};
    }

    static void touch(RecyclerView list, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
        settle();
    }

    /** A finger on a view, dx pixels left or right of its centre on the screen. */
    static void press(View view, int action, float dx) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f, 0);
        e.setLocation(view.getWidth() / 2f + dx, view.getHeight() / 2f);
        view.dispatchTouchEvent(e);
        settle();
    }

    /** Lets the app's animations and short delays run. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // ---- the device and the network ------------------------------------------------------------

    static String ffmpeg(String... args) throws Exception {
        List<String> command = new ArrayList<>(args[0].equals("-v") ? List.of("ffprobe") : List.of("ffmpeg", "-y"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    static InputStream stream(File file) {
        try {
            return new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The messages once they match. */
    static List<Message> when(Supplier<List<Message>> messages, Predicate<List<Message>> until) {
        waitFor("the partner's messages", () -> until.test(messages.get()));
        return messages.get();
    }

    @SuppressWarnings("unchecked")
    static Object await(org.jdeferred.Promise<?, ?, ?> promise) throws Exception {
        Object[] result = new Object[2];
        ((org.jdeferred.Promise<Object, Object, Object>) promise).done(r -> result[0] = r == null ? JSONObject.NULL : r).fail(e -> result[1] = e == null ? new Exception() : e);
        waitFor("the server's answer", () -> result[0] != null || result[1] != null);
        if (result[1] != null) throw (Exception) result[1];
        return result[0];
    }

    /** The phone's contacts: one contact with its lookup key. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY});
            c.addRow(new Object[]{"Dora Dahl", "dora"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The microphone: what the recorder was given to record is in its output file when it stops. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static byte[] sound() throws Exception {
            File f = new File(System.getProperty("java.io.tmpdir"), "chatjobs-voice.m4a");
            if (!f.exists()) ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-c:a", "aac", f.getPath());
            return Files.readAllBytes(f.toPath());
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), sound());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    Partner partner(String name) throws Exception {
        Partner p = new Partner(name);
        partners.add(p);
        return p;
    }

    /** Another user's phone: the app's own sync store and password login, for a new account. */
    static final class Partner {
        final SyncStore store;
        final PasswordAuthProvider auth;
        final String email;   // new for each phone, also across Robolectric's sandboxes
        final int id;

        Partner(String firstname) throws Exception {
            email = firstname.toLowerCase() + "." + System.nanoTime() + "@example.com";
            AndroidStorage storage = new AndroidStorage(RuntimeEnvironment.getApplication().getSharedPreferences(email, 0));
            store = new SyncStore(AppConfig.SERVER, storage);
            store.connect();
            auth = new PasswordAuthProvider(storage, false);
            auth.setDispatcher(store);
            auth.setStorage(storage);
            await(auth.register(email, PW, null));
            id = (Integer) await(auth.loginWithCredentials(email, PW, null));
            call("updateUserByIdName", new JSONObject().put("firstname", firstname).put("lastname", "Test"));
        }

        Object call(String name, Object argument) throws Exception {
            return await(store.query(new ListPath(name), argument));
        }

        int send(int to, String type, String text) throws Exception {
            return ((JSONObject) call("sendMessage", new JSONObject().put("userId", to).put("type", type).put("text", text))).getInt("conversationId");
        }

        void goOffline() {
            store.disconnect();
        }

        void goOnline() throws Exception {
            store.connect();
            await(auth.loginWithCredentials(email, PW, null));
        }

        /** What the server answers to these paths, kept up to date as it pushes changes. */
        AtomicReference<JsonWrapper> watch(ListPath... paths) {
            AtomicReference<JsonWrapper> latest = new AtomicReference<>();
            store.subscribeWith(new ResultHandler() {
                public void onSuccess(JsonWrapper value) { latest.set(value); }
                public void onError(Exception e) { e.printStackTrace(); }
            }, null, paths);
            waitFor("the partner's read", () -> latest.get() != null);
            return latest;
        }

        /** The newest messages of a conversation, newest first, as the app reads them, kept up to date. */
        Supplier<List<Message>> messages(int conversation, int count) {
            List<Object> indexes = new ArrayList<>();
            for (int i = 0; i < count; i++) indexes.add(i);
            AtomicReference<JsonWrapper> w = watch(
                    new ListPath("conversationsById", conversation, "messages", indexes, ListPath.listOf("_id", "type", "text", "secondText", "userFromId", "readingStatus", "receiveStatus")),
                    new ListPath("conversationsById", conversation, "messages", indexes, "media", "size", "original"),
                    new ListPath("conversationsById", conversation, "messages", indexes, "video", "size", "original"),
                    new ListPath("conversationsById", conversation, "messages", indexes, "audio", "url"),
                    new ListPath("conversationsById", conversation, "messages", indexes, "pdf", ListPath.listOf("url", "filename")));
            return () -> w.get().getIndexedModels(new ArrayList<>(), Message.class, "conversationsById", conversation, "messages");
        }
    }
}
