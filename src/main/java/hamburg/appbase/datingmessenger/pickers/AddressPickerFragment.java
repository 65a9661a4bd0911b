package hamburg.appbase.datingmessenger.pickers;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Filter;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.fragments.BaseGalleryFragment;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.androidutilities.CustomFontEditText;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

/**
 * Picker for the domicile (address) of the search filter. The text is kept in
 * Store.instance.session and not sent to the server; the saved filter domicile only fills an empty
 * session value.
 */
public class AddressPickerFragment extends BaseGalleryFragment implements View.OnClickListener {

	private CustomFontButton resetButton;
	private CustomFontEditText addressInput;

	/**
	 * Cleared by reset so later text callbacks cannot overwrite the empty value stored there.
	 */
	private boolean shouldSave = true;

	public static AddressPickerFragment newInstance() {
		Bundle args = new Bundle();
		AddressPickerFragment fragment = new AddressPickerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private void updateView(View view) {
		if (view == null) view = getView();
		if (view == null) return;
		showSessionDomicile();
	}

	/**
	 * An empty domicile means no address, and the input then stays empty.
	 */
	private void showSessionDomicile() {
		if (!Store.instance.session.domicile.isEmpty()) {
			addressInput.setText(Store.instance.session.domicile);
		}
	}

	private void saveAddress() {
		if (shouldSave) {
			AppConfig.logEvent("save", addressInput.getText().toString());
			Store.instance.session.domicile = addressInput.getText().toString();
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
				// A domicile already in the session wins over the saved filter.
				if (filter != null && Store.instance.session.domicile.isEmpty())
					Store.instance.session.domicile = filter.domicile;

				updateView(null);
			}

			@Override
			public void onError(Exception e) {
				// On failure the input keeps its current text.
				e.printStackTrace();
			}
		}, new ListPath("usersById", Store.instance.userId, "filter", "domicile"));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListenedEvents(Store.Event.USER_ID_CHANGED);
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_address, container, false);

		resetButton = view.findViewById(R.id.reset);
		addressInput = view.findViewById(R.id.address);
		updateView(view);
		addressInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				saveAddress();
			}
		});

		resetButton.setAnimatedClickListener(this, R.anim.buttonanimation);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.reset:
				// Stop saving the input once the address was reset
				shouldSave = false;
				// An empty string marks the session domicile as unset.
				Store.instance.session.domicile = "";
				getActivity().onBackPressed();
				break;
		}
	}
}
