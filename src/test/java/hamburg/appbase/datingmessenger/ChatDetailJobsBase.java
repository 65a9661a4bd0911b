package hamburg.appbase.datingmessenger;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.jdeferred.Promise;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import hamburg.appbase.datingmessenger.fragments.ChatFragment;
import hamburg.appbase.datingmessenger.fragments.ConversationsFragment;
import hamburg.appbase.datingmessenger.fragments.MessageDetailFragment;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.lib.auth.AndroidStorage;
import hamburg.appbase.lib.auth.AuthManager;
import hamburg.appbase.lib.auth.PasswordAuthProvider;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;
import hamburg.appbase.lib.sync.SyncStore;
import hamburg.appbase.lib.upload.MediaUploader;

/**
 * What the chat tests of issue 11's jobs 6-8 share: a user on the other side (a second client of
 * the stub server), the chat's screens driven as a user does, and content as other apps hold it.
 * Each job's test is a class of its own: the app keeps its store in static fields, and what one
 * test leaves running in it would reach into the next.
 */
abstract class ChatDetailJobsBase extends AppTest {
    static final String PW = "demo1234";

    // ---- steps --------------------------------------------------------------------------------

    ChatFragment openFirstChat() {
        RecyclerView list = waitForFragment(ConversationsFragment.class).getView().findViewById(R.id.conversation_recyclerview);
        waitFor("a conversation", () -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        float x = row.getRight() - 20, y = (row.getTop() + row.getBottom()) / 2f;   // a finger's tap
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        return waitForFragment(ChatFragment.class);
    }

    /** Types the text and touches the send button; waits until the server has the message. */
    void sendText(ChatFragment chat, String text) {
        View v = chat.getView();
        buyPremium(v);
        type(v, R.id.messageInput, text);
        long t = SystemClock.uptimeMillis();
        v.findViewById(R.id.chatSendAndMic).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        RecyclerView list = v.findViewById(R.id.messageRecyclerView);
        waitFor("the sent message", () -> row(list, text) != null);
    }

    /** The row that shows the text of a message the server has (not pending), among the newest. */
    View row(RecyclerView list, String text) {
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
        assertTrue(row(chat.getView().findViewById(R.id.messageRecyclerView), text).performLongClick());
        MessageDetailFragment detail = waitForFragment(MessageDetailFragment.class);
        waitFor("the message's details", () -> !text(detail.getView(), R.id.sentTime).isEmpty());
        return detail;
    }

    static boolean shows(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(text(list.getChildAt(i), R.id.messageContent))) return true;
        }
        return false;
    }

    static String text(View root, int id) {
        TextView view = root == null ? null : root.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    // ---- content the other apps hold ------------------------------------------------------------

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
        Process p = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi",
                "-i", "sine=frequency=440", "-t", "2.5", "-pix_fmt", "yuv420p", file.getPath()).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return file;
    }

    // ---- the user on the other side -------------------------------------------------------------

    /** A second client of the stub server, built from the app's own sync and auth classes. */
    static class Partner {
        final SyncStore store;

        Partner(String email) {
            AndroidStorage storage = new AndroidStorage(RuntimeEnvironment.getApplication().getSharedPreferences(email, 0));
            store = new SyncStore(AppConfig.SERVER, storage);
            PasswordAuthProvider auth = new PasswordAuthProvider(storage, false);
            new AuthManager(store, storage, new ArrayList<>(Collections.singletonList(auth)));
            store.connect();
            await(auth.loginWithCredentials(email, PW, new JSONObject()));
        }

        Object call(String operation, Object argument) {
            return await(store.query(new ListPath(operation), argument));
        }

        void send(int to, String type, String key, String value) {
            try {
                call("sendMessage", new JSONObject().put("userId", to).put("type", type).put(key, value));
            } catch (org.json.JSONException e) {
                throw new RuntimeException(e);
            }
        }

        String upload(String type, File file) {
            Context context = RuntimeEnvironment.getApplication();
            MediaUploader uploader = new MediaUploader(AppConfig.SERVER);
            switch (type) {
                case "image": return (String) await(uploader.uploadImageFile(context, file, store.id, 1000, file.getName()));
                case "pdf": return (String) await(uploader.uploadPdf(context, Uri.fromFile(file), store.id, file.getName()));
                case "audio": return (String) await(uploader.uploadAudio(context, file, store.id, "voice.m4a", 1));
                default: return (String) await(uploader.uploadVideo(context, file, store.id, file.getName(), 1));
            }
        }

        /** Watches the path as a screen of the app would; the holder gets each answer of the server. */
        JsonWrapper[] watch(ListPath path) {
            JsonWrapper[] latest = {null};
            store.subscribeDefault(new ResultHandler() {
                @Override
                public void onSuccess(JsonWrapper data) {
                    latest[0] = data;
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            }, path);
            return latest;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static Object await(Promise promise) {
        waitFor("the server's answer", () -> !promise.isPending());
        Object[] result = {null};
        promise.done(r -> result[0] = r).fail(e -> fail("rejected: " + e));
        return result[0];
    }
}
