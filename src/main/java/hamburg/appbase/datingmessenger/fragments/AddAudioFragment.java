/*
 * Lets the user search for audio clips from a toolbar search bar, list the hits and add a chosen
 * hit to their playlist on the server. Each query of two or more characters starts a background
 * HTTP search. If its answer still matches currentQuery when it reaches the main thread, the hits
 * replace foundAudios, a second request fetches their durations, and updateView diffs foundAudios
 * into the list the adapter shows. Tapping a hit opens a public or private choice, which sends an
 * upsertPlaylistItem query through Store. Within this class, audioItems is changed only by
 * updateAudios, which copies foundAudios into it.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.adapters.PlaylistAddAdapter;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.AudioItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.views.SearchBarView;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.HttpFetcher;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.sync.ListPath;

import io.socket.client.Url;

import java.util.ArrayList;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAudioFragment extends BaseGalleryFragment implements PlaylistAddAdapter.OnItemClickListener, VisibilityListener  {

    /**
     * Backing list of the adapter, kept apart from foundAudios so DiffUtil can compare what is
     * shown with what is new.
     */
    private final ArrayList<AudioItem>          audioItems = new ArrayList<>();
    /**
     * Latest search hits. The search callback fills it, fetchDurations sets their durations in
     * place, and it is emptied when the query drops below two characters.
     */
    private final ArrayList<AudioItem>          foundAudios = new ArrayList<>();
    private final PlaylistAddAdapter            adapter = new PlaylistAddAdapter(audioItems);
    /**
     * Appended to the search URL after "&maxResults=", which is why it is kept as a string.
     */
    private String maxResults = "10";
    /**
     * The newest query typed. An answer to an older search is dropped.
     */
    private String currentQuery = "";

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments.
     */
    public static AddAudioFragment newInstance(){
        Bundle args = new Bundle();
        AddAudioFragment fragment = new AddAudioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Redraws from foundAudios only when a view exists. Passing null makes it use getView(), so a
     * call from onCreate, or a callback that arrives once the view is gone, does nothing.
     */
    private void updateView(View rootView) {
        if (rootView == null) {
            rootView = getView();
        }
        if (rootView == null) {
            return;
        }
        updateAudios(foundAudios);
    }

    /**
     * Builds the JSON body for upsertPlaylistItem from the hit's id, title, duration and thumbnail
     * plus the two flags. On success it shows a snackbar whose text has "xxx" replaced by the
     * title; failures are only printed.
     */
    private void addToPlaylist(AudioItem audioItem, boolean isPrivate, boolean withFeed) {
        try {
            JSONObject item = new JSONObject();
            item.put("youtubeId", audioItem.videoId);
            item.put("title", audioItem.title);
            item.put("duration", audioItem.duration);
            item.put("youtubeId", audioItem.videoId);
            item.put("previewImageUrl", audioItem.thumbnailUrl);
            item.put("private", isPrivate);
            item.put("withFeed", withFeed);
            // The callbacks run after the request finishes, when the user may have left the
            // screen.
            Store.instance.server.query(new ListPath("upsertPlaylistItem"), item).done(new DoneCallback<Object>() {
                        @Override
                        public void onDone(Object o) {
                            // Once the fragment is detached, getActivity() is null, and the cast
                            // and getString below would throw.
                            if (getActivity() == null) return;
                            ((MainActivity) getActivity()).showShortSnackbar(getString(R.string.add_audio_dialog_succses).replace("xxx", audioItem.title));
                        }
                    }
            ).fail(new FailCallback<Exception>() {
                       @Override
                       public void onFail(Exception e) {
                           e.printStackTrace();
                       }
                   }
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The diff has to be computed before audioItems is overwritten, because it compares the old
     * contents with newAudios. Copying instead of sharing the list means a later clear of
     * foundAudios leaves the shown rows alone until the next call. An empty result also triggers a
     * full notifyDataSetChanged.
     */
    private void updateAudios(ArrayList<AudioItem> newAudios) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new PlaylistAddAdapter.PlaylistDiffCallback(audioItems, newAudios));
        audioItems.clear();
        audioItems.addAll(newAudios);
        diffResult.dispatchUpdatesTo(adapter);
        if(audioItems.size()==0){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates a new SearchBarView with its own listener and passes it to MainActivity as the
     * toolbar view. It runs from both onCreateView and onShow, so each call builds a fresh bar.
     */
    private void setupSearch() {
        SearchBarView view = new SearchBarView(getContext());
        view.setOnSearchListener(new SearchBarView.OnSearchListener() {
            @Override
            public void onSearchClicked() {

            }

            @Override
            public void onQueryChanged(String query) {
                // Set before the length check, so an answer still on its way for an older query is
                // dropped even when the user shortens the text below two characters.
                currentQuery = query;
                // For example "a" clears the list at once, while "ab" starts a search.
                if(query.length() <2){
                    foundAudios.clear();
                    updateView(null);
                    return;
                }
                searchYoutube(query).done(new DoneCallback<String>() {
                    @Override
                    public void onDone(String string) {
                        // Example: the user types "ab" and then "abc". If the answer for "ab"
                        // arrives last, "ab" does not equal currentQuery "abc", so that answer is
                        // ignored.
                        if (!query.equals(currentQuery)) return;
                        JSONObject result;
                        try {
                            result = new JSONObject(string);
                            foundAudios.clear();
                            JSONArray items = result.optJSONArray("items");
                            ArrayList<String> ids = new ArrayList<>();
                            // Each entry becomes an AudioItem, and its videoId is collected so the
                            // durations of all hits can be asked for in a single details request.
                            for (int i = 0; i <items.length(); i++) {
                                AudioItem item = new AudioItem(items.getJSONObject(i));
                                foundAudios.add(item);
                                ids.add(item.videoId);
                            }
                            // Durations come back later. The hits are shown at once without them
                            // and shown again when fetchDurations finishes.
                            fetchDurations(ids);
                            updateView(null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        view.setSearchHint(R.string.find_youtube_hint);

        ((MainActivity)getActivity()).applyToolbarConfig(this, new DialogConfig().setView(view));
    }

    /**
     * The fetch runs on a new thread, since Android does not allow network calls on the main
     * thread. The result is then posted to the main looper, so the done and fail callbacks run on
     * the UI thread, where they may touch views and the lists. Spaces are removed from the query,
     * so "daft punk" is sent as "daftpunk".
     */
    public Promise<String,Exception,Void> searchYoutube(String query) {
        final Deferred<String, Exception, Void> deferred = new DeferredObject<>();
        new Thread() {
            @Override
            public void run() {
                String response = null;
                Exception error = null;
                try {
                    response = HttpFetcher.fetch(Url.parse(AppConfig.SERVER + getString(R.string.youtube_search_query_snippet) +
                            query.replace(" ", "") + "&maxResults=" + maxResults));
                } catch (Exception e) {
                    error = e;
                }
                // Copied into final locals because the anonymous Runnable can only capture
                // effectively final variables.
                final Exception finalError = error;
                final String finalResponse = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError != null) {
                            deferred.reject(finalError);
                        } else {
                            deferred.resolve(finalResponse);
                        }
                    }
                });
            }
        }.start();
        return deferred.promise();
    }

    /**
     * Uses the same thread-then-main-looper pattern as searchYoutube. The ids have their spaces
     * removed and are joined with commas, leaving a trailing comma, so ["a b", "c"] becomes
     * "ab,c,". That string goes between two URL parts taken from resources.
     */
    public Promise<String,Exception,Void> fetchDetails(ArrayList<String> ids) {
        final Deferred<String, Exception, Void> deferred = new DeferredObject<>();

        final StringBuilder idBuilder = new StringBuilder();
        for (String id : ids) {
            idBuilder.append(id.replace(" ", "")).append(",");
        }
        new Thread() {
            @Override
            public void run() {
                String response = null;
                Exception error = null;
                try {
                    response = HttpFetcher.fetch(Url.parse(AppConfig.SERVER + getString(R.string.you_tube_search_query_videos_details) +
                            idBuilder.toString() + getString(R.string.you_tube_query_content_details)));
                } catch (Exception e) {
                    error = e;
                }
                final Exception finalError = error;
                final String finalResponse = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError != null) {
                            deferred.reject(finalError);
                        } else {
                            deferred.resolve(finalResponse);
                        }
                    }
                });
            }
        }.start();
        return deferred.promise();
    }


    /**
     * Shows a two-entry dialog. Entry 0 (public) adds the hit with isPrivate false and entry 1
     * (private) with isPrivate true; both pass withFeed false.
     */
    @Override
    public void onItemClick(final AudioItem audioItem, View v, int position) {
        CharSequence[] items = {getString(R.string.add_audio_public), getString(R.string.add_audio_private)};
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(getString(R.string.add_audio_dialog_question, audioItem.getTitle()));
        b.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        addToPlaylist(audioItem, false, false);
                        break;
                    case 1:
                        addToPlaylist(audioItem, true, false);
                        break;
                    default:
                        break;
                }
            }
        });
        b.show();

    }

    /**
     * Nothing is preloaded; every result comes from a search.
     */
    @Override
    protected void loadData() {
    }

    /**
     * A returned entry matches a hit when the hit's videoId contains the entry's "id", and the
     * matched hit gets the contentDetails duration string. Entries that match no hit are skipped.
     * The lookup uses whatever foundAudios holds when the answer arrives, which may already be the
     * hits of a newer search.
     */
    public void fetchDurations(ArrayList<String> youtubeIds) {
        fetchDetails(youtubeIds).done(new DoneCallback<String>() {
            @Override
            public void onDone(String string) {
                JSONArray items;
                try {

                    JSONObject result = new JSONObject(string);
                    items = result.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        String youtubeId = item.optString("id");
                        for (AudioItem audioItem : foundAudios) {
                            if (audioItem.videoId.contains(youtubeId)) {
                                JSONObject contentDetails = item.getJSONObject("contentDetails");
                                audioItem.duration = contentDetails.optString("duration");
                            }
                        }
                    }
                    updateView(null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sets up the search bar again each time the fragment is shown, in addition to the setup in
     * onCreateView.
     */
    @Override
    public void onShow() {
        setupSearch();
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No view exists yet, so updateView returns without doing anything.
        updateView(null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_audio, container, false);
        RecyclerView searchResultList = rootView.findViewById(R.id.audio_result_recyclerView);
        DividerItemDecoration divider;
        divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        searchResultList.addItemDecoration(divider);
        searchResultList.setAdapter(adapter);
        // Tells RecyclerView that changes to its content do not change its own size.
        searchResultList.setHasFixedSize(true);
        adapter.setOnItemClickListener(this);
        setupSearch();
        // Posted so it runs after onCreateView has returned and the list is attached, bringing
        // back any hits still held in foundAudios.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                updateView(rootView);
            }
        });
        return rootView;
    }
}
