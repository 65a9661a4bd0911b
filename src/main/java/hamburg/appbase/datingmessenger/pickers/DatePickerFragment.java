/*
 * Lets the user pick a date no later than today and passes it as epoch milliseconds to the
 * RegisterFragment set as target, then goes back. selectedMillis starts at -1, meaning nothing has
 * been chosen, and onDateChanged updates it on every change. Because DatePicker.init does not call
 * the listener, pressing apply without touching the picker passes -1.
 */
package hamburg.appbase.datingmessenger.pickers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.fragments.BaseGalleryFragment;
import hamburg.appbase.datingmessenger.fragments.RegisterFragment;
import hamburg.appbase.lib.androidutilities.CustomFontButton;

import java.util.Calendar;

public class DatePickerFragment extends BaseGalleryFragment implements View.OnClickListener, DatePicker.OnDateChangedListener {

    /**
     * Epoch milliseconds of the last picked date, or -1 while nothing has been picked.
     */
    private long                       selectedMillis = -1;
    private DatePicker datePicker;

    public static DatePickerFragment newInstance(final Fragment target){
        Bundle args = new Bundle();
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts the picker on selectedMillis, or on today when it is -1. The maximum date is set
     * after init to the current time so that future dates cannot be picked.
     */
    private void updateDate(View rootView) {
        if(rootView==null){
            rootView = getView();
        }
        if(rootView == null && selectedMillis == -1){
            return;
        }
        Calendar cal = Calendar.getInstance();
        if(selectedMillis != -1){
            cal.setTimeInMillis(selectedMillis);
        }
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
        datePicker.setMaxDate(System.currentTimeMillis());
    }

    @Override
    protected void loadData() {
    }

    /**
     * The target must be a RegisterFragment, since it is cast without a check.
     */
    @Override
    public void onClick(View v) {
        RegisterFragment target = (RegisterFragment) getTargetFragment();
        target.setBirthTime(selectedMillis);
        ((MainActivity)getActivity()).onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_simple_item_date, container, false);
        datePicker = rootView.findViewById(R.id.date_picker);
        CustomFontButton apply = rootView.findViewById(R.id.apply);
        apply.setAnimatedClickListener(this, R.anim.buttonanimation);
        updateDate(rootView);
        return rootView;
    }

    /**
     * Calendar.getInstance() starts at the current moment, so only the date fields change and the
     * time of day is kept. monthOfYear is zero-based: picking 12 May 1990 at 14:30 sets MONTH to 4
     * and gives the millis of 12 May 1990, 14:30 local time.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        selectedMillis = cal.getTimeInMillis();
    }
}
