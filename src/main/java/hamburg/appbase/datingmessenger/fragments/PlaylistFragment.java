/*
 * Shows one user's audio playlist with title search and ties its rows to the shared
 * ExoAudioPlayer. loadData fetches that user's items into allItems and the signed-in user's own
 * items into ownedItems. allItems is filtered by privacy (and by search text) into visibleItems,
 * sorted newest first, and flagged where a track is already owned; applyDiff then copies it into
 * adapterItems, the list the adapter shows. Player callbacks set playingId or preparingId and
 * rewrite the per-item flags. On one's own list a RecyclerTouchListener gives rows click and
 * swipe-to-delete while the list is non-empty, and it is rebuilt on each start and resume; on
 * other lists the adapter's item listener handles taps and the download button, which offers
 * adding a track publicly or privately.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.nikhilpanju.recyclerviewenhanced.RecyclerTouchListener;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.adapters.PlaylistAdapter;
import hamburg.appbase.datingmessenger.helper.ExoAudioPlayer;
import hamburg.appbase.datingmessenger.helper.GroupDividerDecoration;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.AudioItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.androidutilities.CustomFontEditText;
import hamburg.appbase.lib.androidutilities.DateTimeUtils;
import hamburg.appbase.lib.androidutilities.EmptyListTextRecyclerView;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;
import hamburg.appbase.lib.sync.JsonWrapper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistFragment extends BaseGalleryFragment implements View.OnClickListener, PlaylistAdapter.PlaylistListener, ExoAudioPlayer.PlaybackListener, VisibilityListener {

    /**
     * The id of the playlist owner, read from the arguments. Comparing it with
     * Store.instance.userId decides everywhere whether this is the signed-in user's own list.
     */
    private int userId;
    /**
     * Holds the full fetched list, private items included. The search filter rebuilds visibleItems
     * from it.
     */
    private final ArrayList<AudioItem> allItems = new ArrayList<>();
    /**
     * Positions passed to every click and swipe callback index this list.
     */
    private final ArrayList<AudioItem> visibleItems = new ArrayList<>();
    private final ArrayList<AudioItem> adapterItems = new ArrayList<>();
    /**
     * Only _id and youtubeId are requested for these items. They serve solely to set inOwnPlaylist
     * on matching visible items.
     */
    private final ArrayList<AudioItem> ownedItems = new ArrayList<>();
    /**
     * The adapter reads adapterItems, not visibleItems. Changes to visibleItems reach the screen only
     * through applyDiff.
     */
    private final PlaylistAdapter adapter = new PlaylistAdapter(adapterItems);
    private EmptyListTextRecyclerView playlistView;
    private RecyclerTouchListener rowTouchListener;
    /**
     * -1 means no item is playing or preparing; these are compared with AudioItem.itemId.
     */
    private int playingId = -1;
    private int preparingId = -1;
    private CustomFontEditText searchField;
    private ImageView addButton;
    /**
     * Set in loadData and read by both privacy filters.
     */
    private boolean isOwnList = false;
    /**
     * Records whether rowTouchListener is currently added, so updateTouchListener does not add it
     * a second time.
     */
    private boolean touchListenerAttached = false;

    /**
     * This is called from both load callbacks and from onViewCreated, so it runs after whichever
     * of the data and the view arrives last. It returns when there is no view yet, because
     * addButton and playlistView come from the view.
     */
    private void refreshList(View v) {
        if(v == null) {
            v = getView();
        }
        if(v == null) return;

        updateTouchListener();

        if(userId == Store.instance.userId) addButton.setVisibility(View.VISIBLE);

        // Newest first; falls back to id order when a date is missing
        Collections.sort(visibleItems, new Comparator<AudioItem>() {
            // Compares c2's date with c1's, so the later-created item sorts first. If either date
            // is empty it falls back to ascending id: ids 3 and 7 give -4, so 3 comes first. A
            // parse failure returns 0, which treats the pair as equal.
            public int compareItems(AudioItem c1, AudioItem c2) {
                try {

                    Calendar cal = null;
                    if (!c1.createdAt.isEmpty() && !c2.createdAt.isEmpty()) {
                        cal = DateTimeUtils.parseIsoDate(c1.createdAt);
                        return DateTimeUtils.parseIsoDate(c2.createdAt).compareTo(cal);
                    } else {
                        return c1.itemId - c2.itemId;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0;
                }
            }

            @Override
            public int compare(AudioItem audioItem, AudioItem audioItem2) {
                return compareItems(audioItem, audioItem2);
            }
        });

        // Mark items that are already in the current user's own playlist
        for(AudioItem mine: ownedItems){
            // Items are matched on videoId, not itemId, since the two lists belong to different
            // users. The flag is only ever set to true here.
            for(AudioItem visi: visibleItems){
                if(visi.videoId.equals(mine.videoId))
                    visi.inOwnPlaylist = true;;
            }
        }
        // The empty-list text differs between one's own list and someone else's.
        playlistView.setEmptyListTextResourceId(userId == Store.instance.userId ? R.string.empty_list_playlist_own : R.string.empty_list_playlist);
        applyDiff();
    }

    /**
     * Sends the item to "upsertPlaylistItem" as JSON with the chosen privacy. Only failures are
     * handled, by printing them, and no local list is changed. Both callers in this class pass
     * addToFeed as false.
     */
    private void upsertItem(final AudioItem item, boolean isPrivate, boolean addToFeed) {
        try {
            final JSONObject audioItem = new JSONObject();
            audioItem.put("youtubeId", item.videoId);
            audioItem.put("title", item.title);
            audioItem.put("duration", item.duration);
            audioItem.put("youtubeId", item.videoId);
            audioItem.put("previewImageUrl", item.thumbnailUrl);
            audioItem.put("private", isPrivate);
            audioItem.put("withFeed", addToFeed);

            Store.instance.server.query(new ListPath("upsertPlaylistItem"), audioItem).fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception result) {
                    result.printStackTrace();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog offers two options: index 0 adds the item publicly and index 1 adds it privately.
     */
    private void showVisibilityDialog(Context ctx, final AudioItem item) {
        Resources r = ctx.getResources();
        CharSequence[] options = new CharSequence[]{r.getString(R.string.add_audio_public), r.getString(R.string.add_audio_private)};
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        String track = r.getString(R.string.add_audio_dialog_question, item.getTitle());
        builder.setTitle(track);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        upsertItem(item, false, false);
                        break;
                    case 1:
                        upsertItem(item, true, false);
                        break;
                }
            }
        });
        builder.show();
    }

    public PlaylistFragment() {
    }

    /**
     * The runtime class name is used as the log tag.
     */
    private void logEvent(Object... args){
        AppConfig.logEvent(this.getClass().getSimpleName(), args)   ;
    }

    public static PlaylistFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        PlaylistFragment fragment = new PlaylistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The playing flag marks the playing item. Once an item plays, its preparing flag is
     * cleared.
     */
    private void updatePlayingState() {
        // Runs after every player callback. The list is rebuilt through applyDiff so that the flag
        // changes reach the adapter.
        for (final AudioItem item : visibleItems) {
            if (item.itemId == playingId) {
                item.playing = true;
                if (item.preparing) item.preparing = false;
                logEvent("set", "playing true");
            } else
                item.playing = false;
        }
        applyDiff();
    }

    /**
     * The preparing flag marks the preparing item. At most the item matching preparingId is set.
     */
    private void updatePreparingState() {
        logEvent("setCurrentPreparingItem");
        // Sets the preparing flag only on the item whose itemId equals preparingId and clears it
        // everywhere else.
        for (final AudioItem item : visibleItems) {
            if (item.itemId == preparingId) {
                item.preparing = true;
                logEvent("set", "prepearing true");
            } else
                item.preparing = false;
        }
        applyDiff();
    }

    /**
     * Requires playlistView to be set, since it is passed in. onPause and onStop null the field so
     * that onStart and onResume build a fresh one.
     */
    private void setupRowTouchListener() {
        // The guard makes the listener get created only once, however often onStart and onResume
        // call this.
        if (rowTouchListener != null) return;

        rowTouchListener = new RecyclerTouchListener(getActivity(), playlistView);
        // The delete view is a swipe option, while the download view receives clicks independently
        // of the row click.
        rowTouchListener.setSwipeOptionViews(R.id.delete).setIndependentViews(R.id.download).setClickable(new RecyclerTouchListener.OnRowClickListener() {

            @Override
            public void onRowClicked(int position) {
                logEvent("onRowClicked");
                // Positions index visibleItems, whose order adapterItems mirrors after applyDiff.
                final AudioItem item = visibleItems.get(position);
                if (position > -1 && item != null && item.itemId != -1) {
                    // Tapping the item that is already playing, or one with an empty videoId,
                    // stops playback; any other tap plays the queue from that row.
                    if (playingId == item.itemId || item.videoId.isEmpty()) {
                        ExoAudioPlayer.INSTANCE.stop();
                    } else {
                        // adapterItems is passed as the queue. After applyDiff it has the same order
                        // as visibleItems, so position indexes both.
                        ExoAudioPlayer.INSTANCE.play(adapterItems, position);
                    }
                } else {
                    ((MainActivity) getContext()).showFragment(AddAudioFragment.newInstance(), 10);
                }
            }

            @Override
            public void onIndependentViewClicked(int independentViewID, int position) {
                logEvent("onIndependentViewClicked");
                final AudioItem item = visibleItems.get(position);
                // Only the download view is handled here.
                if (independentViewID == R.id.download) {
                    showVisibilityDialog(getContext(), item);
                }
            }
        }).setSwipeable(R.id.forground, R.id.background, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
            @Override
            public void onSwipeOptionClicked(int viewId, int position) {
                // Deleting sends only the server request; the local lists and the view keep the
                // item.
                final int itemId = visibleItems.get(position).itemId;
                logEvent("delete id", itemId);

                if(viewId == R.id.delete) {
                   Store.instance.server.query(new ListPath("deletePlaylistItem"), itemId)
                            .done(new DoneCallback<Object>() {
                                @Override
                                public void onDone(Object result) {
                                    logEvent("done");
                                }
                            })
                            .fail(new FailCallback<Exception>() {
                                @Override
                                public void onFail(Exception result) {
                                    result.fillInStackTrace();
                                }
                            });
                }
            }
        });
    }

    /**
     * On another user's list, taps go through the adapter's item listener. On one's own list, the
     * row listener is attached only while allItems has entries and removed when it is empty. This
     * needs both playlistView and rowTouchListener, so it does nothing before they exist.
     */
    private void updateTouchListener() {
        if (userId != Store.instance.userId) {
            adapter.setItemListener(this);
        } else {
            if(playlistView == null || rowTouchListener == null)
                return;

            if(allItems.isEmpty()) {
                playlistView.removeOnItemTouchListener(rowTouchListener);
                touchListenerAttached = false;

            } else {
                if (!touchListenerAttached && userId == Store.instance.userId) {
                    touchListenerAttached = true;
                    playlistView.addOnItemTouchListener(rowTouchListener);
                }
            }
        }
    }

    /**
     * The diff must be computed against the old adapterItems before they are replaced; clearing
     * first would compare against an empty list. The adapter then receives one entry per visible
     * item, each taken from item.copy().
     */
    private void applyDiff() {
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new PlaylistAdapter.PlaylistDiffCallback(adapterItems, visibleItems));
        adapterItems.clear();
        for (final AudioItem item : visibleItems) adapterItems.add(item.copy());
        result.dispatchUpdatesTo(adapter);
        // A list that has become empty also gets a full data-set notification on top of the
        // dispatched diff.
        if(adapterItems.size() == 0)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onPlaybackStopped() {
        logEvent("onPlayerStateStop");
        // Clears the playing marker on every visible item.
        playingId = -1;
        updatePlayingState();
    }


    @Override
    public void onItemClick(int position) {
        // Applies the same play-or-stop rule as the row click, for lists handled through the
        // adapter listener.
        final AudioItem item = visibleItems.get(position);
        if (position > -1 && item != null && item.itemId != -1) {
            if (playingId == item.itemId || item.videoId.isEmpty()) {
                ExoAudioPlayer.INSTANCE.stop();
            } else {
                ExoAudioPlayer.INSTANCE.play(adapterItems, position);
            }
        }
    }

    @Override
    public void onDownloadClick(AudioItem item) {
        showVisibilityDialog(getContext(), item);
    }

    @Override
    public void onPlayStateChanged(Boolean isLoading, AudioItem item) {
        if(isLoading){
            // A loading state marks the item as preparing. A non-loading state marks it as
            // playing, which also clears its preparing flag.
            preparingId = item.itemId;
            updatePreparingState();
        } else {
            playingId = item.itemId;
            updatePlayingState();
        }
    }

    @Override
    protected void loadData() {
        // With no signed-in user yet, the fragment stays in the loading state and sends no
        // request. onCreate includes USER_ID_CHANGED among the fragment's listened events.
        if(Store.instance.userId == -1) {
            setLoading(true);
            return;
        }

        isOwnList = userId == Store.instance.userId;

        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper json) {
                visibleItems.clear();
                allItems.clear();
                // allItems is emptied and then refilled from the "usersById", userId,
                // "playlistItems" path of the response.
                allItems.addAll(json.<AudioItem>getModelList(allItems, AudioItem.class, "usersById", userId, "playlistItems"));

                for(AudioItem i: allItems) {
                    // Private items appear only on one's own list.
                    if (i.isPrivate() && !isOwnList) continue;
                    visibleItems.add(i);
                }

                // If the view does not exist yet this returns early, and onViewCreated performs
                // the refresh later.
                refreshList(null);
            }

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
            }
        }, new ListPath("usersById", userId, "playlistItems", ListPath.listOf("_id", "title", "description", "duration", "previewImageUrl", "youtubeId", "_createdAt", "private")));


        // This request is independent of the first one and may finish before or after it. Each
        // calls refreshList, so the owned flags are applied once both have arrived.
        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper json) {
                ownedItems.clear();
                // This uses the signed-in user's id, not the viewed userId.
                ownedItems.addAll(json.<AudioItem>getModelList(allItems, AudioItem.class, "usersById", Store.instance.userId, "playlistItems"));
                refreshList(null);
            }

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
            }
        }, new ListPath("usersById", Store.instance.userId, "playlistItems", ListPath.listOf("_id", "youtubeId")));
    }

    @Override
    public void onTrackStarted(@Nullable AudioItem item) {
        logEvent("onPlayerStatePlay");
        // Null items are ignored, so playingId stays unchanged.
        if (item != null) {
            playingId = item.itemId;
            updatePlayingState();
        }
    }

    @Override
    public void onShow() {
        // Listener registration is paired with onHide; onResume and onPause also register and
        // remove it.
        ExoAudioPlayer.INSTANCE.addListener(this);
    }

    @Override
    public void onTrackStopped(@Nullable AudioItem item) {
        logEvent("onPlayerStatePause");
        if (item != null) {
            playingId = -1;
            updatePlayingState();
        }

    }

    @Override
    public void onHide() {
        ExoAudioPlayer.INSTANCE.removeListener(this);
    }

    @Override
    public void onClick(View view) {
        ((MainActivity) getActivity()).showFragment(AddAudioFragment.newInstance());
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no "userId" argument, the field keeps its current value, which is 0 on a new
        // instance.
        userId = getArguments().getInt("userId", userId);
        setListenedEvents(Store.Event.USER_ID_CHANGED);
        // Loading starts before the view exists; the results wait in the lists until refreshList
        // finds a view.
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_playlist, container, false);
        searchField = root.findViewById(R.id.search_field);
        playlistView = root.findViewById(R.id.recyclerview);
        addButton = root.findViewById(R.id.add);
        addButton.setOnClickListener(this);
        playlistView.setHasFixedSize(true);
        playlistView.addItemDecoration(new GroupDividerDecoration(getContext(), R.id.card_image));
        playlistView.setAdapter(adapter);
        // This needs playlistView, which is assigned above.
        setupRowTouchListener();
        logEvent("isOwnlist", userId, Store.instance.userId);
        // The download buttons are hidden on one's own list.
        adapter.setHideDownloads(userId == Store.instance.userId);

        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus makes the field non-focusable on touch again, so the next tap goes
                // through the click listener, which restores focus and forces the keyboard open.
                if(!hasFocus) {
                    searchField.setFocusableInTouchMode(false);
                }
            }
        });

        searchField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Rebuilds the list from allItems using the same privacy rule plus a case-insensitive
            // title substring match. An empty query matches everything. The inOwnPlaylist flags persist
            // because the items are shared objects.
            @Override
            public void afterTextChanged(Editable s) {
                visibleItems.clear();
                for(AudioItem i: allItems) {
                    // Applies the same privacy rule as loadData plus a case-insensitive substring
                    // test on the title. For example, the query "rain" keeps "Purple Rain", and an
                    // empty query keeps every item that passes the privacy rule.
                    if(!(i.isPrivate() && !isOwnList) && i.getTitle().toLowerCase().contains(s.toString().toLowerCase())) {
                        visibleItems.add(i);
                    }
                }


                Collections.sort(visibleItems, new Comparator<AudioItem>() {
                    public int compareItems(AudioItem c1, AudioItem c2) {
                        try {

                            Calendar cal = null;
                            if (!c1.createdAt.isEmpty() && !c2.createdAt.isEmpty()) {
                                cal = DateTimeUtils.parseIsoDate(c1.createdAt);
                                return DateTimeUtils.parseIsoDate(c2.createdAt).compareTo(cal);
                            } else {
                                return c1.itemId - c2.itemId;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }

                    @Override
                    public int compare(AudioItem audioItem, AudioItem audioItem2) {
                        return compareItems(audioItem, audioItem2);
                    }
                });

                // The inOwnPlaylist flags survive the search, because the items are the same
                // objects refreshList already flagged.
                applyDiff();

            }
        });

        return root;
    }



    @Override
    public void onPause() {
        // The row listener is removed and discarded here, and onResume builds a new one.
        ExoAudioPlayer.INSTANCE.removeListener(this);
        playlistView.removeOnItemTouchListener(rowTouchListener);
        touchListenerAttached = false;
        rowTouchListener = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // setupRowTouchListener must run before updateTouchListener, which returns when
        // rowTouchListener is null.
        ExoAudioPlayer.INSTANCE.addListener(this);
        setupRowTouchListener();
        updateTouchListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Here the update runs before setup. After onStop has nulled the listener, this update
        // returns without attaching anything, and onResume does the attaching.
        updateTouchListener();
        setupRowTouchListener();
    }

    @Override
    public void onStop() {
        // Resetting touchListenerAttached lets the next updateTouchListener add the new listener.
        playlistView.removeOnItemTouchListener(rowTouchListener);
        touchListenerAttached = false;
        rowTouchListener = null;
        super.onStop();
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The freshly created view is passed in directly, so the first refresh draws any data that
        // has already loaded.
        refreshList(view);
    }

}
