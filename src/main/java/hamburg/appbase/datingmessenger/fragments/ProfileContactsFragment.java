/*
 * Shows the bookmarks of the user whose id the fragment holds, whether that is the signed-in user
 * or another profile. loadData sends three separate requests: the bookmarks with their profile
 * fields and images, the profile user's own fields, and all report reasons, which are localized
 * and handed to the adapter. Bookmarks with userId -1 are dropped and the rest are sorted by full
 * name. updateView then rebuilds newContacts as one ContactContainer per bookmark, and
 * updateAdapter diffs it against displayedUsers, the adapter's list. If the profile is the
 * signed-in user's own and has no first name, a welcome dialog leads to profile editing.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.adapters.ContactsAdapter2;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.ContactContainer;
import hamburg.appbase.datingmessenger.model.SimpleDataItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.EmptyListTextRecyclerView;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProfileContactsFragment extends BaseGalleryFragment implements VisibilityListener {

    private EmptyListTextRecyclerView recyclerView;
    /**
     * Set by the second request and read only to decide whether to show the welcome dialog.
     */
    private User profileUser;
    /**
     * Bookmarks of userId after entries with id -1 are dropped, sorted by full name.
     */
    private ArrayList<User> bookmarkedUsers = new ArrayList<>();
    private final ArrayList<ContactContainer> newContacts = new ArrayList<>();
    /**
     * displayedUsers backs the adapter and holds what it last showed; newContacts is the target
     * list built in updateView.
     */
    private final ArrayList<ContactContainer> displayedUsers = new ArrayList<>();
    private ContactsAdapter2 adapter = new ContactsAdapter2(displayedUsers);
    /**
     * Whose bookmarks are loaded; it stays -1 until onCreate reads it, and onCreate stops there if
     * it is still -1.
     */
    private int userId = -1;

    /**
     * Stores the id in the arguments bundle under the key "userId".
     */
    public static ProfileContactsFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        ProfileContactsFragment fragment = new ProfileContactsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateAdapter() {
        // The diff is computed before displayedUsers is replaced. Because displayedUsers is the
        // adapter's own list, only the change notifications are dispatched afterwards. For
        // example, shown [A, B] and new [B, C] yield a removal of A and an insertion of C.
        DiffUtil.DiffResult userDiffResult = DiffUtil.calculateDiff(new ContactsAdapter2.ContactsDiffCallback(displayedUsers, newContacts));
        displayedUsers.clear();
        displayedUsers.addAll(newContacts);
        userDiffResult.dispatchUpdatesTo(adapter);
        if (newContacts.size() == 0) {
            // redraw everything once the list is empty
            adapter.notifyDataSetChanged();
        }
    }

    private void updateView(View v) {
        // Does nothing without a view. onCreateView, onViewCreated and both successful requests
        // call this, so the list is built once a view exists.
        if ((v != null ? v : getView()) == null) return;
        // newContacts is rebuilt from scratch on every call; without the clear every contact would
        // be appended again.
        newContacts.clear();
        updateList(bookmarkedUsers);
        updateAdapter();
    }

    /**
     * Only appends and never clears; updateView clears newContacts before calling this.
     */
    private void updateList(ArrayList<User> list) {
        for (User user : list) {
            newContacts.add(new ContactContainer(user));
        }
    }

    /**
     * Uses the runtime class name as the log tag, so a subclass logs under its own name.
     */
    private void logDebug(Object... msgs) {
        String tag = getClass().getSimpleName();
        AppConfig.logEvent(tag, msgs);
    }


    private void showWelcomeDialog() {
        // Pressing OK replaces the screen with the profile editor through MainActivity.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_welcome)
                .setMessage(R.string.app_welcome_dialog)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).showFragment(ProfileEditFragment.newInstance());
                    }
                })
                .create()
                .show();
    }

    private void showTitle() {
        ((MainActivity) getActivity())
                .applyToolbarConfig(this,
                        new DialogConfig().setTitle(getString(R.string.contacts)));
    }

    @Override
    protected void loadData() {
        // A user id of -1 means none is known yet, so no request is sent and the loading state
        // stays on.
        if (Store.instance.userId == -1) {
            setLoading(true);
            return;
        }
        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper wrapper) {

                bookmarkedUsers.clear();
                // Reads bookmarks under the profile's userId, not under the signed-in user's id.
                bookmarkedUsers.addAll(wrapper.getModelList(bookmarkedUsers, User.class, "usersById", userId, "bookmarks"));
                // Walks backwards so that removing an entry does not shift entries that have not
                // been checked yet.
                for (int i = bookmarkedUsers.size() - 1; i >= 0; i--) {
                    if (bookmarkedUsers.get(i).userId == -1) {
                        bookmarkedUsers.remove(bookmarkedUsers.get(i));
                    }
                }
                Collections.sort(bookmarkedUsers, new Comparator<User>() {
                    @Override
                    public int compare(User o1, User o2) {
                        return o1.getFullName().compareTo(o2.getFullName());
                    }
                });
                updateView(null);
            }

            @Override
            public void onError(Exception e) {
                // Logs whether the error message contains the permission phrase; the flag is only
                // logged and changes no behaviour.
                logDebug("error", e.getMessage() != null && e.getMessage().contains("Fehlende Berechtigung"));
                // Any failure of the bookmarks request, whatever its message, switches the
                // empty-list text to the private-information notice, once there is a list.
                if (recyclerView != null) recyclerView.setEmptyListTextResourceId(R.string.private_information_contacts);
                e.printStackTrace();
            }
        }, new ListPath[]{
                new ListPath("usersById", userId, "bookmarks", ListPath.listOf("firstname", "lastname", "status", "_id", "birthday", "city", "lastOnlineAt", "online")),
                new ListPath("usersById", userId, "bookmarks", "profileImage", "size", ListPath.listOf(
                        "small", "tiny", "middle"
                )),
                new ListPath("usersById", userId, "bookmarks", "isBookmarkedBy", Store.instance.userId),
                new ListPath("usersById", userId, "setting", "showAge"),});

        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper wrapper) {
                profileUser = wrapper.getModel(User.class, "usersById", userId);
                // The welcome dialog shows only on the signed-in user's own profile when the first
                // name is null or empty. The right half runs only when the left half is false, so
                // isEmpty is reached only for a non-null name.
                if (profileUser != null && profileUser.userId == Store.instance.userId && profileUser.firstname == null
                        || profileUser != null && profileUser.userId == Store.instance.userId && profileUser.firstname.isEmpty()) {
                    showWelcomeDialog();
                }
                // Refreshes the list although this request leaves bookmarkedUsers unchanged.
                updateView(null);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        }, new ListPath[]{
                new ListPath("usersById", userId, ListPath.listOf("_id","firstname","city","description", "lastname", "status", "birthday", "lastOnlineAt", "online", "lastLogin", "visitorsCount", "postCount")),
                new ListPath("usersById", userId, "profileImage", "size", ListPath.listOf(
                        "small", "tiny", "middle"
                )),
        });
        // Report reasons for the rows' menus, whoever's contacts are listed.
        {
            loadPaths(new ResultHandler() {
                @Override
                public void onSuccess(JsonWrapper wrapper) {
                    if(adapter != null) {
                        ArrayList<SimpleDataItem> reasons = new ArrayList<>();
                        reasons.addAll(wrapper.getModelList(reasons, SimpleDataItem.class, "allReportReasons"));
                        // Replaces each reason's name with a localized string that Store looks up
                        // by the reason's id.
                        for (SimpleDataItem item : reasons) {
                            item.name = getString(Store.instance.getReportReasonName(item.id));
                        }
                        adapter.addReportReasons(reasons);
                    }
                }
                @Override
                public void onError(Exception e) {
                }
            }, new ListPath[]{
                    new ListPath("allReportReasons",ListPath.listOf("_id","name")),
            });
        }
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
        // Without arguments the signed-in user's id is used; with arguments the id is read under
        // the key held in R.string.id, defaulting to -1.
        userId = getArguments() == null ? Store.instance.userId : getArguments().getInt(getString(R.string.id), -1);
        logDebug("userId ", userId);
        // An id of -1 leaves the fragment with no event listener and no requests.
        if (userId == -1) return;
        setListenedEvents(Store.Event.USER_ID_CHANGED);
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_contacts, container, false);

        recyclerView = v.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Turns off nested scrolling, so the list does not take part in an enclosing scrolling
        // parent's nested scroll handling.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        updateView(v);
        showTitle();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the toolbar title every time the fragment resumes, in addition to onShow.
        showTitle();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Builds the list again right after onCreateView has already done so; diffing an unchanged
        // list dispatches no changes.
        updateView(view);
    }

}
