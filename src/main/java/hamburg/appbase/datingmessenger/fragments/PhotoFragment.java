/*
 * Shows one gallery item to a viewer: the picture or video preview, title, visitor count, owner
 * name and creation date. onCreate reads the item id and starts loading. loadData waits until the
 * Store knows the viewer's user id, because one requested path names that id, and the
 * USER_ID_CHANGED event reloads once it is known. After each load the views are filled, and a
 * visit is recorded unless the item is already marked as visited by the viewer. Taps open the full
 * media or the owner's profile, or download the original picture into the device's image
 * collection.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.GalleryItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.DateTimeUtils;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.FragmentReplacer;
import hamburg.appbase.lib.picturetools.PictureView;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.io.OutputStream;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class PhotoFragment extends BaseGalleryFragment implements View.OnClickListener {

    private PictureView image;
    private CustomFontTextView visitorsText;
    private CustomFontTextView titleText;
    private CustomFontTextView dateText;
    private CustomFontTextView usernameText;
    private ImageView playIcon;
    /**
     * Item id from the arguments; read in onCreate and used in every path of loadData.
     */
    private int itemId = -1;
    private GalleryItem galleryItem;
    /** Picasso holds its targets weakly: the download's target is kept here until it is called. */
    private Target downloadTarget;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        image = view.findViewById(R.id.card_image);
        visitorsText = view.findViewById(R.id.visitors);
        playIcon = view.findViewById(R.id.play);
        titleText = view.findViewById(R.id.title);
        usernameText = view.findViewById(R.id.username);
        usernameText.setOnClickListener(this);
        dateText = view.findViewById(R.id.date);
        image.setOnClickListener(this);
        view.findViewById(R.id.download).setOnClickListener(this);
        updateViews(view);
        return view;
    }

    public static PhotoFragment newInstance(int itemId) {
        Bundle args = new Bundle();
        args.putInt("itemId", itemId);

        PhotoFragment fragment = new PhotoFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only called after a load, so galleryItem is set. A visit this user has already made is not
     * sent again, and the server's reply is only logged.
     */
    private void recordVisit() {
        if (galleryItem.visitedByMe)
            return;
        Store.instance.server.query(new ListPath("viewGalleryItem"), galleryItem.id)
                .done(new DoneCallback<Object>() {
                    @Override
                    public void onDone(Object o) {
                        logEvent("visited");
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception error) {
                        error.printStackTrace();
                    }
                });
    }

    private void updateViews(View view) {
        if (view == null)
            view = getView();
        if (view == null)
            return;
        // Returns until the item has loaded, since every field below comes from it.
        if (galleryItem == null)
            return;

        image.loadFromJson(galleryItem.media);

        // The title view is made visible here only when there is a title.
        if (!galleryItem.title.isEmpty()) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(galleryItem.title);
        }
        // Picks the singular text for exactly one visitor and puts the count in place of xx. For
        // example, 1 uses the one-visitor string with 1, and 7 uses the plural string with 7.
        visitorsText.setText(getString(galleryItem.visitorCount == 1 ?
                R.string.xx_visitor_count_one
                : R.string.xx_visitor_count)
                .replace("xx", String.valueOf(galleryItem.visitorCount)));
        usernameText.setText(galleryItem.getOwnerName());
        playIcon.setVisibility(galleryItem.isVideo() ? View.VISIBLE : View.GONE);
        // A createdAt of -1 leaves the date text as it is.
        if (galleryItem.createdAt != -1)
            dateText.setText(DateTimeUtils.formatMillis(galleryItem.createdAt, getString(R.string.date_format_ddmmyyyy)));

        updateToolbar();
    }

    private void logEvent(Object... values) {
        AppConfig.logEvent(getClass().getSimpleName(), values);
    }

    /**
     * Uses the item's title if it has one, otherwise the gallery label, which also applies before
     * the item has loaded.
     */
    private void updateToolbar() {
        ((MainActivity) getActivity()).applyToolbarConfig(this,
                new DialogConfig()
                        .setTitle(galleryItem != null && !galleryItem.title.isEmpty() ? galleryItem.title : getString(R.string.gallery)));
    }

    @Override
    public void onClick(View v) {
        // Nothing to open or save before the item has loaded
        if (galleryItem == null) return;
        switch (v.getId()) {
            case R.id.card_image:
                // Videos play from their url and pictures open by media id; both open full screen
                // without animation.
                if (galleryItem.isVideo())
                    ((MainActivity) getActivity()).showFullscreenFragment(VideoFragment.newInstance(galleryItem.videoUrl), false, false, FragmentReplacer.AnimationType.NO_ANIMATION);
                else
                    ((MainActivity) getActivity()).showFullscreenFragment(PictureFragment.newInstance(galleryItem.mediaId, false), false, false, FragmentReplacer.AnimationType.NO_ANIMATION);
                break;
            case R.id.username:
                ((MainActivity) getActivity()).showFragment(UserProfileFragment.newInstance(galleryItem.getOwnerId()));
                break;
            case R.id.download:
                // The target is held in the field while the download runs. The placeholder and
                // failure callbacks do nothing.
                Picasso.get().load(galleryItem.getOriginalPictureUrl()).into(downloadTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Skips saving when the fragment has been detached by the time the picture
                        // arrives.
                        if (getActivity() == null) return;
                        if (bitmap == null) {
                            return;
                        }
                        saveImageToGallery(bitmap, getContext());
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }
                });
                break;
        }
    }

    /**
     * Inserts a new image row with the current time as date taken and a JPEG type, then writes the
     * bitmap into it as a JPEG at quality 50. The try-with-resources block closes the stream. A
     * null bitmap, or any exception while writing, deletes the inserted row so no empty entry
     * remains.
     */
    public void saveImageToGallery(Bitmap bitmap, Context context) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues details = new ContentValues();
        long now = System.currentTimeMillis();
        details.put(MediaStore.Images.Media.DATE_TAKEN, now);
        details.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        Uri imageUri = null;
        try {
            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, details);
            if (bitmap != null) {
                try (OutputStream stream = resolver.openOutputStream(imageUri)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                }
            } else if (imageUri != null){
                resolver.delete(imageUri, null, null);
            }
        } catch (Exception e) {
            // Remove the incomplete entry again
            if (imageUri != null)
                resolver.delete(imageUri, null, null);
        }
        ((MainActivity) getActivity()).showShortSnackbar(getString(R.string.saved_picture));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read without a default; newInstance always sets this argument.
        itemId = getArguments().getInt("itemId");
        // A reload on this event covers the case where loadData ran before the user id was known.
        setListenedEvents(Store.Event.USER_ID_CHANGED);
        loadData();
    }

    @Override
    protected void loadData() {
        // Wait until the own user id is known
        if (Store.instance.userId == -1) {
            // The loader stays on until the user id arrives and the event restarts loading.
            setLoading(true);
            return;
        }
        // Requests six paths: item fields, owner id and names, the middle and original picture
        // sizes, the picture's ratio and id, whether this user has viewed the item, and the
        // original video.
        loadPaths(new ResultHandler() {
                      @Override
                      public void onSuccess(JsonWrapper json) {
                          galleryItem = json.getModel(GalleryItem.class,
                                  "galleryItemsById", itemId);
                          updateViews(null);
                          // Runs after every successful load; recordVisit skips items the viewer
                          // has already seen.
                          recordVisit();
                      }

                      @Override
                      public void onError(Exception error) {
                          error.printStackTrace();
                      }
                  }, new ListPath("galleryItemsById", itemId,
                        ListPath.listOf("_id", "type", "title", "viewCount", "createdAt")),
                new ListPath("galleryItemsById", itemId,
                        "user", ListPath.listOf("_id", "firstname", "lastname")),
                new ListPath("galleryItemsById", itemId,
                        "media", "size", ListPath.listOf("middle", "original")),
                new ListPath("galleryItemsById", itemId,
                        "media", ListPath.listOf("ratio", "_id")),
                new ListPath("galleryItemsById", itemId,
                        "viewedBy", Store.instance.userId),
                new ListPath("galleryItemsById", itemId,
                        "video", "size", "original")
        );
    }
}
