/*
 * Logs Anna in through the app's screens, sends a text in her first chat and has Ben, logged in
 * alongside, report the conversation read through a server call before the text is long-pressed to
 * open its detail screen. The test then checks that the detail shows a read time and a sent time,
 * that tapping the message opens a dialog with its full text, that the copy button puts that text
 * on the clipboard, and that confirming the delete returns to the chat without the message.
 */
package hamburg.appbase.datingmessenger;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import hamburg.appbase.datingmessenger.fragments.ChatFragment;
import hamburg.appbase.datingmessenger.fragments.MessageDetailFragment;

/** A long press opens the message's details. */
public class ChatDetailTest extends ChatScreens {
    @Test
    public void longPressShowsTimesCopiesTextAndDeletes() throws Exception {
        startLoggedIn("anna@example.com", PW);
        Phone ben = Phone.login("ben@example.com");
        ChatFragment chat = openFirstChat();
        sendText(chat, "Wir sehen uns um acht");
        // Ben marks the conversation by its id before the detail opens, so the read time can come
        // from the server's answer.
        ben.call("updateReadingStatus", chat.getConversationId());
        MessageDetailFragment detail = longPress(chat, "Wir sehen uns um acht");
        View v = detail.getView();
        String unread = activity.getString(R.string.unread);
        // The read time must be neither "" (text gives that for a view without content yet) nor
        // the unread label.
        waitFor("the read time", () -> !text(v, R.id.readTime).isEmpty() && !text(v, R.id.readTime).equals(unread));
        assertFalse(text(v, R.id.sentTime).isEmpty());

        click(v, R.id.msg_own);
        assertEquals("Wir sehen uns um acht", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        click(v, R.id.copyText);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Wir sehen uns um acht", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(v, R.id.deleteNow);
        // The delete click opens a confirmation dialog, and its positive button is what deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitForFragment(ChatFragment.class);
        // The list is taken from the chat fragment opened at the start of the test.
        RecyclerView list = chat.getView().findViewById(R.id.messageRecyclerView);
        waitFor("the message to leave the chat", () -> !shown(list, "Wir sehen uns um acht"));
    }
}
