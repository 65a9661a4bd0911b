/*
 * Sends four kinds of content into a chat through another app's share: plain text, a PNG, a PDF
 * and an MP4 clip, each as a fresh ACTION_SEND intent to the app. Each share waits for the share
 * screen's conversation list, checks that its first row shows today's date, clicks that row, and
 * then watches the chosen conversation from Ben's phone until its last message has the expected
 * type.
 */
package hamburg.appbase.datingmessenger;

import static org.junit.Assert.*;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import hamburg.appbase.datingmessenger.fragments.ChatFragment;
import hamburg.appbase.datingmessenger.fragments.ReceiveShareFragment;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;

/** A share from another app into a chat. */
public class ChatShareTest extends ChatScreens {
    @Test
    public void shareFromAnotherAppIsSentToTheChosenConversation() throws Exception {
        startLoggedIn("anna@example.com", PW);
        Phone ben = Phone.login("ben@example.com");
        // Text travels in EXTRA_TEXT; the other three kinds go through stream(type, file), which
        // puts a file URI in EXTRA_STREAM.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Schau mal"), ben, "text");
        share(stream("image/png", png()), ben, "image");
        share(stream("application/pdf", file("share.pdf", "%PDF-1.4".getBytes())), ben, "pdf");
        share(stream("video/mp4", clip()), ben, "video");
    }

    /** Another app shares: MainActivity starts with the intent, the user picks Ben's row. */
    private void share(Intent intent, Phone ben, String type) throws Exception {
        startApp(intent);
        RecyclerView rows = waitForFragment(ReceiveShareFragment.class).getView().findViewById(R.id.receive_share_recyclerview);
        waitFor("the conversation list", () -> rows.getChildCount() > 0);
        String today = new SimpleDateFormat("dd.MM.yyyy ").format(new Date());   // Ben, online now, was last online today
        // The first row is taken to be Ben's, and today's date is the only check of that.
        assertTrue(text(rows.getChildAt(0), R.id.user_last_online).startsWith(today));
        rows.getChildAt(0).performClick();
        idle();
        int conversation = waitForFragment(ChatFragment.class).getConversationId();
        // Ben's phone follows the id and type of the conversation's last message, at the
        // conversation id of the chat the click opened.
        AtomicReference<JsonWrapper> last = ben.watch(new ListPath("conversationsById", conversation, "lastMessage", ListPath.listOf("_id", "type")));
        waitFor("Ben to get the " + type, () -> type.equals(last.get().getString("", "conversationsById", conversation, "lastMessage", "type")));
    }
}
