/*
 * Runs one chat screen: it pages a conversation's messages in from the sync store, shows them in a
 * RecyclerView with day separators, and sends text, media, location, contact, ring and audio
 * messages. Outgoing messages appear at once as pending entries, kept in a static per-conversation
 * list until a fetched page contains them. The messages list is the working copy;
 * updateMessageList diffs it into adapterItems, which the adapter reads. Sending calls
 * loadMessages first when the window is away from index 0, and a first send with no conversation
 * id takes the id from the reply and reruns loadData. Billing details arrive on a background
 * thread and enable the input only for premium users.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.adapters.MessageAdapter;
import hamburg.appbase.datingmessenger.animations.RevealAnimationUtils;
import hamburg.appbase.datingmessenger.billing.BillingManager;
import hamburg.appbase.datingmessenger.dialog.SendTypeDialog;
import hamburg.appbase.datingmessenger.helper.LocationHelper;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Conversation;
import hamburg.appbase.datingmessenger.model.Message;
import hamburg.appbase.datingmessenger.model.Setting;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.lib.androidutilities.CustomFontEditText;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.CustomIconButton;
import hamburg.appbase.lib.androidutilities.DateTimeUtils;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.LoadingStateListener;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.audio.AudioRecorder;
import hamburg.appbase.lib.audio.SoundPlayer;
import hamburg.appbase.lib.picturetools.PictureView;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;
import hamburg.appbase.lib.sync.SyncStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

/**
 * Reacts to taps on the send, image and pay buttons and to touches on the send/mic button, and
 * follows keyboard visibility so the list can stay pinned to the bottom.
 */
public class ChatFragment extends MediaPickerFragment implements View.OnClickListener, View.OnTouchListener, VisibilityListener, LoadingStateListener {
	/**
	 * Shows the price text; tapping it starts a purchase when billing details are known.
	 */
	private CustomFontTextView payButton;
	/**
	 * Overlay shown while the user is not premium; updateInputState toggles it together with the
	 * input's enabled state.
	 */
	private LinearLayout dialogFrame;
	/**
	 * Taken from MainActivity in checkBillingSku; stays null until that runs, and the pay button
	 * does nothing while it is null.
	 */
	private BillingManager billingManager;
	
	/**
	 * Tags every log entry with this fragment's name.
	 */
	private static void log(Object... args) {
		AppConfig.logEvent("ChatFragment", args);
	}
	
	/**
	 * Static, so it is shared by every ChatFragment instance and kept after a fragment is
	 * destroyed, keyed by conversation id. loadData creates the entry for a conversation, and
	 * messages are removed once the server returns them or when sending is blocked.
	 */
	private static SparseArray<List<Message>> pendingMessagesByConversation = new SparseArray<>();
	
