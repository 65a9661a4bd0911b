/*
 * Shows a selectable list of countries and stores the user's choice on the server. loadData
 * fetches the user's current country and the full country list in one loadPaths call. The callback
 * fills countries and selectedCountryId, and updateView pushes both into the adapter. The adapter
 * only reads shownCountries, which updateList replaces after diffing it against the new list, so
 * the RecyclerView gets per-item updates. Tapping an item or the reset button sends an
 * updateUserById query and then leaves the screen through the activity's back handling, without
 * waiting for the reply.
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
import hamburg.appbase.datingmessenger.model.SimpleDataItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.datingmessenger.fragments.BaseGalleryFragment;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.ArrayList;

import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryFragment extends BaseGalleryFragment implements View.OnClickListener, SimpleDataAdapter.SimpleDataClickListener, VisibilityListener {

	private RecyclerView recyclerView;

	/**
	 * Full country list as loaded from the server.
	 */
	private final ArrayList<SimpleDataItem> countries = new ArrayList<>();
	/**
	 * Backing list handed to the adapter. It is changed only inside updateList, so each dispatched
	 * diff matches its contents.
	 */
	private final ArrayList<SimpleDataItem> shownCountries = new ArrayList<>();
	private final SimpleDataAdapter adapter = new SimpleDataAdapter(this, shownCountries);

	/**
	 * Id of the user's current country, or -1 when the user has none. It is passed to the adapter
	 * to mark the selected row.
	 */
	private int selectedCountryId = -1;

	public static CountryFragment newInstance() {
		Bundle args = new Bundle();
		CountryFragment fragment = new CountryFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Does nothing while no view exists. Data that arrives before onCreateView is applied there,
	 * through this same method.
	 */
	private void updateView(View view) {
		if (view == null) view = getView();
		if (view == null) return;
		logEvent("simpleDataItems id", selectedCountryId);
		adapter.setSelectedId(selectedCountryId);
		updateList(countries);
	}

	private void updateList(ArrayList<SimpleDataItem> newList) {
		// The diff must be computed against the old contents before shownCountries is overwritten.
		// Dispatching it afterwards tells the adapter which rows were inserted, removed or
		// changed.
		SimpleDataAdapter.SimpleDataDiffCallback callback = new SimpleDataAdapter.SimpleDataDiffCallback(shownCountries, newList);
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);

		shownCountries.clear();
		shownCountries.addAll(newList);
		diffResult.dispatchUpdatesTo(adapter);
	}

	private void logEvent(Object... params) {
		AppConfig.logEvent(getClass().getSimpleName(), params);
	}

	private void updateToolbar() {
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

		loadPaths(new ResultHandler() {
			@Override
			public void onSuccess(JsonWrapper wrapper) {
				User user = wrapper.getModel(User.class, "usersById", Store.instance.userId);
				// A user without a country leaves selectedCountryId at its previous value.
				if (user != null && user.country != null)
					selectedCountryId = user.country.id;

				// Clearing first makes a repeated load replace the list instead of appending to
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
		}, new ListPath("usersById", Store.instance.userId, "country", ListPath.listOf("_id", "name")),
				new ListPath("allCountrys", ListPath.listOf("_id", "name")));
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
		try {
			JSONObject params = new JSONObject();
			// Sends the whole item as JSON, unlike GenderFragment, which sends only the id.
			params.put("country", simpleDataItem.toJson());
			Store.instance.server.query(new ListPath("updateUserById"), params).fail(new FailCallback<Exception>() {
				@Override
				public void onFail(Exception ex) {
					ex.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Navigates back straight away. The query result is not awaited, and failures are only
		// printed.
		getActivity().onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Only the reset button sends a query, but every click navigates back.
		switch (v.getId()) {
			case R.id.reset:
				// An empty country object clears the user's country
				JSONObject params = new JSONObject();
				try {
					params.put("country", new JSONObject());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Store.instance.server.query(new ListPath("updateUserById"), params).fail(new FailCallback<Exception>() {
					@Override
					public void onFail(Exception ex) {
						ex.printStackTrace();
					}
				});
				break;
        }
		getActivity().onBackPressed();
	}
}
