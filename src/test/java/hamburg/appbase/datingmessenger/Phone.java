package hamburg.appbase.datingmessenger;

import static hamburg.appbase.datingmessenger.AppTest.PW;
import static hamburg.appbase.datingmessenger.AppTest.await;
import static hamburg.appbase.datingmessenger.AppTest.waitFor;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Message;
import hamburg.appbase.lib.auth.AndroidStorage;
import hamburg.appbase.lib.auth.PasswordAuthProvider;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;
import hamburg.appbase.lib.sync.SyncStore;
import hamburg.appbase.lib.upload.MediaUploader;

/**
 * Another user's phone: a second client of the stub server, built from the app's own sync store,
 * password login and uploader.
 */
final class Phone {
    final SyncStore store;
    final PasswordAuthProvider auth;
    final String email;
    final int id;

    /** The phone of a user who has an account. */
    static Phone login(String email) throws Exception {
        return new Phone(email, null);
    }

    /** The phone of a new user, registered with the first name (a new address for each phone, also across Robolectric's sandboxes). */
    static Phone register(String firstname) throws Exception {
        return new Phone(firstname.toLowerCase() + "." + System.nanoTime() + "@example.com", firstname);
    }

    private Phone(String email, String firstname) throws Exception {
        this.email = email;
        AndroidStorage storage = new AndroidStorage(RuntimeEnvironment.getApplication().getSharedPreferences(email, 0));
        store = new SyncStore(AppConfig.SERVER, storage);
        auth = new PasswordAuthProvider(storage, false);
        auth.setStore(store);
        auth.setStorage(storage);
        store.connect();
        // a call made before the store is ready may stay queued (SyncStore's deferredQueue)
        waitFor("the connection", () -> store.getState() == SyncStore.State.READY);
        if (firstname != null) await(auth.register(email, PW, null));
        id = (Integer) await(auth.loginWithCredentials(email, PW, null));
        if (firstname != null) call("updateUserByIdName", new JSONObject().put("firstname", firstname).put("lastname", "Test"));
    }

    Object call(String name, Object argument) throws Exception {
        return await(store.query(new ListPath(name), argument));
    }

    /** Sends a user a text (or a ring's, a location's); gives the conversation. */
    int send(int to, String type, String text) throws Exception {
        return send(to, type, "text", text);
    }

    /** Sends a user a message with its content under the key (a text, or an upload's ticket); gives the conversation. */
    int send(int to, String type, String key, String value) throws Exception {
        return ((JSONObject) call("sendMessage", new JSONObject().put("userId", to).put("type", type).put(key, value))).getInt("conversationId");
    }

    /** Uploads the file as the app does for the type; gives the upload's ticket. */
    String upload(String type, File file) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaUploader uploader = new MediaUploader(AppConfig.SERVER);
        switch (type) {
            case "image": return await(uploader.uploadImageFile(context, file, store.id, 1000, file.getName()));
            case "pdf": return await(uploader.uploadPdf(context, Uri.fromFile(file), store.id, file.getName()));
            case "audio": return await(uploader.uploadAudio(context, file, store.id, "voice.m4a", 1));
            default: return await(uploader.uploadVideo(context, file, store.id, file.getName(), 1));
        }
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
