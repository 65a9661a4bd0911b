/*
 * Lets the user pick one SendType, an icon and label shown as a list row, from an AlertDialog and
 * hands the choice to a SendTypeListener. show() builds a RecyclerView over the given array with a
 * private adapter. The adapter's click handler closes the dialog held in a static field and then
 * forwards to the caller's listener. The selectedType passed to show() travels unchanged through
 * the adapter and comes back as the listener's second argument, next to the tapped SendType. The
 * cancel button only closes the dialog.
 */
package hamburg.appbase.datingmessenger.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.picturetools.PictureView;

public class SendTypeDialog {

    private static Dialog dialog;

    /**
     * Shorthand for the constructor; icon and label are used as drawable and string resource ids
     * when a row is bound.
     */
    public static SendType create(int icon, int label, int sendType) {
        return new SendType(icon, label, sendType);
    }

    public static void show(SendType[] items,
                            Context context,
                            String dialogTitle,
                            SendTypeListener listener,
                            final int selectedType) {

        View mView = LayoutInflater.from(context).inflate(R.layout.dialog_message_send_type, null);

        SendTypeAdapter adapter = new SendTypeAdapter(new SendTypeListener() {
            @Override
            public void onSendTypeSelected(SendType type, int selectedType) {
                // The static field holds the dialog from the latest show() call; it is assigned
                // below, before any row can be tapped.
                SendTypeDialog.dialog.dismiss();
                listener.onSendTypeSelected(type, selectedType);
            }
        }, items, selectedType);
        RecyclerView list = mView.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(dialogTitle)
                .setView(mView).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        SendTypeDialog.dialog = builder.create();
        SendTypeDialog.dialog.show();
    }

    public interface SendTypeListener {
        void onSendTypeSelected(SendType type, int selectedType);
    }

    /**
     * The raw Adapter type means onBindViewHolder must cast the holder, which works because
     * onCreateViewHolder only ever returns SendTypeViewHolder.
     */
    private static class SendTypeAdapter extends RecyclerView.Adapter {
        private final SendType[] items;
        private final SendTypeListener listener;
        private final int selectedType;

        public SendTypeAdapter(SendTypeListener listener, SendType[] items, int type) {
            this.listener = listener;
            this.items = items;
            this.selectedType = type;
        }

        @Override
        public int getItemCount() {
            return items.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SendTypeViewHolder viewHolder = (SendTypeViewHolder) holder;
            SendType item = items[position];
            viewHolder.label.setText(item.label);
            viewHolder.icon.setImageResource(item.icon);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition() is read at click time, so the item matches the row's
                    // current position rather than the one at bind time; a row without one (being
                    // removed, or not laid out again since the data changed) ignores the tap.
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // selectedType is the value given to show(), not the tapped item's type; that
                    // value is in the SendType's type field.
                    listener.onSendTypeSelected(items[holder.getAdapterPosition()], selectedType);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View mView =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_message_send_type, parent, false);
            return new SendTypeViewHolder(mView);
        }

        class SendTypeViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            CustomFontTextView label;
            PictureView icon;

            SendTypeViewHolder(View view) {
                super(view);
                itemView = view;
                // The layout ids are used as they are: the label text goes into R.id.gender and
                // the icon into R.id.card_image.
                label = itemView.findViewById(R.id.gender);
                icon = itemView.findViewById(R.id.card_image);
            }
        }
    }

    /**
     * Immutable description of one row; type is the value the caller reads back from the chosen
     * SendType.
     */
    public static class SendType {
        public final int icon;
        public final int label;
        public final int type;

        public SendType(int icon, int label, int type) {
            this.icon = icon;
            this.label = label;
            this.type = type;
        }
    }
}
