/*
 * A text view that reads bold and center flags from layout attributes and applies the font with
 * them, except when FontManager's isChineseLocale flag is set. setAnimatedClickListener plays an
 * animation on each click and delivers the click only after the animation ends, ignoring clicks
 * while it runs.
 */
package hamburg.appbase.lib.androidutilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomFontTextView extends AppCompatTextView {

    private boolean animating = false;

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    /**
     * Skipped in the layout editor. Without attributes, both flags keep their false defaults.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        if (isInEditMode())
            return;
        boolean bold = false;
        boolean center = false;
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView, 0, 0);
            try {
                bold = a.getBoolean(R.styleable.CustomFontTextView_bold, false);
                center = a.getBoolean(R.styleable.CustomFontTextView_center, false);
            } finally {
                a.recycle();
            }
        }
        if (!FontManager.isChineseLocale)
            FontManager.applyFont(this, bold ? Typeface.BOLD : Typeface.NORMAL, center ? Gravity.CENTER : -1);
    }

    /**
     * Replaces any earlier click listener. The given listener receives this view 50 ms after the
     * animation from animResId ends. Its exceptions are printed, and with a null listener or a -1
     * resource, clicks do nothing.
     */
    public void setAnimatedClickListener(OnClickListener listener, int animResId) {
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!animating && listener != null && animResId != -1) {
                    animating = true;
                    Animation anim = AnimationUtils.loadAnimation(getContext(), animResId);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation a) {
                        }

                        @Override
                        public void onAnimationEnd(Animation a) {
                            // The flag is reset before the delayed call so a click made in the
                            // listener itself can start a new animation.
                            animating = false;
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try { listener.onClick(CustomFontTextView.this); } catch (Exception e) { e.printStackTrace(); }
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
