/*
 * Shows a user's photo gallery as a grid and, on the signed-in user's own gallery, shows an add
 * button that starts a picture or video pick and upload through MediaPickerFragment. loadData asks
 * loadPaths for the gallery paths under usersById, keeps only non-video items whose id is not -1,
 * and refresh diffs them into the adapter. When an upload returns a single id, it and the Uri
 * saved in startUpload open PhotoEditFragment. items is the adapter's own list, and previousItems
 * holds a copy of what was last dispatched so DiffUtil has an old list to compare against.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.adapters.GalleryAdapter;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.GalleryItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.ArrayList;

public class PhotosFragment extends MediaPickerFragment implements View.OnClickListener {

    /**
     * Read from the arguments in onCreate and compared with Store.instance.userId to decide
     * whether the add button is shown.
     */
    private int                     userId;
    private RecyclerView            recyclerView;
    private ImageView               addButton;
    private final ArrayList<GalleryItem> items = new ArrayList<>();
    private final ArrayList<GalleryItem>       previousItems = new ArrayList<>();
    private final GalleryAdapter    adapter = new GalleryAdapter(items);
    /**
     * Set by startUpload and read by deliverResults to pass the picked file on to the edit screen.
     */
    private Uri                     selectedUri = null;

    /**
     * Needs a view because addButton and recyclerView are assigned in onCreateView. The add button
     * is only ever made visible here, never hidden.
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
     * The parameter is the adapter's own list and has already been changed by loadData, so the
     * diff is taken against previousItems, which is then updated for the next call. Every submit
     * also scrolls back to the first cell.
     */
    private void submitItems(ArrayList<GalleryItem> items) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new GalleryAdapter.GalleryDiffCallback(previousItems, items));
        previousItems.clear();
        previousItems.addAll(items);
        diffResult.dispatchUpdatesTo(adapter);
        if(items.size()==0){
            adapter.notifyDataSetChanged();
        }
        recyclerView.scrollToPosition(0);
    }

    /**
     * Logs an event tagged with this class's simple name.
     */
    private void log(Object... objects){
        AppConfig.logEvent(getClass().getSimpleName(), objects);
    }

    /**
     * Stores userId in the arguments under the key "userId".
     */
    public static PhotosFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        PhotosFragment fragment = new PhotosFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void deliverResults(int requestCode, String ... ids) {
        log("uploadDone", "photo");
        // A photo upload yields one id; any other count opens nothing. selectedUri must have been
        // set by startUpload first.
        if(ids.length == 1) {
            ((MainActivity) getActivity()).showFragment(PhotoEditFragment.newInstanceForTickets(ids[0], null, selectedUri.toString()));
        }
    }

    /**
     * Keeps only the first Uri; uris must contain at least one entry, or uris[0] throws.
     */
    @Override
    public boolean startUpload(int requestCode, Uri ... uris) {
        log("on uri", uris[0]);
        selectedUri = uris[0];
        return true;
    }

    /**
     * Requests three paths for the user's gallery: media sizes from tiny to large, the original
     * video size, and _id with type. Example: photo id 5, video id 6 and photo id -1 leave only id
     * 5 in the grid. Errors are only printed.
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
                    if (!item.isVideo() && item.id != -1) {
                        items.add(item);
                    }
                }
                refresh(null);
            }

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
            }
        }, new ListPath("usersById", userId, "galleryItems", "media", "size", ListPath.listOf("tiny", "small", "middle", "large")), new ListPath("usersById", userId, "galleryItems", "video", "size", "original"), new ListPath("usersById", userId, "galleryItems", ListPath.listOf("_id", "type")));
    }

    @Override
    public void onClick(View view) {
        // Uses request code 42; VideosFragment uses 43.
        pickPictureOrVideo(42);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An id of -1 skips loading entirely, so userId stays 0 and the grid stays empty.
        if(getArguments().getInt(getString(R.string.id)) == -1){
            return;
        }
        userId = getArguments().getInt(getString(R.string.id));
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_photos, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        PhotosItemSpacing itemSpacing = new PhotosItemSpacing(2);
        recyclerView.addItemDecoration(itemSpacing);
        recyclerView.setAdapter(adapter);
        // The column count comes from a resource so the layout can differ by configuration.
        WrapGridLayoutManager layoutManager = new WrapGridLayoutManager(getContext(), getResources().getInteger(R.integer.gallery_columns));
        recyclerView.setLayoutManager(layoutManager);
        addButton = rootView.findViewById(R.id.add);
        addButton.setOnClickListener(this);
        // Posted so refresh finds the view after onCreateView has returned.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                refresh(rootView);
            }
        });
        // getView() is still null inside onCreateView, so this call returns at once; the posted
        // refresh does the work.
        refresh(null);
        return rootView;
    }

    /**
     * Pads every side of each cell by spacing pixels, so neighbouring cells end up 2 × spacing
     * apart (4 px for the value 2 used here).
     */
    public class PhotosItemSpacing extends RecyclerView.ItemDecoration {

        private int spacing;

        PhotosItemSpacing(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }

    /**
     * Catches an IndexOutOfBoundsException thrown during layout and logs it instead of crashing,
     * and turns off predictive item animations.
     */
    public class WrapGridLayoutManager extends GridLayoutManager {

        public WrapGridLayoutManager(Context context, int columnNumber) {
            super(context, columnNumber);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                log("probe", "meet a IOOBE in RecyclerView");
            }
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }
}
