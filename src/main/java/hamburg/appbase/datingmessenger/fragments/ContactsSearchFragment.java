/*
 * Shows the current user's recommended contacts as a paged list, newest first, and loads the
 * reasons offered by the list's report menu. Once a user id is known, loadData fetches the report
 * reasons and the first ten recommendations. Scrolling to the last row calls loadRecommendations
 * with ten more indices. Each request asks for every index from zero, so onSuccess replaces
 * recommendations whole, and updateAdapter diffs it into shownRecommendations, the list the
 * adapter was built on. setResultsVisible fades the list in or out, and that choice survives a
 * restart through the saved instance state.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.adapters.ContactSearchAdapter;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.ContactContainer;
import hamburg.appbase.datingmessenger.model.SimpleDataItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.EmptyListTextRecyclerView;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;
import hamburg.appbase.lib.sync.SyncStore.Cancellable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

public class ContactsSearchFragment extends BaseGalleryFragment implements View.OnClickListener, VisibilityListener {
    private EmptyListTextRecyclerView searchResultsList;
    /**
     * Whether the list is shown. The news button sets it false, and it is saved under
     * isStartSelected and read back in onCreate.
     */
    private boolean resultsVisible = true;
    private CustomFontButton filterButton;
    /**
     * The request from the latest loadRecommendations call; a new call and onDestroy cancel it.
     */
    private Cancellable pendingRequest;
    /**
     * Contacts from the latest successful request. shownRecommendations only catches up in
     * updateAdapter, so the diff there still has the old list to compare against.
     */
    private final ArrayList<ContactContainer> recommendations = new ArrayList<>();
    private final ArrayList<ContactContainer> shownRecommendations = new ArrayList<>();
    private final ContactSearchAdapter adapter = new ContactSearchAdapter(shownRecommendations);
    /**
     * Set when a scroll starts paging and cleared in onSuccess and onError. While it is true,
     * further scrolling triggers no request.
     */
    private boolean loadingNextPage = false;
    /**
     * This is the number of indices asked for, not the number received; a failed request sets it
     * back to the number held. The scroll listener compares the two to tell whether another page
     * can exist.
     */
    private int loadedCount = 0;

    private void setupToolbar() {
        ((MainActivity)getActivity()).applyToolbarConfig(this, new DialogConfig()
                .setTitle(getString(R.string.singles)));
    }

    /**
     * v is only checked for null. onCreateView passes its new view because getView is still null
     * there, while callbacks pass null and fall back to getView. With no view nothing runs, since
     * setResultsVisible and updateAdapter need searchResultsList.
     */
    private void refreshView(View v) {
        if (v != null || (v = getView()) != null) {
            setResultsVisible(resultsVisible);
            updateAdapter();
            setupToolbar();
        }

    }

    private void logEvent(Object ... things) {
        AppConfig.logEvent(this.getClass().getSimpleName(), things);
    }

    /**
     * Returns the indices 0 to end - 1; for example, end 20 gives 0..19, and end 0 or less gives
     * an empty list.
     */
    private List<Integer> createRange(int end) {
        List<Integer> idList = new ArrayList<>();
        for (int i = 0; i < end; i++) {
            idList.add(i);
        }
        return idList;
    }

    /**
     * The diff is computed before shownRecommendations is overwritten; after copying, both sides
     * would be equal and no change would be dispatched. An empty result also gets a full
     * notifyDataSetChanged.
     */
    private void updateAdapter() {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ContactSearchAdapter.SearchDiffCallback (shownRecommendations, recommendations));
        shownRecommendations.clear();
        shownRecommendations.addAll(recommendations);
        diffResult.dispatchUpdatesTo(adapter);
        searchResultsList.updateEmptyState();
        if (shownRecommendations.size() == 0) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * loadToIndex is the total wanted, not a page size: 20 asks for indices 0 to 19 again,
     * including the ten already held. loadedCount is set before the request, so the scroll
     * listener sees the count as already asked for.
     */
    public void loadRecommendations(int loadToIndex) {
        logEvent("getRecommendations", loadToIndex);
        this.loadedCount = loadToIndex;
        List<Integer> idList = createRange(loadedCount);
        setLoading(true);
        if (this.pendingRequest != null)
            this.pendingRequest.cancel();
        // All five paths cover the same index range: basic fields, the middle and small profile
        // image sizes, gender, whether the current user bookmarked the contact, and the
        // conversation id with the current user.
        this.pendingRequest = subscribeNow(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper jsonResult) {
                try {
                    // toString(2) indents by two; a JSONException here costs only the log line.
                    logEvent("new data", jsonResult.json.toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reads the users under usersById, the current user id and
                // usersByIdRecommendedContacts, the same path the requests below ask for.
                List<User> foundContacts = jsonResult.getIndexedModels(new ArrayList<User>(), User.class, new Object[]{"usersById", Store.instance.userId, "usersByIdRecommendedContacts"});
                // Replaced rather than appended, because every request covers all indices from
                // zero.
                recommendations.clear();
                for (User user : foundContacts)
                    recommendations.add(new ContactContainer(user));
                // newest contacts first
                Collections.sort(recommendations, new Comparator<ContactContainer>() {
                    @Override
                    public int compare(ContactContainer o1, ContactContainer o2) {
                        return o2.contact.createdAt.compareTo(o1.contact.createdAt);
                    }
                });
                logEvent("rex", "");
                // Clearing the flag lets the next scroll to the end ask for a page again;
                // refreshView then pushes the new list into the adapter.
                loadingNextPage = false;
                setLoading(false);
                refreshView(null);
            }

            // The list keeps what it shows; scrolling to its end asks for the page again.
            @Override
            public void onError(Exception error) {
                error.printStackTrace();
                loadedCount = recommendations.size();
                loadingNextPage = false;
                setLoading(false);
            }
        }, new ListPath("usersById", Store.instance.userId,
                    "usersByIdRecommendedContacts", idList,
                            ListPath.listOf("firstname", "lastname", "birthday", "_id", "city", "_createdAt")),
            new ListPath("usersById", Store.instance.userId,
                        "usersByIdRecommendedContacts", idList,
                        "profileImage", "size", ListPath.listOf("middle", "small")),
            new ListPath("usersById", Store.instance.userId,
                        "usersByIdRecommendedContacts", idList,
                        "gender", ListPath.listOf("_id", "name")),
            new ListPath("usersById", Store.instance.userId,
                        "usersByIdRecommendedContacts", idList,
                        "isBookmarkedBy", Store.instance.userId),
            new ListPath("usersById", Store.instance.userId,
                        "usersByIdRecommendedContacts", idList,
                        "conversationIdWith", Store.instance.userId)
        );
    }

    /**
     * Hiding fades the list out in 100 ms, then sets it GONE and blanks its empty-list text.
     * Showing sets the search empty text first, then makes the list VISIBLE at alpha 0 when the
     * fade starts, so it fades in from transparent.
     */
    public void setResultsVisible(boolean visible) {
        this.resultsVisible = visible;
        ViewPropertyAnimator anim;
        Animator.AnimatorListener listener;
        if (!visible) {
            anim = searchResultsList.animate()
                    .alpha(0f).setDuration(100);
            listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    searchResultsList.setVisibility(View.GONE);
                    searchResultsList.setEmptyListTextResourceId(R.string.empty_string);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
        } else {
            searchResultsList.setEmptyListTextResourceId(R.string.empty_list_search_user);
            searchResultsList.updateEmptyState();
            anim = searchResultsList.animate()
                    .alpha(1f).setDuration(100);
            listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    searchResultsList.setVisibility(View.VISIBLE);
                    searchResultsList.setAlpha(0f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
        }
        // animate() returns the same animator for a view on every call, so the listener is set
        // each time to replace the one from the previous fade.
        anim.setListener(listener);
    }

    @Override
    protected void loadData() {
        // Without a user id (-1), nothing is requested and the loading state stays on; onCreate
        // registers for USER_ID_CHANGED.
        if (!(Store.instance.userId != -1)) {
            setLoading(true);
            return;
        }
        // the reasons the list's report menu offers, named by the app's own strings; asked first,
        // so they are there once the list shows
        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper wrapper) {
                List<SimpleDataItem> reasons = wrapper.getModelList(new ArrayList<SimpleDataItem>(), SimpleDataItem.class, "allReportReasons");
                for (SimpleDataItem item : reasons)
                    item.name = getString(Store.instance.getReportReasonName(item.id));
                adapter.setReportReasons(reasons);
            }

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
            }
        }, new ListPath("allReportReasons", ListPath.listOf("_id", "name")));
        // The first page is ten contacts; the scroll listener then raises the count by ten at a
        // time.
        loadRecommendations(10);
    }

    @Override
    public void onShow() {
        setupToolbar();
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.filter:
                ((MainActivity)view.getContext()).showFragment(SearchFilterFragment.newInstance(), 10);

                break;
            // Hides the results; refreshView fades the list out.
            case R.id.news:
                resultsVisible = false;
                refreshView(null);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.resultsVisible = savedInstanceState.getBoolean("isStartSelected");
        }
        setListenedEvents(new Store.Event[]{Store.Event.USER_ID_CHANGED});
        // Requests start before any view exists; their handlers reach the view through
        // refreshView(null), which does nothing until there is one.
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contacts_search, container, false);
        filterButton = v.findViewById(R.id.filter);
        filterButton.setAnimatedClickListener(this, R.anim.buttonanimation);
        searchResultsList = v.findViewById(R.id.recyclerview);
        searchResultsList.setAdapter(adapter);
        searchResultsList.setHasFixedSize(true);
        searchResultsList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // load the next page once the last loaded item becomes visible
        searchResultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pages only when the last request returned as many contacts as it asked for and
                // the last of them is visible. For example, asked 10, got 10, last visible
                // position 9: asks for 20. Asked 20, got 14: 20 != 14, so no further page is
                // requested.
                if (!loadingNextPage) {
                    LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int pos =layout.findLastVisibleItemPosition();
                    if (loadedCount == recommendations.size() && pos == recommendations.size() - 1) {
                        loadingNextPage = true;
                        loadRecommendations(loadedCount+10);
                    }
                }
            }
        });
        // getView is still null until this method returns, so v is passed directly.
        refreshView(v);
        setupToolbar();
        return v;
    }

    @Override
    public void onDestroy() {
        if (pendingRequest != null)
            pendingRequest.cancel();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("isStartSelected", resultsVisible);
        super.onSaveInstanceState(outState);
    }
}
