/*
 * Shows one picture in a zoomable SubsamplingScaleImageView, loading it with Picasso either from a
 * drawable resource id or from a URL looked up on the server. The fragment is itself the Picasso
 * Target, so a loaded bitmap is stored and handed to showBitmap, which displays it only once both
 * the bitmap and the view exist. Because the load starts in onCreate and the view appears in
 * onCreateView, either may finish first, and each calls showBitmap. For server pictures, loadData
 * requests the "large" size entry under picturesById and prefixes AppConfig.SERVER.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ResultHandler;

public class PictureFragment extends BaseGalleryFragment implements Target {

    /**
     * Holds either a drawable resource id or a server picture id, depending on the isResource
     * argument. It is -1 when the argument is missing.
     */
    int pictureId;
    private SubsamplingScaleImageView imageView = null;
    /**
     * The bitmap is kept across view recreation, so a new onCreateView can show it again without
     * reloading.
     */
    private Bitmap bitmap = null;


    public static PictureFragment newInstance(int id, boolean isResource) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putBoolean("isResource", isResource);
        PictureFragment fragment = new PictureFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Needs both the bitmap and the view. It is called from the load callback and from
     * onCreateView, so the display happens whichever order they arrive in.
     */
    private void showBitmap() {
        if(bitmap != null &&  imageView != null ) {
            imageView.setImage(ImageSource.bitmap(bitmap));
            setLoading(false);
        }
    }

    private void loadResourceBitmap(final int id) {
        Picasso.get().load(id).into(this);
    }

    private void loadUrlBitmap(final String url) {
        logEvent("loadBitmapWithPicasso", url);
        Picasso.get().load(url).into(this);
    }

    private static void logEvent(Object... args){
        AppConfig.logEvent("PictureFragment", args);
    }

    /**
     * The toolbar title is set to an empty string while a picture is shown.
     */
    private void updateToolbar() {
        ((MainActivity)getActivity()).applyToolbarConfig(this, new DialogConfig().setTitle(""));
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, LoadedFrom from) {
        this.bitmap = bitmap;
        showBitmap();
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        // A failure that arrives after detaching is ignored, because there is no activity to
        // report to.
        if (getActivity() == null) return;
        // Clears the loading state that loadData turned on, so the spinner does not stay up after
        // a failure.
        setLoading(false);
        ((MainActivity)getActivity()).handleError(R.string.main_error, new Exception("Bitmap loading failed in PictureFragment "));
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    protected void loadData() {
        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper wrapper) {
                // The URL is read from the same path that loadData requests below. It is used only
                // when it is not null.
                String url = wrapper.getString("", "picturesById", pictureId, "size", "large");
                if(url != null) {
                    // The loading state stays on until showBitmap or onBitmapFailed turns it off.
                    setLoading(true);
                    // The stored URL is joined directly onto AppConfig.SERVER. For example, a
                    // value "/p/7.jpg" becomes SERVER followed by "/p/7.jpg".
                    loadUrlBitmap(AppConfig.SERVER + url);
                }
            }

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
                ((MainActivity)getActivity()).handleError(R.string.main_error, error);
            }
        }, new ListPath("picturesById", pictureId, "size", ListPath.listOf("large")));
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "id" argument yields -1.
        pictureId = getArguments().getInt("id", -1);
        final boolean isResource = getArguments().getBoolean("isResource", false);
        logEvent("onCreate", pictureId, isResource);
        // Resource pictures go straight to Picasso; only server pictures need the path lookup.
        if(isResource) {
            loadResourceBitmap(pictureId);
        } else {
            loadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_picture, container, false);

        imageView = root.findViewById(R.id.imageView);
        // The transition name comes from a string resource with "xxx" replaced by the id, so
        // picture 42 gets that text with "42" in place of "xxx". setTransitionName exists only
        // from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) imageView.setTransitionName(getString(R.string.transition_name_unique).replace("xxx", "" + pictureId));
        // Shows a bitmap that finished loading before this view existed.
        showBitmap();
        updateToolbar();
        return root;
    }

}
