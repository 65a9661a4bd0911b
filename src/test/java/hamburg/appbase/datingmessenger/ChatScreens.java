package hamburg.appbase.datingmessenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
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
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import hamburg.appbase.datingmessenger.fragments.ChatFragment;
import hamburg.appbase.datingmessenger.fragments.ConversationsFragment;
import hamburg.appbase.datingmessenger.fragments.MessageDetailFragment;
import hamburg.appbase.datingmessenger.model.Message;
import hamburg.appbase.datingmessenger.model.Store;

/**
 * Conversations and chat: the chat's screens driven as a user does, the device's content as
 * other apps hold it, and the other side on phones of their own. Details, expiry, taps, premium
 * and share are classes of their own: the app keeps its store in static fields, and what one test leaves running in
 * it would reach into the next.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ChatScreens extends AppTest {
    static final int ANNA = 1;   // the first of the server's demo users
    final List<Phone> partners = new ArrayList<>();

    @Before
    public void allowDevices() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Closes the app's screen (its fragments drop their subscriptions) without the app's delayed
     * disconnect, which would hit the next test's login. Robolectric drops what is queued on the main
     * looper when a test ends, where a running app goes on: the refreshes that the last steps set off
     * (the store's paths under way) finish first, or a path stays "under way" for the next tests.
     */
    @After
    public void finish() {
        for (Phone p : partners) p.goOffline();
        if (controller == null) return;
        List<?> underWay = org.robolectric.util.ReflectionHelpers.getField(Store.instance.server.cache.queue, "runningPaths");
        long[] quietSince = {0};
        waitFor("the app's refreshes", () -> {
            long now = System.currentTimeMillis();
            quietSince[0] = !underWay.isEmpty() ? 0 : quietSince[0] == 0 ? now : quietSince[0];
            return quietSince[0] != 0 && now - quietSince[0] > 500;
        });
        DatingMessengerApplication.instance.disableDisconnect();
        controller.pause().stop().destroy();
    }

    /** A new user's phone, offline again when the test ends. */
    Phone partner(String firstname) throws Exception {
        Phone p = Phone.register(firstname);
        partners.add(p);
        return p;
    }

    /**
     * A new partner has written Anna first and watches their conversation's newest messages; Anna's
     * app is on that chat. Gives what the partner sees.
     */
    Supplier<List<Message>> chatFrom(String name, String greeting, int count) throws Exception {
        Phone p = partner(name);
        int conversation = p.send(ANNA, "text", greeting);
        startAnna();
        Supplier<List<Message>> received = p.messages(conversation, count);
        openChat(name);
        return received;
    }

    // ---- the app's screens --------------------------------------------------------------------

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

    /** Opens the chat of the list's first row. */
    ChatFragment openFirstChat() {
        RecyclerView list = waitForFragment(ConversationsFragment.class).getView().findViewById(R.id.conversation_recyclerview);
        waitFor("a conversation", () -> list.getChildCount() > 0);
        tap(list.getChildAt(0), R.id.username);
        return waitForFragment(ChatFragment.class);
    }

    /** Types the text and touches the send button of a paid user; waits until the server has the message. */
    void sendText(ChatFragment chat, String text) {
        View v = chat.getView();
        buyPremium(v);
        type(v, R.id.messageInput, text);
        press(v.findViewById(R.id.chatSendAndMic), MotionEvent.ACTION_DOWN, 0);
        RecyclerView list = v.findViewById(R.id.messageRecyclerView);
        waitFor("the sent message", () -> messageRow(list, text) != null);
    }

    /** The row that shows the text of a message the server has (not pending), among the newest. */
    View messageRow(RecyclerView list, String text) {
        String pending = activity.getString(R.string.msg_pending);
        for (int i = list.getAdapter().getItemCount() - 1; i >= Math.max(0, list.getAdapter().getItemCount() - 5); i--) {
            list.scrollToPosition(i);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && text.equals(text(holder.itemView, R.id.messageContent)) && !pending.equals(text(holder.itemView, R.id.messageTime))) {
                return holder.itemView;
            }
        }
        return null;
    }

    MessageDetailFragment longPress(ChatFragment chat, String text) {
        assertTrue(messageRow(chat.getView().findViewById(R.id.messageRecyclerView), text).performLongClick());
        MessageDetailFragment detail = waitForFragment(MessageDetailFragment.class);
        waitFor("the message's details", () -> !text(detail.getView(), R.id.sentTime).isEmpty());
        return detail;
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

    static int badge(View row) {
        ViewGroup frame = (ViewGroup) row.findViewById(R.id.conversation_rowFG).getParent();
        return org.robolectric.util.ReflectionHelpers.getField(frame.getChildAt(1), "number");   // the number the badge draws
    }

    static void tap(View row, int id) {
        touch((RecyclerView) row.getParent(), row.findViewById(id), 0);
    }

    static void swipeLeft(View row) {
        touch((RecyclerView) row.getParent(), row, -row.getWidth() / 2f);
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

    // ---- the device, the network and what other apps hold ----------------------------------------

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

    /** A stream as providers give it: short reads, and available() says 0. */
    static InputStream trickle(InputStream in) {
        return new java.io.FilterInputStream(in) {
            @Override
            public int available() {
                return 0;
            }

            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 100));
            }
        };
    }

    /** Another app's share of a file. */
    static Intent stream(String type, File file) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    static File file(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    static File png() throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return file("photo.png", out.toByteArray());
    }

    /** A short video with sound, as a phone's camera app would leave it. */
    static File clip() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine=frequency=440", "-t", "2.5", "-pix_fmt", "yuv420p", file.getPath());
        return file;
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

    /** The downloads' documents provider: it names its items by number and gives their MIME type (pictures here). */
    public static class Downloads extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The microphone: what the recorder was given to record is in its output file when it stops. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static byte[] sound() throws Exception {
            File f = new File(System.getProperty("java.io.tmpdir"), "chat-voice.m4a");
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
}
