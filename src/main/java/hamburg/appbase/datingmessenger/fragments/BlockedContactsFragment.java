/*
 * Shows the signed-in user's blocked users in a vertical list. loadData asks the usersById path of
 * the current user id for each blocked user's id, names, birthday, city and three profile image
 * sizes. It copies the models into users, sorts them by User's natural order and then pushes them
 * to the adapter. users is the list the adapter holds, while shownUsers keeps the previous
 * snapshot so updateList can compute a DiffUtil diff against it. The fragment listens for
 * USER_ID_CHANGED events, and while no user id is known it only shows the loading state.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.adapters.BlockedUsersAdapter;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.ArrayList;
import java.util.Collections;

public class BlockedContactsFragment extends BaseGalleryFragment implements VisibilityListener {

    /**
     * Backs the adapter and is refilled in place on every successful load, so the adapter keeps
     * the same list reference.
     */
    private final ArrayList<User> users = new ArrayList<>();
    /**
     * Snapshot of what the adapter was last told about; it is the old side of each diff.
     */
    private final ArrayList<User> shownUsers = new ArrayList<>();
    private final BlockedUsersAdapter adapter = new BlockedUsersAdapter(users);

    public static BlockedContactsFragment newInstance() {
        Bundle args = new Bundle();
        BlockedContactsFragment fragment = new BlockedContactsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateView(View v) {
        // Skips the update until a view exists, since loadData can succeed before onCreateView;
        // onCreateView then calls this with its new view.
        if ((v != null ? v : getView()) == null) return;
        updateList(users);
    }

    private void updateList(ArrayList<User> list) {
        // The diff has to be computed before shownUsers is overwritten. users is the adapter's own
        // list, so the adapter already holds the new data and only the change notifications are
        // dispatched.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new BlockedUsersAdapter.BlockedUsersDiffCallback(shownUsers, list));
        shownUsers.clear();
        shownUsers.addAll(list);
        diffResult.dispatchUpdatesTo(adapter);
        if (list.size() == 0) {
            // redraw everything once the list is empty
            adapter.notifyDataSetChanged();
        }
    }

    private void showTitle() {
        ((MainActivity) getActivity())
                .applyToolbarConfig(this,
                        new DialogConfig().setTitle(getString(R.string.blocked_user)));
    }

    @Override
    protected void loadData() {
        // A user id of -1 means none is known yet, so nothing is requested and the loading state
        // stays on.
        if (Store.instance.userId == -1) {
            setLoading(true);
            return;
        }
        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper wrapper) {
                users.clear();
                // Reads the blockedUser list at the same path the two requests below ask for, then
                // sorts it with User's own compareTo.
                users.addAll(wrapper.getModelList(users, User.class, "usersById", Store.instance.userId, "blockedUser"));
                Collections.sort(users);
                showTitle();
                updateView(null);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                ((MainActivity) getActivity()).handleError(R.string.main_error, e);
            }
        }, new ListPath[]{
                new ListPath("usersById", Store.instance.userId, "blockedUser", ListPath.listOf(
                        "_id", "firstname", "lastname", "birthday", "city"
                )),
                new ListPath("usersById", Store.instance.userId, "blockedUser", "profileImage", "size", ListPath.listOf(
                        "small", "tiny", "middle"
                )),
        });
    }

    @Override
    public void onShow() {
        showTitle();
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListenedEvents(Store.Event.USER_ID_CHANGED);
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_blocked_contacts, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.blocked_user_recyclerview);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        showTitle();

        updateView(v);

        return v;
    }

}
