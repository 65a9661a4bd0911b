/*
 * Shows a list of conversations in a RecyclerView, one row per entry of a list the caller owns.
 * Each row carries the name, picture, last-message excerpt, time, a read tick and an unread badge.
 * ConversationDiffCallback compares two such lists so the caller can work out which rows changed.
 * onCreateViewHolder inflates the single layout that getItemViewType reports. onBindViewHolder
 * fills a recycled ConversationViewHolder from the conversation at that position and resets fields
 * that an earlier conversation may have set.
 */
package hamburg.appbase.datingmessenger.adapters;

import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.model.Conversation;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Message;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class ConversationAdapter extends RecyclerView.Adapter {

	/**
	 * Held by reference and not copied, so after changing it the caller must notify the adapter,
	 * for example with a DiffUtil result built from ConversationDiffCallback.
	 */
	private final ArrayList<Conversation> conversations;

	private static void log(Object... args) {
		AppConfig.logEvent("ConversationAdapter", args);
	}

	public ConversationAdapter(ArrayList<Conversation> conversations){
		this.conversations = conversations;
	}

	/**
	 * Lets DiffUtil decide which rows stand for the same conversation (same conversationId) and
	 * which must be rebound; it only reads both lists.
	 */
	public static class ConversationDiffCallback extends DiffUtil.Callback {

		private final List<Conversation> oldList;
		private final List<Conversation> newList;

		public ConversationDiffCallback(List<Conversation> oldList, List<Conversation> newList) {
			this.oldList = oldList;
			this.newList = newList;
		}

		@Override
		public int getOldListSize() {
			return oldList.size();
		}

		@Override
		public int getNewListSize() {
			return newList.size();
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			return oldList.get(oldItemPosition).conversationId == newList.get(newItemPosition).conversationId;
		}

		/**
		 * Two entries count as equal only if every field the row shows or depends on matches: id,
		 * revision, receipt and read flags, partner name and picture, typing state and last
		 * message. Any mismatch returns false, so the row is rebound. An old entry with no last
		 * message always counts as changed, so its row is rebound on every diff.
		 */
		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			Conversation oldConversationItem = oldList.get(oldItemPosition);
			Conversation newConversationItem = newList.get(newItemPosition);

			if(oldConversationItem.conversationId != newConversationItem.conversationId) {
				return false;
			}

			if(oldConversationItem.revision != newConversationItem.revision) {
				return false;
			}

			if(newConversationItem.allUsersReceived() != oldConversationItem.allUsersReceived()) {
				return false;
			}

			if(oldConversationItem.allUsersRead() != newConversationItem.allUsersRead()) {
				return false;
			}

			if(!oldConversationItem.getPartner().getFullName().equals(newConversationItem.getPartner().getFullName())) {
				return false;
			}

			// Objects.equals accepts a null profile image on either side, and two nulls count as
			// equal.
			if(!java.util.Objects.equals(oldConversationItem.getPartner().getProfileImage(), newConversationItem.getPartner().getProfileImage())) {
				return false;
			}

			if(oldConversationItem.hasTypingUsers() != newConversationItem.hasTypingUsers()) {
				return false;
			}

			if(oldConversationItem.lastMessage == null) {
				return false;
			}

			if (!oldConversationItem.lastMessage.equals(newConversationItem.lastMessage)) {
				return false;
			}

			return true;
		}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// viewType is the layout resource id from getItemViewType, so it can be inflated directly.
		View row = inflater.inflate(viewType, parent, false);
		return new ConversationAdapter.ConversationViewHolder(row);
	}

	@Override
	public int getItemViewType(int position) {
		// Returning the layout id gives a single view type that also serves as the resource to
		// inflate.
		return R.layout.list_item_conversation;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		ConversationAdapter.ConversationViewHolder holder = (ConversationAdapter.ConversationViewHolder) viewHolder;
		final Conversation currentConversation = conversations.get(position);


		if(currentConversation != null){
			holder.nameView.setText(currentConversation.name);

			holder.pictureView.loadFromJson(currentConversation.picture);
			// The transition name comes from a string resource with "xxx" replaced by the
			// partner's user id, so each row gets a distinct name; for user 17, "xxx" becomes
			// "17".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				final String userId = currentConversation.getPartner().userId + "";
				holder.pictureView.setTransitionName(holder.pictureView.getResources().getString(R.string.transition_name_unique).replace("xxx", "" + userId));
			}

			Message lastMessage = currentConversation.lastMessage;


			if(lastMessage != null){
				// The text is set first and may be replaced below, and the later steps win. A
				// location message (type 8) from a partner who is typing therefore shows the
				// typing text in blue.
				holder.lastMessageView.setText(lastMessage.text);

				// Types 1 and 3 show the picture icon instead of the text excerpt
				if(lastMessage.type == 1 || lastMessage.type == 3){
					holder.lastMessageView.setVisibility(View.INVISIBLE);
					holder.pictureIconView.setVisibility(View.VISIBLE);
				} else {
					holder.lastMessageView.setVisibility(View.VISIBLE);
					holder.pictureIconView.setVisibility(View.GONE);
				}

				if(lastMessage.type == 8){
					holder.lastMessageView.setText(DatingMessengerApplication.instance.getString(R.string.msg_text_location));
				}

				if(lastMessage.type == 9){
					holder.lastMessageView.setText(DatingMessengerApplication.instance.getString(R.string.msg_text_contact));
				}

				if(currentConversation.hasTypingUsers()){
					holder.lastMessageView.setText(R.string.typing_now);
					holder.lastMessageView.setTextColor(ContextCompat.getColor(holder.timestampView.getContext(), R.color.ios_blue));
				} else {
					holder.lastMessageView.setTextColor(ContextCompat.getColor(holder.timestampView.getContext(), R.color.iconLightDarkGrey));
				}

				// Unread messages turn the time blue, and a count of 0 sets it back to grey, which
				// recycled holders need.
				if(currentConversation.unreadMessagesCountByMe > 0){
					holder.timestampView.setTextColor(ContextCompat.getColor(holder.timestampView.getContext(), R.color.ios_blue));
				}else{
					holder.timestampView.setTextColor(ContextCompat.getColor(holder.timestampView.getContext(), R.color.iconLightDarkGrey));
				}
				holder.timestampView.setText(lastMessage.getTimeText());

				// Only the current user's own messages show a tick: the read icon once
				// allUsersRead() is true, the sent icon otherwise.
				if(currentConversation.lastMessage.isFromCurrentUser()){
					holder.receiveStateView.setVisibility(View.VISIBLE);
					holder.receiveStateView.setImageResource(currentConversation.allUsersRead() ? R.drawable.ic_chat_read_blue : R.drawable.ic_chat_sent);
				}else{
					holder.receiveStateView.setVisibility(View.GONE);
					log("set received img gone", currentConversation.allUsersReceived(), currentConversation.lastMessage.isFromCurrentUser());
				}
			} else {
				// Holders are recycled, so a conversation without a message clears what an earlier
				// one left: excerpt, time, picture icon and tick.
				holder.lastMessageView.setText("");
				holder.timestampView.setText("");
				holder.pictureIconView.setVisibility(View.GONE);
				holder.receiveStateView.setVisibility(View.GONE);
			}

			// The badge gets the unread count on every bind, including conversations without a
			// message.
			holder.badge.setBadgeNumber(currentConversation.unreadMessagesCountByMe);
		}

	}

	@Override
	public int getItemCount() {
		// A null list yields zero rows, so the adapter can be built before data arrives.
		return this.conversations != null ? this.conversations.size() : 0;
	}

	/**
	 * Looks up every row view once, when the holder is created, so binding only sets values.
	 */
	public class ConversationViewHolder extends RecyclerView.ViewHolder {
		private final TextView nameView;
		public final PictureView pictureView;
		private final CustomFontTextView lastMessageView;
		private final CustomFontTextView timestampView;
		private final ImageView pictureIconView;
		private final ImageView receiveStateView;
		public final View rowView;
		private final View rowBackground;
		private final Badge badge;

		ConversationViewHolder(View v) {
			super(v);
			rowView = v;
			this.nameView = v.findViewById(R.id.username);
			this.pictureView = v.findViewById(R.id.profileImage);
			this.lastMessageView = v.findViewById(R.id.lastMessageExcerpt);
			this.timestampView = v.findViewById(R.id.lastMessageTimestamp);
			this.pictureIconView = v.findViewById(R.id.lastMessagePictureIcon);
			// Starts hidden; binding decides later whether it shows.
			pictureIconView.setVisibility(View.GONE);

			this.receiveStateView = v.findViewById(R.id.receiveStateImage);

			this.rowBackground = v.findViewById(R.id.conversation_rowBG);

			// The unread badge is drawn over the row's foreground view at the bottom-end corner in
			// the app's blue, and starts at 0 until the first bind.
			badge = new QBadgeView(rowView.getContext())
					.bindTarget(v.findViewById(R.id.conversation_rowFG))
					.setBadgeNumber(0)
					.setBadgeBackgroundColor(ContextCompat.getColor(rowView.getContext(), R.color.ios_blue))
					.setBadgeGravity(Gravity.BOTTOM | Gravity.END)
					.setGravityOffset(12.0F, 12.0F, true);
		}

		/**
		 * Binding never resets the background, so once hidden it stays hidden for this holder when
		 * it is recycled.
		 */
		public void hideBackground() {
			this.rowBackground.setVisibility(View.GONE);
		}
	}

}
