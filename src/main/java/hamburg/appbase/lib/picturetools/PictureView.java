package hamburg.appbase.lib.picturetools;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import hamburg.appbase.lib.androidutilities.CustomIconButton;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Image view that loads its picture through Picasso: a media JSON ({_id, size: {sizeName: path}})
 * from the media host, a URL, a URI or a resource. A placeholder of 0 means none.
 */
public class PictureView extends CustomIconButton {

    // picture width in px -> size name, ascending
    private static TreeMap<Integer, String> sizeNames = new TreeMap<>();
    private static String mediaHost = "";
    private static boolean logging = false;

    /**
     * Registers the size names of the media JSON by their width and the host the size paths
     * belong to.
     */
    public static void configure(HashMap<Integer, String> sizes, String host, boolean loggingEnabled) {
        sizeNames = new TreeMap<>(sizes);
        mediaHost = host;
        logging = loggingEnabled;
    }

    public PictureView(Context context) {
        this(context, null);
    }

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        picasso().cancelRequest(this);
        setImageDrawable(null);
    }

    public void loadFromJson(JSONObject media) {
        loadFromJson(media, 0);
    }

    /**
     * Takes the smallest size at least as wide as this view (the largest there is otherwise).
     * Without a size the placeholder is shown.
     */
    public void loadFromJson(JSONObject media, int placeholder) {
        JSONObject sizes = media != null ? media.optJSONObject("size") : null;
        String path = null;
        if (sizes != null) {
            int width = getWidth() > 0 ? getWidth() : getLayoutParams() != null && getLayoutParams().width > 0
                    ? getLayoutParams().width : getResources().getDisplayMetrics().widthPixels;
            for (Map.Entry<Integer, String> size : sizeNames.entrySet()) {
                if (!sizes.optString(size.getValue()).isEmpty()) {
                    path = sizes.optString(size.getValue());
                    if (size.getKey() >= width) break;
                }
            }
        }
        if (path != null) {
            load(picasso().load(mediaHost + path), placeholder);
        } else {
            picasso().cancelRequest(this);
            if (placeholder != 0) setImageResource(placeholder); else setImageDrawable(null);
        }
    }

    public void loadUrl(String url) {
        loadUrl(url, 0);
    }

    public void loadUrl(String url, int placeholder) {
        load(picasso().load(url), placeholder);
    }

    public void loadUri(Uri uri) {
        loadUri(uri, 0);
    }

    public void loadUri(Uri uri, int placeholder) {
        load(picasso().load(uri), placeholder);
    }

    /**
     * Set at once, so getDrawable() returns it right after the call.
     */
    public void loadResource(int resId) {
        picasso().cancelRequest(this);
        setImageResource(resId);
    }

    private void load(RequestCreator request, int placeholder) {
        if (placeholder != 0) request.placeholder(placeholder).error(placeholder);
        request.into(this);
    }

    private static Picasso picasso() {
        Picasso picasso = Picasso.get();
        picasso.setLoggingEnabled(logging);
        return picasso;
    }
}
