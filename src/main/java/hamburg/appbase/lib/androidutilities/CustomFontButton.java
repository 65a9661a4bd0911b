/*
 * A button that takes its background, bold font and loading text from layout attributes, can play
 * an animation before delivering a click, and can show a loading state. setLoader(true) disables
 * the button, saves its text and starts a timer task. Every second that task posts an update to
 * the UI thread, replacing the text with the loading text and a cycling run of dots.
 * setLoader(false) cancels the task and restores the saved text. The shared timer task is also
 * cancelled when the view leaves its window.
 */
package hamburg.appbase.lib.androidutilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatButton;

import java.util.Timer;
import java.util.TimerTask;

public class CustomFontButton extends AppCompatButton {

    /**
     * True from the click that starts the animation until the animation ends, so clicks in between
     * are dropped.
     */
    private boolean animating = false;

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if (isInEditMode())
            return;
        // -1 marks a resource attribute as absent, so the current background and the empty loading
        // text are kept.
        int background = -1;
        boolean bold = false;
        int loading_text = -1;
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontButton, 0, 0);
            try {
                loading_text = a.getResourceId(R.styleable.CustomFontButton_loading_text, -1);
                bold = a.getBoolean(R.styleable.CustomFontButton_bold, false);
                background = a.getResourceId(R.styleable.CustomFontButton_background, -1);
            } finally {
                a.recycle();
            }
        }
        if (background != -1)
            setBackgroundResource(background);
        if (loading_text != -1)
            loadingText = getResources().getString(loading_text);
        // The font is applied through FontManager only when its isChineseLocale flag is false;
        // otherwise the platform font stays.
        if (!FontManager.isChineseLocale)
            FontManager.applyFont(this, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setAnimatedClickListener(OnClickListener listener, int animResId) {
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // With no listener, or with -1 as the animation resource, the click is swallowed
                // and nothing runs.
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
                            // The flag is cleared first so a new click can start. The listener
                            // then runs 50 ms after the animation ends, and any exception it
                            // throws is printed rather than propagated.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try { listener.onClick(CustomFontButton.this); } catch (Exception e) { e.printStackTrace(); }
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

    private TimerTask timerTask;
    private String originalText;
    /**
     * A single timer for the view's lifetime; each loading phase schedules a fresh task on it.
     */
    private final Timer timer = new Timer();
    private String loadingText = "";
    private int dotCount = 0;

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops the task from posting text updates to a view that is no longer
        // attached.
        if (timerTask != null){
            timerTask.cancel();
            timer.purge();
            timerTask = null;
        }
        super.onDetachedFromWindow();
    }

    public void setLoader(final boolean loading) {

        if (getContext() == null)
            return;

        // Calls that repeat the current state return early, so originalText is never overwritten
        // by loading text.
        if (loading && timerTask != null)
            return;
        if (!loading && timerTask == null)
            return;

        setEnabled(!loading);

        if (loading) {
            originalText = (String)getText();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The timer runs on its own thread, and views may only be changed on the UI
                    // thread, so the text update is posted.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            StringBuilder b = new StringBuilder();
                            b.append(loadingText);
                            dotCount++;
                            // dotCount%4 cycles the dots: ticks 1, 2, 3 and 4 give one, two, three
                            // and then zero dots. dotCount is never reset, so a later loading
                            // phase continues the same cycle.
                            for (int i=0; i<dotCount%4; ++i)
                                b.append(".");
                            setText(b.toString());
                        }
                    });
                }
            };
            // The first update comes after one second and the rest follow once per second, so the
            // original text stays visible for the first second.
            timer.schedule(timerTask, 1000, 1000);
        } else {
            timerTask.cancel();
            timer.purge();
            timerTask = null;
            setText(originalText);
        }
    }
}
