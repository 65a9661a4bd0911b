/*
 * Shows a two-thumb range bar over 0 to 100, with a label made of the minimum, a dash, the maximum
 * and the years string. Touches on the bar refresh the label and report the current minimum and
 * maximum to an optional listener. Code can set a range with setSelectedRange or clear it with
 * reset. The minSelected and maxSelected fields hold the requested range and applySelection pushes
 * them to the bar, while the getters read the bar itself; the range is saved and restored with the
 * instance state.
 */
package hamburg.appbase.datingmessenger.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class InputFormSliderRange extends FrameLayout {

    // Objects
    private OnValueChangeListener valueListener;

    //View
    private RangeSeekBar<Integer> rangeSeekBar;
    private CustomFontTextView selectedText;

    /** Range **/
    private int maxSelected = 0;
    /**
     * Both fields being zero means no range was chosen; setRangeValues turns that into the full 0
     * to 100 span.
     */
    private int minSelected = 0;


    public InputFormSliderRange(Context context, AttributeSet attrs){
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attributeSet){
        View v = inflate(context, R.layout.input_form_expandable_slider_range, this);
        selectedText = v.findViewById(R.id.selectedItem);
        rangeSeekBar = v.findViewById(R.id.seekbar_placeholder);

        context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.InputFormSlider, 0, 0);
        // With both fields at zero, this only sets them to 0 and 100 and does not touch the bar;
        // the bar's bounds are set on the next line.
        setRangeValues(minSelected, maxSelected);
        rangeSeekBar.setRangeValues(0, 100);
        rangeSeekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touch listeners run before the bar handles the event, so the label and the
                // reported values show the state from before this touch event. Returning false
                // lets the bar still move its thumbs.
                updateText();
                if(valueListener != null){
                    valueListener.onValueChanged(getSelectedMin(), getSelectedMax());
                }
                return false;
            }
        });
    }

    private void setRangeValues(int minValue, int maxValue){
        // Example: (0, 0) stores 0 and 100 but does not apply them, while (20, 40) stores 20 and
        // 40 and applies them to the bar.
        if(maxValue == 0 && minValue == 0){
            minSelected = 0;
            maxSelected = 100;
        } else {
            minSelected = minValue;
            maxSelected = maxValue;
            applySelection();
        }
    }

    public void applySelection(){
        rangeSeekBar.setSelectedMaxValue(maxSelected);
        rangeSeekBar.setSelectedMinValue(minSelected);
    }

    public void setSelectedRange(int selectedMin, int selectedMax){
        this.minSelected = selectedMin;
        this.maxSelected = selectedMax;
        applySelection();
        // The label reads the values back from the bar, so it shows what the bar actually kept.
        updateText();
    }

    public void updateText(){
        selectedText.setText(getSelectedMin() + " - " + getSelectedMax() + " " + getResources().getString(R.string.years));
    }

    public void reset(){
        // Because max is nonzero, the full 0 to 100 span is applied to the bar; the label then
        // shows a placeholder instead of numbers.
        setRangeValues(0, 100);
        selectedText.setText("---");
    }

    public int getSelectedMax(){
        return rangeSeekBar.getSelectedMaxValue();
    }

    public int getSelectedMin(){
        return rangeSeekBar.getSelectedMinValue();
    }

    // Saving internally the state
    @Override
    protected void onRestoreInstanceState(Parcelable state){
        if(state instanceof Bundle){
            Bundle bundle = (Bundle) state;
            // A saved (0, 0) only resets the fields and leaves the bar as it is.
            setRangeValues(bundle.getInt("min"), bundle.getInt("max"));
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt("max", rangeSeekBar.getSelectedMaxValue());
        bundle.putInt("min", rangeSeekBar.getSelectedMinValue());
        return bundle;
    }

    /** SETTER/GETTER **/
    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.valueListener = listener;
    }

    /** Interfaces **/
    public interface OnValueChangeListener {
        void onValueChanged(int minPos, int maxPos);
    }
}
