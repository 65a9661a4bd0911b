/*
 * Ben sends Anna one message of each kind, and each test step taps the newest row in Anna's open
 * chat and checks the outcome: a dialog with the text, the picture or video screen, audio that
 * starts and stops, and a started activity for PDF, location and contact. The rows field and
 * tapNewest work as a pair: rows holds the adapter count at the last tap, so each wait lasts until
 * a newer message with the expected layout has arrived. The media player's info provider gives
 * every source a 3000 ms duration and no preparation delay, so the audio row can play in
 * Robolectric.
 */
package hamburg.appbase.datingmessenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import hamburg.appbase.datingmessenger.fragments.PictureFragment;
import hamburg.appbase.datingmessenger.fragments.VideoFragment;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.audio.AudioPlayer;

/** A tap on each kind of message. */
public class ChatTapTest extends ChatScreens {
    @Test
    public void tapOnEachKindOfMessageDoesWhatTheCodeShows() throws Exception {
        // This permission is granted on top of the ones the base class grants before each test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        startLoggedIn("anna@example.com", PW);
        int anna = Store.instance.userId;
        Phone ben = Phone.login("ben@example.com");
        RecyclerView list = openFirstChat().getView().findViewById(R.id.messageRecyclerView);
        // The count before Ben's first message goes into rows, so the first tapNewest waits for
        // that message and not for an older one.
        waitFor("the messages so far", () -> (rows = list.getAdapter().getItemCount()) > 0);

        ben.send(anna, "text", "text", "Kommst du?");
        tapNewest(list, R.layout.list_item_msg_left);
        // The dialog the tap opened is the latest one; it is dismissed before the next message
        // comes in.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Kommst du?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        ben.send(anna, "image", "ticketIdMedia", ben.upload("image", png()));
        tapNewest(list, R.layout.list_item_msg_media_left);
        waitForFragment(PictureFragment.class);
        // Back closes the picture screen, so the chat list is again on screen for the next tap.
        activity.onBackPressed();

        ben.send(anna, "video", "ticketIdVideo", ben.upload("video", clip()));
        tapNewest(list, R.layout.list_item_msg_video_left);
        waitForFragment(VideoFragment.class);
        activity.onBackPressed();

        // The video clip file is also the upload for the audio message.
        ben.send(anna, "audio", "ticketIdAudio", ben.upload("audio", clip()));
        tapNewest(list, R.layout.list_item_msg_audio_left);
        assertTrue("playing", AudioPlayer.INSTANCE.isActive());
        // A second tap on the same row stops the player; newest is used rather than tapNewest
        // because no new message is expected here.
        newest(list).performClick();
        assertFalse("stopped", AudioPlayer.INSTANCE.isActive());

        File pdf = file("plan.pdf", "%PDF-1.4 Treffpunkt".getBytes());
        ben.send(anna, "pdf", "ticketIdPDF", ben.upload("pdf", pdf));
        tapNewest(list, R.layout.list_item_msg_pdf_left);
        // The PDF tap starts an activity whose data is a content URI; read maps that URI to a
        // cached file, whose bytes must equal Ben's upload.
        Intent view = waitForStarted();
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), read(view.getData()));

        // A location is sent as a text of the form "lat,lng", shown with the media layout, and
        // opened as a geo: URI.
        ben.send(anna, "location", "text", "53.55,9.99");
        tapNewest(list, R.layout.list_item_msg_media_left);
        assertTrue(waitForStarted().getData().toString().startsWith("geo:53.55,9.99"));

        String vcard = "BEGIN:VCARD\nVERSION:3.0\nFN:Dora Dahl\nTEL:+4940123\nEND:VCARD\n";
        // The contact goes out as a raw sendMessage call, with the display name in text and the
        // vCard in secondText.
        JSONObject contact = new JSONObject().put("userId", anna).put("type", "contact").put("text", "Dora Dahl").put("secondText", vcard);
        ben.call("sendMessage", contact);
        tapNewest(list, R.layout.list_item_msg_vcard_left);
        view = waitForStarted();
        assertEquals("text/x-vcard", view.getType());
        assertEquals(vcard, new String(read(view.getData()), "UTF-8"));
    }

    /**
     * The adapter's item count at the last tap; tapNewest waits until the count is higher.
     */
    private int rows = 0;

    /** Taps the newest row once a message has come in since the last tap. */
    private void tapNewest(RecyclerView list, int layout) {
        // Three conditions: a newer item, the expected view type at the last position, and a bound
        // row for it, as newest gives null until that position has a view holder.
        waitFor("the new message", () -> list.getAdapter().getItemCount() > rows
                && list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == layout && newest(list) != null);
        // The count is taken at the moment of the tap, so the next call waits for a message beyond
        // this one.
        rows = list.getAdapter().getItemCount();
        newest(list).performClick();
        idle();
    }

    /**
     * Scrolls to the last adapter position and gives its item view, or null while that position
     * has no view holder yet.
     */
    private View newest(RecyclerView list) {
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(last);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Each poll takes the next intent from the shadow activity's queue of started activities, so
     * the one given back is the first started since the previous poll.
     */
    private Intent waitForStarted() {
        Intent[] started = {null};
        waitFor("an app to open the content", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The bytes behind a content URI the app's file provider handed out (from its cache directory). */
    private byte[] read(Uri uri) throws Exception {
        // Only the URI's last path segment is passed on, as the name of the cached file; the rest
        // of the URI is not used.
        return Files.readAllBytes(activity.cacheFile(uri.getLastPathSegment()).toPath());
    }
}
