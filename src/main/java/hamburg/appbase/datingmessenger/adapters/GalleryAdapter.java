/*
 * Shows gallery items as picture tiles in a RecyclerView, marks videos with an overlay and opens a
 * GalleryFragment when a tile is tapped. GalleryDiffCallback matches old and new lists by item id
 * for DiffUtil. Call setUserId before taps can happen, so the opened fragment gets that id rather
 * than -1. Each holder reads the adapter's items and userId at tap time, so the current list
 * decides which item opens.
 */
package hamburg.appbase.datingmessenger.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.GalleryItem;
import hamburg.appbase.datingmessenger.gallery.GalleryFragment;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, and getItemCount and the click handler read it live, so changes must be
     * followed by a notify call or a DiffUtil result.
     */
    private final List<GalleryItem> items;

    /**
     * Stays -1 until setUserId is called. The value is passed on unchanged when an item
     * is tapped.
     */
    private int userId = -1;

    public GalleryAdapter(List<GalleryItem> items) {
        this.items = items;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public static class GalleryDiffCallback extends DiffUtil.Callback {

        private final List<GalleryItem> oldList;
        private final List<GalleryItem> newList;

        public GalleryDiffCallback(List<GalleryItem> oldList, List<GalleryItem> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // The bounds check on the new position returns false instead of throwing; otherwise
            // the ids decide identity.
            return newItemPosition <= newList.size() - 1 && oldList.get(oldItemPosition).id == newList.get(newItemPosition).id;
        }

        /**
         * Only the id is compared, so an item whose media or video flag changes under the same id
         * is not rebound. Out-of-range positions count as changed.
         */
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            if(oldItemPosition > oldList.size() - 1 || newItemPosition > oldList.size() - 1) {
                return false;
            }
            GalleryItem oldItem = oldList.get(oldItemPosition);
            GalleryItem newItem = newList.get(newItemPosition);

            if(oldItem.id != newItem.id) {
                return false;
            }

            return true;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View placement = inflater.inflate(viewType, parent, false);
        return new GalleryAdapter.GalleryViewHolder(placement);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the layout id gives a single view type that onCreateViewHolder inflates
        // directly.
        return R.layout.list_item_gallery_item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        GalleryAdapter.GalleryViewHolder gvh = (GalleryAdapter.GalleryViewHolder) viewHolder;
        gvh.pictureView.loadFromJson(items.get(position).media);
        // Each tile's transition name is the resource string with "xx" replaced by the item id; id
        // 42 puts "42" in its place, so the tapped picture can be matched as the fragment's shared
        // element.
        gvh.pictureView.setTransitionName(gvh.pictureView.getContext().getString(R.string.transition_name_unique).replace("xx", String.valueOf(items.get(position).id)));
        // Set on every bind in both directions, because a recycled holder may still show the
        // overlay from a video item.
        gvh.videoOverlay.setVisibility(items.get(position).isVideo() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inner rather than static, so clicks can read items and userId.
     */
    class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final PictureView pictureView;
        private final ImageView videoOverlay;

        public GalleryViewHolder(View placement) {
            super(placement);
            pictureView = placement.findViewById(R.id.card_image);
            videoOverlay = placement.findViewById(R.id.video_overlay);
            // The whole tile is clickable and handled by this holder.
            placement.setOnClickListener(this);
        }

        /**
         * Requires the row's context to be a MainActivity, because it is cast to call
         * showFragment. The fragment receives userId, the tapped item's id and its video flag,
         * with the picture view as the shared element for the transition.
         */
        @Override
        public void onClick(View view) {
            // A row without an adapter position (being removed, or not laid out again since the
            // data changed) ignores the tap.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            ((MainActivity) view.getContext()).showFragment(GalleryFragment.newInstance(userId, items.get(getAdapterPosition()).id, items.get(getAdapterPosition()).isVideo()), 9, new View[]{pictureView});
        }
    }

}
