/*
 * Shows a user's videos as a grid and, on the signed-in user's own gallery, shows an add button
 * that starts a pick and upload through MediaPickerFragment. loadData requests the same gallery
 * paths as the photo screen but keeps only items that report isVideo, with no id check. refresh
 * diffs them into the adapter against a copy kept in previousItems. An upload that returns exactly
 * two ids opens PhotoEditFragment with both ids and the Uri saved in startUpload.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.adapters.GalleryAdapter;
import hamburg.appbase.datingmessenger.model.GalleryItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.ArrayList;

public class VideosFragment extends MediaPickerFragment implements View.OnClickListener {

    /**
     * Read from the arguments in onCreate and compared with Store.instance.userId to decide
     * whether the add button is shown.
     */
    private int                     userId;
    private RecyclerView            recyclerView;
    private ImageView               addButton;
    private final ArrayList<GalleryItem>     items = new ArrayList<>();
    private final ArrayList<GalleryItem>     previousItems = new ArrayList<>();
    private final GalleryAdapter adapter = new GalleryAdapter(items);
    /**
     * Set by startUpload and read by deliverResults.
     */
    private Uri                     selectedUri = null;

    /**
     * Needs the view because addButton is assigned in onCreateView; the button is only ever made
     * visible here.
     */
    private void refresh(View rootView) {
        if(rootView == null){
            rootView = getView();
        }
        if(rootView == null){
            return;
        }
        if (userId == Store.instance.userId) {
            addButton.setVisibility(View.VISIBLE);
        }
        adapter.setUserId(userId);
        submitItems(items);
    }

    /**
     * Diffs the adapter's already-changed list against the copy from the previous call, then saves
     * a new copy. Unlike the photo grid, it does not scroll back to the top.
     */
    private void submitItems(ArrayList<GalleryItem> items) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new GalleryAdapter.GalleryDiffCallback(previousItems, items));
        previousItems.clear();
        previousItems.addAll(items);
        diffResult.dispatchUpdatesTo(adapter);
        if(previousItems.size()==0){
            adapter.notifyDataSetChanged();
        }
    }

    public static VideosFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        VideosFragment fragment = new VideosFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only a result of exactly two ids opens the editor, with ids[0] and ids[1] passed in that
     * order; any other count is ignored.
     */
    @Override
    public void deliverResults(int requestCode, String ... ids) {
        if(ids.length == 2) {
            ((MainActivity) getActivity()).showFragment(PhotoEditFragment.newInstanceForTickets(ids[0], ids[1], selectedUri.toString()));
        }
    }

    /**
     * Keeps the first Uri; uris must not be empty.
     */
    @Override
    public boolean startUpload(int requestCode, Uri ... uris) {
        selectedUri = uris[0];
        return true;
    }

    /**
     * Keeps every fetched item for which isVideo() is true. Errors are ignored.
     */
    @Override
    protected void loadData() {
        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper data) {
                items.clear();
                ArrayList<GalleryItem> fetchedItems = new ArrayList<>();
                fetchedItems.addAll(data.getModelList(items, GalleryItem.class, "usersById", userId, "galleryItems"));
                for(GalleryItem item : fetchedItems){
                    if (item.isVideo()) {
                        items.add(item);
                    }
                }
                refresh(null);
            }

            @Override
            public void onError(Exception error) {

            }
        }, new ListPath("usersById", userId, "galleryItems", "media", "size", ListPath.listOf("tiny", "small", "middle", "large")), new ListPath("usersById", userId, "galleryItems", "video", "size", "original"), new ListPath("usersById", userId, "galleryItems", ListPath.listOf("_id", "type")));
    }

    @Override
    public void onClick(View view) {
        // Request code 43 tells this picker apart from the photo picker's 42.
        pickPictureOrVideo(43);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An id of -1 skips loading, leaving userId 0 and the grid empty.
        if(getArguments().getInt(getString(R.string.id)) == -1){
            return;
        }
        userId = getArguments().getInt(getString(R.string.id));
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_videos, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        VideosItemSpacing itemSpacing = new VideosItemSpacing(2);
        recyclerView.addItemDecoration(itemSpacing);
        recyclerView.setAdapter(adapter);
        addButton = rootView.findViewById(R.id.add);
        addButton.setOnClickListener(this);
        // refresh is only posted here; getView() would still be null if it were called directly
        // inside onCreateView.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                refresh(rootView);
            }
        });
        return rootView;
    }

    /**
     * Pads every side of each cell by spacing pixels, giving a gap of 2 × spacing between
     * neighbouring cells.
     */
    public class VideosItemSpacing extends RecyclerView.ItemDecoration {

        private int spacing;

        VideosItemSpacing(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }
}
