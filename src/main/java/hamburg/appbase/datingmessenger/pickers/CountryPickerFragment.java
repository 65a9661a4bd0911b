/*
 * Shows the countries fetched from the server as a selectable list and writes the tapped one, or
 * an empty item on reset, into the shared session before going back. loadData, called from
 * onCreate, fills countries and may set the session country from the saved filter. updateView then
 * marks the selected id on the adapter and diffs the displayed list towards the fetched one.
 * Before login, with userId -1, it only shows the loading state and sends no query.
 */
package hamburg.appbase.datingmessenger.pickers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.adapters.SimpleDataAdapter;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Filter;
import hamburg.appbase.datingmessenger.model.SimpleDataItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.fragments.BaseGalleryFragment;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.ArrayList;

/**
 * Picker for the country of the search filter. The choice lives only in Store.instance.session and
 * is not sent to the server here; the user's saved filter prefills it while the session has none.
 */
public class CountryPickerFragment extends BaseGalleryFragment implements View.OnClickListener, SimpleDataAdapter.SimpleDataClickListener, VisibilityListener {

	private RecyclerView recyclerView;

	/**
	 * countries is the fetched list and shownCountries is what the adapter draws; they are
	 * separate objects so updateList can diff the old display against the new data.
	 */
	private final ArrayList<SimpleDataItem> countries = new ArrayList<>();
	private final ArrayList<SimpleDataItem> shownCountries = new ArrayList<>();
	/**
	 * The adapter holds shownCountries itself, so that list is only ever changed in place and
	 * never reassigned.
	 */
	private final SimpleDataAdapter adapter = new SimpleDataAdapter(this, shownCountries);

	public static CountryPickerFragment newInstance() {
		Bundle args = new Bundle();
		CountryPickerFragment fragment = new CountryPickerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * onCreateView passes the fresh view because getView() is still null there, while the load
	 * callback passes null; if the data arrives before any view exists nothing happens, and
	 * onCreateView shows it later.
	 */
	private void updateView(View view) {
		if (view == null) view = getView();
		if (view == null) return;
		// A null session country counts as no selection, id -1.
		int selectedId = Store.instance.session.country != null ? Store.instance.session.country.id : -1;
		adapter.setSelectedId(selectedId);
		updateList(countries);
	}

	/**
	 * The diff has to be taken before shownCountries is cleared, and newList must be a different
	 * list.
	 */
	private void updateList(ArrayList<SimpleDataItem> newList) {
		SimpleDataAdapter.SimpleDataDiffCallback callback = new SimpleDataAdapter.SimpleDataDiffCallback(shownCountries, newList);
		// For example, with shownCountries empty and three fetched countries, the result holds
		// three inserts, which dispatchUpdatesTo hands to the adapter once the list content
		// matches.
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);

		shownCountries.clear();
		shownCountries.addAll(newList);
		diffResult.dispatchUpdatesTo(adapter);
	}

	private void logEvent(Object... params) {
		AppConfig.logEvent(getClass().getSimpleName(), params);
	}

	private void updateToolbar() {
		// The cast needs MainActivity as the host, since applyToolbarConfig is called on it.
		MainActivity activity = (MainActivity) getActivity();
		DialogConfig config = new DialogConfig().setTitle(getString(R.string.country));
		activity.applyToolbarConfig(this, config);
	}

	@Override
	protected void loadData() {
		if (Store.instance.userId == -1) {
			setLoading(true);
			return;
		}

		// One query fetches both the saved filter country and the full country list.
		loadPaths(new ResultHandler() {
			@Override
			public void onSuccess(JsonWrapper wrapper) {
				Filter filter = wrapper.getModel(Filter.class, "usersById", Store.instance.userId, "filter");
				// Take the saved filter country while the session has none chosen
				if (filter != null && filter.country != null && (Store.instance.session.country == null || Store.instance.session.country.id == -1)) {
					logEvent("override filter");
					Store.instance.session.country = filter.country;
				}

				// Clearing first means a repeated load replaces the list instead of appending to
				// it.
				countries.clear();
				countries.addAll(wrapper.getModelList(countries, SimpleDataItem.class, "allCountrys"));
				updateView(null);
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				((MainActivity) getActivity()).handleError(R.string.main_error, e);
			}
		}, new ListPath("usersById", Store.instance.userId, "filter", "country", ListPath.listOf("_id", "name")),
				new ListPath("allCountrys", ListPath.listOf("_id", "name")));
	}

	@Override
	public void onShow() {
		// Each time the picker becomes visible again it sets the toolbar title once more, besides
		// the call in onCreateView.
		updateToolbar();
	}
	@Override
	public void onHide() {}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListenedEvents(Store.Event.USER_ID_CHANGED);
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_simple_item, container, false);

		recyclerView = view.findViewById(R.id.recyclerview);
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);

		CustomFontButton resetButton = view.findViewById(R.id.reset);
		resetButton.setAnimatedClickListener(this, R.anim.buttonanimation);

		updateView(view);
		updateToolbar();

		return view;
	}

	@Override
	public void onItemClick(SimpleDataItem simpleDataItem) {
		// The tapped item itself becomes the session country, with its id and name, and the picker
		// closes with a back press.
		Store.instance.session.country = simpleDataItem;
		getActivity().onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Reset stores a new empty item rather than null.
		Store.instance.session.country = new SimpleDataItem();
		getActivity().onBackPressed();
	}
}
