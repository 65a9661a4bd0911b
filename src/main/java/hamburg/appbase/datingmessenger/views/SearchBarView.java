/*
 * A search bar built from an inflated layout that reports text changes, clears of the field and
 * taps on a click area to one OnSearchListener. A TextWatcher forwards each edit and shows the
 * delete button while the text is non-empty. On creation, the field asks for focus and for the
 * soft keyboard once the view has been attached.
 */
package hamburg.appbase.datingmessenger.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.lib.androidutilities.CustomFontEditText;

public class SearchBarView extends FrameLayout implements View.OnClickListener {
	private final int layoutRes = R.layout.search;
	private Context context;
	private String query = "";
	private View searchClickArea;
	CustomFontEditText searchField;
	private ImageView deleteButton;
	private OnSearchListener listener;


	public SearchBarView(@NonNull Context context) {
		super(context);
		// No AttributeSet is available from this constructor, so initViews receives null.
		initViews(context, null);
	}

	private void initViews(Context context, AttributeSet attrs) {
		this.context = context;
		View view = inflate(getContext(), layoutRes, this);
		searchField = view.findViewById(R.id.search_field);
		deleteButton = view.findViewById(R.id.delete);
		deleteButton.setOnClickListener(this);
		searchClickArea = view.findViewById(R.id.search_click);
		searchClickArea.setOnClickListener(this);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Delete-button visibility is updated only while a listener is set, because both
				// calls sit inside this check.
				if (listener != null) {
					listener.onQueryChanged(editable.toString());
					deleteButton.setVisibility(editable.toString().length() > 0 ? VISIBLE : GONE);
				}
			}
		});
		// Posted so focus and keyboard are requested after the view is attached.
		// requestFocusFromTouch also works in touch mode.
		searchField.post(new Runnable() {
			@Override
			public void run() {
				searchField.requestFocusFromTouch();
				InputMethodManager lManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				lManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	public CustomFontEditText getSearchField() {
		return searchField;
	}

	public String getSearchQuery() {
		return searchField.getText().toString();
	}

	public void setSearchHint(String text) {
		searchField.setHint(text);
	}

	public void setSearchHint(int resource) {
		searchField.setHint(resource);
	}

	public void setSearchQuery(String query) {
		this.query = query;
		// setText fires the TextWatcher, so a set listener also receives the new query through
		// onQueryChanged.
		searchField.setText(query);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search_click:
				if (listener != null)
					listener.onSearchClicked();
				break;
			case R.id.delete:
				// setText("") already reports an empty query through the TextWatcher when a
				// listener is set; the explicit call below reports it a second time.
				searchField.setText("");
				if (listener != null)
					listener.onQueryChanged("");
				deleteButton.setVisibility(GONE);
				break;
		}
	}

	public void setOnSearchListener(OnSearchListener listener) {
		this.listener = listener;
	}

	public interface OnSearchListener {
		void onSearchClicked();

		void onQueryChanged(String query);
	}


}
