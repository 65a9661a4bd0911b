/*
 * Cross-fades ViewPager pages in place. Each page is shifted back by its own offset, so all pages
 * stay at one spot, and opacity falls linearly with distance from the centre; pages a full width
 * or more away are hidden and taken out of layout, e.g. position 0.25 gives alpha 0.75.
 */
package hamburg.appbase.datingmessenger.helper;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class FadePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(@NonNull View view, float position) {
        view.setTranslationX(view.getWidth() * -position);

        if(position <= -1.0F || position >= 1.0F) {
            view.setAlpha(0.0F);
            view.setVisibility(View.GONE);
        } else if( position == 0.0F ) {
            view.setAlpha(1.0F);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setAlpha(1.0F - Math.abs(position));
        }
    }
}
