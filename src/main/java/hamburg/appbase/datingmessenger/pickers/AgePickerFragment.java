package hamburg.appbase.datingmessenger.pickers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Filter;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.views.InputFormSliderRange;
import hamburg.appbase.datingmessenger.fragments.BaseGalleryFragment;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

/**
 * Picker for the age range of the search filter. The range is kept in Store.instance.session and
 * not sent to the server; the saved filter range only fills an empty session range.
 */
public class AgePickerFragment extends BaseGalleryFragment implements View.OnClickListener {

	private CustomFontButton resetButton;
	private InputFormSliderRange ageSlider;

	/**
	 * Cleared by reset so later slider callbacks cannot overwrite the -1 values stored there.
	 */
	private boolean shouldSave = true;

	public static AgePickerFragment newInstance() {
		Bundle args = new Bundle();
		AgePickerFragment fragment = new AgePickerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private void updateView(View view) {
		if (view == null) view = getView();
		if (view == null) return;
		showSessionAgeRange();
	}

	/**
	 * -1 means no age bound, and the slider then keeps its full range.
	 */
	private void showSessionAgeRange() {
		if (Store.instance.session.minAge != -1 && Store.instance.session.maxAge != -1) {
			ageSlider.setSelectedRange(Store.instance.session.minAge, Store.instance.session.maxAge);
		}
	}

	private void saveAge() {
		if (shouldSave) {
			AppConfig.logEvent("save", ageSlider.getSelectedMin(), ageSlider.getSelectedMax());
			Store.instance.session.minAge = ageSlider.getSelectedMin();
			Store.instance.session.maxAge = ageSlider.getSelectedMax();
		}
	}

	@Override
	protected void loadData() {
		if (Store.instance.userId == -1) {
			setLoading(true);
			return;
		}

		loadPaths(new ResultHandler() {
			@Override
			public void onSuccess(JsonWrapper wrapper) {
				Filter filter = wrapper.getModel(Filter.class, "usersById", Store.instance.userId, "filter");
				// A range already in the session wins over the saved filter.
				if (filter != null && Store.instance.session.minAge == -1 && Store.instance.session.maxAge == -1) {
					Store.instance.session.minAge = filter.minAge;
					Store.instance.session.maxAge = filter.maxAge;
				}

				updateView(null);
			}

			@Override
			public void onError(Exception e) {
				// On failure the slider keeps its current range.
				e.printStackTrace();
			}
		}, new ListPath("usersById", Store.instance.userId, "filter", ListPath.listOf("minAge", "maxAge")));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListenedEvents(Store.Event.USER_ID_CHANGED);
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_age_range, container, false);

		resetButton = view.findViewById(R.id.reset);
		ageSlider = view.findViewById(R.id.age);
		ageSlider.setOnValueChangeListener(new InputFormSliderRange.OnValueChangeListener() {
			@Override
			public void onValueChanged(int minPos, int maxPos) {
				saveAge();
			}
		});

		resetButton.setAnimatedClickListener(this, R.anim.buttonanimation);

		updateView(view);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.reset:
				// Stop saving slider values once the range was reset
				shouldSave = false;
				// -1 marks both session bounds as unset.
				Store.instance.session.minAge = -1;
				Store.instance.session.maxAge = -1;
				getActivity().onBackPressed();
				break;
		}
	}
}
