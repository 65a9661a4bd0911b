/*
 * Displays contacts in one RecyclerView as a mix of header rows and contact rows, all held as
 * ContactContainer entries flagged by isContact. The view type is the layout id. It picks the
 * holder class, and the holder class picks the binder. Contact rows show name, a subtitle with age
 * and city, and the picture. Tapping one opens the chat with that user, with the picture as a
 * shared element where supported.
 */
package hamburg.appbase.datingmessenger.adapters;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.fragments.ChatFragment;
import hamburg.appbase.datingmessenger.model.ContactContainer;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter {
    private final List<ContactContainer> contacts;

    public ContactsAdapter(List<ContactContainer> contacts) {
        this.contacts = contacts;
    }

    private void bindHeader(HeaderViewHolder holder, int position){
        // Header entries bind only their character; their contact field is not read.
        holder.titleView.setText(contacts.get(position).character);
    }

    private void bindContact(ContactViewHolder holder, int position){
        User user = contacts.get(position).contact;
        // Fills the contacts_sub_text format with the user's age and city as its two arguments.
        final String subtitle = holder.itemView.getResources().getString(R.string.contacts_sub_text, user.getAge(), user.city);
        holder.statusView.setText(subtitle);
        holder.nameView.setText(user.getFullName());
        holder.pictureView.loadFromJson(user.profileImage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Replaces the xxx placeholder with the user id, for example 7, so each row's picture
            // has its own transition name for the shared-element move into the chat.
            String transitionName = holder.pictureView.getResources().getString(R.string.transition_name_unique).replace("xxx", user.userId + "");
            holder.pictureView.setTransitionName(transitionName);
        }
    }

    @Override
    public int getItemCount(){
        return contacts.size();
    }

    @Override
    public int getItemViewType(int i) {
        // The layout id is the view type: contacts use the contact layout and headers the
        // character layout, and onCreateViewHolder builds the matching holder.
        return contacts.get(i).isContact ? R.layout.list_item_contacts : R.layout.list_item_character;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder type, which follows the entry's view type, decides which binder runs.
        if(holder instanceof ContactViewHolder) {
            bindContact((ContactViewHolder) holder, position);
        } else if(holder instanceof ContactsAdapter.HeaderViewHolder) {
            bindHeader((ContactsAdapter.HeaderViewHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the character layout gets a contact holder.
        if (viewType == R.layout.list_item_character)
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
        return new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final TextView statusView;
        private final PictureView pictureView;

        ContactViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            statusView = itemView.findViewById(R.id.onlineStatus);
            pictureView = itemView.findViewById(R.id.profileImage);
            View addUser = itemView.findViewById(R.id.addUser);
            // This list hides the row's add-user view, so the row offers only the tap that opens
            // the chat.
            addUser.setVisibility(View.GONE);
            // The whole row is the click target. The switch in onClick has only a default case, so
            // every tap opens the chat.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row without an adapter position (being removed, or not laid out again since the
            // data changed) ignores the tap.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            User user = contacts.get(getAdapterPosition()).contact;
            switch(v.getId()) {
                default:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((MainActivity)v.getContext()).showFragment(ChatFragment.newInstance(user.userId, user.conversationIdWithMe), new View[]{pictureView});
                    } else {
                        ((MainActivity)v.getContext()).showFragment(ChatFragment.newInstance(user.userId, user.conversationIdWithMe));
                    }
            }
        }
    }

    public static class ContactsDiffCallback extends DiffUtil.Callback {
        private final List<ContactContainer> oldItems;
        private final List<ContactContainer> newItems;

        public ContactsDiffCallback(List<ContactContainer> oldItems, List<ContactContainer> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        /**
         * Treats any two entries of the same kind as the same item, contact to contact or header
         * to header. areContentsTheSame then compares contacts by userId and headers by equals.
         * For old [header, c1] and new [header, c2], the second row is reported as changed and
         * rebound rather than removed and inserted.
         */
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            ContactContainer o = oldItems.get(oldItemPosition);
            ContactContainer n = newItems.get(newItemPosition);
            return (o.isContact && n.isContact || (!o.isContact && !n.isContact));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            ContactContainer o = oldItems.get(oldItemPosition);
            ContactContainer n = newItems.get(newItemPosition);
            if(o.isContact && n.isContact) {
                return o.contact.userId == n.contact.userId;
            } else {
                return o.equals(n);
            }

        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        protected HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.character);
        }

    }
}
