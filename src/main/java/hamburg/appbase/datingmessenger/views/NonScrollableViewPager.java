/*
 * A ViewPager that ignores touch input until paging is enabled, so pages can then change only
 * through code.
 */
package hamburg.appbase.datingmessenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class NonScrollableViewPager extends ViewPager {

	private boolean pagingEnabled = false;

	public NonScrollableViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The short-circuit skips the ViewPager gesture handling while paging is disabled, so no
		// swipe is intercepted or consumed.
		return this.pagingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return this.pagingEnabled && super.onTouchEvent(ev);
	}

	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}

}
