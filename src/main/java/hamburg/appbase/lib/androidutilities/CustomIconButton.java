/*
 * An image view used as a button whose clicks go through an animation first.
 * setAnimatedClickListener installs a click handler that loads and plays the given animation. It
 * blocks further clicks until the animation ends, then calls the caller's listener with this view
 * 50 ms later.
 */
package hamburg.appbase.lib.androidutilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatImageView;

public class CustomIconButton extends AppCompatImageView {

    /**
     * Guards against overlapping animations; it is set on click and cleared in onAnimationEnd.
     */
    private boolean animating = false;

    public CustomIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
        }
    }

    public void setAnimatedClickListener(OnClickListener listener, int animResId) {
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A null listener or a -1 animation resource makes every click a no-op.
                if (!animating && listener != null && animResId != -1) {
                    animating = true;
                    Animation anim = AnimationUtils.loadAnimation(getContext(), animResId);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation a) {
                        }

                        @Override
                        public void onAnimationEnd(Animation a) {
                            animating = false;
                            // The listener runs 50 ms after the animation ends. An exception it
                            // throws is printed and does not propagate.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try { listener.onClick(CustomIconButton.this); } catch (Exception e) { e.printStackTrace(); }
                                }
                            }, 50);
                        }

                        @Override
                        public void onAnimationRepeat(Animation a) {
                        }
                    });
                    startAnimation(anim);
                }
            }
        });
    }
}
