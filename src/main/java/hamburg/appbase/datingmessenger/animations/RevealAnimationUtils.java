/*
 * Shows or hides a view with a circular reveal centred on the view. Before Lollipop, where
 * ViewAnimationUtils.createCircularReveal is not available, it just switches the visibility at
 * once. Hiding uses INVISIBLE, so the view keeps its place in the layout.
 */
package hamburg.appbase.datingmessenger.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;

public class RevealAnimationUtils {

    public static void setVisibilityAnimated(final View view, boolean visible) {
        Animator animator;
        if (visible) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                view.setVisibility(View.VISIBLE);
                return;
            }
            // Grows from a radius of 20 to the full diagonal, which is more than the distance from
            // the centre to a corner. For a 300x400 view the radius ends at 500, while the corners
            // are 250 away.
            animator = ViewAnimationUtils.createCircularReveal(view,
                    view.getWidth() / 2,
                    view.getHeight() / 2,
                    20,
                    (float) Math.hypot(view.getWidth(), view.getHeight()));
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            // The view is made visible before the start so that the growing clip is drawn over a
            // shown view.
            view.setVisibility(View.VISIBLE);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                view.setVisibility(View.INVISIBLE);
                return;
            }
            int x = view.getWidth() / 2;
            int y = view.getHeight() / 2;

            // Shrinks from the half-diagonal, the exact distance from the centre to a corner, down
            // to 0. For a 300x400 view that is 250 to 0.
            animator = ViewAnimationUtils.createCircularReveal(view,
                    x,
                    y,
                    (float) Math.hypot(x, y),
                    0);
            // The view is set INVISIBLE only at the end; hiding it earlier would cut the animation
            // off.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.INVISIBLE);

                }
            });
        }
        animator.start();
    }
}
