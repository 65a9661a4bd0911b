/*
 * Lists SimpleDataItem entries by name, marks the entry whose id equals selectedId with a check
 * view, and reports taps to a SimpleDataClickListener. onCreateViewHolder works out lineOffset
 * from 14dp before inflating the row. onBindViewHolder then uses that value to indent every bottom
 * divider except the last one, and shows the top divider only on the first row. setSelectedId only
 * stores the id, and rows reflect it the next time they are bound. SimpleDataDiffCallback matches
 * items by id.
 */
package hamburg.appbase.datingmessenger.adapters;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.model.SimpleDataItem;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;

import java.util.List;

public class SimpleDataAdapter extends RecyclerView.Adapter {
    private final List<SimpleDataItem> items;
    private final SimpleDataClickListener listener;
    /**
     * The pixel width of 14dp, filled on the first onCreateViewHolder. Binding always follows
     * creation, so rows never read the initial 0. At a density of 2.0 it is 28px.
     */
    private float lineOffset;
    /**
     * -1 marks no item as selected, unless an item actually has id -1.
     */
    private int selectedId = -1;

    public SimpleDataAdapter(SimpleDataClickListener listener, List<SimpleDataItem> items) {
        this.listener = listener;
        this.items = items;
    }

    /**
     * Does not notify the adapter, so visible rows keep their old check mark until they are
     * rebound.
     */
    public void setSelectedId(int value) {
        this.selectedId = value;
    }

    public interface SimpleDataClickListener {
        void onItemClick(SimpleDataItem simpleData);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        SimpleDataViewHolder holder = (SimpleDataViewHolder) h;
        SimpleDataItem item = items.get(position);
        holder.textView.setText(item.name);
        // Only the last row's divider runs the full width. For three items, rows 0 and 1 are
        // shifted right by lineOffset and row 2 is not.
        holder.bottomLine.setTranslationX(position == items.size() - 1 ? 0 : lineOffset);
        holder.topLine.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        // The check view is shown on at most the items whose id equals selectedId, and is hidden
        // on all others.
        holder.checkedView.setVisibility(selectedId != item.id ? View.GONE : View.VISIBLE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Recomputed for each new holder; the result is the same as long as the display metrics
        // stay the same.
        lineOffset = (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14F, parent.getResources().getDisplayMetrics());
        return new SimpleDataViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple_data_item, parent, false));
    }

    private class SimpleDataViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final CustomFontTextView textView;
        private final View bottomLine;
        private final View topLine;
        private final View checkedView;

        SimpleDataViewHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(R.id.text);
            this.bottomLine = itemView.findViewById(R.id.simpel_data_bottom_line);
            this.topLine = itemView.findViewById(R.id.simpel_data_top_line);
            this.checkedView = itemView.findViewById(R.id.checked);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            v.getId();
            // The item is looked up at click time, not at bind time. A row being removed, or one
            // not laid out again since the data changed, has no position and its tap is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            SimpleDataItem data = items.get(getAdapterPosition());
            listener.onItemClick(data);
        }
    }

    public static class SimpleDataDiffCallback extends DiffUtil.Callback {

        private final List<SimpleDataItem> oldItems;
        private final List<SimpleDataItem> newItems;

        public SimpleDataDiffCallback(List<SimpleDataItem> oldItems, List<SimpleDataItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            SimpleDataItem oldItem = oldItems.get(oldItemPosition);
            SimpleDataItem newItem = newItems.get(newItemPosition);
            // Uses only the id, just like areItemsTheSame. An item that keeps its id but gets a
            // new name therefore counts as unchanged, and a change of selection is not detected by
            // the diff.
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).id == newItems.get(newItemPosition).id;
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }
    }
}
