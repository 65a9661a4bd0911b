/*
 * Shows a captioned SeekBar that works in one of two modes chosen by an XML attribute. The first
 * mode is a distance from 0 to 500 shown with a unit; the second is a time scale of 19 steps in
 * which each index stands for a fixed duration. Progress changes update the label, and the value
 * is reported to the listener when a drag ends, with time indices converted to seconds first. Code
 * can set the position as seconds or as a raw index, and the raw value is saved and restored with
 * the instance state. Index zero shows the hint text in the muted colour.
 */
package hamburg.appbase.datingmessenger.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;

public class InputFormSlider extends FrameLayout implements View.OnClickListener {

    // Const
    private final int maxValue = 500;

    // Objects
    private OnValueSelectedListener valueListener = null;

    //View
    private SeekBar seekBar;
    private CustomFontTextView selectedText;

    /**
     * The raw slider position, either a distance or a time index; it is -1 until the bar moves or
     * a value is set.
     */
    private int selectedValue = -1;



    // GLob
    private String sliderType = "distance";
    /**
     * Field initialisers run after the superclass constructor, so getContext() is already
     * available here.
     */
    private String hintText = getContext().getString(R.string.hint_seekbar);


    public InputFormSlider(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attributeSet){

        log("init");

        View v = inflate(context, R.layout.input_form_expandable_slider, this);
        TextView caption = v.findViewById(R.id.textCaption);
        selectedText = v.findViewById(R.id.selectedItem);
        setOnClickListener(this);
        seekBar = v.findViewById(R.id.distanceSeekbar);


        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.InputFormSlider, 0, 0);
        try {

            int captionId = a.getResourceId(R.styleable.InputFormSlider_slider_a_caption, -1);
            // The type is a string resource whose text selects the mode.
            int type = a.getResourceId(R.styleable.InputFormSlider_slider_b_type, -1);
            int hintTextId = a.getResourceId(R.styleable.InputFormSlider_slider_d_hint, -1);

            if (hintTextId != -1) {
                hintText = getContext().getString(hintTextId);
            }
            if (type != -1) {
                sliderType = getResources().getString(type);
            }
            if (captionId != -1) {
                caption.setText(getResources().getString(captionId));
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if a resource lookup throws.
            a.recycle();
        }


        // Any other type string leaves the bar with its layout defaults and no change listener.
        switch(sliderType) {
            case "distance":
                seekBar.setMax(maxValue);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        selectedValue = progress;
                        // Zero is the cleared state. It shows the hint and notifies at once, so a
                        // reset through setProgress(0) is reported without a drag.
                        if (progress != 0) {
                            selectedText.setText(selectedValue + " " + getResources().getString(R.string.unit));
                            selectedText.setTextColor(getResources().getColor(R.color.colorFontDark));
                        } else {
                            selectedText.setText(hintText);
                            selectedText.setTextColor(getResources().getColor(R.color.seekbarBackground));
                            notifyValueSelected(selectedValue);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        log("onStopTrackingTouch", selectedValue);
                        // A distance is reported once, when the finger lifts, not on every step.
                        notifyValueSelected(selectedValue);
                    }
                });
                break;

