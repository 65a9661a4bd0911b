package hamburg.appbase.lib.androidutilities;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

/**
 * FontManager caches typefaces loaded from the assets, keyed by style, and applies them to TextViews.
 */

public class FontManager {

    /**
     * One typeface per style; loading again for the same style replaces the earlier one.
     */
    private static final SparseArray<Typeface> fontCache = new SparseArray<>();

    /**
     * Evaluated once when the class loads, so a later locale change is not picked up.
     */
    static final boolean isChineseLocale = Locale.getDefault().getISO3Language().toLowerCase().contains("zho");

    // loads a font from assets/fonts and caches it under the given style
    public static void loadFont(AssetManager assets, int style, String fontName) {
        Typeface type = Typeface.createFromAsset(assets, "fonts/" + fontName);
        fontCache.put(style, type);
    }

    // applies the currently loaded font info to the given TextView - !MAKE SURE STYLE MATCHES SOME SYSTEM CODE (e.g. Typeface.BOLD)!
    static void applyFont(TextView tv, int style, int gravity) {
        // for the normal style only the typeface is set, without a style
        if(style == Typeface.NORMAL)
            tv.setTypeface(fontCache.get(style));
        else
            tv.setTypeface(fontCache.get(style), style);
        // Any value other than -1 centres the text; -1 leaves the gravity as it is.
        if(gravity != -1)
            tv.setGravity(Gravity.CENTER);
    }

    static void applyFont(TextView tv, int style) {
        applyFont(tv, style, -1);
    }

}
