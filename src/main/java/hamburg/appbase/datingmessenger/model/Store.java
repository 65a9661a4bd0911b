/*
 * Holds the app-wide singleton that owns the server connection, authentication, push handling, the
 * logged-in user id, the profile and the current search filter. The constructor builds a SyncStore
 * and an AuthManager on one shared AndroidStorage, registers a ready listener that logs in again
 * when a user id is set, and only then connects. setUserId is the path through which the id
 * changes: it registers the push token on every login and notifies listeners only when the value
 * actually differs. Small lookup methods map numeric codes to string resource ids.
 */
package hamburg.appbase.datingmessenger.model;

import android.graphics.Typeface;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.helper.PushHandler;
import hamburg.appbase.lib.upload.MediaUploader;
import hamburg.appbase.lib.auth.AndroidStorage;
import hamburg.appbase.lib.auth.AuthManager;
import hamburg.appbase.lib.auth.AuthProvider;
import hamburg.appbase.lib.auth.PasswordAuthProvider;
import hamburg.appbase.lib.sync.SyncStore;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class Store {
    /**
     * Loaded during class initialization, before instance, so DatingMessengerApplication.instance
     * must already exist the first time Store is referenced.
     */
    public static final Typeface HELVETICA = Typeface.createFromAsset(DatingMessengerApplication.instance.getAssets(), "fonts/Helvetica.ttf");

    /**
     * Created at class load, so the constructor, including server.connect, runs on the first
     * access to Store.
     */
    public static final Store instance = new Store();
    public final PushHandler pushHandler =  new PushHandler();

    public final MediaUploader mediaUploader = new MediaUploader(AppConfig.SERVER);
    public final SyncStore server;
    public final AuthManager authManager;




    /**
     * -1 means no user is logged in.
     */
    public int userId = -1;
    public UserProfile profile = new UserProfile();
    public Filter session = new Filter();



    private final ArrayList<Listener> listeners = new ArrayList<>();

    public interface Listener {
        void onStoreEvent(Event event);
    }

    public enum Event {
        USER_ID_CHANGED,
    }

    private Store() {
        log("Store", "Connecting to server", AppConfig.SERVER);

        // One storage object backs the SyncStore, the AuthManager and the password provider.
        final AndroidStorage storage = new AndroidStorage(DatingMessengerApplication.instance.getPreferences());
        server = new SyncStore(AppConfig.SERVER, storage);
        authManager = new AuthManager(server, storage, new ArrayList<AuthProvider>() {
                            {
                                add(new PasswordAuthProvider(storage, false));
                            }
                        });


        // Once the server is ready, log in again automatically if a user was set
        server.addReadyListener(new SyncStore.ReadyListener() {
            @Override
            public void onReady() {
                // userId is read when the callback fires, so the login runs only if setUserId has
                // already stored an id by then.
                if (userId != -1) {
                    authManager.login(new JSONObject()).then(new DoneCallback<Object>() {
                        @Override
                        public void onDone(Object result) {
                            // The login result is cast to an int user id, so it must be an
                            // Integer.
                            setUserId((int)result);
                        }
                    }).fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception result) {
                            result.printStackTrace();
                            log("Store", "login failed");
                        }
                    });
                }
            }
        });

        // Connecting after the ready listener is registered means the first ready event cannot be
        // missed.
        server.connect();
    }

    /**
     * An exception from one listener is printed and the remaining listeners are still notified.
     */
    private void notifyListeners(Event event) {
        for (Listener listener : listeners) {
            try {
                listener.onStoreEvent(event);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void log(Object... args) {
        AppConfig.logEvent("Store", args);
    }

    public void logout() {
        // Clearing the id first notifies listeners of the logout before the auth sessions are
        // cleared.
        setUserId(-1);
        authManager.logoutAll();
    }

    public void setUserId(int userId) {
        log("setUserId", userId);
        int previousUserId = this.userId;
        this.userId = userId;

        // The push token is registered on every call with a real id, even when the id is
        // unchanged.
        if (userId != -1) {
            this.pushHandler.registerToken();
        }

        // Example: calling with 12 while userId is already 12 registers the token but sends no
        // USER_ID_CHANGED event.
        if (previousUserId != userId) {
            notifyListeners(Event.USER_ID_CHANGED);
        }
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

    }

    /**
     * Returns a string resource id, not text: 4 male, 6 female, 5 unknown, and any other value
     * R.string.nothing.
     */
    public int getGenderName(int val) {
        switch (val) {
            case 4:
                return R.string.male;
            case 6:
                return R.string.female;
            case 5:
                return R.string.unknown;
            default:
                return R.string.nothing;
        }
    }

    public void resetSession() {
        // Replaces the Filter object, so code still holding the old reference does not see the
        // reset.
        session = new Filter();
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Maps report reason codes 1 to 3 to string resource ids; any other value gives
     * R.string.nothing.
     */
    public int getReportReasonName(int val) {
        switch (val) {
            case 1:
                return R.string.report_inappropriate;
            case 2:
                return R.string.report_sexual;
            case 3:
                return R.string.report_unconstitutional;
            default:
                return R.string.nothing;
        }
    }
}
