/*
 * Lets the signed-in user view and edit their birthday with a date picker, holding it as epoch
 * milliseconds in selectedDate, where -1 means no date. onCreate registers for the user-id change
 * event and loads the user's birthday through loadPaths. The success callback copies the birthday
 * into selectedDate and re-initialises the picker. Moving the picker only updates selectedDate;
 * the value goes to the server in an updateUserById query when the fragment pauses, while the
 * reset button sends -1 at once. The toolbar title is applied when the view is created and on
 * every onShow.
 */
package hamburg.appbase.datingmessenger.pickers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.annotation.Nullable;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.datingmessenger.fragments.BaseGalleryFragment;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.Calendar;

import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class BirthdayFragment extends BaseGalleryFragment implements View.OnClickListener, DatePicker.OnDateChangedListener, VisibilityListener {
	private DatePicker datePicker;

	/**
	 * Birthday in epoch milliseconds. -1 is the no-date marker, both when nothing was loaded and
	 * after a reset, and it suppresses the save in onPause.
	 */
	private long selectedDate = -1;

	public static BirthdayFragment newInstance() {
		Bundle args = new Bundle();
		BirthdayFragment fragment = new BirthdayFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * onCreateView passes the freshly inflated view because getView() is still null at that point,
	 * while the load callback passes null and falls back to getView(). The method returns early
	 * only when there is neither a view nor a date to show.
	 */
	private void updateDatePicker(View view) {
		if (view == null) view = getView();
		if (view == null && selectedDate == -1) return;

		// With no date the calendar keeps the current time, so the picker opens on today.
		Calendar myCalendar = Calendar.getInstance();
		if (selectedDate != -1)
			myCalendar.setTimeInMillis(selectedDate);

		// init also registers this fragment as the change listener, so later picker moves reach
		// onDateChanged.
		datePicker.init(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH), this);
		// Caps the selectable range at the present moment, so a birthday in the future cannot be
		// picked.
		datePicker.setMaxDate(System.currentTimeMillis());
	}

	private void updateToolbar() {
		MainActivity activity = (MainActivity) getActivity();
		DialogConfig config = new DialogConfig().setTitle(getString(R.string.birthday));
		activity.applyToolbarConfig(this, config);
	}

	@Override
	protected void loadData() {
		// Without a user id there is nothing to fetch, so the fragment stays in the loading state.
		if (Store.instance.userId == -1) {
			setLoading(true);
			return;
		}

		loadPaths(new ResultHandler() {
			@Override
			public void onSuccess(JsonWrapper wrapper) {
				// Reads the user back from the wrapper under the same usersById key and id that
				// the requested path used.
				User user = wrapper.getModel(User.class, "usersById", Store.instance.userId);
				selectedDate = user.birthday;
				updateDatePicker(null);
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				((MainActivity) getActivity()).handleError(R.string.main_error, e);
			}
		}, new ListPath("usersById", Store.instance.userId, "birthday"));
	}

	@Override
	public void onShow() {
		updateToolbar();
	}
	@Override
	public void onHide() {}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration happens before loadData, whose first call may find no user id yet.
		setListenedEvents(Store.Event.USER_ID_CHANGED);
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_simple_item_date_reset, container, false);

		datePicker = view.findViewById(R.id.date_picker);
		CustomFontButton resetButton = view.findViewById(R.id.reset);
		resetButton.setAnimatedClickListener(this, R.anim.buttonanimation);

		updateDatePicker(view);
		updateToolbar();

		return view;
	}

	@Override
	public void onDateChanged(DatePicker views, int year, int monthOfYear, int dayOfMonth) {
		// Starts from the current time and overwrites only year, month and day, so the stored
		// millis keep today's time of day. The month is zero-based as DatePicker delivers it; for
		// example, 15 March 1990 arrives as (1990, 2, 15).
		Calendar myCalendar = Calendar.getInstance();
		myCalendar.set(Calendar.YEAR, year);
		myCalendar.set(Calendar.MONTH, monthOfYear);
		myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		selectedDate = myCalendar.getTimeInMillis();
	}

	@Override
	public void onClick(View v) {
		// Clears the local value first, so the next onPause does not write the old date back over
		// the reset.
		selectedDate = -1;
		try {
			JSONObject params = new JSONObject();
			// Sends the same -1 no-date marker that is used locally.
			params.put("birthday", -1);
			Store.instance.server.query(new ListPath("updateUserById"), params).fail(new FailCallback<Exception>() {
				@Override
				public void onFail(Exception ex) {
					ex.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The selected date is saved when the fragment is left
	@Override
	public void onPause() {
		try {
			JSONObject params = new JSONObject();
			// Sends nothing while no date was loaded or picked (a reset has sent -1 already). The
			// mutation is started before super.onPause().
			params.put("birthday", selectedDate);
			if (selectedDate != -1) Store.instance.server.query(new ListPath("updateUserById"), params).fail(new FailCallback<Exception>() {
				@Override
				public void onFail(Exception ex) {
					ex.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}
}
