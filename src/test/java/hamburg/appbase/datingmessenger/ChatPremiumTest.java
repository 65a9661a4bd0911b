/*
 * Clara logs in while Ben, through Phone, sends her a text, so her first chat opens with its input
 * disabled behind the pay frame, and the test walks through a failed and then a successful
 * purchase.
 */
package hamburg.appbase.datingmessenger;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import hamburg.appbase.datingmessenger.model.Store;

/** The premium gate on the chat input and its purchase. */
public class ChatPremiumTest extends ChatScreens {
    @Test
    public void chatInputStaysLockedUntilThePremiumIsBought() throws Exception {
        startLoggedIn("clara@example.com", PW);
        Phone.login("ben@example.com").send(Store.instance.userId, "text", "Hallo Clara!");
        View chat = openFirstChat().getView();
        TextView pay = chat.findViewById(R.id.pay_button);
        waitFor("the store's price on the pay button", () -> pay.getText().toString().equals("3,99 \u20ac"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.dialog_frame).getVisibility());
        assertFalse(chat.findViewById(R.id.messageInput).isEnabled());

        // No purchase is set for the test yet, so the input stays disabled after this click.
        clickAnimated(pay);   // the store answers unpaid
        assertFalse(chat.findViewById(R.id.messageInput).isEnabled());

        // Sets the purchase, clicks pay again and waits for the input to open.
        buyPremium(chat);
    }
}
