/*
 * Holds toolbar settings as package-visible fields, set through chainable setters that each return
 * this. Each field starts at a sentinel meaning unset: -1 for resource ids and text sizes, 0 for
 * colors and tints, and null for strings, listeners, the view, media objects and uppercaseTitle.
 * copyTo merges these settings into another config, overwriting only the fields this one has set,
 * so a base config can be layered with overrides.
 */
package hamburg.appbase.lib.androidutilities;

import android.view.View;

import org.json.JSONObject;

/**
 * Fluent toolbar settings. -1, 0 and null mean not set.
 */
public class DialogConfig {

    int titleImageResId = -1;
    int actionIconResId = -1;
    int secondaryIconResId = -1;
    String textButtonText;
    String title;
    /**
     * Boxed so that null can mean unset, separate from an explicit true or false.
     */
    Boolean uppercaseTitle = null;

    View.OnClickListener actionListener;
    /**
     * -1 means no image; copyTo skips the field in that case.
     */
    int rightImageResId = -1;

    View.OnClickListener secondaryListener;
    int leftImageResId = -1;

    View.OnClickListener profileImageListener;
    int titleTextSize = -1;

    View.OnClickListener titleListener;
    int subtitleTextSize = -1;

    String subtitle;
    /**
     * Media objects are stored by reference as given.
     */
    JSONObject leftProfileMedia;
    JSONObject rightProfileMedia;
    /**
     * Colors use 0 as unset, so a fully transparent color value of 0 cannot be configured.
     */
    int titleColor = 0;
    int subtitleColor = 0;
    int iconTint = 0;
    int textButtonColor = 0;
    int backButtonTint = 0;

    View view;
    /**
     * 0 means not set and hides the divider.
     */
    int dividerColor = 0;

    public DialogConfig setActionIconResId(int actionIconResId) {
        this.actionIconResId = actionIconResId;
        return this;
    }

    public DialogConfig setActionListener(View.OnClickListener actionListener) {
        this.actionListener = actionListener;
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

    public DialogConfig setRightProfileMedia(JSONObject rightProfileMedia) {
        this.rightProfileMedia = rightProfileMedia;
        return this;
    }

    /**
     * Copies every set field onto config and leaves the other fields of config unchanged. Example:
     * this config has title "A" and titleColor 0, while config has title "B" and titleColor 5;
     * afterwards config has title "A" and titleColor 5. A value equal to its sentinel is never
     * copied, so a setter call such as setTitleColor(0) cannot clear a color that config already
     * has.
     */
    public void copyTo(DialogConfig config) {

        if (title != null) config.title = title;
        if (uppercaseTitle != null) config.uppercaseTitle = uppercaseTitle;
        if (subtitle != null) config.subtitle = subtitle;
        if (textButtonText != null) config.textButtonText = textButtonText;
        if (titleImageResId != -1) config.titleImageResId = titleImageResId;
        if (actionIconResId != -1) config.actionIconResId = actionIconResId;
        if (secondaryIconResId != -1) config.secondaryIconResId = secondaryIconResId;
        if (actionListener != null) config.actionListener = actionListener;
        if (titleListener != null) config.titleListener = titleListener;
        if (secondaryListener != null) config.secondaryListener = secondaryListener;
        if (leftProfileMedia != null) config.leftProfileMedia = leftProfileMedia;
        if (rightProfileMedia != null) config.rightProfileMedia = rightProfileMedia;
        if (profileImageListener != null) config.profileImageListener = profileImageListener;
        if (rightImageResId != -1) config.rightImageResId = rightImageResId;
        if (leftImageResId != -1) config.leftImageResId = leftImageResId;
        if (titleTextSize != -1) config.titleTextSize = titleTextSize;
        if (subtitleTextSize != -1) config.subtitleTextSize = subtitleTextSize;
        if (titleColor != 0) config.titleColor = titleColor;
        if (subtitleColor != 0) config.subtitleColor = subtitleColor;
        if (textButtonColor != 0) config.textButtonColor = textButtonColor;
        if (backButtonTint != 0) config.backButtonTint = backButtonTint;
        if (iconTint != 0) config.iconTint = iconTint;
        // The view is copied as the same object, so both configs then refer to one View instance.
        if (view != null) config.view = view;
        if (dividerColor != 0) config.dividerColor = dividerColor;
    }

    public DialogConfig setTitleTextSize(int titleTextSize) {
        this.titleTextSize = titleTextSize;
        return this;
    }

    public DialogConfig setProfileImageListener(View.OnClickListener profileImageListener) {
        this.profileImageListener = profileImageListener;
        return this;
    }

    public DialogConfig setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public DialogConfig setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        return this;
    }

    public DialogConfig setTextButtonText(String textButtonText) {
        this.textButtonText = textButtonText;
        return this;
    }

    public DialogConfig setSubtitleColor(int subtitleColor) {
        this.subtitleColor = subtitleColor;
        return this;
    }

    public DialogConfig setSubtitleTextSize(int subtitleTextSize) {
        this.subtitleTextSize = subtitleTextSize;
        return this;
    }

    public DialogConfig setTextButtonColor(int textButtonColor) {
        this.textButtonColor = textButtonColor;
        return this;
    }

    public DialogConfig setBackButtonTint(int backButtonTint) {
        this.backButtonTint = backButtonTint;
        return this;
    }
}
