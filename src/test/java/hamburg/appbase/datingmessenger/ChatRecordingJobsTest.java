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
 * A voice message (issue 11, job 3), in a JVM of its own: it starts with a conversation that the
 * list loads at the start.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRecordingJobsTest extends ChatScreens {

    @Test
    @Config(shadows = Microphone.class)
    public void sendsHeldRecordingAndCancelsSlidOne() throws Exception {
        Partner kai = partner("Kai");
        int conversation = kai.send(ANNA, "text", "Sag was");
        startAnna();
        Supplier<List<Message>> received = kai.messages(conversation, 2);
        View mic = openChat("Kai").getRootView().findViewById(R.id.chatSendAndMic);
        press(mic, MotionEvent.ACTION_DOWN, 0);
        waitFor("two seconds of speech", () -> AudioRecorder.INSTANCE.elapsedSeconds() >= 2);
        press(mic, MotionEvent.ACTION_UP, 0);
        Message audio = when(received, m -> m.get(0).type == 2).get(0);
        assertArrayEquals(Microphone.sound(), download(audio.audioUrl));

        press(mic, MotionEvent.ACTION_DOWN, 0);
        press(mic, MotionEvent.ACTION_MOVE, -200);   // slid far to the left
        press(mic, MotionEvent.ACTION_UP, -200);
        assertFalse(AudioRecorder.INSTANCE.isRecording());
        type(mic.getRootView(), R.id.messageInput, "Doch nicht");
        press(mic, MotionEvent.ACTION_DOWN, 0);
        assertEquals(audio.messageId, when(received, m -> m.get(0).type == 0).get(1).messageId);   // nothing between
    }
}
