package hamburg.appbase.lib.androidutilities;

import android.view.Gravity;
import android.view.View;

import org.json.JSONObject;

/**
 * Fluent dialog settings. -1, 0, null and NO_GRAVITY mean not set.
 */
public class DialogConfig {

    int iconResId = -1;
    int titleResId = -1;
    int messageResId = -1;
    String message;
    String title;
    /**
     * Boolean so that null (not set) differs from false.
     */
    Boolean cancelable = null;

    View.OnClickListener positiveListener;
    int positiveResId = -1;

    View.OnClickListener neutralListener;
    int neutralResId = -1;

    View.OnClickListener negativeListener;
    int negativeResId = -1;

    View.OnClickListener dismissListener;
    int dismissResId = -1;

    String subtitle;
    JSONObject extras;
    JSONObject data;
    int gravity = Gravity.NO_GRAVITY;
    int padding = 0;
    int flags = 0;
    int marginStart = 0;
    int marginEnd = 0;

    View view;
    /**
     * 0 means not set. View.VISIBLE is also 0, so copyTo cannot pass VISIBLE on.
     */
    int visibility = 0;

    public DialogConfig setTitleResId(int titleResId) {
        this.titleResId = titleResId;
        return this;
    }

    public DialogConfig setPositiveListener(View.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    public DialogConfig setView(View view) {
        this.view = view;
        return this;
    }

    public DialogConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public DialogConfig setData(JSONObject data) {
        this.data = data;
        return this;
    }

    /**
     * Overlays this config onto the target, copying only fields that are set. Unset fields leave
     * the target unchanged, so no field can be reset to its default this way. Listeners, JSON
     * objects and the view are shared references.
     */
    public void copyTo(DialogConfig config) {

        if (title != null) config.title = title;
        if (cancelable != null) config.cancelable = cancelable;
        if (subtitle != null) config.subtitle = subtitle;
        if (message != null) config.message = message;
        if (iconResId != -1) config.iconResId = iconResId;
        if (titleResId != -1) config.titleResId = titleResId;
        if (messageResId != -1) config.messageResId = messageResId;
        if (positiveListener != null) config.positiveListener = positiveListener;
        if (dismissListener != null) config.dismissListener = dismissListener;
        if (neutralListener != null) config.neutralListener = neutralListener;
        if (extras != null) config.extras = extras;
        if (data != null) config.data = data;
        if (negativeListener != null) config.negativeListener = negativeListener;
        if (positiveResId != -1) config.positiveResId = positiveResId;
        if (neutralResId != -1) config.neutralResId = neutralResId;
        if (negativeResId != -1) config.negativeResId = negativeResId;
        if (dismissResId != -1) config.dismissResId = dismissResId;
        if (gravity != Gravity.NO_GRAVITY) config.gravity = gravity;
        if (padding != 0) config.padding = padding;
        if (marginStart != 0) config.marginStart = marginStart;
        if (marginEnd != 0) config.marginEnd = marginEnd;
        if (flags != 0) config.flags = flags;
        if (view != null) config.view = view;
        if (visibility != 0) config.visibility = visibility;
    }

    public DialogConfig setNegativeResId(int negativeResId) {
        this.negativeResId = negativeResId;
        return this;
    }

    public DialogConfig setNegativeListener(View.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
        return this;
    }

    public DialogConfig setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public DialogConfig setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public DialogConfig setMessage(String message) {
        this.message = message;
        return this;
    }

    public DialogConfig setPadding(int padding) {
        this.padding = padding;
        return this;
    }

    public DialogConfig setDismissResId(int dismissResId) {
        this.dismissResId = dismissResId;
        return this;
    }

    public DialogConfig setMarginStart(int marginStart) {
        this.marginStart = marginStart;
        return this;
    }

    public DialogConfig setMarginEnd(int marginEnd) {
        this.marginEnd = marginEnd;
        return this;
    }
}
