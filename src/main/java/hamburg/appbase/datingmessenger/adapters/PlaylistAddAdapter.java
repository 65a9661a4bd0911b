/*
 * Lists audio items in a RecyclerView as cards with thumbnail and title. Each row reports taps
 * through an optional OnItemClickListener, passing the item, the tapped view and its position. The
 * item list is used as given. The static diff callback compares two lists by video id, ignoring
 * case.
 */
package hamburg.appbase.datingmessenger.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.model.AudioItem;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAddAdapter extends RecyclerView.Adapter {

    private final ArrayList<AudioItem> items;
    /**
     * Optional: taps are ignored until one is set.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(AudioItem item, View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public PlaylistAddAdapter(ArrayList<AudioItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single row type; its layout id is what onCreateViewHolder inflates.
        return R.layout.list_item_playlist_add_yt;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaylistViewHolder suggestedHolder = (PlaylistViewHolder) holder;
        AudioItem item = items.get(position);
        suggestedHolder.picture.loadUrl(item.thumbnailUrl);
        suggestedHolder.title.setText(item.title);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaylistViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder {

        PictureView picture;
        CustomFontTextView title;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            picture = itemView.findViewById(R.id.card_image);
            title = itemView.findViewById(R.id.title);
            // The listener is attached once per holder and looks up the item when tapped, so it
            // follows the row when the holder is recycled to another position.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() is -1 while the row is being removed or the data has
                    // changed without a layout pass. The check keeps items.get from being called
                    // with NO_POSITION.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION && listener != null && items!= null && items.get(getAdapterPosition()) != null) {
                        listener.onItemClick(items.get(getAdapterPosition()), v, getAdapterPosition());
                    }
                }
            });
        }
    }


    public static class PlaylistDiffCallback extends DiffUtil.Callback {

        private final List<AudioItem> oldItems;
        private final List<AudioItem> newItems;

        public PlaylistDiffCallback(List<AudioItem> oldItems, List<AudioItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            AudioItem oldItem = oldItems.get(oldItemPosition);
            AudioItem newItem = newItems.get(newItemPosition);

            // Items match when their videoIds are equal ignoring case, so "AbC" and "abc" count as
            // the same. The old item's videoId must not be null. areContentsTheSame uses the same
            // test, so a changed title or thumbnail under the same id does not rebind the row.
            return oldItem.videoId.equalsIgnoreCase(newItem.videoId);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            AudioItem oldItem = oldItems.get(oldItemPosition);
            AudioItem newItem = newItems.get(newItemPosition);

            return oldItem.videoId.equalsIgnoreCase(newItem.videoId);
        }
    }
}
