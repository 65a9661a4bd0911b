/*
 * Drives Anna's app against the server and against partner phones: the conversation list following
 * the server, opening chats and profiles, deleting a conversation by swipe, paging and settings in
 * the chat, read and received ticks, typing, and sending text, ring, location, contact, picture,
 * PDF and video messages that the partner's phone then reads back. Most tests set up a partner
 * through partner or chatFrom, start Anna's app, open the chat and then wait on what the partner's
 * phone or the app's views show. One test builds adapter rows by hand, and one points the media
 * uploader at an address with no server, putting the real one back in a finally block.
 */
package hamburg.appbase.datingmessenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import hamburg.appbase.datingmessenger.adapters.ContactsAdapter;
import hamburg.appbase.datingmessenger.adapters.ConversationAdapter;
import hamburg.appbase.datingmessenger.adapters.MessageAdapter;
import hamburg.appbase.datingmessenger.fragments.ChatFragment;
import hamburg.appbase.datingmessenger.fragments.ContactSelectFragment;
import hamburg.appbase.datingmessenger.fragments.PictureFragment;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.ContactContainer;
import hamburg.appbase.datingmessenger.model.Conversation;
import hamburg.appbase.datingmessenger.model.Message;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;

/** Conversations and chat; the voice message has a class of its own. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends ChatScreens {

    @Test
    public void conversationListFollowsTheServer() throws Exception {
        startAnna();
        Phone dora = partner("Dora");
        int conversation = dora.send(ANNA, "text", "Hallo Anna");
        dora.send(ANNA, "text", "Bist du da?");
        // Two unread messages from Dora: the row shows the later one and the badge counts both.
        waitFor("the new row", () -> text(row("Dora"), R.id.lastMessageExcerpt).equals("Bist du da?") && badge(row("Dora")) == 2);
        // A typing notice from Dora puts the typing text in place of the row's excerpt.
        dora.call("startTyping", conversation);
        waitFor("typing", () -> text(row("Dora"), R.id.lastMessageExcerpt).equals(activity.getString(R.string.typing_now)));
        dora.send(ANNA, "text", "Ich bin es");
        // After the typing notice the next message is back in the excerpt, and the badge reaches
        // 3, so the unread count went on across the typing.
        waitFor("the next message", () -> text(row("Dora"), R.id.lastMessageExcerpt).equals("Ich bin es") && badge(row("Dora")) == 3);
    }

    @Test
    public void rowOpensChatAndPictureOpensProfile() throws Exception {
        Phone olga = partner("Olga");
        olga.send(ANNA, "text", "Hallo");
        startAnna();
        controller.pause().resume();   // another window briefly had the focus
        tap(row("Olga"), R.id.username);
        // The opened chat carries the partner's id in its arguments under "userId".
        assertEquals(olga.id, waitForFragment(ChatFragment.class).getArguments().getInt("userId"));
        activity.onBackPressed();
        // A tap on the row's picture opens the partner's profile instead of the chat.
        tap(row("Olga"), R.id.profileImage);
        assertEquals(olga.id, waitForFragment(UserProfileFragment.class).getArguments().getInt("userId"));
        View profile = fragment(UserProfileFragment.class).getView();
        waitFor("Olga's profile", () -> text(profile, R.id.displayname).equals("Olga Test"));
        click(profile, R.id.profileImage);   // the placeholder: Olga has no picture
        assertNull(fragment(PictureFragment.class));
    }

    @Test
    public void swipeDeletesTheConversationForAnnaOnly() throws Exception {
        Phone emil = partner("Emil");
        emil.send(ANNA, "text", "Hallo");
        startAnna();
        // Emil's own view of his conversations, watched before the delete so that its content
        // afterwards can be checked.
        AtomicReference<JsonWrapper> emils = emil.watch(new ListPath("usersById", emil.id, "conversations", "lastMessage", "text"));
        View row = row("Emil");
        RecyclerView list = (RecyclerView) row.getParent();
        // The swipe is half the row's width to the left of its centre, after which the row's
        // delete control is tapped.
        swipeLeft(row);
        tap(row, R.id.delete);
        // The confirmation dialog's positive button carries out the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list was taken before the swipe; findRow searches its children as they are now.
        waitFor("the row to go", () -> findRow(list, "Emil") == null);
        assertTrue(emils.get().json.toString().contains("Hallo"));   // still there for Emil
    }

    /**
     * The lists' rows as their adapters build them: a header among the contacts, a conversation
     * without messages in a row that showed another one, a message type without a layout, and the
     * message list's timer, which ends with the list.
     */
    @Test
    public void listRowsOfEveryKindAndTheMessageListsTimer() throws Exception {
        startApp();
        ViewGroup parent = activity.findViewById(android.R.id.content);
        // A ContactContainer with isContact false is bound as a letter header showing its
        // character.
        ContactContainer header = new ContactContainer(null);
        header.isContact = false;
        header.character = "B";
        ContactsAdapter contacts = new ContactsAdapter(List.of(header));
        // createViewHolder and bindViewHolder are called directly, with the activity's content
        // view as parent; no RecyclerView lays these rows out.
        RecyclerView.ViewHolder headerRow = contacts.createViewHolder(parent, contacts.getItemViewType(0));
        contacts.bindViewHolder(headerRow, 0);
        assertEquals("B", text(headerRow.itemView, R.id.character));

        // The last message is from the logged-in user and dated now; conversation turns the single
        // quotes into double quotes before parsing.
        Conversation withBen = conversation("{'_id':1,'type':'single','users':{'0':{'_id':3}},'lastMessage':"
                + "{'_id':9,'type':'text','text':'Hallo','createdAt':" + System.currentTimeMillis() + ",'userFromId':" + Store.instance.userId + "}}");
        // The "single" conversation type is read as 1.
        assertEquals(1, withBen.type);
        ConversationAdapter conversations = new ConversationAdapter(new ArrayList<>(List.of(withBen, conversation("{'_id':2,'users':{'0':{'_id':5}}}"))));
        RecyclerView.ViewHolder row = conversations.createViewHolder(parent, conversations.getItemViewType(0));
        conversations.bindViewHolder(row, 0);
        assertEquals("Hallo", text(row.itemView, R.id.lastMessageExcerpt));
        conversations.bindViewHolder(row, 1);   // recycled for a conversation without messages
        // Both the excerpt and the timestamp must be empty, so the two texts joined give "", and
        // any value left from the first bind fails the check.
        assertEquals("", text(row.itemView, R.id.lastMessageExcerpt) + text(row.itemView, R.id.lastMessageTimestamp));
        // The receive-state icon shown for the first conversation is hidden for the one without
        // messages.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.receiveStateImage).getVisibility());

        Message unknown = new Message();
        unknown.type = 4;   // no layout for it
        // Threads alive before the list exists; any thread named "Timer-" that is not among them
        // started after this point.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        RecyclerView messages = new RecyclerView(activity);
        messages.setLayoutManager(new LinearLayoutManager(activity));
        messages.setAdapter(new MessageAdapter(new ArrayList<>(List.of(unknown))));
        parent.addView(messages);
        // Measured and laid out by hand at 400 × 400 px, so the adapter creates and binds its
        // single row.
        messages.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 400, 400);
        assertEquals(0, messages.getChildAt(0).getHeight());   // an empty row
        // Once the list is off the window, each Timer- thread started since gets up to 5 s to
        // finish, and any still alive fails the test.
        parent.removeView(messages);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (before.contains(thread) || !thread.getName().startsWith("Timer-")) continue;
            thread.join(5000);
            assertFalse("the timer of a list that is gone", thread.isAlive());
        }
    }

    /**
     * Builds a Conversation from JSON written with single quotes, which become double quotes
     * first, so a value can't contain a single quote.
     */
    private static Conversation conversation(String json) throws Exception {
        Conversation conversation = new Conversation();
        conversation.populate(new JsonWrapper(new JSONObject(json.replace('\'', '"'))));
        return conversation;
    }

    @Test
    public void chatLoadsPartnerSettingsPagesAndArrivals() throws Exception {
        Phone finn = partner("Finn");
        // 45 messages from Finn; the newest is checked first, and "Nachricht 1" only after the
        // list has been scrolled to the top.
        for (int i = 1; i <= 45; i++) finn.send(ANNA, "text", "Nachricht " + i);
        startAnna();
        // Settings changed through the server before the chat opens: background #336699, text not
        // bold.
        await(Store.instance.server.query(new ListPath("updateUserSetting"), new JSONObject().put("chatBackgroundColor", "#336699").put("fontOptionBold", false)));
        RecyclerView list = openChat("Finn");
        waitFor("the newest page", () -> shown(list, "Nachricht 45") && header(R.id.actionbarTitle).equals("Finn Test"));
        // ColorDrawable gives the color with full alpha, so #336699 is read back as 0xFF336699.
        assertEquals(0xFF336699, ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor());
        // Bold is switched on while the chat is open, so rows already on screen must follow the
        // new setting.
        await(Store.instance.server.query(new ListPath("updateUserSetting"), new JSONObject().put("fontOptionBold", true)));
        waitFor("the shown rows in bold", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.messageContent);
                // Only the row showing "Nachricht 45" is checked; while it isn't among the
                // children, the wait goes on.
                if (text != null && text.getText().toString().equals("Nachricht 45")) return text.getTypeface().isBold();
            }
            return false;
        });
        // This message arrives while the chat is open and must show up in the same list.
        finn.send(ANNA, "text", "Noch da?");
        waitFor("the arriving message", () -> shown(list, "Noch da?"));
        waitFor("the oldest page", () -> {
            list.scrollToPosition(0);   // the user scrolls up
            // Each try gives the main looper 100 ms, time for an older page to load and be laid
            // out before the next check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shown(list, "Nachricht 1");
        });
    }

    @Test
    public void sendsLongTextInChunksAndRing() throws Exception {
        Supplier<List<Message>> received = chatFrom("Gina", "Hallo", 4);
        View chat = activity.getWindow().getDecorView();
        buyPremium(chat);
        // 130 repeats of the 10-character "abcdefghi " give 1300 characters; with "Ende" the input
        // is 1304.
        String text = new String(new char[130]).replace("\0", "abcdefghi ");
        type(chat, R.id.messageInput, text + "Ende");
        press(chat.findViewById(R.id.chatSendAndMic), MotionEvent.ACTION_DOWN, 0);
        // The ring is picked in the paper clip dialog right after the text is sent.
        sendType(R.string.select_send_ring);
        // The four newest messages, newest first: the ring (type 6) at index 0 and the text's
        // three chunks behind it.
        List<Message> got = when(received, m -> m.size() == 4 && m.get(0).type == 6);
        // Chunks of 600 characters: 0–600 is the oldest at index 3, 600–1200 at index 2, and the
        // last 100 plus "Ende" at index 1.
        assertEquals(text.substring(0, 600), got.get(3).text);
        assertEquals(text.substring(600, 1200), got.get(2).text);
        assertEquals(text.substring(1200) + "Ende", got.get(1).text);
    }

    @Test
    public void sendsLocationAndContact() throws Exception {
        Supplier<List<Message>> received = chatFrom("Hans", "Wo bist du?", 1);
        LocationManager gps = activity.getSystemService(LocationManager.class);
        // With location off, picking location shows the gps_disabled snackbar.
        shadowOf(gps).setLocationEnabled(false);
        sendType(R.string.select_send_location);   // the message, and no request to a provider
        assertEquals(activity.getString(R.string.gps_disabled), header(com.google.android.material.R.id.snackbar_text));
        shadowOf(gps).setLocationEnabled(true);
        // The second pick is made with location and the GPS provider on, and the simulated fix is
        // what gets sent.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sendType(R.string.select_send_location);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.55);
        here.setLongitude(9.99);
        shadowOf(gps).simulateLocation(here);
        // The fix arrives as the text "53.55,9.99" of a type 8 message.
        assertEquals("53.55,9.99", when(received, m -> m.get(0).type == 8).get(0).text);

        String vcard = "BEGIN:VCARD\nVERSION:3.0\nFN:Dora Dahl\nTEL:+49 40 1234567\nEND:VCARD\n";
        // The Contacts provider is registered under the contacts authority; its single row gives
        // the name "Dora Dahl" and the lookup key "dora".
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // The vCard is served at the vCard URI for lookup key "dora", the key the provider's row
        // gives.
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, "dora"), new ByteArrayInputStream(vcard.getBytes()));
        sendType(R.string.select_send_contact);
        // The picker answers with contact id 7; the provider's query takes no account of the URI
        // and always returns Dora's row.
        answer(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
        // A contact message, type 9, holds the name in text and the vCard in secondText.
        Message contact = when(received, m -> m.get(0).type == 9).get(0);
        assertEquals("Dora Dahl", contact.text);
        assertEquals(vcard, contact.secondText);
    }

    @Test
    public void sendsPictureAndPdf() throws Exception {
        Supplier<List<Message>> received = chatFrom("Ida", "Zeig mal", 1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 1200 × 800 picture as a JPEG at quality 90.
        Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg.toByteArray()));
        sendType(R.string.select_send_fotovideo_take);
        answer(picture);
        Message image = when(received, m -> m.get(0).type == 1).get(0);
        // The path of the original size is relative, so the server's address goes in front of it.
        Bitmap got = BitmapFactory.decodeStream(new URL(AppConfig.SERVER + image.picture.getJSONObject("size").getString("original")).openStream());
        assertEquals(1000, got.getWidth());   // narrowed to the code's 1000 px
        // 800 × 1000 / 1200 = 666.67, which gives 666, keeping the picture's aspect.
        assertEquals(666, got.getHeight());

        // a picture from the downloads, whose document URI names no kind: its MIME type does
        Uri download = Uri.parse("content://com.android.providers.downloads.documents/document/13");
        // The Downloads provider answers getType with image/jpeg for any URI under its authority.
        Robolectric.buildContentProvider(Downloads.class).create(download.getAuthority());
        shadowOf(activity.getContentResolver()).registerInputStream(download, new ByteArrayInputStream(jpeg.toByteArray()));
        sendType(R.string.select_send_fotovideo_take);
        answer(download);
        // A message id other than the first picture's shows that a second picture arrived.
        when(received, m -> m.get(0).type == 1 && m.get(0).messageId != image.messageId);

        byte[] pdf = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes();
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/12");
        // trickle gives at most 100 bytes per read and 0 from available(), so the whole PDF only
        // arrives if reading goes on to the end of the stream.
        shadowOf(activity.getContentResolver()).registerInputStream(document, trickle(new ByteArrayInputStream(pdf)));
        sendType(R.string.select_send_document);
        answer(document);
        // The PDF's URL is relative to the server; the downloaded bytes must equal the picked ones
        // exactly.
        assertArrayEquals(pdf, download(AppConfig.SERVER + when(received, m -> m.get(0).type == 5).get(0).pdfUrl));
    }

    /** The upload server can't be reached: each kind of upload ends the chat's loading state. */
    @Test
    public void failedUploadsEndTheLoading() throws Exception {
        chatFrom("Kai", "Schick was", 1);
        ChatFragment chat = fragment(ChatFragment.class);
        File png = png(), clip = clip();
        // The real base URL is kept and put back in the finally block, because Store.instance
        // lives on into later tests.
        String server = ReflectionHelpers.getField(Store.instance.mediaUploader, "baseUrl");
        // An address where the uploader finds no server, so each of the three uploads fails.
        ReflectionHelpers.setField(Store.instance.mediaUploader, "baseUrl", "http://127.0.0.1:1");
        try {
            Uri picture = Uri.parse("content://media/external/images/media/9");
            // A supplier gives a new stream each time the URI is opened, so the picture can be
            // read more than once.
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picture, () -> stream(png));
            sendType(R.string.select_send_fotovideo_take);
            answer(picture);
            // loading is a private field of the fragment, read by reflection; after each failed
            // upload it must go back to false.
            waitFor("the picture's upload to end", () -> !(Boolean) ReflectionHelpers.getField(chat, "loading"));

            Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/15");
            shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("%PDF-1.4\n%%EOF\n".getBytes()));
            sendType(R.string.select_send_document);
            answer(document);
            waitFor("the PDF's upload to end", () -> !(Boolean) ReflectionHelpers.getField(chat, "loading"));

            Uri video = Uri.parse("content://media/external/video/media/10");
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(video, () -> stream(clip));
            sendType(R.string.select_send_fotovideo_take);
            answer(video);
            waitFor("the video's upload to end", () -> !(Boolean) ReflectionHelpers.getField(chat, "loading"));
        } finally {
            ReflectionHelpers.setField(Store.instance.mediaUploader, "baseUrl", server);
        }
    }

    @Test
    public void sendsVideoScaledByFfmpeg() throws Exception {
        Supplier<List<Message>> received = chatFrom("Jan", "Film?", 1);
        File video = File.createTempFile("clip", ".mp4");
        // A 2-second 640 × 360 test pattern at 10 frames per second.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=2:size=640x360:rate=10", "-pix_fmt", "yuv420p", video.getPath());
        Uri clip = Uri.parse("content://media/external/video/media/8");
        // The video reaches the app through trickle's short reads, from a new stream on each open.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(clip, () -> trickle(stream(video)));
        sendType(R.string.select_send_fotovideo_take);
        answer(clip);
        Message sent = when(received, m -> m.get(0).type == 3).get(0);
        File got = File.createTempFile("got", ".mp4");
        // videoUrl is downloaded as it is, without the server's address in front as the picture
        // and PDF URLs get.
        Files.write(got.toPath(), download(sent.videoUrl));
        // The leading "-v" makes ffmpeg() run ffprobe; 640 × 360 comes back as 480 × 270, three
        // quarters of each side with the same 16:9 shape.
        assertEquals("480,270", ffmpeg("-v", "error", "-select_streams", "v", "-show_entries", "stream=width,height", "-of", "csv=p=0", got.getPath()).trim());
        // The video message also carries a picture, which must decode.
        assertNotNull(BitmapFactory.decodeStream(new URL(AppConfig.SERVER + sent.picture.getJSONObject("size").getString("original")).openStream()));
    }

    @Test
    public void firstMessageToAContactCreatesTheConversation() throws Exception {
        startAnna();
        Phone lena = partner("Lena");
        // Lena watches her conversations' last messages before any conversation with Anna exists.
        AtomicReference<JsonWrapper> lenas = lena.watch(new ListPath("usersById", lena.id, "conversations", "lastMessage", ListPath.listOf("_id", "text")));
        // Lena is bookmarked through the server before the action bar button opens the contact
        // selection, where her row is then looked for.
        await(Store.instance.server.query(new ListPath("addBookmark"), lena.id));
        click(activity.getWindow().getDecorView(), R.id.actionbarImageButton);
        RecyclerView contacts = waitForFragment(ContactSelectFragment.class).getView().findViewById(R.id.contact_select_recyclerview);
        waitFor("Lena's row", () -> contacts.getChildCount() > 1);
        for (int i = 0; i < contacts.getChildCount(); i++) {
            if (text(contacts.getChildAt(i), R.id.name).startsWith("Lena")) contacts.getChildAt(i).performClick();
        }
        View chat = waitForFragment(ChatFragment.class).getView();
        buyPremium(chat);
        type(chat, R.id.messageInput, "Hallo Lena");
        press(chat.findViewById(R.id.chatSendAndMic), MotionEvent.ACTION_DOWN, 0);
        waitFor("Lena's new conversation", () -> lenas.get().json.toString().contains("Hallo Lena"));
        // The chat has a conversation id once the first message has created the conversation; -1
        // means it has none.
        int conversation = fragment(ChatFragment.class).getConversationId();
        assertNotEquals(-1, conversation);
        lena.send(ANNA, "text", "Hallo Anna");   // read in the open chat, as in one opened from the list
        when(lena.messages(conversation, 1), m -> m.get(0).text.equals("Hallo Anna") && m.get(0).isReadBy(Store.instance.userId));
    }

    @Test
    public void readAndReceivedTicks() throws Exception {
        Phone mia = partner("Mia");
        int conversation = mia.send(ANNA, "text", "Hallo");
        startAnna();
        Supplier<List<Message>> received = mia.messages(conversation, 1);
        // A live view of the cache updater's subscriptions; a HashSet of them counts the distinct
        // ones.
        Collection<?> watching = Store.instance.server.cache.updater.subscriptions.values();
        // The number while only the conversation list is subscribed, which closing the chat must
        // bring back.
        int listOnly = new HashSet<>(watching).size();
        openChat("Mia");
        activity.onBackPressed();   // a closed chat's subscriptions end with it
        waitFor("the closed chat's subscriptions to end", () -> new HashSet<>(watching).size() == listOnly);
        RecyclerView list = openChat("Mia");
        // opening the chat told the server that Anna read Mia's greeting
        when(received, m -> m.get(0).isReadBy(Store.instance.userId));
        mia.goOffline();
        // With the XX placeholder taken out of the lastOnline text, the header must start with
        // what is left.
        waitFor("Mia offline", () -> header(R.id.actionbarSubTitle).startsWith(activity.getString(R.string.lastOnline).replace("XX", "")));
        buyPremium(list.getRootView());
        type(list.getRootView(), R.id.messageInput, "Hallo Mia");
        press(list.getRootView().findViewById(R.id.chatSendAndMic), MotionEvent.ACTION_DOWN, 0);
        waitFor("the sent message", () -> shown(list, "Hallo Mia") && !shown(list, activity.getString(R.string.msg_pending)));
        // While Mia is offline, the sent message shows no state icon.
        assertEquals(View.GONE, tick(list).getVisibility());
        mia.goOnline();
        // When Mia comes back online, the icon shows the sent drawable, and after her
        // updateReadingStatus call the read one.
        waitFor("received", () -> tick(list).isShown() && shadowOf(tick(list).getDrawable()).getCreatedFromResId() == R.drawable.ic_chat_sent_white);
        mia.call("updateReadingStatus", conversation);
        waitFor("read", () -> shadowOf(tick(list).getDrawable()).getCreatedFromResId() == R.drawable.ic_chat_read_white);
    }

    @Test
    public void typingReachesThePartnerAndHeaderShowsOnline() throws Exception {
        Phone nora = partner("Nora");
        nora.send(ANNA, "text", "Hallo");
        startAnna();
        // Nora's phone follows the ids of the users typing in her conversations.
        AtomicReference<JsonWrapper> typing = nora.watch(new ListPath("usersById", nora.id, "conversations", "currentTypingUserIds"));
        RecyclerView list = openChat("Nora");
        waitFor("online", () -> header(R.id.actionbarSubTitle).equals(activity.getString(R.string.chat_online)));
        assertEquals(activity.getColor(R.color.color_dark_transparent), ((TextView) activity.findViewById(R.id.actionbarSubTitle)).getCurrentTextColor());
        buyPremium(list.getRootView());
        // Three letters typed and not sent.
        type(list.getRootView(), R.id.messageInput, "Hal");
        // Nora's copy first lists Anna's id as typing, then an empty list once the typing has
        // paused.
        waitFor("typing shown to Nora", () -> typing.get().json.toString().contains("[" + Store.instance.userId + "]"));
        waitFor("typing ended after the pause", () -> typing.get().json.toString().contains("[]"));
        nora.goOffline();
        waitFor("last online", () -> header(R.id.actionbarSubTitle).startsWith(activity.getString(R.string.lastOnline).replace("XX", "")));
    }
}
