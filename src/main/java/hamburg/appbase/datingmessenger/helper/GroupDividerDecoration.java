/*
 * Draws a divider under each visible RecyclerView row, on top of the rows. The divider's left edge
 * lines up with a chosen view inside the row, which indents it. The last visible row, and a row
 * followed by one that lacks that view, get a divider from the left edge instead.
 */
package hamburg.appbase.datingmessenger.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;

public class GroupDividerDecoration extends RecyclerView.ItemDecoration
{
	private Drawable divider;
	private int dividerViewId = -1;

	public GroupDividerDecoration(Context context, int dividerViewId)
	{
		this.dividerViewId = dividerViewId;
		divider = context.getResources().getDrawable(R.drawable.divider_sample);
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state)
	{
		super.onDraw(canvas, parent, state);
	}

	@Override
	public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state)
	{
		int left = parent.getPaddingLeft();
		int x[] = new int[2];
		// These are the RecyclerView's window coordinates. Subtracting its x turns an inner view's
		// window x into canvas x. Example: list at window x 16 and anchor view at window x 88 put
		// the divider's start at 72.
		parent.getLocationInWindow(x);
		int right = parent.getWidth() - parent.getPaddingRight();

		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params =
					(RecyclerView.LayoutParams)child.getLayoutParams();

			// A following row without the divider view gets a full-width divider
			if (parent.getChildAt(i + 1) != null &&
					parent.getChildAt(i + 1).findViewById(this.dividerViewId) == null)
			{
				left = 0;
			}
			else if (dividerViewId != -1)
			{
				View subChild = child.findViewById(this.dividerViewId);
				if (subChild != null)
				{
					int dividers[] = new int[2];
					subChild.getLocationInWindow(dividers);
					// left carries over between rows, so a row whose anchor view is not found
					// reuses the value from the row before.
					left = dividers[0];
				}
			}

			// The divider starts just below the row's bottom margin, and its height is the
			// drawable's intrinsic height minus one pixel.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + divider.getIntrinsicHeight() - 1;

			int dividerLeft;
			if (i == childCount - 1)
			{
				dividerLeft = 0;
			}
			else
			{
				dividerLeft = left - x[0];
			}

			divider.setBounds(dividerLeft, top, right, bottom);
			divider.draw(canvas);
		}
	}
}
