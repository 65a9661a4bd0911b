/*
 * Builds a settings row made of a headline text, a CustomSwitch and an optional bottom border,
 * styled from XML attributes. Tapping anywhere on the row flips the switch through
 * setCheckedWithListener, so the listener registered with setOnCheckListener is notified.
 * setCheckedNoListener changes the switch without a callback. The row only forwards calls; the
 * switch keeps the state.
 */
package hamburg.appbase.datingmessenger.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;

public class HeadlinedCheckbox extends ConstraintLayout implements View.OnClickListener {

    // Objects
    private CustomSwitch switchView = null;


    public HeadlinedCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Init view
     * @param attrs
     */
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.headlined_checkbox, this);
        switchView = findViewById(R.id.customSwitch);
        // Without attributes, the layout's own headline, size, colour and border are kept.
        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.HeadlinedCheckbox,
                    0, 0);
            // -1 marks an unset headline.
            int headline = a.getResourceId(R.styleable.HeadlinedCheckbox_check_b_headline, -1);
            boolean isSmall = a.getBoolean(R.styleable.HeadlinedCheckbox_check_c_small, false);
            // The border is shown unless the attribute sets it to false.
            boolean showBorder = a.getBoolean(R.styleable.HeadlinedCheckbox_check_a_border, true);
            ColorStateList headlineColor = a.getColorStateList(R.styleable.HeadlinedCheckbox_check_d_color);

            if (headline != -1) {
                ((CustomFontTextView)findViewById(R.id.checkboxHeadline)).setText(headline);
            }
            // Small rows get a 10sp headline, since TextView.setTextSize(float) takes scaled
            // pixels.
            if (isSmall) {
                ((CustomFontTextView)findViewById(R.id.checkboxHeadline)).setTextSize(10);
            }
            if (headlineColor != null) {
                ((CustomFontTextView)findViewById(R.id.checkboxHeadline)).setTextColor(headlineColor);
            }

            findViewById(R.id.borderBottom).setVisibility(showBorder ? VISIBLE : GONE);


        }
        // The whole row is the click target, because the switch itself is disabled and ignores
        // touches.
        setOnClickListener(this);
    }

    /**
     * Log
     * @param params
     */
    private static void log(Object... params) {
        AppConfig.logEvent("HeadlinedCheckbox", params);
    }

    /**
     * Set onCheckChange lister proxy with a listener id
     * @param listener
     * @param listenerId
     */
    public void setOnCheckListener(CustomSwitch.OnCheckListener listener, int listenerId) {
        switchView.setOnCheckListener(listener, listenerId);
    }

    /**
     * get switch state
     * @return
     */
    public boolean isChecked() {
        // Reads the platform Switch state, which applyCheckedState keeps in step with the flag
        // once it has run.
        return switchView.isChecked();
    }

    /**
     * Set click listener
     * @param v
     */
    @Override
    public void onClick(View v) {
        log("setCheckedWithListener");
        // Toggles based on the switch's own flag, so false becomes true and the reverse, then
        // notifies the switch's listener.
        switchView.setCheckedWithListener(switchView.getCheckedFlag() == false);
    }

    /**
     * Set checked
     * @param checked
     */
    public void setCheckedNoListener(boolean checked) {
        log("setCheckedNoListener", checked);
        this.switchView.setCheckedNoListener(checked);
    }

    /**
     * Set headline
     * @param headline
     */
    public void setHeadline(String headline) {
        ((CustomFontTextView)findViewById(R.id.checkboxHeadline)).setText(headline);
    }

    /**
     * style is a Typeface style constant such as Typeface.BOLD; passing a null family means the
     * default typeface is used in that style.
     */
    public void setStyle(int style){
        ((CustomFontTextView)findViewById(R.id.checkboxHeadline)).setTypeface(null, style);
    }
}
