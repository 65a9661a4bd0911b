/*
 * An icon container for a tab that inflates a layout holding one ImageView and pads it by a dp
 * value converted to pixels. setIcon returns the view so it can be chained after the constructor.
 */
package hamburg.appbase.datingmessenger.views;

import android.content.Context;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import hamburg.appbase.datingmessenger.R;

public class TabIconView extends ConstraintLayout {
	private Context context;
	private ImageView iconView;
	private int iconPadding = 0;

	public TabIconView(Context context, int iconPadding) {
		super(context);
		// iconPadding must be set before initViews, which reads it to size the padding.
		this.iconPadding = iconPadding;
		initViews(context);
	}

	private void initViews(Context context) {
		this.context = context;
		iconView = inflate(getContext(), R.layout.inner_tab_layout_icon, this).findViewById(R.id.icon);
		float scale = getResources().getDisplayMetrics().density;
		// Converts dp to pixels and rounds to the nearest pixel; 3 dp at a density of 1.5 gives
		// 4.5 + 0.5 = 5 px.
		int padding = (int) (iconPadding*scale + 0.5f);
		iconView.setPadding(padding, padding, padding, padding);
	}

	public TabIconView setIcon(int icon) {
		iconView.setImageDrawable(ContextCompat.getDrawable(context, icon));
		return this;
	}
}