            case "time":
                // Indices run from 0 to 18: 0 means unset, and 1 to 18 match the cases of
                // updateSelectedText and toSeconds.
                seekBar.setMax(18);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        // Unlike distance mode, moving to 0 here only changes the text and reports
                        // nothing until a drag ends.
                        updateSelectedText(progress);
                        selectedValue = progress;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        notifyValueSelected(selectedValue);
                    }
                });
                break;
        }
    }

    /**
     * Log event
     * @param params
     */
    private void log(Object... params) {
        AppConfig.logEvent("InputFormSlider", params);
    }

    /**
     * Report new state to listener
     * @param selectedValue
     */
    private void notifyValueSelected(int selectedValue) {
        // Requires a listener to have been set before the first notification. A time slider's index
        // is passed through toSeconds before reporting; a distance is reported as chosen.
        int intValues = sliderType.equals("time") ? toSeconds(selectedValue) : selectedValue;
        // Example: time index 7 is reported as 300, while a distance of 7 is reported as 7; an
        // unset time index 0 is reported as 0.
        this.valueListener.onValueSelected(intValues);
    }

    /**
     * Update selected text based on selected time item
     * @param selectedValue
     */
    private void updateSelectedText(int selectedValue) {
        // For indices 1 to 18, fills the xx placeholder of the matching unit string; for example,
        // index 10 uses the plural hours string with 3.
        if (selectedValue == 0) {
            selectedText.setText(hintText);
            selectedText.setTextColor(getResources().getColor(R.color.seekbarBackground));
            return;
        }
        switch(selectedValue) {
            case 1:
                selectedText.setText(getResources().getString(R.string.time_sec).replace("xx", "1"));
                break;
            case 2:
                selectedText.setText(getResources().getString(R.string.time_secs).replace("xx", "3"));
                break;
            case 3:
                selectedText.setText(getResources().getString(R.string.time_secs).replace("xx", "5"));
                break;
            case 4:
                selectedText.setText(getResources().getString(R.string.time_secs).replace("xx", "10"));
                break;
            case 5:
                selectedText.setText(getResources().getString(R.string.time_secs).replace("xx", "30"));
                break;
            case 6:
                selectedText.setText(getResources().getString(R.string.time_min).replace("xx", "1"));
                break;
            case 7:
                selectedText.setText(getResources().getString(R.string.time_mins).replace("xx", "5"));
                break;
            case 8:
                selectedText.setText(getResources().getString(R.string.time_mins).replace("xx", "30"));
                break;
            case 9:
                selectedText.setText(getResources().getString(R.string.time_hour).replace("xx", "1"));
                break;
            case 10:
                selectedText.setText(getResources().getString(R.string.time_hours).replace("xx", "3"));
                break;
            case 11:
                selectedText.setText(getResources().getString(R.string.time_hours).replace("xx", "5"));
                break;
            case 12:
                selectedText.setText(getResources().getString(R.string.time_hours).replace("xx", "12"));
                break;
            case 13:
                selectedText.setText(getResources().getString(R.string.time_day).replace("xx", "1"));
                break;
            case 14:
                selectedText.setText(getResources().getString(R.string.time_week).replace("xx", "1"));
                break;
            case 15:
                selectedText.setText(getResources().getString(R.string.time_month).replace("xx", "1"));
                break;
            case 16:
                selectedText.setText(getResources().getString(R.string.time_months).replace("xx", "3"));
                break;
            case 17:
                selectedText.setText(getResources().getString(R.string.time_months).replace("xx", "6"));
                break;
            case 18:
                selectedText.setText(getResources().getString(R.string.time_year).replace("xx", "1"));
                break;
            // Indices above 18 leave the text unchanged but still switch it to the dark colour.
            default:
                break;
        }
        selectedText.setTextColor(getResources().getColor(R.color.colorFontDark));
    }

    /**
     * Convert a seconds value to a slider index
     * @param seconds
     * @return
     */
    private int toSliderIndex(int seconds) {
        // Rounds up to the next step: 45 s gives index 6 (60 s) and 4000 s gives index 10 (10800
        // s). Zero, negative values and anything above 31104000 fall through to 0, the unset
        // position.
        if (seconds > 0) {
            if (seconds == 1) { return 1; } // 1 sec
            if (seconds <= 3) { return 2; } // 3 sec
            if (seconds <= 5) { return 3; } // 5 sec
            if (seconds <= 10) { return 4; } // 10 sec
            if (seconds <= 30) { return 5; } // 30 sec
            if (seconds <= 60) { return 6; } // 1 min
            if (seconds <= 300) { return 7; } // 5 min
            if (seconds <= 1800) { return 8; } // 30 min
            if (seconds <= 3600) { return 9; } // 1 hour
            if (seconds <= 10800) { return 10; } // 3 hours
            if (seconds <= 18000) { return 11; } // 5 hours
            if (seconds <= 43200) { return 12; } // 12 hours
            if (seconds <= 86400) { return 13; } // 1 day
            if (seconds <= 604800) { return 14; } // 1 week
            if (seconds <= 2592000) { return 15; } // 1 month
            if (seconds <= 7776000) { return 16; } // 3 months
            if (seconds <= 15552000) { return 17; } // 6 months
            if (seconds <= 31104000) { return 18; } // 1 year
        }
        return 0;
    }

    /**
     * Set selected time of slider as second duration value
     * @param seconds
     */
    public void setSelectedSeconds(int seconds) {
        // -1 means no value. Setting progress to 0 lets the mode's change listener show the hint,
        // but only if the bar is not already at 0.
        if (seconds == -1) {
            seekBar.setProgress(0);
        } else {
            // The text is also updated directly, because setProgress fires no change callback when
            // the index equals the current progress.
            selectedValue = toSliderIndex(seconds);
            seekBar.setProgress(selectedValue);
            updateSelectedText(selectedValue);
        }
    }

    /**
     * Map a scale index to seconds
     * @param index
     * @return
     */
    public int toSeconds(int index) {
        switch(index) {
            case 1: return 1; // 1 sec
            case 2: return 3; // 3 sec
            case 3: return 5; // 5 sec
            case 4: return 10; // 10 sec
            case 5: return 30; // 30 sec
            case 6: return 60; // 1 min
            case 7: return 300; // 5 min
            case 8: return 1800; // 30 min
            case 9: return 3600; // 1 hour
            case 10: return 10800; // 3 hours
            case 11: return 18000; // 5 hours
            case 12: return 43200; // 12 hours
            case 13: return 86400; // 1 day
            case 14: return 604800; // 1 week
            case 15: return 2592000; // 1 month
            case 16: return 7776000; // 3 months
            case 17: return 15552000; // 6 months
            case 18: return 31104000; // 1 year
            // -1 passes through as the unset marker; any other index outside 1 to 18, including 0,
            // maps to 0.
            case -1: return -1;
        }
        return 0;
    }

    public int getSelectedInt(){
        // Returns the raw position, not seconds; in time mode, toSeconds converts it.
        return selectedValue;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){

            case R.id.img_del:
                seekBar.setProgress(0);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state){
        if(state instanceof Bundle){
            Bundle bundle = (Bundle) state;
            // When the value differs, setting progress re-runs the mode's change listener, which
            // rebuilds the label; a saved -1 is clamped to 0 by the SeekBar.
            seekBar.setProgress(bundle.getInt("int"));
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        // Stores the raw position under the same "int" key that restore reads back.
        bundle.putInt("int", selectedValue);
        return bundle;
    }


    public void setSelectedInt(int selectedInt){
        selectedValue = selectedInt;
        // There is no seconds conversion and no direct text update; the label changes only through
        // the change callback, and only when progress actually moves.
        seekBar.setProgress(selectedValue);
    }

    /** SETTER/GETTER **/
    public void setValueSelectedListener(OnValueSelectedListener listener) {
        this.valueListener = listener;
    }

    /** Interfaces **/
    public interface OnValueSelectedListener {
        void onValueSelected(int value);
    }
}
