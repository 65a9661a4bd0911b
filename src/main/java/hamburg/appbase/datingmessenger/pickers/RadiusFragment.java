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
import hamburg.appbase.datingmessenger.views.InputFormSlider;
import hamburg.appbase.datingmessenger.fragments.BaseGalleryFragment;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

/**
 * Edits the search radius held in the shared session and seeds it from the user's saved filter
 * when the session has none. loadData fetches the filter radius; its callback fills session.radius
 * only while it is -1 and then refreshes the slider. saveRadius copies each value the slider
 * reports into the session unless the reset button has switched saving off. Reset sets the radius
 * to -1 and navigates back. Nothing is written to the server here.
 */
public class RadiusFragment extends BaseGalleryFragment implements View.OnClickListener {

	private CustomFontButton resetButton;
	private InputFormSlider radiusSlider;

	/**
	 * Cleared by reset and never set back on this instance, so later slider reports are ignored.
	 */
	private boolean shouldSave = true;

	public static RadiusFragment newInstance() {
		Bundle args = new Bundle();
		RadiusFragment fragment = new RadiusFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns early when the load callback arrives before the view, and so radiusSlider, exists.
	 * onCreateView calls this again once the slider is bound.
	 */
	private void updateView(View view) {
		if (view == null) view = getView();
		if (view == null) return;
		showSessionRadius();
	}

	/**
	 * -1 means no radius, and the slider then keeps its layout default.
	 */
	private void showSessionRadius() {
		if (Store.instance.session.radius != -1) {
			radiusSlider.setSelectedInt(Store.instance.session.radius);
		}
	}

	private void saveRadius() {
		if (shouldSave) {
			AppConfig.logEvent("save", radiusSlider.getSelectedInt());
			Store.instance.session.radius = radiusSlider.getSelectedInt();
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
				// A radius already chosen in this session wins over the saved filter; for example,
				// a session radius of 50 stays 50 whatever the filter holds.
				if (filter != null && Store.instance.session.radius == -1)
					Store.instance.session.radius = filter.radius;

				updateView(null);
			}

			@Override
			public void onError(Exception e) {
				// A failed load is only printed and leaves the session radius unchanged.
				e.printStackTrace();
			}
		}, new ListPath("usersById", Store.instance.userId, "filter", "radius"));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListenedEvents(Store.Event.USER_ID_CHANGED);
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_range, container, false);

		resetButton = view.findViewById(R.id.reset);
		radiusSlider = view.findViewById(R.id.distance);
		// Every reported value is saved at once, so there is no separate save when the fragment is
		// left.
		radiusSlider.setValueSelectedListener(new InputFormSlider.OnValueSelectedListener() {
			@Override
			public void onValueSelected(int value) {
				saveRadius();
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
				// Stop saving slider values once the radius was reset
				shouldSave = false;
				// -1 is the no-radius marker that showSessionRadius skips and that loadData
				// refills from the filter.
				Store.instance.session.radius = -1;
				getActivity().onBackPressed();
				break;
        }
	}
}
