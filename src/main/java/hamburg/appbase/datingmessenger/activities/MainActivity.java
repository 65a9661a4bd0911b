package hamburg.appbase.datingmessenger.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.billing.BillingManager;
import hamburg.appbase.datingmessenger.fragments.ChatFragment;
import hamburg.appbase.datingmessenger.fragments.ContactsSearchFragment;
import hamburg.appbase.datingmessenger.fragments.ConversationsFragment;
import hamburg.appbase.datingmessenger.fragments.InitFragment;
import hamburg.appbase.datingmessenger.fragments.ReceiveShareFragment;
import hamburg.appbase.datingmessenger.gallery.GalleryFragment;
import hamburg.appbase.datingmessenger.gallery.UserProfileFragment;
import hamburg.appbase.datingmessenger.helper.FileDownloader;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.androidutilities.BottomBarActivity;
import hamburg.appbase.lib.audio.SoundPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

/**
 * The app's only activity. Before login it shows InitFragment fullscreen; after login the bottom
 * bar switches between chats, singles and the own profile.
 */
public class MainActivity extends BottomBarActivity {

    private static final int PERMISSIONS_REQUEST = 40;

    public BillingManager billingManager;
    /**
     * The last ACTION_SEND intent; ChatFragment reads it once the user picked a conversation.
     */
    private Intent sharedIntent = null;
    private Deferred<Void, Void, Void> permissionRequest = null;

    private static void log(Object... args) {
        AppConfig.logEvent("MainActivity", args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        billingManager = new BillingManager(this);
        SoundPlayer.INSTANCE.load(new int[]{R.raw.msg_in_sound, R.raw.msg_out_sound, R.raw.msg_ring,
                R.raw.record_audio_start, R.raw.record_audio_failed}, this);

        // The keys are the bottom bar's menu item ids, which are also the ids of its item views.
        SparseArray<Class> tabClasses = new SparseArray<>();
        tabClasses.put(R.id.tab_chats, ConversationsFragment.class);
        tabClasses.put(R.id.tab_singles, ContactsSearchFragment.class);
        tabClasses.put(R.id.tab_profile, UserProfileFragment.class);
        try {
            initialize(R.id.main_container, R.id.bottom_navigation, R.id.main_fullscreen, R.id.main_root,
                    R.id.main_content, InitFragment.class, tabClasses, savedInstanceState, R.id.tab_chats, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs in again with the credentials stored by the last login, if there are any. Otherwise
     * InitFragment stays until LoginFragment or RegisterFragment calls onLoggedIn.
     */
    @Override
    protected void startLogin(final LoginCallback callback) {
        if (!Store.instance.authManager.isAnyLoggedIn()) return;
        Store.instance.authManager.login(new JSONObject()).done(new DoneCallback<Object>() {
            @Override
            public void onDone(Object result) {
                Store.instance.setUserId((Integer) result);
                callback.onLoginCompleted();
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                log("login with stored credentials failed", e);
            }
        });
    }

    @Override
    protected void setupContent() {
        // The tab roots are built on first selection from tabClasses, see RootContainerFragment.
    }

    @Override
    protected Promise<Boolean, Void, Void> confirmExit() {
        return new DeferredObject<Boolean, Void, Void>().resolve(true);
    }

    /**
     * Before login the fullscreen InitFragment must stay, since there are no tabs behind it.
     */
    @Override
    protected boolean shouldCloseFullscreen() {
        return Store.instance.userId != -1;
    }

    /**
     * Routes a notification (extras conversationId, userId, galleryItemId) or a share to its screen.
     * Before login the intent is kept, so that onLoginCompleted routes it; once routed it is
     * replaced, so that a restored activity does not open it again.
     */
    @Override
    protected void handleIntent(Intent intent) {
        log("handleIntent", intent);
        setIntent(intent);
        if (Store.instance.userId == -1) return;
        setIntent(new Intent());

        int conversationId = intent.getIntExtra("conversationId", -1);
        int userId = intent.getIntExtra("userId", -1);
        int galleryItemId = intent.getIntExtra("galleryItemId", -1);
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null) {
            sharedIntent = intent;
            showFragment(ReceiveShareFragment.newInstance(intent.getType()));
        } else if (galleryItemId != -1) {
            showFragment(GalleryFragment.newInstance(userId, galleryItemId, false));
        } else if (conversationId != -1) {
            showFragment(ChatFragment.newInstance(userId, conversationId));
        } else if (userId != -1) {
            showFragment(UserProfileFragment.newInstance(userId));
        }
    }

    public Intent getSharedIntent() {
        return sharedIntent;
    }

    /**
     * Called by LoginFragment and RegisterFragment with the id of the user now logged in: the
     * login screens are dropped and the tabs are shown.
     */
    public void onLoggedIn(int userId) {
        Store.instance.setUserId(userId);
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        onLoginCompleted();
    }

    public void handleError(int resId, Exception e) {
        log("handleError", e);
        e.printStackTrace();
        showShortSnackbar(getString(resId));
    }

    public void showMessageText(String text) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Opens a contact message's vCard in the contacts app, which offers to save it.
     */
    public void openVCard(String vCard) {
        File file = cacheFile("contact.vcf");
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(vCard.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            handleError(R.string.main_error, e);
            return;
        }
        openFile(file, "text/x-vcard");
    }

    /**
     * Resolves once all permissions are granted, and is rejected when one is denied or the
     * explanation dialog is cancelled.
     */
    public Promise<Void, Void, Void> requestPermissions(boolean withCancelListener, String[] permissions) {
        permissionRequest = new DeferredObject<>();
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            permissionRequest.resolve(null);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
        return permissionRequest.promise();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST || permissionRequest == null) return;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            permissionRequest.resolve(null);
        } else {
            permissionRequest.reject(null);
        }
        permissionRequest = null;
    }

    public void onPermissionRequestCanceled() {
        if (permissionRequest != null) {
            permissionRequest.reject(null);
            permissionRequest = null;
        }
    }

    /**
     * A file in the app's external cache directory, shared with other apps through the
     * FileProvider.
     */
    public File cacheFile(String name) {
        return new File(getExternalCacheDir(), name);
    }

    public void downloadPdf(String url, String filename) {
        FileDownloader.downloadFile(url, filename, this).done(new DoneCallback<File>() {
            @Override
            public void onDone(final File file) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openFile(file, "application/pdf");
                    }
                });
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                handleError(R.string.main_error, e);
            }
        });
    }

    /**
     * latLng is "lat,lng" as ChatFragment sends it; the label names the pin in the maps app.
     */
    public void openLocation(String latLng, String label) {
        Uri uri = Uri.parse("geo:" + latLng + "?q=" + latLng + "(" + Uri.encode(label) + ")");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void openFile(File file, String type) {
        Uri uri = FileProvider.getUriForFile(this, "hamburg.appbase.datingmessenger.pictures_provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
