/*
 * Provides a two-button segmented switch in which exactly one of a start button and an end button
 * is selected. Construction inflates the layout, reads the two labels and a round-style flag from
 * XML attributes, styles both buttons, and applies the default of start selected. Taps and
 * setIsStartSelected both write the two flags, and updateSelection pushes them to the buttons'
 * selected state so their selector drawables and text colours follow. After the first layout, both
 * buttons get the larger of their two widths as a minimum width.
 */
package hamburg.appbase.datingmessenger.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.lib.androidutilities.CustomFontButton;

public class CustomFontSwitch extends FrameLayout implements View.OnClickListener {

    // Objects
    private OnChangeListener changeListener;
    /**
     * Every writer keeps the two flags as opposites; they start with the start button selected.
     */
    private boolean isStartSelected = true;
    private boolean isEndSelected = false;

    private CustomFontButton startButton;
    private CustomFontButton endButton;

    private String startLabel;
    private String endLabel;

    /**
     * Set once the width-matching runnable has run, so later layout changes stop posting it again.
     */
    private boolean widthSynced = false;


    public CustomFontSwitch(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        init(attributeSet, context);
    }

    /**
     * Helper to apply the selection states to both buttons
     */
    private void updateSelection(){
        startButton.setSelected(isStartSelected);
        endButton.setSelected(isEndSelected);
    }

    private void init(AttributeSet attributeSet, final Context context){
        View v = inflate(context, R.layout.custom_font_switch, this);

        startButton = v.findViewById(R.id.buttonStart);
        endButton = v.findViewById(R.id.buttonEnd);
        endButton.setOnClickListener(this);
        startButton.setOnClickListener(this);

        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.CustomFontSwitch, 0, 0 );
        startLabel = a.getString(R.styleable.CustomFontSwitch_switch_c_start_label);
        endLabel = a.getString(R.styleable.CustomFontSwitch_switch_b_end_label);
        // Defaults to true, which picks the round drawables and the taller padding; false picks
        // the blue selectors and keeps the layout padding.
        boolean isVariant = a.getBoolean(R.styleable.CustomFontSwitch_switch_a_round, true);
        a.recycle();


        startButton.setText(startLabel);
        endButton.setText(endLabel);
        startButton.setBackground(getResources().getDrawable(isVariant ? R.drawable.selector_switch_round_start : R.drawable.selector_switch_round_start_blue));
        endButton.setBackground(getResources().getDrawable(isVariant ? R.drawable.selector_switch_round_end : R.drawable.selector_switch_round_end_blue));
        startButton.setTextColor(getResources().getColorStateList(R.color.selector_switch_blue));
        endButton.setTextColor(getResources().getColorStateList(R.color.selector_switch_blue));


        // Button widths are only known after layout, so width matching is triggered from here
        // rather than in init.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(!widthSynced) {
                    matchButtonWidths();
                }
            }
        });

        if(isVariant) {
            // Only top and bottom padding change, to 40 pixels; left and right padding keep their
            // layout values.
            startButton.setPadding(startButton.getPaddingLeft(), 40, startButton.getPaddingRight(), 40);
            endButton.setPadding(endButton.getPaddingLeft(), 40, endButton.getPaddingRight(), 40);
        }

        updateSelection();
    }

    private void matchButtonWidths(){
        // Posting defers the measurement until the current layout pass has finished. Example:
        // widths of 120 and 90 give both buttons a minimum width of 120. If several layout changes
        // arrive before this runs, a repeat just reapplies the larger width.
        startButton.post(new Runnable(){
            @Override
            public void run() {
                widthSynced = true;
                int width = Math.max(startButton.getWidth(), endButton.getWidth());
                startButton.setMinWidth(width);
                endButton.setMinWidth(width);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){

            case R.id.buttonEnd:
                isStartSelected = false;
                isEndSelected = true;
                break;

            case R.id.buttonStart:
                isStartSelected = true;
                isEndSelected = false;
                break;
        }
        // The listener is called on every tap, even when the tapped button was already selected,
        // and it runs before the buttons are redrawn.
        if(changeListener != null){
            changeListener.onSelectionChanged(isStartSelected);
        }
        updateSelection();
    }

    /**
     * Changes the selection from code without calling the change listener.
     */
    public void setIsStartSelected(boolean isStartSelected){
        this.isStartSelected = isStartSelected;
        this.isEndSelected = !isStartSelected;
        updateSelection();
    }

    public void setOnChangeListener(OnChangeListener onChangeListener){
        this.changeListener = onChangeListener;
    }

    /* Interfaces */
    public interface OnChangeListener{
        public void onSelectionChanged(boolean isStartSelected);
    }
}
