/*
 * Screen for titling a gallery item: either a new one built from upload tickets, or an existing
 * one loaded by id. The arguments decide the mode. An itemId argument means edit; otherwise
 * isNewItem is true, and loadData copies the ticket ids and the local image uri from the
 * arguments. onCreate runs loadData before onCreateView, so a new item's local image is already
 * set when the view is first filled. An existing item arrives later through loadPaths and
 * updateViews(null). The save button sends addGalleryItem or updateGalleryItem, and the owner of
 * an existing item also gets a delete action in the toolbar.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.GalleryItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.gallery.GalleryFragment;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.androidutilities.CustomFontEditText;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.picturetools.PictureView;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoEditFragment extends BaseGalleryFragment implements View.OnClickListener {

    private PictureView image;
    private ImageView playIcon;
    private CustomFontEditText titleEdit;
    private CustomFontButton saveButton;
    /**
     * Stays -1 when the arguments carry no itemId, which is what marks a new item.
     */
    private int itemId = -1;
    /**
     * The loaded item. It is null for a new item, and for an existing one until its data has
     * arrived.
     */
    private GalleryItem galleryItem;
    /**
     * Upload ticket ids and the local preview uri; loadData sets them only for a new item.
     */
    private String ticketIdMedia;
    private String ticketIdVideo;
    private Uri imageUri;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_edit, container, false);
        image = view.findViewById(R.id.card_image);
        playIcon = view.findViewById(R.id.play);
        titleEdit = view.findViewById(R.id.title);
        saveButton = view.findViewById(R.id.save);

        // Clicks on save go to onClick, which tells new and existing items apart.
        saveButton.setAnimatedClickListener(this, R.anim.buttonanimation);

        updateViews(view);
        // Sets the toolbar even before any item is loaded, so the "post picture" title shows at
        // once. updateViews calls updateToolbar again only after an item has arrived.
        updateToolbar();
        return view;
    }

    /**
     * Opens the screen on an existing item. The id must not be -1, since that value marks a new
     * item.
     */
    public static PhotoEditFragment newInstanceForItem(int itemId) {
        Bundle args = new Bundle();
        args.putInt("itemId", itemId);

        PhotoEditFragment fragment = new PhotoEditFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Opens the screen for a new item. A null videoTicketId makes saveNewItem post an image, and
     * any other value a video; loadData parses localUri for the preview.
     */
    public static PhotoEditFragment newInstanceForTickets(String imageTicketId, String videoTicketId, String localUri) {
        Bundle args = new Bundle();
        args.putString("imageTicketId", imageTicketId);
        args.putString("videoTicketId", videoTicketId);
        args.putString("imageUri", localUri);

        PhotoEditFragment fragment = new PhotoEditFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Called with the inflated view from onCreateView, and with null after loading, when it falls
     * back to getView and returns if the view is gone. The local uri is shown first; an item's own
     * media then replaces it.
     */
    private void updateViews(View view) {
        if (view == null)
            view = getView();
        if (view == null)
            return;

        if (imageUri != null) {
            image.loadUri(imageUri);
        }
        // A new item only needs the post label on the save button.
        if (galleryItem == null) {
            saveButton.setText(getString(R.string.post_picture));
            return;
        }
        titleEdit.setText(galleryItem.title);
        image.loadFromJson(galleryItem.media);

        playIcon.setVisibility(galleryItem.isVideo() ? View.VISIBLE : View.GONE);
        updateToolbar();
    }

    private void logEvent(Object... values) {
        AppConfig.logEvent(getClass().getSimpleName(), values);
    }

    private boolean isNewItem() {
        return itemId == -1;
    }

    /**
     * Without an item, the title is the post label. With an item, it is the gallery label, plus a
     * delete icon for the owner.
     */
    private void updateToolbar() {
        if (galleryItem == null) {
            ((MainActivity) getActivity()).applyToolbarConfig(this,
                    new DialogConfig()
                            .setTitle(getString(R.string.post_picture)));
            return;
        }
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.setTitle(getString(R.string.gallery));

        // Only the owner of the item gets the delete action
        if (galleryItem.getOwnerId() == Store.instance.userId) {
            dialogConfig.setActionIconResId(R.drawable.ic_delete_trash_black)
                    .setActionListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The screen is left at once without waiting for the server. On
                            // failure, the error is printed and the back stack is popped to the
                            // root again if the fragment is still attached.
                            Store.instance.server.query(new ListPath("deleteGalleryItem"), itemId)
                                    .fail(new FailCallback<Exception>() {
                                        @Override
                                        public void onFail(Exception error) {
                                            if (getActivity() == null) return;
                                            error.printStackTrace();
                                            ((MainActivity) getActivity()).popBackstackToRoot();
                                        }
                                    });
                            ((MainActivity) getActivity()).popBackstackToRoot();
                        }
                    });
        }
        ((MainActivity) getActivity()).applyToolbarConfig(this, dialogConfig);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                // With no itemId there is nothing to update, so the tickets are posted as a new
                // item.
                if (isNewItem()) {
                    saveNewItem();
                    logEvent("save new item");
                } else {
                    try {
                        logEvent("update item");
                        // The update sends only the id and the current title, so the media stays
                        // as it is.
                        JSONObject item = new JSONObject();
                        item.put("_id", itemId);
                        item.put("title", titleEdit.getText());
                        Store.instance.server.query(new ListPath("updateGalleryItem"), item)
                                .done(new DoneCallback<Object>() {
                                    @Override
                                    public void onDone(Object o) {
                                        // A reply that arrives after the fragment was detached has
                                        // no activity to navigate.
                                        if (getActivity() == null) return;
                                        ((MainActivity) getActivity()).popBackstackUntil(GalleryFragment.class);
                                    }
                                }).fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception error) {
                                error.printStackTrace();
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before loadData, which uses this value to decide between loading the item and
        // reading the tickets.
        itemId = getArguments().getInt("itemId", -1);
        logEvent("isNewGalleryItem()", isNewItem(), itemId);
        loadData();
    }

    @Override
    protected void loadData() {
        // Requests four paths: the item's id, type and title; the owner's id for the delete check;
        // the image in four sizes; and the original video.
        if (!isNewItem()) {
            loadPaths(new ResultHandler() {
                @Override
                public void onSuccess(JsonWrapper json) {
                    galleryItem = json.getModel(GalleryItem.class,
                            "galleryItemsById", itemId);
                    logEvent("data", galleryItem);
                    updateViews(null);
                }

                @Override
                public void onError(Exception error) {
                    error.printStackTrace();
                }
            }, new ListPath("galleryItemsById", itemId,
                            ListPath.listOf("_id", "type", "title")),
                    new ListPath("galleryItemsById", itemId,
                            "user", "_id"),
                    new ListPath("galleryItemsById", itemId,
                            "media", "size",
                            ListPath.listOf("smallMiddle", "middle",
                                    "middleLarge", "large")),
                    new ListPath("galleryItemsById", itemId,
                            "video", "size", "original")
            );
            return;
        }
        // The current field value is the default, so a missing argument leaves it unchanged.
        ticketIdMedia = getArguments().getString("imageTicketId", ticketIdMedia);
        ticketIdVideo = getArguments().getString("videoTicketId", ticketIdVideo);
        String imageUriString = getArguments().getString("imageUri", null);
        if (imageUriString != null)
            imageUri = Uri.parse(imageUriString);
    }

    private void saveNewItem() {
        try {
            JSONObject params = new JSONObject();

            // A video sends both tickets, its video ticket and the media ticket, while an image
            // sends only the media ticket. For example, a media ticket with a null video ticket
            // yields type image and ticketIdMedia alone.
            if (ticketIdVideo == null) {
                params.put("type", "image");
                params.put("ticketIdMedia", ticketIdMedia);
            } else {
                params.put("type", "video");
                params.put("ticketIdVideo", ticketIdVideo);
                params.put("ticketIdMedia", ticketIdMedia);
            }
            params.put("title", titleEdit.getText());
            Store.instance.server.query(new ListPath("addGalleryItem"), params)
                    .done(new DoneCallback<Object>() {
                        @Override
                        public void onDone(Object input) {
                            // On success the screen closes as the back button would; on failure
                            // the activity shows the main error message.
                            if (getActivity() == null) return;
                            getActivity().onBackPressed();
                        }
                    })
                    .fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception error) {
                            if (getActivity() == null) return;
                            ((MainActivity) getActivity()).handleError(R.string.main_error, error);
                            error.printStackTrace();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
