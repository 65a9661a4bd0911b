/*
 * Holds app-wide state: a static handle to itself, date and time patterns read from string
 * resources, and a private preferences file. As lifecycle callbacks for every activity, it tracks
 * whether any activity is visible and ties the server connection to that. A pause schedules a
 * disconnect ten seconds later on a timer thread, which goes ahead only if nothing has come back
 * to the foreground, and a resume cancels the pending timer and reconnects. Static helpers check
 * runtime permissions, with an optional rationale dialog, and map message types to display text.
 */
package hamburg.appbase.datingmessenger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.Store;

import java.util.Timer;
import java.util.TimerTask;

public class DatingMessengerApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Read by the disconnect timer's thread when it fires. Set true on create, start and resume;
     * set false on pause, and on stop or destroy once no activity is started.
     */
    private boolean isInForeground = false;
    /**
     * Activities between onStart and onStop. The old activity of a switch stops or is destroyed
     * after the new one has started, so only the last one to stop leaves the foreground.
     */
    private int startedActivities = 0;

    /**
     * Patterns resolved from string resources in onCreate, so they stay null until the application
     * has been created.
     */
    public String dateFormat;
    public String timeFormat;
    public String dateTimeFormat;
    public String dayDateTimeFormat;
    public String messageDateFormat;

    /**
     * Timer from the most recent pause while disconnects are enabled. It goes back to null only
     * when it fires and disconnects, so resume may find a timer that has already run.
     */
    private Timer disconnectTimer = null;
    /**
     * Cleared by disableDisconnect so that the next pause schedules no disconnect. Every resume
     * sets it true again, so one call covers one pause.
     */
    private boolean disconnectEnabled = true;
    /**
     * Set in onCreate; static helpers such as getMessageTypeText read resources through it.
     */
    public static DatingMessengerApplication instance;

    @Override
    public void onCreate(){
        super.onCreate();
        instance = this;

        dateFormat = getString(R.string.date_format_ddmmyyyy);
        timeFormat = getString(R.string.date_format_hm);
        dateTimeFormat = getString(R.string.date_format_dmy_hm);
        dayDateTimeFormat = getString(R.string.day_format_dmy_hm);
        messageDateFormat = getString(R.string.date_format_msg);
        registerActivityLifecycleCallbacks(this);
    }

    public SharedPreferences getPreferences() {
        return getSharedPreferences("JAM", Context.MODE_PRIVATE);
    }

    public void disableDisconnect(){
        disconnectEnabled = false;
    }

    public boolean isForeground(){
        return isInForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Marking the foreground here means a disconnect timer that is already pending sees the
        // app as visible when it fires.
        isInForeground = true;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the flag only when no activity is between start and stop, so destroying an
        // activity behind a visible one leaves it set.
        if (startedActivities == 0) isInForeground = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        isInForeground = false;
        if(disconnectEnabled) {
            disconnectTimer = new Timer();
            // Runs on the timer's background thread after 10 * 1000 ms, which is 10 seconds. If
            // any activity resumes or starts in that time, the flag is true again and no
            // disconnect happens; a resume also cancels the timer outright.
            disconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!isInForeground) {
                        Log.d("JamApp", "disconnect");
                        Store.instance.server.disconnect();
                        disconnectTimer = null;
                    }
                }
            }, 10*1000);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        isInForeground = true;
        // Copied to a local so the null check and cancel use the same reference even if the timer
        // thread sets the field to null in between.
        Timer timer = disconnectTimer;
        if(timer != null) {
            timer.cancel();
        }
        // Connects on every resume, including switches between the app's own activities.
        // Cancelling the timer first keeps a pending disconnect from following this connect.
        Store.instance.server.connect();
        disconnectEnabled = true;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        //DO NOTHING
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        isInForeground = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities == 0) isInForeground = false;
    }

    // request code used for a permission, 0 for permissions without one
    public static int getPermissionCode(String permission){
        switch (permission) {
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return 32;

            case android.Manifest.permission.ACCESS_FINE_LOCATION:
            case android.Manifest.permission.ACCESS_COARSE_LOCATION:
                return 36;
        }

        return 0;
    }


    /**
     * Returns true only when the permission is already granted. Otherwise it starts a request and
     * returns false at once; the answer arrives later in the activity's permission result callback
     * under requestCode. When a rationale should be shown, a dialog with requestMessage comes
     * first, and only its positive button requests. withCancelListener requires the activity to be
     * a MainActivity.
     */
    public static boolean checkPermission(@NonNull final Activity activity, @NonNull final String permission, String requestMessage, final int requestCode, boolean withCancelListener) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(requestMessage);
                builder.setPositiveButton(R.string.button_sync_request_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{permission},
                                requestCode);
                    }
                });
                builder.setNegativeButton(R.string.button_sync_request_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling rather than dismissing lets the cancel listener below run on
                        // decline as well as on back press.
                        dialog.cancel();
                    }
                });
                builder.create();
                if(withCancelListener) {
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            MainActivity mainActivity = (MainActivity) activity;
                            mainActivity.onPermissionRequestCanceled();
                        }
                    });
                }
                builder.show();
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission},
                        requestCode);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the localized label for a media message type, for example the picture text for
     * "image", and null for any unlisted type. messageType must not be null, because a switch on a
     * null String throws NullPointerException.
     */
    public static String getMessageTypeText(String messageType) {
        switch (messageType) {
            case "image":
                return DatingMessengerApplication.instance.getString(R.string.msg_text_picture);
            case "pdf":
                return DatingMessengerApplication.instance.getString(R.string.msg_text_pdf);
            case "video":
                return DatingMessengerApplication.instance.getString(R.string.msg_text_video);
            case "audio":
                return DatingMessengerApplication.instance.getString(R.string.msg_text_audio);
            case "location":
                return DatingMessengerApplication.instance.getString(R.string.msg_text_location);
            case "contact":
                return DatingMessengerApplication.instance.getString(R.string.msg_text_contact);
            case "ring":
                return DatingMessengerApplication.instance.getString(R.string.rrring);
        }
        return null;
    }
}
