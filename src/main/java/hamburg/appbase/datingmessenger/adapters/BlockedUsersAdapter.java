/*
 * Shows blocked users in a RecyclerView, one row each with name and profile picture. Tapping the
 * revoke view sends an unblock query to the server and reports a failure through the hosting
 * MainActivity. Tapping the picture opens that user's profile, with the picture as a
 * shared-element transition where the platform supports it. The static diff callback compares two
 * user lists by id so the owner can compute row changes when the list is replaced.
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
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.lib.picturetools.PictureView;
import hamburg.appbase.lib.sync.ListPath;
import org.jdeferred.FailCallback;

import java.util.ArrayList;
import java.util.List;

public class BlockedUsersAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list is used as given, so changes to it show up only after a notify or diff
     * dispatch.
     */
    private final List<User> users;

    public BlockedUsersAdapter(ArrayList<User> users) {
        this.users = users;
    }

    @Override
    public int getItemCount(){
        return users.size();
    }

    @Override
    public int getItemViewType(int i) {
        // There is one row type; the layout id doubles as the view type, which onCreateViewHolder
        // inflates directly.
        return R.layout.list_item_blocked_user;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BlockedUsersAdapter.BlockedUserViewHolder viewHolder = (BlockedUsersAdapter.BlockedUserViewHolder) holder;
        User user = users.get(position);
        viewHolder.nameView.setText(user.getFullName());
        viewHolder.pictureView.loadFromJson(user.profileImage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Gives each picture a name unique per user: with userId 42, the xxx in the resource
            // string becomes 42. This lets the shared-element transition to the profile find this
            // view. Transition names exist only from Lollipop on.
            String transitionName = viewHolder.pictureView.getResources().getString(R.string.transition_name_unique).replace("xxx", user.userId + "");
            viewHolder.pictureView.setTransitionName(transitionName);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BlockedUsersAdapter.BlockedUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    private class BlockedUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final TextView revokeView;
        private final PictureView pictureView;

        BlockedUserViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.user_name);
            pictureView = itemView.findViewById(R.id.user_pic);
            revokeView = itemView.findViewById(R.id.revoke);
            pictureView.setOnClickListener(this);
            revokeView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // One handler serves both the picture and the revoke view, told apart by view id
            // below. A row without an adapter position (being removed, or not laid out again since
            // the data changed) ignores the tap.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            User user = users.get(getAdapterPosition());
            switch(v.getId()) {
                case R.id.revoke:
                    // Only failure is handled here: the error goes to handleError on the
                    // MainActivity that the view's context is cast to.
                    Store.instance.server.query(new ListPath("unblockUser"), user.userId).fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception e) {
                            ((MainActivity)v.getContext()).handleError(R.string.main_error, e);
                        }
                    });
                    break;
                case R.id.user_pic:
                    // From Lollipop on, the picture is passed as the shared view, under the
                    // transition name set in onBindViewHolder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((MainActivity)v.getContext()).showFragment(UserProfileFragment.newInstance(user.userId), new View[]{pictureView});
                    } else {
                        ((MainActivity)v.getContext()).showFragment(UserProfileFragment.newInstance(user.userId));
                    }
                    break;
            }
        }
    }

    /**
     * Matches users by userId alone, and areContentsTheSame applies the same test. A user whose
     * name or picture changes under the same id is therefore not rebound by a diff.
     */
    public static class BlockedUsersDiffCallback extends DiffUtil.Callback {
        private final List<User> oldUsers;
        private final List<User> newUsers;

        public BlockedUsersDiffCallback(List<User> oldUsers, List<User> newUsers) {
            this.oldUsers = oldUsers;
            this.newUsers = newUsers;
        }

        @Override
        public int getOldListSize() {
            return oldUsers.size();
        }

        @Override
        public int getNewListSize() {
            return newUsers.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            User o = oldUsers.get(oldItemPosition);
            User n = newUsers.get(newItemPosition);
            return o.userId == n.userId;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            User o = oldUsers.get(oldItemPosition);
            User n = newUsers.get(newItemPosition);
            return o.userId == n.userId;
        }
    }
}
