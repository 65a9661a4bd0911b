/*
 * Lists the current user's bookmarked users so one can be picked as the target of a share, with
 * the share type from the arguments passed to the adapter. onCreate starts loadData. When a user
 * id is known, loadData fetches three paths under the user's bookmarks: names and status, profile
 * image sizes, and the conversation id with the current user. The result replaces the contents of
 * items, is sorted, and reaches the RecyclerView through a DiffUtil comparison against
 * previousItems. Loading can finish before or after the view exists, so both the load callback and
 * onCreateView call refreshList. The toolbar title is reapplied on view creation, resume, onShow
 * and after each load.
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

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.adapters.ConversationListAdapter;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.ArrayList;
import java.util.Collections;

public class ReceiveShareFragment extends BaseGalleryFragment implements VisibilityListener {

    /**
     * The adapter is built around this exact list, so loadData clears and refills it in place;
     * assigning a new list would leave the adapter reading the old one.
     */
    private final ArrayList<User> items = new ArrayList<>();
    /**
     * Snapshot of the list as it was last dispatched to the adapter, so DiffUtil has something to
     * compare the current items against.
     */
    private final ArrayList<User> previousItems = new ArrayList<>();
    private final ConversationListAdapter adapter = new ConversationListAdapter(items);

    // Required empty public constructor
    public ReceiveShareFragment() {
    }

    /**
     * The type is kept in the arguments bundle, which Android restores when it recreates the
     * fragment, rather than in a field.
     */
    public static ReceiveShareFragment newInstance(String type) {
        Bundle args = new Bundle();
        args.putString("type", type);
        ReceiveShareFragment fragment = new ReceiveShareFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupToolbar() {
        ((MainActivity) getActivity()).applyToolbarConfig(ReceiveShareFragment.this, new DialogConfig().setTitle(getString(R.string.share_to)));
    }

    /**
     * Does nothing until a view exists, whether passed in or found through getView(). A load that
     * finishes before onCreateView is shown later, when onCreateView calls this with the new view.
     */
    private void refreshList(View view) {

        if (view == null)
            view = getView();

        if (view == null)
            return;

        updateList(items);
    }

    private void updateList(ArrayList<User> data) {

        // The diff is computed before the snapshot is overwritten. For example, previousItems [A,
        // B] and data [A, C, B] yield one insertion at position 1.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ConversationListAdapter.ConversationDiffCallback(previousItems, data));
        // The snapshot is refreshed so the next call compares against this state, not an older
        // one.
        previousItems.clear();
        previousItems.addAll(data);
        diffResult.dispatchUpdatesTo(adapter);

    }

    @Override
    protected void loadData() {
        // A user id of -1 means no user is known yet, so the fragment shows its loading state and
        // sends no request. onCreate registers for USER_ID_CHANGED.
        if (Store.instance.userId == -1) {
            setLoading(true);
            return;
        }


        loadPaths(new ResultHandler() {
                    @Override
                    public void onSuccess(JsonWrapper data) {
                        items.clear();
                        // The bookmarks list is read from the same path prefix that the three
                        // ListPaths below request.
                        items.addAll(data.getModelList(items, User.class, new Object[]{"usersById", Store.instance.userId, "bookmarks"}));
                        // Sorting uses User's natural ordering, so the list order does not depend
                        // on the order the server returns.
                        Collections.sort(items);
                        setupToolbar();
                        // Passing null makes refreshList look up the fragment's current view,
                        // which is absent if the callback arrives before onCreateView.
                        refreshList(null);
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        ((MainActivity) getActivity()).handleError(R.string.main_error, e);
                    }
                },
                new ListPath("usersById", Store.instance.userId, "bookmarks",
                        ListPath.listOf("firstname", "lastname", "_id", "city", "lastOnlineAt", "online")),
                new ListPath("usersById", Store.instance.userId, "bookmarks",
                        "profileImage", "size", ListPath.listOf("small", "tiny", "middle")),
                new ListPath("usersById", Store.instance.userId, "bookmarks", "conversationIdWith", Store.instance.userId));


    }


    @Override
    public void onShow() {
        setupToolbar();
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type argument is passed to the adapter as its share type; an absent argument becomes ""
        // here.
        String type = getArguments().getString("type", "");
        adapter.setShareType(type);
        // Only the user-id change event is listened for, matching loadData's wait on a missing
        // user id.
        setListenedEvents(new Store.Event[]{Store.Event.USER_ID_CHANGED});
        loadData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_receive_share, container, false);

        String type = getArguments().getString("type");
        adapter.setShareType(type);

        RecyclerView rv = v.findViewById(R.id.receive_share_recyclerview);
        rv.setAdapter(adapter);
        // The application context is used for the layout manager rather than the activity.
        rv.setLayoutManager(new LinearLayoutManager(DatingMessengerApplication.instance));

        setupToolbar();
        // Dispatches any items loaded before the view existed; the fresh view is passed because
        // getView() is still null inside onCreateView.
        refreshList(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
    }
}
