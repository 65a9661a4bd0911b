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
import java.util.Collections;
import java.util.Comparator;

import org.jdeferred.FailCallback;
import org.json.JSONObject;

/**
 * Lets the user choose their own gender from a server-provided list and saves it to their profile.
 * loadData requests the user's gender and all genders in one loadPaths call. The callback records
 * the selected id, replaces each item's name with a localised string, sorts by that name, and
 * hands list and selection to the adapter through updateView. The adapter renders shownGenders,
 * which updateList swaps in through a DiffUtil diff. An item tap sends the chosen id in an
 * updateUserById query and the reset button sends -1; both then navigate back without waiting for
 * the server.
 */
public class GenderFragment extends BaseGalleryFragment implements View.OnClickListener, SimpleDataAdapter.SimpleDataClickListener, VisibilityListener {

	private RecyclerView recyclerView;

	private final ArrayList<SimpleDataItem> genders = new ArrayList<>();
	private final ArrayList<SimpleDataItem> shownGenders = new ArrayList<>();
	private final SimpleDataAdapter adapter = new SimpleDataAdapter(this, shownGenders);

	/**
	 * Stays -1 until a loaded user has a gender. The adapter highlights the row with this id.
	 */
	private int selectedGenderId = -1;

	public static GenderFragment newInstance() {
		Bundle args = new Bundle();
		GenderFragment fragment = new GenderFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns early while no view exists. onCreateView calls this again with its inflated view, so
	 * data loaded earlier still reaches the adapter.
	 */
	private void updateView(View view) {
		if (view == null) view = getView();
		if (view == null) return;

		logEvent("gender id", selectedGenderId, genders);
		adapter.setSelectedId(selectedGenderId);
		updateList(genders);
	}

	private void updateList(ArrayList<SimpleDataItem> newList) {
		// The diff is taken against the old contents before shownGenders is overwritten, so the
		// dispatched updates describe the actual change.
		SimpleDataAdapter.SimpleDataDiffCallback callback = new SimpleDataAdapter.SimpleDataDiffCallback(shownGenders, newList);
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);

		shownGenders.clear();
		shownGenders.addAll(newList);
		diffResult.dispatchUpdatesTo(adapter);
	}

	private void logEvent(Object... params) {
		AppConfig.logEvent(getClass().getSimpleName(), params);
	}

	private void updateToolbar() {
		MainActivity activity = (MainActivity) getActivity();
		DialogConfig config = new DialogConfig().setTitle(getString(R.string.gender));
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
				User user = wrapper.getModel(User.class, "usersById", Store.instance.userId);
				if (user != null && user.gender != null) {
					selectedGenderId = user.gender.id;
				}
				// Clearing first makes a repeated load replace the list instead of appending to
				// it.
				genders.clear();
				genders.addAll(wrapper.getModelList(genders, SimpleDataItem.class, "allGenders"));

				// Names are localised before sorting, so the list is ordered by the text the user
				// sees.
				for (SimpleDataItem genderItem : genders)
					genderItem.name = getString(Store.instance.getGenderName(genderItem.id));

				Collections.sort(genders, new Comparator<SimpleDataItem>() {
							@Override
							public int compare(SimpleDataItem o1, SimpleDataItem o2) {
								return o1.name.compareTo(o2.name);
							}
						}
				);

				updateView(null);
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				((MainActivity) getActivity()).handleError(R.string.main_error, e);
			}
		}, new ListPath("usersById", Store.instance.userId, "gender", ListPath.listOf("_id", "name")),
				new ListPath("allGenders", ListPath.listOf("_id", "name")));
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
		resetButton.setOnClickListener(this);

		updateView(view);
		updateToolbar();

		return view;
	}

	@Override
	public void onItemClick(SimpleDataItem simpleDataItem) {
		try {
			JSONObject params = new JSONObject();
			// Sends only the numeric id, not the whole item as the country picker does.
			params.put("gender", simpleDataItem.id);
			Store.instance.server.query(new ListPath("updateUserById"), params).fail(new FailCallback<Exception>() {
				@Override
				public void onFail(Exception ex) {
					ex.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Navigates back immediately. Query failures are only printed.
		getActivity().onBackPressed();
	}

	@Override
	public void onClick(View v) {
		try {
			JSONObject params = new JSONObject();
			// Sends -1, the same value the selection uses when no gender is set.
			params.put("gender", -1);
			Store.instance.server.query(new ListPath("updateUserById"), params).fail(new FailCallback<Exception>() {
				@Override
				public void onFail(Exception ex) {
					ex.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		getActivity().onBackPressed();
	}
}
