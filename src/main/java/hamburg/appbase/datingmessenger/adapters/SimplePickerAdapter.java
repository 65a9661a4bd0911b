/*
 * Shows a list of strings as picker rows. On a tap it reports the row's position to a
 * PickerListener and then triggers a back press on the host MainActivity. The row layout id serves
 * as the view type, which onCreateViewHolder inflates. Rows get the same top and bottom dividers
 * as the simple data list. logDebug sends each step to AppConfig.logEvent.
 */
package hamburg.appbase.datingmessenger.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;

import java.util.List;

public class SimplePickerAdapter extends RecyclerView.Adapter {
    private final List<String> items;
    private final PickerListener listener;
    private float lineOffset;

    public SimplePickerAdapter(PickerListener listener, List<String> items) {
        this.listener = listener;
        this.items = items;
        logDebug("SimplePickerAdapter constructor", items);
    }

    public interface PickerListener {
        /**
         * Receives the position of the tapped string in the adapter's list, not the string itself.
         */
        void onItemPicked(int position);
    }

    private void logDebug(Object...params) {
        // The class's simple name is the event, and the arguments are passed through as its
        // values.
        AppConfig.logEvent(getClass().getSimpleName(),params);

    }

    @Override
    public int getItemCount() {
        logDebug("getItemCount", items.size());
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One fixed layout; its id is the view type that onCreateViewHolder receives and inflates.
        return R.layout.list_item_simple_data_item;
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        logDebug("item", position, "bound", items.get(position));
        PickerViewHolder holder = (PickerViewHolder) h;
        String item = items.get(position);
        holder.textView.setText(item);
        // The last row's bottom divider gets no shift, and every other row gets lineOffset; only
        // row 0 shows a top divider.
        holder.bottomLine.setTranslationX(position == items.size() - 1 ? 0 : lineOffset);
        holder.topLine.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        logDebug("onCreateViewHolder");
        // viewType is the layout resource id returned by getItemViewType.
        return new PickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    /**
     * Non-static so that the click can reach the adapter's listener.
     */
    private class PickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final CustomFontTextView textView;
        private final View bottomLine;
        private final View topLine;

        PickerViewHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(R.id.text);
            this.bottomLine = itemView.findViewById(R.id.simpel_data_bottom_line);
            this.topLine = itemView.findViewById(R.id.simpel_data_top_line);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            view.getId();
            // The listener gets the position before the back press removes the picker. The host
            // must be a MainActivity. A row without a position (being removed, or not laid out
            // again since the data changed) picks nothing.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            listener.onItemPicked(getAdapterPosition());
            ((MainActivity) view.getContext()).onBackPressed();
        }
    }
}
