/*
 * Base for gallery screens that load data from the shared Store server and reload it on demand.
 * Subclasses call loadPaths, which shows a delayed loader, subscribes to the given paths and keeps
 * each subscription in pendingRequests. A pull on the registered SwipeRefreshLayout, or a Store
 * event chosen through setListenedEvents, cancels those subscriptions and calls the subclass's
 * loadData again. The fragment registers with Store in onCreate and unregisters in onDestroy,
 * where it also cancels pending subscriptions. onViewCreated reapplies the loader state and
 * rebinds the refresh control to the new view.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.androidutilities.LoaderHost;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.RequestOptions;
import hamburg.appbase.lib.sync.ResultHandler;
import hamburg.appbase.lib.sync.SyncStore.Cancellable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseGalleryFragment extends Fragment implements Store.Listener {

    /**
     * Subscriptions made by loadPaths. Before each reload and in onDestroy they are cancelled and
     * the list emptied, so older subscriptions are dropped before a new one is made.
     */
    private final List<Cancellable> pendingRequests = new ArrayList<>();
    private boolean loading = false;
    private TimerTask refreshTimer;
    /**
     * Resource id of the SwipeRefreshLayout, where -1 means none has been registered. It outlives
     * the view, so rewireSwipeRefresh can find the control again in a recreated view.
     */
    private int swipeRefreshId = -1;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Paths gathered by setupRequest; here they are only read for the log entry when a refresh
     * starts.
     */
    private List<ListPath> requestParams = new ArrayList<>();
    private final ArrayList<Store.Event> listenedEvents = new ArrayList<>();

    /**
     * Records the refresh id and paths, then binds the refresh listener if a view exists. The id
     * changes only when a value other than -1 is passed, and null entries in paths are skipped. If
     * the view at that id is not a SwipeRefreshLayout, the method returns and any earlier
     * swipeRefresh stays set.
     */
    private void setupRequest(@IdRes int refreshId, List<ListPath> params, ListPath... paths) {
        if (refreshId != -1)
            swipeRefreshId = refreshId;
        if (params != null)
            requestParams.addAll(params);
        for (ListPath param : paths) {
            if (param != null)
                requestParams.add(param);
        }
        if ((swipeRefreshId != -1) && (getView() != null)) {
            View control = getView().findViewById(swipeRefreshId);
            if (!(control instanceof SwipeRefreshLayout)) {
                return;
            }
            swipeRefresh = (SwipeRefreshLayout) control;
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    logEvent("setOnRefreshListener", requestParams.size());
                    // Reloads as a listened event does; the reload's result stops the spinner.
                    for (Cancellable cancellable : pendingRequests) {
                        cancellable.cancel();
                    }
                    pendingRequests.clear();
                    loadData();
                }
            });
        }
    }

    private void setupRequest(@IdRes int refreshId, ListPath... paths) {
        setupRequest(refreshId, null, paths);
    }

    private static void logEvent(Object... values) {
        AppConfig.logEvent("HStoreFragment", values);
    }

    /**
     * Passes -1 and only null paths, so nothing new is recorded. It just reruns the binding
     * against the current view with the saved id.
     */
    private void rewireSwipeRefresh() {
        setupRequest(-1, new ArrayList<ListPath>(),
                null, null);
    }

    protected abstract void loadData();

    @Override
    public void onStoreEvent(Store.Event event) {
        // Events not chosen through setListenedEvents are ignored, so with none set no event
        // triggers a reload.
        if (listenedEvents.contains(event)) {
            for (Cancellable cancellable : pendingRequests) {
                cancellable.cancel();
            }
            pendingRequests.clear();
            loadData();
        }
    }

    /**
     * Stores the flag and cancels any pending delayed show. Clearing the flag hides the loader at
     * once. Setting it schedules a task that posts to the view after 500 ms and applies the flag
     * as it is at that moment. A setLoading(false) in between cancels the task, so the loader
     * never appears. For a view that is not a LoaderHost, only the flag is stored.
     */
    public void setLoading(boolean value) {
        loading = value;
        final View view = getView();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (!(view instanceof LoaderHost))
            return;
        if (!loading) { //reset
            ((LoaderHost) view).setLoader(false);
        } else {
            // Show the loader only if loading takes longer than 500 ms
            refreshTimer = new TimerTask() {
                @Override
                public void run()
                {
                    view.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            ((LoaderHost) view).setLoader(loading);
                        }
                    });
                }
            };
            new Timer().schedule(refreshTimer, 500);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registered before the subclass's onCreate runs loadData, so Store events are received
        // from the start.
        Store.instance.addListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Store.instance.removeListener(this);
        for (Cancellable cancellable : pendingRequests) {
            cancellable.cancel();
        }
        pendingRequests.clear();

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The pending task refers to the old view; cancelling it keeps it from calling setLoader
        // on the view being destroyed.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new view starts with neither the loader state nor the refresh binding; the stored flag
        // and the saved refresh id restore both.
        setLoading(loading);
        rewireSwipeRefresh();
    }

    /**
     * Shows the loader, rebinds the refresh control only when a different id is given, and
     * subscribes to the paths. For example, with refreshId -1 and no control registered, the ids
     * match and setupRequest is skipped. The returned cancellable is tracked so that a reload or
     * onDestroy can cancel it.
     */
    public void loadPaths(final ResultHandler handler, @IdRes final int refreshId, RequestOptions options, ListPath... paths) {
        setLoading(true);
        logEvent("paths sub size", paths.length);
        if (refreshId != swipeRefreshId) {
            setupRequest(refreshId, paths);
        }
        pendingRequests.add(Store.instance.server.subscribeWith(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper json) {
                // The loader and spinner are stopped first; any exception thrown by the caller's
                // handler is then caught and printed here.
                try {
                    setLoading(false);
                    logEvent("next", swipeRefresh != null);
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                    handler.onSuccess(json);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(Exception error) {
                // Clears the loader before passing the error on to the caller's handler.
                setLoading(false);
                handler.onError(error);
            }

        }, options, paths));
    }

    public void loadPaths(final ResultHandler handler, RequestOptions options, ListPath... paths) {
        loadPaths(handler, -1, options, paths);
    }

    public void loadPaths(final ResultHandler handler, ListPath... paths) {
        loadPaths(handler,
                null,
                paths);
    }

    /**
     * Replaces the whole set. An event named twice is stored twice, which changes nothing, since
     * onStoreEvent only tests membership.
     */
    protected void setListenedEvents(Store.Event... events) {
        listenedEvents.clear();
        listenedEvents.addAll(Arrays.asList(events));
    }

    /**
     * Subscribes with no options, no loader and no tracking. The caller owns the returned
     * cancellable; neither a reload nor onDestroy cancels it.
     */
    public Cancellable subscribeNow(final ResultHandler handler, ListPath... paths) {
        return Store.instance.server.subscribeWith(handler, null, paths);
    }
}
