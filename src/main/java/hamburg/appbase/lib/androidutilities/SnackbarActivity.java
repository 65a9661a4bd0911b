/*
 * Activity base that shows snackbars attached to the view whose id was passed to setContainerId.
 * Both public variants call showSnackbar without an action. showSnackbar builds the snackbar, then
 * styles its text and shows it on the main thread. Until setContainerId is called, the lookup
 * finds no view and null is returned.
 */
package hamburg.appbase.lib.androidutilities;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

// wraps some functionality to easily present a Snackbar dialog
public class SnackbarActivity extends AppCompatActivity {

    // id of the view the snackbar is attached to
    private int containerId = -1;

    public Snackbar showShortSnackbar(String msg) {
        return showSnackbar(msg, Snackbar.LENGTH_SHORT, null, null);
    }

    public Snackbar showIndefiniteSnackbar(String msg) {
        return showSnackbar(msg, Snackbar.LENGTH_INDEFINITE, null, null);
    }

    private Snackbar showSnackbar(String message, int length, String buttonMessage, View.OnClickListener onClick) {
        View container = findViewById(containerId);
        // Without the container view, no snackbar is made and callers get null.
        if(container == null)
            return null;

        final Snackbar snackbar = Snackbar.make(container, message, length);

        if(buttonMessage != null && onClick != null)
            snackbar.setAction(buttonMessage, onClick);

        // apply the app font (except for Chinese locales) and center the text, then show the snackbar
        Runnable setFont = new Runnable() {
            @Override
            public void run() {
                TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                // Chinese locales keep the default typeface; other locales get the font
                // FontManager cached under Typeface.BOLD. Gravity is left to the lines below.
                if(!FontManager.isChineseLocale)
                    FontManager.applyFont(textView, Typeface.BOLD);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                textView.setGravity(Gravity.CENTER_HORIZONTAL);

                snackbar.show();
            }
        };

        // Off the main thread, styling and show are posted to the UI thread, so the returned
        // snackbar may not be visible yet. On the main thread they run right away.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(setFont);
        } else {
            setFont.run();
        }

        return snackbar;
    }

    public void setContainerId(int id) {
        containerId = id;
    }
}
