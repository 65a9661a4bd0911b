/*
 * An edit text whose optional background resource and bold flag come from layout attributes. The
 * font is applied only when FontManager's isChineseLocale flag is false.
 */
package hamburg.appbase.lib.androidutilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomFontEditText extends AppCompatEditText {

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if (isInEditMode())
            return;
        // -1 means no background attribute was given, so the view's default background is left in
        // place.
        int background = -1;
        boolean bold = false;
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontEditText, 0, 0);
            try {
                bold = a.getBoolean(R.styleable.CustomFontEditText_bold, false);
                background = a.getResourceId(R.styleable.CustomFontEditText_background, -1);
            } finally {
                a.recycle();
            }
        }
        if (background != -1)
            setBackgroundResource(background);
        if (!FontManager.isChineseLocale)
            FontManager.applyFont(this, bold ? Typeface.BOLD : Typeface.NORMAL);
    }
}
