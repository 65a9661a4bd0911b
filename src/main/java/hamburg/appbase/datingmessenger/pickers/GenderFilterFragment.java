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
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Picks the gender used for filtering and keeps the choice in the shared session object instead of
 * sending it to the server. loadData issues two independent loadPaths requests. The first loads
 * the gender list, which is sorted and relabelled with localised names; the second loads the
 * user's saved filter gender, which seeds the session only when the session holds no usable
 * gender. Both callbacks end in updateView, so whichever finishes last leaves the adapter with the
 * current list and selection. An item tap stores that item in the session, reset stores a fresh
 * item, and both navigate back.
 */
public class GenderFilterFragment extends BaseGalleryFragment implements View.OnClickListener, SimpleDataAdapter.SimpleDataClickListener {

	private RecyclerView recyclerView;

	private final ArrayList<SimpleDataItem> genders = new ArrayList<>();
	private final ArrayList<SimpleDataItem> shownGenders = new ArrayList<>();
	private final SimpleDataAdapter adapter = new SimpleDataAdapter(this, shownGenders);

	public static GenderFilterFragment newInstance() {
		Bundle args = new Bundle();
		GenderFilterFragment fragment = new GenderFilterFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private void updateView(View view) {
		if (view == null) view = getView();
		if (view == null) return;
		// The selection is read from the session on every update rather than cached, so a gender
		// the filter callback writes shows up on its next updateView. No session gender maps to
		// -1.
		int selectedId = Store.instance.session.gender != null ? Store.instance.session.gender.id : -1;
		adapter.setSelectedId(selectedId);
		updateList(genders);
	}

	private void updateList(ArrayList<SimpleDataItem> newList) {
		SimpleDataAdapter.SimpleDataDiffCallback callback = new SimpleDataAdapter.SimpleDataDiffCallback(shownGenders, newList);
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);

		shownGenders.clear();
		shownGenders.addAll(newList);
		diffResult.dispatchUpdatesTo(adapter);
	}

	private void logEvent(Object... params) {
		AppConfig.logEvent(getClass().getSimpleName(), params);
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
				genders.clear();
				genders.addAll(wrapper.getModelList(genders, SimpleDataItem.class, "allGenders"));

				// Orders the list by the names the server delivered. The localised names are
				// assigned afterwards and do not re-sort it.
				Collections.sort(genders, new Comparator<SimpleDataItem>() {
							@Override
							public int compare(SimpleDataItem o1, SimpleDataItem o2) {
								return o1.name.compareTo(o2.name);
							}
						}
				);

				for (SimpleDataItem genderItem : genders)
					genderItem.name = getString(Store.instance.getGenderName(genderItem.id));

				updateView(null);
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				((MainActivity) getActivity()).handleError(R.string.main_error, e);
			}
		}, new ListPath("allGenders", ListPath.listOf("_id", "name")));

		// Runs independently of the first request, and either one can finish first.
		loadPaths(new ResultHandler() {
			@Override
			public void onSuccess(JsonWrapper wrapper) {
				Filter filter = wrapper.getModel(Filter.class, "usersById", Store.instance.userId, "filter");
				// Take the saved filter gender while the session has none chosen
				if (filter != null && filter.gender != null && (Store.instance.session.gender == null || Store.instance.session.gender.id == -1 || Store.instance.session.gender.name.isEmpty())) {
					// Fields are copied into the existing session item instead of replacing it; a
					// session without one gets a new item.
					logEvent("override filter");
					if (Store.instance.session.gender == null) Store.instance.session.gender = new SimpleDataItem();
					Store.instance.session.gender.name = filter.gender.name;
					Store.instance.session.gender.id = filter.gender.id;
				}

				updateView(null);
			}

			@Override
			public void onError(Exception e) {
				// A failure here is only printed, whereas a failed gender-list load is reported to
				// the activity.
				e.printStackTrace();
			}
		}, new ListPath("usersById", Store.instance.userId, "filter", "gender", ListPath.listOf("_id", "name")));
	}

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
		// Uses a plain click listener, unlike the animated one the other pickers use.
		resetButton.setOnClickListener(this);

		updateView(view);

		return view;
	}

	@Override
	public void onItemClick(SimpleDataItem simpleDataItem) {
		// Stores the tapped item object itself in the session.
		Store.instance.session.gender = simpleDataItem;
		getActivity().onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// A fresh item replaces the choice. loadData's filter callback overwrites a session gender
		// whose id is -1 or whose name is empty.
		Store.instance.session.gender = new SimpleDataItem();
		getActivity().onBackPressed();
	}
}
