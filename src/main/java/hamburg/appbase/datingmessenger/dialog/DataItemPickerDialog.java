/*
 * Shows a list of SimpleDataItem entries in an AlertDialog and reports the entry the user taps to
 * the caller's listener. Each call inflates the layout and wraps the caller's listener in an
 * adapter listener that first closes the dialog. The built dialog is stored in a static field that
 * the item click reads, so a tap closes whichever picker was shown last. The optional "select
 * nothing" button reports null instead of an item, while the cancel button closes the dialog
 * without calling the listener.
 */
package hamburg.appbase.datingmessenger.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.adapters.SimpleDataAdapter;
import hamburg.appbase.datingmessenger.model.SimpleDataItem;

import java.util.List;

public class DataItemPickerDialog {

    private static Dialog dialog;

    public static void show(List<SimpleDataItem> items, Context context, String title, SimpleDataAdapter.SimpleDataClickListener listener, int categoryId, boolean showSelectNothing) {
        View mView = LayoutInflater.from(context).inflate(R.layout.dialog_simple_data_item_picker, null);

        SimpleDataAdapter adapter = new SimpleDataAdapter(new SimpleDataAdapter.SimpleDataClickListener() {
            @Override
            public void onItemClick(SimpleDataItem item) {
                // The static field is read at tap time; it was assigned when the dialog was built
                // below, before any row could be tapped.
                DataItemPickerDialog.dialog.dismiss();
                listener.onItemClick(item);
            }
        }, items);
        RecyclerView list = mView.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
                .setView(mView).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        if (showSelectNothing) {
            builder.setNegativeButton(R.string.select_nothing, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // null is the "no choice" signal here, so listeners must handle a null item
                    // whenever showSelectNothing is true.
                    listener.onItemClick(null);
                    dialog.dismiss();
                }
            });
        }

        dialog = builder.create();
        dialog.show();
    }

}
