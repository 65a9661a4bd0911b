/*
 * Lets a screen pick an image, a cropped image, a PDF, a picture or video, a contact or a camera
 * photo, then either uploads the media or reads the contact, and hands the results to the subclass
 * through deliverResults. Each pick method stores the caller's id in a static map under a random
 * request code and starts a system activity. onActivityResult finds which map holds the returned
 * code and routes the result to the matching upload or reader. Uploads run as jdeferred promises
 * on the shared Store uploader, and the uploading flag holds the loading state until finishUpload
 * or a failure clears it. Video goes through an FfmpegProcessor chain of thumbnail, upload, scale
 * and upload, while a progress dialog polls the processor.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.dialog.ProgressDialog;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.androidutilities.DateTimeUtils;
import hamburg.appbase.lib.upload.MediaUploader;
import hamburg.appbase.lib.video.FfmpegProcessor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public abstract class MediaPickerFragment extends BaseGalleryFragment implements ProgressDialog.CancelListener {

	/**
	 * Receives the results of a finished pick: one upload name for an image or PDF, the thumbnail
	 * and video upload names for a video, or the display name and vCard text for a contact. The id
	 * is the one the caller passed to the pick method, or REQUEST_CAMERA_FILE for a camera photo.
	 */
	public abstract void	deliverResults						(int id, String... data);

    /**
     * Each map keys a request code to the caller's id. SparseIntArray.get answers 0 for a missing
     * key, so onActivityResult treats 0 as no entry, and an id of 0 is never routed. Because the
     * maps are static, their entries outlive a recreated fragment instance.
     */
    private static final SparseIntArray pickedImageTargets = new SparseIntArray();
    private static final SparseIntArray cropTargets = new SparseIntArray();
    private static final SparseIntArray videoTargets = new SparseIntArray();
    private static final SparseIntArray pdfTargets = new SparseIntArray();
    private static final SparseIntArray pictureOrVideoTargets = new SparseIntArray();
    private static final SparseIntArray contactTargets = new SparseIntArray();
    /**
     * Holds the aspect ratio text for a crop request, such as "16:9", under the same request code
     * as its cropTargets entry.
     */
    private static final SparseArray<String> cropRatios = new SparseArray<>();
    /**
     * Fixed request code for the camera; it is also the id handed to deliverResults for a camera
     * photo.
     */
    private static final int REQUEST_CAMERA_FILE = 47;
	/**
	 * Static, so the camera output URI survives a recreated fragment; the crop flow reuses it as
	 * UCrop's output destination.
	 */
	private static Uri cameraUri = null;
	/**
	 * onActivityResult handles a camera result only while this is non-null, and takePhoto sets it
	 * on the same instance that starts the camera.
	 */
	private String cameraImagePath;
    private ProgressDialog progressDialog = null;
    /**
     * Set only by setUploading; while it is true, setLoading calls from elsewhere are ignored, so
     * the loading indicator stays on.
     */
    private boolean uploading = false;

    /**
     * Hook called before an image upload; dispatchUri uploads only when it returns true.
     * processVideo calls it for the thumbnail file and ignores the answer.
     */
    public abstract boolean startUpload(int target, Uri ... uris);

    /**
     * Queries the picked contact sorted by display name and reads that column from the first row;
     * a null cursor gives "".
     */
    private String getDisplayName(Intent data) {
		ContentResolver cr = getActivity().getContentResolver();
		Cursor cursor = cr.query(data.getData(), null, null, null, ContactsContract.Contacts.DISPLAY_NAME);
		if (cursor == null) return "";
		cursor.moveToFirst();
		int idx = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
        String name = cursor.getString(idx);
        cursor.close();
		return name;
	}

	private void dispatchUri(int target, Uri uri) {
		if (startUpload(target, uri)) {
			uploadImage(target, uri);
		}
	}

    // keeps the loading state while an upload is running
    @Override
    public void setLoading(boolean b) {
        if (!uploading) {
            super.setLoading(b);
        }
    }

    /**
     * Calls the base setLoading directly, so the indicator follows the upload state even while the
     * override is blocking other callers.
     */
    private void setUploading(boolean uploading) {
        this.uploading = uploading;
        super.setLoading(uploading);
    }

    private static void logEvent(Object ... args) {
        AppConfig.logEvent("MediaHelperSF", args);
    }

    /**
     * Asks MainActivity for the camera permission and, once it is granted, starts a camera app
     * that writes to a fresh temporary JPEG. Nothing starts if no app handles the capture intent,
     * and any exception is only printed.
     */
    public void takePhoto() {
        ((MainActivity) getActivity()).requestPermissions(false, new String[]{android.Manifest.permission.CAMERA}).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                try {
                    Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
						File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        // The file lives in the app's external pictures directory and is exposed
                        // through the FileProvider authority, so the camera app writes to it
                        // through the content URI.
                        File f = File.createTempFile(UUID.randomUUID().toString(), ".jpg", dir);
						cameraImagePath = f.getAbsolutePath();
						cameraUri =
								FileProvider.getUriForFile(getContext(),
										"hamburg.appbase.datingmessenger.pictures_provider", f);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        startActivityForResult (intent, REQUEST_CAMERA_FILE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts an image pick whose result is cropped with UCrop before upload; the ratio is text
     * such as "4:3", parsed in onActivityResult. This picker checks the write storage permission
     * and the others check the read one; each returns without a pick when checkPermission answers
     * false.
     */
    public void pickImageWithRatio(int id, String ratio) {
        if (!DatingMessengerApplication.checkPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				, getString(R.string.storage_explanation_picture), 32, false)) return;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        DatingMessengerApplication.instance.disableDisconnect();
        // The same code goes into both cropTargets and cropRatios, so onActivityResult can find
        // the caller's id and the ratio together.
        int uniq = randomRequestCode();
        cropTargets.put(uniq, id);
        cropRatios.put(uniq, ratio);
        startActivityForResult(i, uniq);
    }

    public void pickImage(int id) {
        if (!DatingMessengerApplication.checkPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE
				, getString(R.string.storage_explanation_picture), 32, false)) return;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        DatingMessengerApplication.instance.disableDisconnect();
        int uniq = randomRequestCode();

        pickedImageTargets.put(uniq, id);
        startActivityForResult(i, uniq);
    }


    public void pickPdf (int id) {
        if (!DatingMessengerApplication.checkPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE
				, getString(R.string.storage_explanation_pdf), 32, false)) return;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("application/pdf");
        DatingMessengerApplication.instance.disableDisconnect();
        int uniq = randomRequestCode();
        pdfTargets.put(uniq, id);
        startActivityForResult(i, uniq);
    }

    public void pickPictureOrVideo(int id) {
        if (!DatingMessengerApplication.checkPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE
				, getString(R.string.storage_explanation_picvid), 32, false)) return;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        DatingMessengerApplication.instance.disableDisconnect();
        int uniq = randomRequestCode();
        pictureOrVideoTargets.put(uniq, id);
        startActivityForResult(i, uniq);
    }


    /**
     * Picks a contact from the contacts provider; onActivityResult then reads its vCard and
     * display name instead of uploading anything.
     */
    public void pickContact(int id) {
        if (!DatingMessengerApplication.checkPermission(getActivity(), android.Manifest.permission.READ_CONTACTS
				, getString(R.string.storage_explanation_write), 38, false)) return;

        int uniq = randomRequestCode();
        contactTargets.put(uniq, id);
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), uniq);
    }


    /**
     * Returns a code from 1 to 10000, so it is never the 0 that the maps use for a missing entry.
     */
    private int randomRequestCode() {
        return (new Random().nextInt(10000) + 1);
    }

    /**
     * Looks up the contact's lookup key, opens its vCard through CONTENT_VCARD_URI and reads it
     * line by line, ending each line with "\n". No row, a null cursor or any exception gives "".
     */
    private String readVcard(Intent data) {
		StringBuilder vcard = new StringBuilder();
		Cursor cursor = getActivity().getContentResolver().query(data.getData(), null, null, null, ContactsContract.Contacts.LOOKUP_KEY);
		try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

                    InputStream is = getActivity().getContentResolver().openInputStream(uri);

                    BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));

                    String str;

                    while ((str = br.readLine()) != null) {
                        vcard.append(str).append("\n");
                    }

                    br.close();
                    cursor.close();

                    return vcard.toString();
                }

            }
        }catch (Exception e){
		    e.printStackTrace();
        }

		return "";
	}


	/**
	 * Uploads the image through the shared uploader under the current server id, using the file
	 * name taken from the URI. Success ends in finishUpload with the uploaded name; a failure only
	 * clears the uploading state, so deliverResults is not called.
	 */
	private void uploadImage(int target, Uri uri) {
		setUploading(true);
		Store.instance.mediaUploader.uploadImage(DatingMessengerApplication.instance.getApplicationContext()
				, uri, Store.instance.server.id, 1000
				, MediaUploader.getFileName(uri, DatingMessengerApplication.instance.getApplicationContext()))
			.then(new DoneCallback<String>() {
				@Override
				public void onDone(String name) {
					logEvent("uploadImage - done ", name);
					finishUpload(target, name);
				}
			}).fail(new FailCallback<Exception>() {
				@Override
				public void onFail(Exception result) {
					result.printStackTrace();
					setUploading(false);
				}
			});
	}

	/**
	 * Follows the same flow as uploadImage but for a PDF, taking the URI from the intent through
	 * getUri.
	 */
	public void uploadPdfFromIntent(final int target, final Intent data) {
		setUploading(true);
		Store.instance.mediaUploader.uploadPdf(DatingMessengerApplication.instance.getApplicationContext()
				, getUri(data), Store.instance.server.id, MediaUploader.getFileName(getUri(data), DatingMessengerApplication.instance.getApplicationContext()))
				.then(new DoneCallback<String>() {
					@Override
					public void onDone(String name) {
						finishUpload(target, name);
					}
				}).fail(new FailCallback<Exception>() {
			@Override
			public void onFail(Exception result) {
				result.printStackTrace();
				setUploading(false);
			}
		});
	}


    /**
     * Clears the uploading state before delivering, so the subclass's handler finds the loading
     * guard already lifted.
     */
    private void finishUpload(int target, String ... args) {
        logEvent("endUpload", target);
        setUploading(false);
        deliverResults(target, args);
    }

    /**
     * Because && binds tighter than ||, force=true opens a dialog even if one is already shown.
     * force=false opens one only when the processor is busy and no dialog exists; onResume uses
     * that form to bring the dialog back after onPause dropped it.
     */
    private void showProgress (boolean force) {

		if (force || FfmpegProcessor.INSTANCE.isBusy(getContext()) && progressDialog == null) {
            if (getActivity() != null) {
                if (getActivity().isChangingConfigurations() || getActivity().isDestroyed()) {
                    return;
                }
                progressDialog = new ProgressDialog();
                progressDialog.setCancelListener(this);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show(getContext(), getString(R.string.video_optim_title)
                                , getString(R.string.video_optim_text)
                                , getString(R.string.video_optim_desc)
                                , "00:00"
                                , getString(R.string.video_optim_cancel), 0, 100);

                        // Polls once a second. The loop runs at least once and stops when the
                        // processor is no longer busy or the dialog has been set to null, for
                        // example by onPause; it then dismisses any dialog that is left.
                        new Thread() {
                            public void run() {
                                do {
                                    try {
                                        sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (getActivity() == null) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int remaining = FfmpegProcessor.INSTANCE.estimateRemaining();
                                            // A remaining value above 60, such as 125, shows the
                                            // still-running text with XX replaced by
                                            // DateTimeUtils.formatDuration of that value; 60 or
                                            // less shows the less-than-a-minute text.
                                            String timeRemaining = (remaining > 60) ? getString(R.string.still).replace("XX", DateTimeUtils.formatDuration(remaining)) : getString(R.string.video_optim_less_min);
                                            if (progressDialog != null) {
                                                progressDialog.setProgress(FfmpegProcessor.INSTANCE.getPercent(), timeRemaining);
                                            }
                                        }
                                    });
                                } while (FfmpegProcessor.INSTANCE.isBusy(getContext()) && progressDialog != null);

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                    }
                                });
                            }
                        }.start();

                    }
                });
            }
        }
    }

    /**
     * Wired to the dialog's cancel action through setCancelListener; it stops a busy processor and
     * clears the uploading state.
     */
    @Override
    public void onCancel() {
        logEvent("onCancel");
        if (FfmpegProcessor.INSTANCE.isBusy(getContext())) {
            FfmpegProcessor.INSTANCE.cancel(getContext());
        }
        setUploading(false);
    }

    /**
     * Runs the steps in order: thumbnail extraction, thumbnail upload, scaling, then video upload.
     * Any rejection skips the later steps and lands in the fail callback, which only clears the
     * uploading state.
     */
    public void processVideo(final int target, final Intent data) {
		setUploading(true);
		// Carries the thumbnail name from the second step to the done callback, because the
		// anonymous callbacks can share only final locals; it holds one entry once that step has
		// run.
		final List<String> ticketThumb = new ArrayList<>();

		// create a thumbnail from the video and upload it
        FfmpegProcessor.INSTANCE.extractThumbnail(DatingMessengerApplication.instance.getApplicationContext()
				, openStream(data))
				.then(new DonePipe<File, String, Exception, Void>() {
					@Override
					public Promise<String, Exception, Void> pipeDone(File result) {
						startUpload(target, Uri.fromFile(result));
						return Store.instance.mediaUploader.uploadImageFile(DatingMessengerApplication.instance.getApplicationContext()
								, result, Store.instance.server.id, 1000, MediaUploader.getFileName(getUri(data), DatingMessengerApplication.instance.getApplicationContext()));
					}
		}).then(new DonePipe<String, File, Exception, Void>() {
			@Override
			public Promise<File, Exception, Void> pipeDone(String resultUpload) {
				ticketThumb.add(resultUpload);
				logEvent("thumbnail ticket", resultUpload);
				showProgress(true);
				// openStream is called again because the first stream was handed to
				// extractThumbnail. A throw while opening becomes a rejected promise, so the fail
				// callback still runs.
				try {
					// scale the video before uploading it
					return FfmpegProcessor.INSTANCE.scaleVideo(DatingMessengerApplication.instance.getApplicationContext()
							, openStream(data));
				} catch (Exception e) {
					return new DeferredObject<File, Exception, Void>().reject(e);
				}
			}
		}).then(new DonePipe<File,String,Exception,Void>() {
			@Override
			public Promise<String,Exception,Void> pipeDone(File resultScale) {
				// Passes the duration read from the processor after scaling.
				return Store.instance.mediaUploader.uploadVideo(DatingMessengerApplication.instance.getApplicationContext()
						, resultScale, Store.instance.server.id, MediaUploader.getFileName(getUri(data), DatingMessengerApplication.instance.getApplicationContext())
						, FfmpegProcessor.INSTANCE.getDuration());
			}
		}).done(new DoneCallback<String>() {
			@Override
			public void onDone(String resultVideo) {
				// Delivers two strings in order: the thumbnail upload name, then the video upload
				// name.
				finishUpload(target, ticketThumb.get(0), resultVideo);
			}
		}).fail(new FailCallback<Exception>() {
			@Override
			public void onFail(Exception e) {
				e.printStackTrace();
				setUploading(false);
			}
		});

    }

    /* standard media helpers */

    private Uri getUri(Intent data) {
        Uri uri = (data.getData() == null) ? (Uri) data.getParcelableExtra(Intent.EXTRA_STREAM) : data.getData();
        // UCrop answers with its output under UCrop.EXTRA_OUTPUT_URI.
        if (uri == null) uri = UCrop.getOutput(data);
        // A null result is only logged; callers pass it on to the uploader or to openStream.
        if (uri == null) logEvent("no uri from intent");
        return uri;
    }

    /**
     * Returns null when the URI cannot be opened; a FileNotFoundException is printed and logged
     * rather than thrown.
     */
    @Nullable
    private InputStream openStream(Intent data) {
        InputStream inputStream = null;
        try {
            inputStream = DatingMessengerApplication.instance.getApplicationContext().getContentResolver().openInputStream(getUri(data));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (inputStream == null) logEvent("no inputstream from intent");
        return inputStream;
    }


    /**
     * Public entry to the same gated image upload used for a picked image, for an intent that
     * carries the image URI.
     */
    public void dispatchIntent(int target, Intent data) {
        dispatchUri(target, getUri(data));
    }

    /**
     * Names the file with a random UUID inside MainActivity's cache.
     */
    private File createCameraFile() {
        return ((MainActivity)getActivity()).cacheFile(UUID.randomUUID().toString() + ".jpg");
    }

    public Uri createCameraUri() {
        return Uri.fromFile(createCameraFile());
    }

    /**
     * Every branch requires RESULT_OK, so any other result code removes no entry. The camera check
     * stands alone; the rest is an else-if chain tried in a fixed order: crop, PDF, video, image,
     * picture-or-video, then contact.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MediaPickerFragment.logEvent("onActivityResult", requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAMERA_FILE && cameraImagePath != null && cameraUri != null) {
            logEvent("upload img");
            // Clears the camera URI after dispatch so a later camera result cannot upload the same
            // photo again.
            dispatchUri(requestCode, cameraUri);
            cameraUri = null;
        }

        if (cropTargets.get(requestCode) != 0 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The crop screen reports back with UCrop.REQUEST_CROP, the request code its start uses.
                // Mapping it to the caller's id sends the cropped image through the
                // pickedImageTargets branch on the next result.
                pickedImageTargets.put(UCrop.REQUEST_CROP, cropTargets.get(requestCode));

				// cameraUri now points at a new cache file that UCrop writes the cropped image to;
				// getUri reads it back from the crop result.
				cameraUri = createCameraUri();
                String encodedRatio = cropRatios.get(requestCode);
                MediaPickerFragment.logEvent("encodedRatio", encodedRatio);
                // "16:9" gives x=16 and y=9. A null ratio, or text that does not split into
                // exactly two parts, keeps 1:1; a part that is not a number throws
                // NumberFormatException.
                int x = 1, y = 1;
                if (encodedRatio != null) {
                    String [] ratio = encodedRatio.split(":");
                    if (ratio.length == 2) {
                        x = Integer.parseInt(ratio[0]);
    	                y = Integer.parseInt(ratio[1]);
                    }
                }

                UCrop.Options options = new UCrop.Options();
                final int acc = getResources().getColor(R.color.ios_blue);
                options.setActiveWidgetColor(acc);
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setCropFrameColor(acc);
                options.setLogoColor(acc);
                options.setToolbarColor(acc);
                options.setStatusBarColor(acc);
                options.setToolbarWidgetColor(Color.WHITE);
                options.setCropGridColor(acc);
                options.setToolbarTitle(getString(R.string.adjust_profile_picture));

				startActivityForResult(UCrop.of(getUri(data), cameraUri)
                    .withOptions(options)
	                .withAspectRatio(x, y)
                    .getIntent(getContext()), UCrop.REQUEST_CROP);
            }
            // The crop entries are removed even when data is null and no crop was started.
            cropTargets.delete(requestCode);
            cropRatios.delete(requestCode);
        } else if (pdfTargets.get(requestCode) != 0 && resultCode == Activity.RESULT_OK && data != null) {
            uploadPdfFromIntent(pdfTargets.get(requestCode), data);
            pdfTargets.delete(requestCode);
        } else if (videoTargets.get(requestCode) != 0 && resultCode == Activity.RESULT_OK && data != null) {
            processVideo(videoTargets.get(requestCode), data);
            videoTargets.delete(requestCode);
        } else if (pickedImageTargets.get(requestCode) != 0 && resultCode == Activity.RESULT_OK && data != null) {
            dispatchIntent(pickedImageTargets.get(requestCode), data);
            pickedImageTargets.delete(requestCode);
        } else if (pictureOrVideoTargets.get(requestCode) != 0 && resultCode == Activity.RESULT_OK && data != null) {
            // Picture or video is decided by the URI path, for example ".../video/media/42" goes to
            // processVideo, or by the item's MIME type where the path names neither, as a
            // document's ".../document/12" does. Neither word, or no URI, uploads nothing, but the
            // entry is still removed.
            Uri uri = getUri(data);
            String type = uri == null ? "" : uri.getPath();
            if (uri != null && !type.contains("video") && !type.contains("image")) {
                // String.valueOf turns a null MIME type into "null", which contains neither word.
                type = String.valueOf(getActivity().getContentResolver().getType(uri));
            }
            if (type.contains("video")) {
                processVideo(pictureOrVideoTargets.get(requestCode), data);
            } else if (type.contains("image")) {
                dispatchIntent(pictureOrVideoTargets.get(requestCode), data);
            }
            pictureOrVideoTargets.delete(requestCode);
        } else if (contactTargets.get(requestCode) != 0 && resultCode == Activity.RESULT_OK && data != null) {
            // readVcard gives "" on any failure, so the name is still delivered, with an empty
            // vCard.
            String vcard = readVcard(data);
            String name = getDisplayName(data);
            deliverResults(contactTargets.get(requestCode), name, vcard);
            contactTargets.delete(requestCode);
        }

    }

    /**
     * Setting the dialog to null also ends the polling thread's loop, which checks for null.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Reopens the progress dialog when video processing is still running after a pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        showProgress(false);
    }
}