	/**
	 * Returns the first visible real message and its top pixel offset, so a reload can restore the
	 * same scroll position; returns (null, -1) when the list is missing, empty or has no visible
	 * item.
	 */
	private Pair<Message, Integer> findFirstVisibleMessage(List<Message> currentMessages) {
		Message firstMsg = null;
		int firstOffset = -1;
		if (messageList != null && !currentMessages.isEmpty()) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) messageList.getLayoutManager();
			int pos = layoutManager.findFirstVisibleItemPosition();
			if (pos != -1) {
				// Entries of type 7 are skipped; getChildAt takes an index among the attached
				// children, which start at the first visible position, so the same offset picks
				// the view of the chosen message.
				int dateOffset = 0;
				while (currentMessages.get(pos + dateOffset).type == 7) ++dateOffset;
				firstMsg = currentMessages.get(pos + dateOffset);
				View child = layoutManager.getChildAt(dateOffset);
				firstOffset = child != null ? child.getTop() : -1;
			}
		}
		return new Pair<>(firstMsg, firstOffset);
	}
	
	/**
	 * Builds a local message from the request data so it shows before the server answers. The id
	 * passed by sendMessageWithTicket is -1, and its success callback later sets the real id.
	 */
	private Message addPendingMessage(int msgId, JSONObject msgData) {
		log("addPendingMessage", msgId);
		Message msg = new Message();
		msg.messageId = msgId;
		msg.createdAt = DateTimeUtils.currentTimeMillis();
		msg.userFromId = Store.instance.userId;
		msg.updateFromJson(msgData);
		msg.pending = true;
		// For a brand-new conversation (id -1) there is no pending bucket yet, so the message
		// lives only in the displayed list.
		if (conversationId != -1) pendingMessagesByConversation.get(conversationId).add(msg);
		messages.add(msg);
		// Runs before the list refresh, so the new row has its sender already linked.
		linkMessagesToUsers();
		updateMessageList();
		scrollToBottom();
		return msg;
	}
	
	/**
	 * Opens a chat without a share type, so handleShareIntent does nothing.
	 */
	public static ChatFragment newInstance(int userId, int conversationId) {
		return newInstance(userId, conversationId, null);
	}
	
	/**
	 * Arguments are read back in onCreate; a conversationId of -1 means no conversation exists yet
	 * and the first send creates one.
	 */
	public static ChatFragment newInstance(int userId, int conversationId, String shareType) {
		Bundle args = new Bundle();
		args.putInt("conversationId", conversationId);
		args.putInt("userId", userId);
		args.putString("type", shareType);
		log("args", conversationId, userId, shareType);
		ChatFragment fragment = new ChatFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	private RecyclerView messageList;
	/**
	 * messages is edited freely; adapterItems is the adapter's own list and only changes inside
	 * updateMessageList, which keeps the diff base correct.
	 */
	private final ArrayList<Message> messages = new ArrayList<>(), adapterItems = new ArrayList<>();
	private final MessageAdapter messageAdapter = new MessageAdapter(adapterItems);
	private String todayLabel = "", yesterdayLabel = "";
	/**
	 * autoScroll starts true so the scroll listener ignores scrolls until the first page arrives,
	 * and loadMessages' success callback then sets it false.
	 */
	private boolean autoScroll = true, messagesLoaded = false;
	/**
	 * Both ids are -1 when absent; the partner id is sent as userId with every message.
	 */
	private int conversationId = -1, partnerUserId = -1;
	/**
	 * Inclusive window of message indices to fetch; (0, 19) is the first 20 indices, and sending
	 * returns to this window when it is elsewhere.
	 */
	private Pair<Integer,Integer> pageRange = new Pair<>(0, 19);
	private PictureView backgroundView;
	private Setting userSettings;
	
	/**
	 * Expands the inclusive window, e.g. (20, 59) gives the 40 indices 20 through 59.
	 */
	private List<Integer> getMessageIdsInRange(Pair<Integer, Integer> range) {
		return rangeList(range.first, range.second);
	}
	
	/**
	 * Refreshes header, partner ids, adapter and background; it does nothing until both a view and
	 * the conversation exist, which lets callbacks that arrive before onCreateView call it with
	 * null.
	 */
	private void updateView(View view) {
		view = view == null ? this.getView() : view;
		if (view != null && conversation != null) {
			updateHeader();
			// Rebuilds the reader ids from the conversation's other users on every call, so users
			// who left are dropped.
			partnerIds.clear();
			for (User user : conversation.getOtherUsers()) {
				log("partner", conversationId);
				partnerIds.add(user.userId);
			}
			// A change to readers, conversation id or chat settings can touch every row, so the
			// whole adapter is redrawn; otherwise only the diff is dispatched.
			if (messageAdapter.setReaderIds(partnerIds) || messageAdapter.setConversationId(conversationId) || messageAdapter.setChatInfo(userSettings)) {
				log("updateView", "update complete adapter");
				messageAdapter.notifyDataSetChanged();
			} else {
				// update only diffresult to adapter
				log("updateView", "update diffresult to adapter");
				updateMessageList();
			}
			// The image takes priority over the colour; when both are null the background keeps
			// what it showed before.
			if (userSettings.chatBackgroundImage != null) {
				backgroundView.loadFromJson(userSettings.chatBackgroundImage);
			} else if (userSettings.chatBackgroundColor != null) {
				if (userSettings.isDefaultBackground()) backgroundView.loadResource(R.mipmap.chat_default_background);
				else {
					backgroundView.clear();
					backgroundView.setBackgroundColor(userSettings.chatBackgroundInt);
				}
			}
		}
	}
	
	/**
	 * Chooses the sound for a new message: type 6 once messages are loaded uses the ring sound at
	 * normal pitch, own messages play the outgoing sound at 0.8 pitch, and others the incoming
	 * sound at pitch 1.
	 */
	private void playMessageSound(Message message) {
		float pitch = 1;
		int sound;
		if (message.type == 6 && messagesLoaded) {
			pitch = 1;
			sound = message.isFromCurrentUser() ? R.raw.msg_ring : R.raw.msg_ring;
		} else if (message.isFromCurrentUser()) {
			pitch = 0.8f;
			sound = R.raw.msg_out_sound;
		} else {
			sound = R.raw.msg_in_sound;
		}
		SoundPlayer.INSTANCE.play(sound, pitch, pitch);
	}
	
	/**
	 * Searches the current list by message id and scrolls the first match to the saved pixel
	 * offset; nothing happens when the message is null or no longer present.
	 */
	private void scrollToMessage(Message message, int messageOffset) {
		if (message == null) return;
		if (messageList == null || messages.isEmpty()) return;
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).messageId == message.messageId) {
				log("scrollToMessage", message.messageId, i, messageOffset);
				((LinearLayoutManager) messageList.getLayoutManager()).scrollToPositionWithOffset(i, messageOffset);
				break;
			}
		}
	}
	
	/**
	 * Trims the text and sends it in chunks of at most 600 characters, in order; e.g. 1300
	 * characters become messages of 600, 600 and 100. Blank text sends nothing.
	 */
	private void sendText(String text) {
		text = text.trim();
		if (text.isEmpty()) return;
		while (text.length() > 600) {
			sendMessage("text", text.substring(0, 600), "text");
			text = text.substring(600);
		}
		sendMessage("text", text, "text");
	}
	
	private void sendMessage(String type, String content, String messageType) {
		sendMessageWithTicket(type, content, messageType, null);
	}
	
	/**
	 * Builds the request JSON, shows it at once as a pending message, then sends it. For contacts,
	 * type and content carry the two text fields; for ring, a fixed text replaces them; otherwise
	 * content is stored under the key named by type, and nothing is stored when type is null.
	 */
	private void sendMessageWithTicket(String type, String content, String messageType, String ticket) {
		JSONObject data = new JSONObject();
		try {
			if (conversationId != -1) data.put("conversationId", conversationId);
			data.put("type", messageType);
			data.put("userId", partnerUserId);
			if (ticket != null) data.put("ticketIdMedia", ticket);
			if (messageType.equals("contact")) {
				data.put("text", type);
				data.put("secondText", content);
			} else if (messageType.equals("ring")) {
				data.put("text", "Rrrrriiinggg");
			} else if (type != null) data.put(type, content);

			// Return to the newest page before the own message is added
			if (pageRange.first != 0) {
				pageRange = new Pair<>(0, 19);
				loadMessages();
			}
			// Added after the optional reload so the pending row joins the list being shown and
			// the view scrolls to it.
			final Message pendingMessage = addPendingMessage(-1, data);
			// Clearing this ends a running typing thread at its next check, and that thread then
			// sends no stopTyping request.
			typingActive = false;
			Store.instance.server.query(
					new ListPath("sendMessage"),
					data
			).then(
					new DoneCallback<Object>() {
						@Override
						public void onDone(Object obj) {
							JSONObject result = (JSONObject) obj;
							// The first message of a new chat gets its conversation id from the
							// reply, and loadData then creates the pending bucket and subscribes
							// to that conversation.
							if (conversationId == -1) {
								conversationId = result.optInt("conversationId", -1);
								loadData();
							}
							// Updates the pending object in place, so the same instance in the
							// pending bucket and in the list carries the server id, or -1 if the
							// reply has none.
							int msgId = result.optInt("messageId", -1);
							pendingMessage.messageId = msgId;
						}
					}
			).fail(
					new FailCallback<Exception>() {
						@Override
						public void onFail(Exception error) {
							// An error whose message contains "block" removes the pending row and
							// shows a notice; any other failure goes to the activity's error
							// handler and the row stays.
							if (error.getMessage() != null && error.getMessage().contains("block")) {
								log("failed", conversationId);
								if (conversationId != -1) {
									pendingMessagesByConversation.get(conversationId).remove(pendingMessage);
									messages.remove(pendingMessage);
								}
								updateMessageList();
								((MainActivity) getActivity()).showShortSnackbar(getString(R.string.block_no_msg_allowed));
							} else {
								error.printStackTrace();
								((MainActivity) getActivity()).handleError(R.string.main_error, error);
							}
						}
					}
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both ends are inclusive; when start is greater than end the list is empty.
	 */
	private List<Integer> rangeList(int start, int end) {
		List<Integer> result = new ArrayList<>();
		while (start <= end) result.add(start++);
		return result;
	}
	
	public int getConversationId() {
		return conversationId;
	}
	
	private CustomIconButton sendFileButton, sendAudioButton, sendImageButton;
	private ConstraintLayout audioLayout;
	private CustomFontEditText messageInput;
	private boolean typingActive = false;
	
	@Override
	public void onShow() {
		updateHeader();
	}
	
	@Override
	public void onHide() {
	
	}
	
	private FloatingActionButton sendMicButton;
	private CustomFontTextView audioInfoText;
	private CustomFontTextView audioTimeText;
	
	/**
	 * Non-premium users get a disabled input, the overlay and the current price; premium users get
	 * the input back and the overlay hidden.
	 */
	private void updateInputState() {
		if (!premium) {
			messageInput.setEnabled(false);
			dialogFrame.setVisibility(View.VISIBLE);
			payButton.setText(skuPrice);
		} else {
			dialogFrame.setVisibility(View.GONE);
			messageInput.setEnabled(true);
		}
	}
	
	/**
	 * Forwards content shared into the app: images and videos use request code 47, PDFs 46, and
	 * text is sent directly. Nothing happens without a share type or without a shared intent in
	 * the activity.
	 */
	private void handleShareIntent() {
		if (shareType != null) {
			MainActivity mainActivity = (MainActivity) getActivity();
			Intent intent = mainActivity.getSharedIntent();
			if (intent == null) return;
			// Checked in this order with contains, so a type string matching several words takes
			// the first branch.
			if (shareType.contains("image")) {
				dispatchIntent(47, intent);
			} else if (shareType.contains("video")) {
				processVideo(47, intent);
			} else if (shareType.contains("pdf")) {
				uploadPdfFromIntent(46, intent);
			} else if (shareType.contains("text")) {
				sendText(intent.getStringExtra(Intent.EXTRA_TEXT));
			}
			mainActivity.updateBackButton();
		}
	}
	
	private Conversation conversation = null;
	/**
	 * Ids of users currently typing, replaced as a whole on each update.
	 */
	private List<Integer> typingUserIds = new ArrayList<>();
	
	/**
	 * Loads conversation details, the current user's chat settings and premium flag in one
	 * request, and the typing users in a second one; each result redraws the view or header.
	 */
	private void loadConversation() {
		loadPaths(
				new ResultHandler() {
					@Override
					public void onSuccess(JsonWrapper response) {
						conversation = response.getModel(Conversation.class, "conversationsById", conversationId);
						userSettings = response.getModel(Setting.class, "usersById", Store.instance.userId, "setting");
						premium = response.getBoolean(false, "usersById", Store.instance.userId, "isPremium");
						linkMessagesToUsers();
						updateView(null);
					}
					
					@Override
					public void onError(Exception error) {
						error.printStackTrace();
						((MainActivity) getActivity()).handleError(R.string.main_error, error);
					}
				},
				new ListPath(
						"conversationsById",
						conversationId,
						ListPath.listOf("_id", "type")
				),
				// Picture of conversation
				new ListPath(
						"conversationsById",
						conversationId,
						"picture",
						"size",
						ListPath.listOf("small", "tiny", "middle")
				),
				new ListPath(
						"conversationsById",
						conversationId,
						"users",
						ListPath.listOf("_id", "firstname", "lastname", "online", "lastOnlineAt", "status", "online")
				),
				new ListPath(
						"conversationsById",
						conversationId,
						"users",
						"gender",
						ListPath.listOf("_id", "name")
				),
				new ListPath(
						"conversationsById",
						conversationId,
						"users",
						"profileImage",
						"size",
						ListPath.listOf("small", "tiny", "middle")
				),
				new ListPath(
						"usersById",
						Store.instance.userId,
						"setting",
						ListPath.listOf(
								"chatBackgroundColor",
								"textCircleInColor",
								"textCircleOutColor",
								"fontOptionItalic",
								"fontOptionBold",
								"textFontOutColor",
								"textFontInColor",
								"soundSignals",
								"readConfirmation",
								"onlineStatusVisible",
								"notifications",
								"silenceNotifications"
						)
				),
				new ListPath(
						"usersById",
						Store.instance.userId,
						"setting",
						"chatBackgroundImage",
						"size",
						ListPath.listOf("large", "original", "middle")
				),
				new ListPath(
						"usersById",
						Store.instance.userId,
						ListPath.listOf("isPremium")
				)
		);
		// Kept separate from the first request, so typing updates only redraw the header instead
		// of the whole view.
		loadPaths(
				new ResultHandler() {
					@Override
					public void onSuccess(JsonWrapper response) {
						// Cleared first so a missing list in the response leaves nobody shown as
						// typing.
						typingUserIds.clear();
						List<Integer> ids = response.getIntList("conversationsById", conversationId, "currentTypingUserIds");
						if (ids != null) typingUserIds.addAll(ids);
						updateHeader();
					}
					
					@Override
					public void onError(Exception error) {
						error.printStackTrace();
						((MainActivity) getActivity()).handleError(R.string.main_error, error);
					}
				},
				new ListPath("conversationsById", conversationId, "currentTypingUserIds")
		);
	}
	
	/**
	 * Starts at creation time, so only messages created after the chat opened can play a sound,
	 * and each sound moves it forward so the same message never plays twice.
	 */
	private long lastReadTime = DateTimeUtils.currentTimeMillis();
	private long lastTypingTime;
	/**
	 * True when the last page returned fewer messages than requested; while true, scrolling to the
	 * top loads no older page.
	 */
	private boolean historyExhausted = true;
	private int firstVisiblePosition = 0;
	/**
	 * Handle of the current message subscription, cancelled before a new page is requested and in
	 * onDestroy.
	 */
	private SyncStore.Cancellable pendingLoad = null;
	private Timer pruneTimer;
	/**
	 * Users other than the current one, passed to the adapter as readers.
	 */
	private ArrayList<Integer> partnerIds = new ArrayList<>();
	
	/**
	 * Fetches the messages for the current index window, drops unavailable ones, sorts them,
	 * appends pending messages, inserts date rows and restores the scroll position.
	 */
	private void loadMessages() {
		log("getData", conversationId, pageRange);
		// Cancelling the previous subscription keeps an older window's results from replacing the
		// newer one.
		if (pendingLoad != null) pendingLoad.cancel();
		
		setLoading(true);
		List<Integer> messageIds = getMessageIdsInRange(pageRange);
		
		pendingLoad = subscribeNow(
				new ResultHandler() {
					@Override
					public void onSuccess(JsonWrapper response) {
						ArrayList<Message> fetchedMessages = new ArrayList<>();
						List<Message> responseMessages = response.getIndexedModels(new ArrayList<>(), Message.class, "conversationsById", conversationId, "messages");
						// E.g. asking for indices 0 to 19 and getting 12 messages means no older
						// history is left.
						historyExhausted = responseMessages.size() != messageIds.size();
						for (Message message : responseMessages) if (message.isAvailable()) {
							fetchedMessages.add(message);
						}
						Collections.sort(fetchedMessages);
						log("getData", "messages", responseMessages.size(), "available", fetchedMessages.size());
						// Remove pending messages from list if they are already known from server
						Iterator<Message> iterator = pendingMessagesByConversation.get(conversationId).iterator();
						// Matching uses the list's contains, so Message equality decides which
						// pending messages the server already returned.
						while (iterator.hasNext()) if (fetchedMessages.contains(iterator.next())) {
							iterator.remove();
						}
						log("getData", "add pending messages", pendingMessagesByConversation.get(conversationId).size());
						fetchedMessages.addAll(pendingMessagesByConversation.get(conversationId));
						
						// Builds the display list: one date row before the first message of each
						// calendar day, with a timestamp one millisecond before that message and
						// an upper-cased formatted date as label.
						ArrayList<Message> messagesWithDates = new ArrayList<>();
						long lastCreatedAt = -1;
						for (Message msg : fetchedMessages) {
							if (lastCreatedAt == -1 || !DateTimeUtils.isSameDay(msg.createdAt, lastCreatedAt)) {
								lastCreatedAt = msg.createdAt;
								messagesWithDates.add(Message.createDaySeparator(lastCreatedAt - 1, DateTimeUtils.formatMillis(lastCreatedAt, DatingMessengerApplication.instance.messageDateFormat).toUpperCase()));
							}
							messagesWithDates.add(msg);
						}
						// Read from the old list before it is replaced, so the view can return to
						// the same message afterwards.
						Pair<Message, Integer> firstVisibleMessage = findFirstVisibleMessage(messages);
						// Only a first non-empty load after an empty list counts as initial and
						// jumps to the newest message.
						boolean initialLoad = messagesWithDates.size() > 0 && messages.size() == 0;
						messages.clear();
						messages.addAll(messagesWithDates);
						linkMessagesToUsers();
						updateMessageList();
						// On initial load jump to last message, in case of paging we keep position when messages are prepended
						if (initialLoad) scrollToBottom();
						else if (!isAtBottom()) scrollToMessage(firstVisibleMessage.first, firstVisibleMessage.second);
						
						// From now on a type-6 message uses the ring sound.
						messagesLoaded = true;
						// Lets the scroll listener request the next page again.
						autoScroll = false;
						setLoading(false);
					}
					
					@Override
					public void onError(Exception error) {
						setLoading(false);
						error.printStackTrace();
						((MainActivity) getActivity()).handleError(R.string.main_error, error);
					}
				},
				new ListPath(
						"conversationsById",
						conversationId,
						"messages",
						messageIds,
						ListPath.listOf(
								"_id",
								"createdAt",
								"text",
								"secondText",
								"type",
								"userFromId",
								"readingStatus",
								"receiveStatus",
								"availableUntil"
						)
				),
				new ListPath(
						"conversationsById",
						conversationId,
						"messages",
						messageIds,
						"media",
						"size",
						ListPath.listOf("small", "middle", "large")
				),
				new ListPath(
						"conversationsById",
						conversationId,
						"messages",
						messageIds,
						"media",
						"_id"
				),
				new ListPath(
						"conversationsById",
						conversationId,
						"messages",
						messageIds,
						"video",
						"size",
						"original"
				),
				new ListPath(
						"conversationsById",
						conversationId,
						"messages",
						messageIds,
						"audio",
						ListPath.listOf("url", "duration")
				),
				new ListPath(
						"conversationsById",
						conversationId,
						"messages",
						messageIds,
						"pdf",
						ListPath.listOf("url", "filesize", "filename")
				),
				new ListPath(
						"conversationsById",
						conversationId,
						"messages",
						messageIds,
						"pdf",
						"thumbnail",
						"size",
						ListPath.listOf("middle", "small", "large")
				)
		);
	}
	
	/**
	 * Computes the diff from the adapter's old list to messages, then copies messages into
	 * adapterItems before dispatching, so the adapter sees the new list when it gets the updates.
	 */
	private void updateMessageList() {
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MessageAdapter.MessageDiffCallback(adapterItems, messages));
		adapterItems.clear();
		adapterItems.addAll(messages);
		diffResult.dispatchUpdatesTo(messageAdapter);
		// if the message list is empty, notify adapter to force update
		if (messages.size() == 0) {
			messageAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs after a 50 ms delay and reads the list size at that moment, so rows added just before
	 * are included.
	 */
	private void scrollToBottom() {
		log("scrollToBottom");
		if (messageList != null){
			messageList.postDelayed(new Runnable() {
				@Override
				public void run() {
					messageList.scrollToPosition(messages.size() - 1);
				}
			}, 50);
		}
	}
	
	/**
	 * Any window other than the newest page counts as not at the bottom; otherwise the last
	 * visible row must be the last message. With no list it counts as at the bottom.
	 */
	private boolean isAtBottom() {
		
		if (messageList == null) return true;
		if (pageRange.first != 0) return false;
		return messages.size() - 1 == ((LinearLayoutManager) messageList.getLayoutManager()).findLastVisibleItemPosition();
	}
	
	/**
	 * Shows the partner's name, online status or last-online time, and profile image in the
	 * toolbar, falling back to a plain title when no partner is known.
	 */
	private void updateHeader() {
		if (conversation == null || conversation.getPartner() == null) showDefaultHeader();
		else {
			User partner = conversation.getPartner();
			String onlineText;
			onlineText = "";
			String onlineStatus = getString(R.string.chat_online);
			if (!partner.online) {
				// "XX" in the resource text is replaced by a relative day from the last-online
				// time, using the hour format or the day format.
				onlineText = getString(R.string.lastOnline).replace("XX", DateTimeUtils.formatRelativeDay(DateTimeUtils.toCalendar(partner.lastOnlineAt), getString(R.string.date_format_hm), getString(R.string.date_format_ddmm)));
			}
			if (onlineText.equals("yesterday"))
				onlineText = getString(R.string.yesterday);
			((MainActivity) getActivity()).applyToolbarConfig(this, new DialogConfig()
					.setTitle(partner.getFullName())
					.setSubtitle(partner.online ? onlineStatus : onlineText)
					.setRightProfileMedia(partner.profileImage)
					.setProfileImageListener(v -> {
						((MainActivity) getActivity()).showFragment(UserProfileFragment.newInstance(partner.userId), 3);
					})
					.setSubtitleColor(getResources().getColor(R.color.color_dark_transparent))
			);
		}
	}
	
	/**
	 * Each keystroke updates the last typing time; only the first one starts the watcher thread
	 * and sends startTyping. New conversations without an id send nothing.
	 */
	private void notifyTyping() {
		if (conversationId == -1) return;
		lastTypingTime = DateTimeUtils.currentTimeMillis();
		if (typingActive) return;
		// Checks about once per second; once 5 seconds pass with no keystroke it sends stopTyping,
		// e.g. typing stops at 0 s and the stop is sent between 5 and 6 s.
		new Thread() {
			@Override
			public void run() {
				typingActive = true;
				while (DateTimeUtils.currentTimeMillis() - lastTypingTime < 5000 && typingActive) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Skipped when sending a message cleared the flag during the wait.
				if (typingActive) {
					typingActive = false;
					log("stopTyping");
					Store.instance.server.query(
							new ListPath("stopTyping"),
							conversationId
					).fail(
							new FailCallback<Exception>() {
								@Override
								public void onFail(Exception error) {
									error.printStackTrace();
									if (getActivity() == null) return;
									((MainActivity) getActivity()).handleError(R.string.main_error, error);
								}
							}
					);
				}
			}
		}.start();
		log("startTyping");
		Store.instance.server.query(
				new ListPath("startTyping"),
				conversationId
		).fail(
				new FailCallback<Exception>() {
					@Override
					public void onFail(Exception error) {
						if (getActivity() == null) return;
						((MainActivity) getActivity()).handleError(R.string.main_error, error);
						error.printStackTrace();
					}
				}
		);
	}
	
	/**
	 * Clears the input before sending, so the newline check in the text watcher does not send the
	 * same text again.
	 */
	private void sendTextFromInput() {
		String msg = messageInput.getText().toString().trim();
		if (!msg.isEmpty()) {
			messageInput.setText("");
			sendText(msg);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Animates whichever view was tapped before the action runs.
		RevealAnimationUtils.setVisibilityAnimated(v, true);
		switch (v.getId()) {
			case R.id.chatSendFile:
				// The numbers given to each option are the ones switched on below, from 0 to 5;
				// picker request codes 46, 47 and 48 match the cases in deliverResults.
				SendTypeDialog.show(new SendTypeDialog.SendType[]{
						SendTypeDialog.create(R.drawable.ic_send_image_video, R.string.select_send_fotovideo_take, 0),
						SendTypeDialog.create(R.drawable.ic_send_take_image_video, R.string.select_send_fotovideo_make, 1),
						SendTypeDialog.create(R.drawable.ic_send_location, R.string.select_send_location, 2),
						SendTypeDialog.create(R.drawable.ic_send_document, R.string.select_send_document, 3),
						SendTypeDialog.create(R.drawable.ic_send_contact, R.string.select_send_contact, 4),
						SendTypeDialog.create(R.drawable.ic_send_ring, R.string.select_send_ring, 5),
				}, getContext(), getString(R.string.select_msg_send_type), (type, actionId) -> {
					switch (type.type) {
						case 0:
							pickPictureOrVideo(47);
							break;
						case 1:
							takePhoto();
							break;
						case 2:
							setLoading(true);
							// Loading stays on until the location callback arrives; the
							// coordinates are sent as "latitude,longitude" text and nothing is
							// sent when no location comes back.
							LocationHelper.INSTANCE.requestLocation(getActivity(), location -> {
								log("onLocationReceived");
								setLoading(false);
								if (location != null) {
									String coordinates = location.getLatitude() + "," + location.getLongitude();
									sendMessage("text", coordinates, "location");
								}
							});
							break;
						case 3:
							pickPdf(46);
							break;
						case 4:
							pickContact(48);
							break;
						case 5:
							sendMessage(null, null, "ring");
							break;
					}
				}, 0);
				break;
			case R.id.chatSendImage:
				takePhoto();
				break;
			case R.id.pay_button:
				// Does nothing until checkBillingSku has provided both the manager and the product
				// type.
				if (billingManager != null && skuType != null) {
					billingManager.launchPurchase("premium_user_399", skuType);
					updateView(null);
				}
		}
	}
	
	@Override
	protected void loadData() {
		if (Store.instance.userId == -1) {
			setLoading(true);
			return;
		}
		loadPaths(
				new ResultHandler() {
					@Override
					public void onSuccess(JsonWrapper response) {
						premium = response.getBoolean(false, "usersById", Store.instance.userId, "isPremium");
						updateInputState();
					}
					
					@Override
					public void onError(Exception error) {
						error.printStackTrace();
						((MainActivity) getActivity()).handleError(R.string.main_error, error);
					}
				},
				new ListPath(
						"usersById",
						Store.instance.userId,
						ListPath.listOf("_id", "isPremium")
				)
		);
		log("ConversationId", conversationId);
		if (conversationId != -1) {
			loadConversation();
			loadMessages();
			// Created once per conversation and kept afterwards, so pending messages from an
			// earlier screen of the same chat remain.
			if (pendingMessagesByConversation.get(conversationId) == null) {
				pendingMessagesByConversation.put(conversationId, new ArrayList<>());
			}
			loadPaths(
					new ResultHandler() {
						@Override
						public void onSuccess(JsonWrapper response) {
							Message lastMsg = response.getModel(Message.class, "conversationsById", conversationId, "lastMessage");
							if (lastMsg == null) return;
							// Sound only plays when the settings are loaded and allow it, the
							// message is newer than lastReadTime, and it is from the current user
							// or not own-or-read.
							if (userSettings != null && userSettings.soundSignals && (lastMsg.isFromCurrentUser() || !lastMsg.isOwnOrRead()) && lastMsg.createdAt > lastReadTime) {
								playMessageSound(lastMsg);
								lastReadTime = lastMsg.createdAt;
							}
							// Follows new messages only when already at the bottom or when the
							// current user sent them, so reading older history is not interrupted.
							if (isAtBottom() || lastMsg.isFromCurrentUser()) scrollToBottom();
							// Reports the conversation as read on every last-message update; a
							// failure is only printed.
							Store.instance.server.query(
									new ListPath("updateReadingStatus"),
									conversationId
							).fail(
									new FailCallback<Exception>() {
										@Override
										public void onFail(Exception error) {
											error.printStackTrace();
										}
									}
							);
						}
						
						@Override
						public void onError(Exception error) {
							error.printStackTrace();
						}
					},
					// Fetch last message so we can mark as read and scroll if needed
					new ListPath(
							"conversationsById",
							conversationId,
							"lastMessage",
							ListPath.listOf("_id", "createdAt", "userFromId", "type", "readingStatus")
					)
			);
		}
	}
	
	private boolean micEnabled = true;
	boolean recording = false;
	boolean recordingCancelled = false;
	/**
	 * Drives the input lock; updated from both the premium requests and loadConversation.
	 */
	private Boolean premium = false;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		
		// Reads the arguments set by newInstance; skuPrice and skuType fall back to a fixed price
		// text and null.
		conversationId = getArguments().getInt("conversationId", -1);
		partnerUserId = getArguments().getInt("userId", -1);
		shareType = getArguments().getString("type");
		skuPrice = getArguments().getString("skuPrice", "2,99 \u20ac");
		skuType = getArguments().getString("skuType");
		
		todayLabel = getString(R.string.today);
		yesterdayLabel = getString(R.string.yesterday);
		setListenedEvents(new Store.Event[]{Store.Event.USER_ID_CHANGED});
		// Data loading starts before the view exists, which is why updateView and the list helpers
		// check for a missing view or list.
		loadData();
		handleShareIntent();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The overlay starts visible, so the input stays locked until updateInputState runs.
		View view = inflater.inflate(R.layout.fragment_chat, container, false);
		
		dialogFrame = view.findViewById(R.id.dialog_frame);
		dialogFrame.setVisibility(View.VISIBLE);
		payButton = view.findViewById(R.id.pay_button);
		payButton.setAnimatedClickListener(this, R.anim.buttonanimation);
		messageList = view.findViewById(R.id.messageRecyclerView);
		messageList.setHasFixedSize(true);
		messageList.setAdapter(messageAdapter);
		// Loads more history when the first row is visible and more exists, or returns towards the
		// newest page when the last row is visible on an older window. autoScroll blocks further
		// page requests until the load finishes.
		messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (!autoScroll && messages != null) {
					firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
					int lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
					if (firstVisiblePosition == 0 && !historyExhausted) {
						autoScroll = true;
						// Moving to older pages: (0, 19) becomes (0, 39), then (20, 59), then (40,
						// 79), so later windows hold 40 indices.
						pageRange = new Pair<>(pageRange.second != 19 ? pageRange.first + 20 : 0, pageRange.second + 20);
					} else if (lastVisiblePosition == messages.size() - 1 && pageRange.first != 0) {
						autoScroll = true;
						// Moving back: (20, 59) becomes (0, 39); the max calls keep the start at 0
						// or above and the end at 19 or above.
						pageRange = new Pair<>(Math.max(0, pageRange.first - 20), Math.max(19, pageRange.second - 20));
					} else {
						return;
					}
					loadMessages();
				}
			}
		});
		backgroundView = view.findViewById(R.id.background);
		// Transition names need API 21; "xxx" in the resource text is replaced by the partner id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			backgroundView.setTransitionName(getString(R.string.transition_name_unique).replace("xxx", String.valueOf(partnerUserId)));
		}
		
		audioLayout = view.findViewById(R.id.chatSendAudioLayout);
		sendMicButton = view.findViewById(R.id.chatSendAndMic);
		sendMicButton.setOnTouchListener(this);
		
		sendFileButton = view.findViewById(R.id.chatSendFile);
		sendFileButton.setAnimatedClickListener(this, R.anim.buttonanimation);
		sendAudioButton = view.findViewById(R.id.chatSendAudioActive);
		sendImageButton = view.findViewById(R.id.chatSendImage);
		sendImageButton.setAnimatedClickListener(this, R.anim.buttonanimation);
		
		audioInfoText = view.findViewById(R.id.chatSendAudioInfo);
		audioTimeText = view.findViewById(R.id.chatSendAudioTime);
		messageInput = view.findViewById(R.id.messageInput);
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}
			
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// With text present the mic button becomes a send button at once; after the field
				// empties, recording is allowed again only after a 1 second delay.
				if (messageInput.length() > 0) {
					sendImageButton.setVisibility(View.GONE);
					sendMicButton.setImageResource(R.drawable.ic_send);
					micEnabled = false;
					// Only with a hardware keyboard does a newline in the text send the message.
					if (!(getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS)) {
						if (charSequence.toString().contains("\n")) {
							sendTextFromInput();
						}
					}
					
					notifyTyping();
				} else {
					sendImageButton.setVisibility(View.VISIBLE);
					sendMicButton.setImageResource(R.drawable.ic_mic);
					sendMicButton.postDelayed(new Runnable() {
						@Override
						public void run() {
							micEnabled = true;
						}
					}, 1000);
				}
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
			
			}
		});
		
		// Every 5 seconds, starting at once, removes messages whose availability has ended; the
		// timer thread only posts the work, and the list is read and changed on the main thread.
		TimerTask pruneTask = new TimerTask() {
			@Override
			public void run() {
				// The main thread changes the message list, so it is also read there
				View view = getView();
				if (view != null) {
					view.post(new Runnable() {
						@Override
						public void run() {
							final List<Message> unavailable = new ArrayList<>();
							for (Message message : messages) {
								if (!message.isAvailable()) unavailable.add(message);
							}
							if (!unavailable.isEmpty()) {
								log("removing not available messages", unavailable.size());
								messages.removeAll(unavailable);
								updateMessageList();
							}
						}
					});
				}
			}
		};
		
		pruneTimer = new Timer();
		// Stopped in onDestroyView, so it never runs for a destroyed view.
		pruneTimer.scheduleAtFixedRate(pruneTask, 0, 5000);
		((MainActivity) getActivity()).addKeyboardListener(this);
		updateView(view);
		return view;
	}
	
	@Override
	public void onDestroyView() {
		pruneTimer.cancel();
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		if (pendingLoad != null) pendingLoad.cancel();
		super.onDestroy();
	}
	
	/**
	 * Refreshes the header and input lock, then checks billing details after a one-second pause on
	 * a background thread.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateHeader();
		updateInputState();
		
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				checkBillingSku();
			}
		}.start();
	}
	
	/**
	 * Stores the current product type and price under the same keys that onCreate reads from the
	 * arguments.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("skuType", skuType);
		outState.putString("skuPrice", skuPrice);
	}
	
	private String shareType = null;
	
	@Override
	public boolean startUpload(int requestCode, Uri... uris) {
		return true;
	}
	
	/**
	 * Turns finished uploads into messages by request code: 46 sends a PDF ticket, 47 sends an
	 * image with one ticket or a video with two, and 48 sends a contact.
	 */
	@Override
	public void deliverResults(int requestCode, String... params) {
		log("uploadDone", requestCode, params);
		switch (requestCode) {
			case 46:
				sendMessage("ticketIdPDF", params[0], "pdf");
				break;
			// For video, the first ticket becomes the media ticket and the second the video
			// ticket.
			case 47: {
				if (params.length == 1) sendMessage("ticketIdMedia", params[0], "image");
				else sendMessageWithTicket("ticketIdVideo", params[1], "video", params[0]);
				break;
			}
			// The two values become the contact's text and secondText.
			case 48:
				sendMessage(params[0], params[1], "contact");
				break;
		}
	}
	
	/**
	 * Keyboard listener: within 5 px of the end the list jumps to the last message; otherwise it
	 * scrolls by the keyboard size so the visible messages shift with it.
	 */
	@Override
	public void onStateChanged(boolean visible, int size) {
		if (messageList != null) {
			if (messageList.computeVerticalScrollRange() - messageList.computeVerticalScrollOffset() - messageList.computeVerticalScrollExtent() < 5)
				scrollToBottom();
			else messageList.scrollBy(0, size);
		}
	}
	
	private String skuPrice, skuType;
	private com.android.billingclient.api.SkuDetails skuDetails;
	
	/**
	 * Runs on the thread started in onResume; it returns when there is no activity and logs when
	 * no manager or product list exists.
	 */
	private void checkBillingSku() {
		MainActivity activity = (MainActivity) getActivity();
		if (null == activity) return;
		
		billingManager = ((MainActivity) getActivity()).billingManager;
		
		if (billingManager != null) {
			List<String> list = billingManager.getSkuList("inapp");
			if (null == list) {
				log("BillingManager no inAPP sku");
			} else {
				billingManager.querySkuDetails("inapp", list, new com.android.billingclient.api.SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(int responseCode, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
						// Each product overwrites price, type and details, so the last in the list
						// wins, and the view and input lock are refreshed for each.
						if (responseCode == 0 && skuDetailsList != null) {
							log("BillingManager sku size", skuDetailsList.size());
							for (com.android.billingclient.api.SkuDetails skuDetails : skuDetailsList) {
								log("BillingManager got sku", skuDetails);
								ChatFragment.this.skuDetails = skuDetails;
								skuPrice = skuDetails.getPrice();
								skuType = skuDetails.getType();
								updateView(null);
								updateInputState();
							}
						} else {
							log("BillingManager no sku");
						}
					}
				});
				log("BillingManager getSKU", "done");
			}
		} else {
			log("BillingManager not ready");
			log("BillingManager getSKU", "done");
		}
	}
	
	/**
	 * Stops the recorder and uploads recordings longer than one second; the upload ticket is then
	 * sent as an audio message, and a failure plays the error sound.
	 */
	private void sendAudioMessage() {
		log("Send audio message");
		
		File audioFile = AudioRecorder.INSTANCE.stop();
		// E.g. a recording of 1 second or less is not sent; unless the user cancelled, a "too
		// short" notice is shown instead.
		if (AudioRecorder.INSTANCE.elapsedSeconds() > 1) {
			// Upload audio file and send message once file is available
			Store.instance.mediaUploader.uploadAudio(getContext(), audioFile, Store.instance.server.id, "audiomessage_" + conversationId + ".m4a", AudioRecorder.INSTANCE.elapsedSeconds()).then(
					new DoneCallback<String>() {
						@Override
						public void onDone(String ticket) {
							sendMessage("ticketIdAudio", ticket, "audio");
						}
					}
			).fail(
					new FailCallback<Exception>() {
						@Override
						public void onFail(Exception error) {
							error.printStackTrace();
							if (getActivity() == null) return;
							((MainActivity) getActivity()).handleError(R.string.main_error, error);
							SoundPlayer.INSTANCE.play(R.raw.record_audio_failed, 1, 1);
						}
					}
			);
		} else if(recordingCancelled == false){
			((MainActivity) getActivity()).showShortSnackbar(getString(R.string.send_audio_to_short));
		}
	}
	
	/**
	 * Handles press-and-slide on the mic button: press starts recording, sliding moves the button
	 * and the recording bar, release sends the audio or ends a cancelled take. With text in the
	 * input, a touch sends the text instead.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Display disp = ((MainActivity) getContext()).getWindowManager().getDefaultDisplay();
		int width = disp.getWidth();
		
		FrameLayout.LayoutParams sendMicButton_lParams = (FrameLayout.LayoutParams) sendMicButton.getLayoutParams();
		FrameLayout.LayoutParams audioLayout_lParams = (FrameLayout.LayoutParams) audioLayout.getLayoutParams();
		
		// Integer math: a 1080 px portrait width gives 360, and a 1920 px landscape width gives
		// 1280.
		int maxDifference; // Portrait: width/3; Landscape: width/3*2
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			maxDifference = width / 3 * 2;
		else
			maxDifference = width / 3;
		
		//User hold View and modifies layout
		if (v.getId() == R.id.chatSendAndMic) { 
			
			if (v.isShown() == false)
				return false;
			
			if (micEnabled == false) {
				sendTextFromInput();
				return true; // avoid recording audio when wanting to send message
			}
			
			// Without the microphone permission the error sound plays and the touch is not
			// consumed.
			if (!DatingMessengerApplication.checkPermission(getActivity(), Manifest.permission.RECORD_AUDIO, getString(R.string.storage_explanation_record), 35, false)) {
				SoundPlayer.INSTANCE.play(R.raw.record_audio_failed, 0.8f, 0.8f);
				return false;
			}
			
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// touchStartX is -1 when no gesture is running, so repeated down events within one
				// gesture do not restart the recorder.
				if (touchStartX == -1) { // When touched down for first time
					sendMicButton.animate().scaleX(2).scaleY(2);
					setRecordingLayoutVisible(true);
					touchStartX = event.getX();
					
					AudioRecorder.INSTANCE.start(getActivity().getApplicationContext());
					startRecordingTimer();
					
					SoundPlayer.INSTANCE.play(R.raw.record_audio_start, 0.8f, 0.8f);
					
					// The margins saved here are restored on release or cancel.
					savedMicMarginEnd = sendMicButton_lParams.getMarginEnd();
					savedAudioMarginEnd = audioLayout_lParams.getMarginEnd();
					recording = true;
					recordingCancelled = false;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Release always hides the recording layout; a cancelled take within the distance
				// stops the recorder again and plays the error sound, and a take not cancelled is
				// sent.
				setRecordingLayoutVisible(false);
				if ((Math.abs(touchStartX - event.getRawX()) < maxDifference) && recordingCancelled == true) {
					log("abort audio message");
					
					AudioRecorder.INSTANCE.stop();
					SoundPlayer.INSTANCE.play(R.raw.record_audio_failed, 0.8f, 0.8f);
				} else if (recordingCancelled == false) {
					sendAudioMessage();
				}
				
				// Set Default Layout
				sendMicButton_lParams.setMarginEnd(savedMicMarginEnd);
				audioLayout_lParams.setMarginEnd(savedAudioMarginEnd);
				sendMicButton.setLayoutParams(sendMicButton_lParams);
				sendMicButton.setFocusableInTouchMode(false);
				sendMicButton.animate().scaleX(0.8f).scaleY(0.8f);
				// Resetting to -1 lets the next press start a new recording.
				touchStartX = -1;
				recording = false;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE && recording) {
				// E.g. width 1080 and finger at x 900 give a button margin of 180 and a bar margin
				// of 280.
				int motionDiff = width - (int) event.getRawX(); // margin is width minus actual coordinate
				sendMicButton_lParams.setMarginEnd(motionDiff);
				audioLayout_lParams.setMarginEnd(motionDiff + 100);
				sendMicButton.setLayoutParams(sendMicButton_lParams);
				audioLayout.setLayoutParams(audioLayout_lParams);
				
				// -2 marks a take already cancelled in this gesture, so the cancel steps run once.
				if ((Math.abs(touchStartX - event.getRawX()) < maxDifference) && (touchStartX != -2)) {
					log("abort audio message");
					
					AudioRecorder.INSTANCE.stop();
					setRecordingLayoutVisible(false);
					touchStartX = -2;
					SoundPlayer.INSTANCE.play(R.raw.record_audio_failed, 0.8f, 0.8f);
					
					sendMicButton_lParams.setMarginEnd(savedMicMarginEnd);
					audioLayout_lParams.setMarginEnd(savedAudioMarginEnd);
					sendMicButton.setLayoutParams(sendMicButton_lParams);
					audioLayout.setLayoutParams(audioLayout_lParams);
					sendMicButton.setFocusableInTouchMode(false);
					sendMicButton.animate().scaleX(0.8f).scaleY(0.8f);
					
					recording = false;
					recordingCancelled = true;
					
				}
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Margins saved on press and restored after release or cancel.
	 */
	private int savedMicMarginEnd, savedAudioMarginEnd;
	/**
	 * Updates the time label about once per second while the recorder reports recording, posting
	 * to the main thread, then resets it to the zero text once recording ends.
	 */
	private void startRecordingTimer() {
		new Thread() {
			@Override
			public void run() {
				while (AudioRecorder.INSTANCE.isRecording()) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					View view = getView();
					if (view != null) view.post(new Runnable() {
						@Override
						public void run() {
							audioTimeText.setText(DateTimeUtils.formatDuration(AudioRecorder.INSTANCE.elapsedSeconds()));
						}
					});
				}
				View view = getView();
				if (view != null) view.post(new Runnable() {
					@Override
					public void run() {
						audioTimeText.setText(getString(R.string.audio_zero));
					}
				});
			}
		}.start();
	}
	
	// Shows the recording layout and hides the input controls while recording, and the other way round
	private void setRecordingLayoutVisible(boolean visible) {
		int inputVisibility = View.VISIBLE;
		if (visible) {
			audioLayout.setVisibility(View.VISIBLE);
			inputVisibility = View.INVISIBLE;
		} else {
			audioLayout.setVisibility(View.GONE);
		}
		sendFileButton.setVisibility(inputVisibility);
		sendImageButton.setVisibility(inputVisibility);
		messageInput.setVisibility(inputVisibility);
	}
	
	/**
	 * Header used until a conversation with a known partner is loaded.
	 */
	private void showDefaultHeader() {
		((MainActivity) getActivity()).applyToolbarConfig(this, new DialogConfig()
				.setTitle(getString(R.string.chat))
		);
	}
	
	/**
	 * -1 means idle, -2 means the current gesture was cancelled; any other value is the press
	 * position.
	 */
	private float touchStartX = -1;
	
	/**
	 * Sets each message's sender from the conversation's users by matching user id; messages with
	 * no match keep their previous sender. Does nothing before the conversation loads.
	 */
	private void linkMessagesToUsers() {
		if (conversation == null || messages.isEmpty()) return;
		for (Message message : messages) {
			for (User user : conversation.users) {
				if (user.userId == message.userFromId) {
					message.userFrom = user;
				}
			}
		}
	}
}
