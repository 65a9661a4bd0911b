/*
 * Wraps a non-cancelable AlertDialog holding a progress bar, headline, description and
 * remaining-time text, so a running task can report its progress. show() must run first: it
 * inflates the layout and keeps the progress bar and time view in fields that setProgress() later
 * updates. It also keeps the dialog for dismiss(). The cancel button calls an optional
 * CancelListener and then closes the dialog.
 */
package hamburg.appbase.datingmessenger.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;

public class ProgressDialog {
    private Dialog dialog = null;
    private ProgressBar progressBar;
    private CustomFontTextView remainingTimeText;
    private CancelListener cancelListener;

    public ProgressDialog() {
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void setProgress(int progress, String remainingTime) {
        // Before show() the views are still null, so updates are dropped; remainingTimeText is set
        // in the same call as progressBar, so checking one covers both.
        if (progressBar != null) {
            progressBar.setProgress(progress);
            remainingTimeText.setText(remainingTime);
        }
    }

    public void show(
            Context context,
            String dialogTitle,
            String headline,
            String description,
            String remainingTime,
            String cancelText,
            int initialProgress,
            int maxProgress) {
        View mView = LayoutInflater.from(context).inflate(R.layout.dialog_progressbar, null);

        progressBar = mView.findViewById(R.id.progress_bar);
        progressBar.setMax(maxProgress);
        progressBar.setProgress(initialProgress);

        CustomFontTextView headlineView = mView.findViewById(R.id.headline);
        headlineView.setText(headline);
        CustomFontTextView descriptionView = mView.findViewById(R.id.description);
        descriptionView.setText(description);
        remainingTimeText = mView.findViewById(R.id.remainingTime);
        remainingTimeText.setText(remainingTime);

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(dialogTitle)
                .setView(mView)
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is read at click time, so setCancelListener() may be called
                        // before or after show().
                        if (cancelListener != null) {
                            cancelListener.onCancel();
                        }
                        dialog.dismiss();
                    }
                });
        dialog = builder.create();
        dialog.show();
        // Back presses and taps outside no longer close it, so only the cancel button or dismiss()
        // ends it.
        dialog.setCancelable(false);

    }

    public void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }

    public interface CancelListener {
        void onCancel();
    }
}
