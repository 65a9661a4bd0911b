/*
 * Shows users as rows with their name, last online time, online bubble, city and profile picture,
 * and opens a chat with the tapped user. getItemViewType hands the row layout id to
 * onCreateViewHolder, which inflates it, and onBindViewHolder fills the holder from the user at
 * that position. A tap calls popBackstackToRoot on the host MainActivity and then shows a
 * ChatFragment built from the user's ids and the share type last given to setShareType.
 * ConversationDiffCallback compares two user lists by userId and by the fields a row displays, for
 * use with DiffUtil.
 */
package hamburg.appbase.datingmessenger.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.fragments.ChatFragment;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.lib.androidutilities.DateTimeUtils;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.List;

public class ConversationListAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list is kept by reference, so later changes to it show up on the next bind; the
     * caller has to notify the adapter of those changes.
     */
    private final List<User> conversations;


    public ConversationListAdapter(List<User>conversations){
        this.conversations = conversations;
    }


    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

    /**
     * Stays null until setShareType is called, and a click then passes that null on to
     * ChatFragment.newInstance.
     */
    private String shareType;

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, and its resource id serves as the view type, so
        // onCreateViewHolder receives it as `resource` and inflates it directly.
        return R.layout.list_item_receive_share;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,int position) {
        ConversationViewHolder holder = (ConversationViewHolder) viewHolder;
        User conversation = conversations.get(position);
        holder.nameView.setText(conversation.getFullName());
        // The format is the app-wide dateTimeFormat held by DatingMessengerApplication.instance,
        // so that instance must exist before any row is bound.
        holder.lastOnlineView.setText(DateTimeUtils.formatMillisOrDate(conversation.lastOnlineAt, DatingMessengerApplication.instance.dateTimeFormat));
        holder.onlineView.setImageResource(conversation.online ? R.drawable.ic_status_bubble_online : R.drawable.ic_status_bubble_offline);
        holder.locationView.setText(conversation.city);
        holder.pictureView.loadFromJson(conversation.profileImage);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int resource) {
        // The container supplies the layout params, and false leaves attaching the view to the
        // RecyclerView.
        return new ConversationViewHolder(LayoutInflater.from(container.getContext()).inflate(resource, container, false));
    }

    /**
     * Non-static so that the click handler can read the adapter's conversations and shareType.
     */
    private class ConversationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private final TextView nameView;
        private final TextView lastOnlineView;
        private final ImageView onlineView;
        private final TextView locationView;
        private final PictureView pictureView;

        ConversationViewHolder(View v) {
            super(v);
            nameView =  v.findViewById(R.id.user_name);
            lastOnlineView =  v.findViewById(R.id.user_last_online);
            onlineView = v.findViewById(R.id.onlineStateImage);
            locationView = v.findViewById(R.id.user_location);
            pictureView = v.findViewById(R.id.user_pic);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            v.getId();
            // The view's context must be a MainActivity, otherwise this cast throws
            // ClassCastException.
            MainActivity activity = (MainActivity) v.getContext();
            // The position is read at click time, so the click opens whatever user sits at that
            // position now; a row without one (being removed, or not laid out again since the data
            // changed) ignores the tap.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            User conversation = conversations.get(getAdapterPosition());
            // The share list is cleared from the tab's stack before the chosen chat opens.
            activity.popBackstackToRoot();
            // Passes the share type from the latest setShareType call along with both ids.
            activity.showFragment(ChatFragment.newInstance(conversation.userId, conversation.conversationIdWithMe, shareType));
        }

    }

    /**
     * Lets DiffUtil turn an old and a new user list into row inserts, removals, moves and changes
     * instead of a full refresh.
     */
    public static class ConversationDiffCallback extends DiffUtil.Callback {

        private final List<User> oldList;
        private final List<User> newList;

        public ConversationDiffCallback(List<User> oldList, List<User> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        /**
         * Contents compare the row's texts and status: name, last online time, online state and
         * city.
         */
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            User oldUser = oldList.get(oldItemPosition);
            User newUser = newList.get(newItemPosition);
            // profileImage is not compared, so a new picture on its own does not count as a change
            // and the row is not rebound by the diff.
            return oldUser.userId == newUser.userId &&
                    oldUser.getFullName().equals(newUser.getFullName()) &&
                    oldUser.lastOnlineAt == newUser.lastOnlineAt &&
                    java.util.Objects.equals(oldUser.online, newUser.online) &&
                    oldUser.city.equals(newUser.city);
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Identity is the userId alone. A user who only changes position therefore shows up as
            // a move, not as a removal plus an insert.
            return oldList.get(oldItemPosition).userId == newList.get(newItemPosition).userId;
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }
    }


}
