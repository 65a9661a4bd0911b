/*
 * Lists the signed-in user's bookmarked users as contacts. loadData asks for each bookmark's
 * names, id, city, birthday, three image sizes and its conversation id with the current user. It
 * drops entries whose userId is -1, sorts the rest by full name and wraps each in a
 * ContactContainer appended to users. users backs the adapter, and shownUsers holds the last
 * snapshot given to DiffUtil so updateList dispatches only the changes. Loading starts in
 * onCreate, the fragment listens for USER_ID_CHANGED events, and it stays in the loading state
 * while no user id is set.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.adapters.ContactsAdapter;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.ContactContainer;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactSelectFragment extends BaseGalleryFragment implements VisibilityListener {

    private RecyclerView recyclerView;
    private final ArrayList<ContactContainer> users = new ArrayList<>();
    private final ArrayList<ContactContainer> shownUsers = new ArrayList<>();
    /**
     * Refilled from addContainers' return value after each load.
     */
    private final ArrayList<String> names = new ArrayList<>();
    /**
     * Bookmarks kept after filtering, sorted by full name; addContainers builds the adapter's
     * containers from it.
     */
    private ArrayList<User> contacts = new ArrayList<>();
    private final ContactsAdapter adapter = new ContactsAdapter(users);

    public static ContactSelectFragment newInstance() {
        Bundle args = new Bundle();
        ContactSelectFragment fragment = new ContactSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateView(View v) {
        // Does nothing until a view exists; onCreateView calls this with its view to show data
        // that loaded earlier.
        if ((v != null ? v : getView()) == null) return;
        updateList(users);
    }

    private void updateList(ArrayList<ContactContainer> list) {
        // The diff must be taken before shownUsers is replaced. users is the adapter's own list,
        // so only the change notifications remain to be dispatched.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContactsAdapter.ContactsDiffCallback(shownUsers, list));
        shownUsers.clear();
        shownUsers.addAll(list);
        diffResult.dispatchUpdatesTo(adapter);
        if (list.size() == 0) {
            // redraw everything once the list is empty
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends one ContactContainer per contact to users, in the given order, and never clears
     * users itself, so the caller must clear it first.
     */
    private ArrayList<String> addContainers(ArrayList<User> contacts) {
        ArrayList<String> list = new ArrayList<>();
        for (User contact : contacts) {
            users.add(new ContactContainer(contact));
        }
        return list;
    }

    /**
     * Tags every log line with the fragment name.
     */
    private static void logDebug(Object... msgs) {
        AppConfig.logEvent("ContactSelectFragment", msgs);
    }

    private void showTitle() {
        ((MainActivity) getActivity())
                .applyToolbarConfig(this,
                        new DialogConfig().setTitle(getString(R.string.contacts)));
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
                contacts.clear();
                // Reads the bookmarks list and keeps only entries that carry a real user id; -1
                // marks an entry without one.
                for (User contact : wrapper.getModelList(contacts, User.class, "usersById", Store.instance.userId, "bookmarks")) {
                    if (contact.userId == -1) {
                        continue;
                    }
                    contacts.add(contact);
                }
                // users must be cleared before addContainers runs below, otherwise the old containers
                // would stay in front of the new ones.
                users.clear();
                // Sorts by getFullName with String.compareTo, which is case-sensitive, so for
                // example "anna" sorts after "Zoe" because lowercase letters have higher char
                // values.
                Collections.sort(contacts, new Comparator<User>() {
                    @Override
                    public int compare(User o1, User o2) {
                        return o1.getFullName().compareTo(o2.getFullName());
                    }
                });

                names.clear();
                names.addAll(addContainers(contacts));
                // After addContainers both sizes are equal, one container per kept contact.
                logDebug("userlist size ", contacts.size(), "cont size", users.size());
                updateView(null);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                ((MainActivity) getActivity()).handleError(R.string.main_error, e);
            }
        }, new ListPath[]{
                new ListPath("usersById", Store.instance.userId, "bookmarks", ListPath.listOf("firstname", "lastname", "_id", "city", "birthday")),
                new ListPath("usersById", Store.instance.userId, "bookmarks", "profileImage", "size", ListPath.listOf(
                        "small", "tiny", "middle"
                )),
                new ListPath("usersById", Store.instance.userId, "bookmarks", "conversationIdWith", Store.instance.userId),});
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
        // Registers for user id changes before the first load starts.
        setListenedEvents(Store.Event.USER_ID_CHANGED);

        loadData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact_select, container, false);

        recyclerView = v.findViewById(R.id.contact_select_recyclerview);

        recyclerView.setAdapter(adapter);
        // Tells RecyclerView that item changes do not alter the list view's own size, so it can
        // skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        showTitle();
        // Renders any data that finished loading before this view existed.
        updateView(v);

        return v;
    }
}
