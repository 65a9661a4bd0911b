/*
 * Sends a message, long-presses it to open its detail screen and works the self-destruct controls
 * there. The checkbox sets an expiry, which the label under the seek bar shows only once the
 * server's answer is read back; a second click clears it back to the label first read. The seek
 * bar is then moved and released, and after going back, the chat list must lose the message once
 * its time is up.
 */
package hamburg.appbase.datingmessenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import hamburg.appbase.datingmessenger.fragments.ChatFragment;
import hamburg.appbase.datingmessenger.fragments.MessageDetailFragment;

/** The self-destruct time of a message. */
public class ChatExpiryTest extends ChatScreens {
    @Test
    public void selfDestructTimeIsSetClearedAndTheMessageExpires() throws Exception {
        startLoggedIn("anna@example.com", PW);
        ChatFragment chat = openFirstChat();
        sendText(chat, "Gleich weg");
        MessageDetailFragment detail = longPress(chat, "Gleich weg");
        View v = detail.getView();
        TextView chosen = v.findViewById(R.id.daysSeekbar).findViewById(R.id.selectedItem);
        // The label with no expiry set, kept to tell a set value from a cleared one.
        String none = chosen.getText().toString();
        waitFor("the detail", () -> v.findViewById(R.id.visibilitySetup).getVisibility() == View.VISIBLE);

        click(v, R.id.visibilityCheckbox);   // one hour, as the server sends it back
        waitFor("the expiry read back", () -> !chosen.getText().toString().equals(none));
        // The one-hour value shows with its count first.
        assertTrue(chosen.getText().toString().startsWith("1 "));
        click(v, R.id.visibilityCheckbox);
        waitFor("the cleared expiry read back", () -> chosen.getText().toString().equals(none));

        SeekBar seconds = v.findViewById(R.id.daysSeekbar).findViewById(R.id.distanceSeekbar);
        seconds.setProgress(2);   // slid to "3 seconds" and let go
        // setProgress alone does not call onStopTrackingTouch, so the release is sent through the
        // listener by hand.
        shadowOf(seconds).getOnSeekBarChangeListener().onStopTrackingTouch(seconds);
        activity.onBackPressed();
        RecyclerView list = waitForFragment(ChatFragment.class).getView().findViewById(R.id.messageRecyclerView);
        // The expiry must play out within the twenty seconds that waitFor allows.
        waitFor("the expired message to leave the chat", () -> !shown(list, "Gleich weg"));
    }
}
