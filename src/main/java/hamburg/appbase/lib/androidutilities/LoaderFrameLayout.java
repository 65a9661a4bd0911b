/*
 * A frame layout that adds an inflated loader overlay as its last child after inflation. setLoader
 * shows or hides the overlay. While the overlay is shown, it consumes touches so the content
 * beneath gets none.
 */
package hamburg.appbase.lib.androidutilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class LoaderFrameLayout extends FrameLayout implements View.OnTouchListener, LoaderHost {

    private View loaderView = null;

    public LoaderFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The null check keeps the overlay from being added twice, and the layout editor gets no
        // overlay. The overlay starts hidden.
        if (loaderView == null && !isInEditMode()) {
            loaderView = inflate(getContext(), R.layout.loader_framelayout, null);
            loaderView.setOnTouchListener(this);
            addView(loaderView);
            setLoader(false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event only while the overlay is actually on screen.
        return loaderView.isShown();
    }

    @Override
    public void setLoader(boolean showLoader) {
        if (loaderView != null) loaderView.setVisibility(showLoader ? VISIBLE : GONE);
    }
}
