package hamburg.appbase.datingmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.jdeferred.Promise;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.fragments.LoginFragment;
import hamburg.appbase.datingmessenger.model.Store;

/**
 * Runs the app as Android does (the Application, then MainActivity from the manifest) against the
 * stub server, and drives its screens. Each test class runs in a JVM of its own (see pom.xml), since
 * the app keeps its store in static fields.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String PW = "demo1234";   // the demo users' password (stubs/server/seed.js)
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** Starts the launcher activity that the manifest names, as Android's launcher does. */
    protected MainActivity startApp() {
        return startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected MainActivity startApp(Intent intent) {
        installProviders();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(new Intent(intent).setPackage(app.getPackageName()), 0);
        intent.setClassName(app, info.activityInfo.name);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Android creates the manifest's content providers at start; Robolectric leaves that to its host. */
    @SuppressWarnings("unchecked")
    private static void installProviders() {
        try {
            android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
            for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the app and logs in through the welcome and login screens; ends on the tabs. */
    protected MainActivity startLoggedIn(String email, String password) {
        startApp();
        click(activity.findViewById(android.R.id.content), R.id.loginButton);
        View login = waitForFragment(LoginFragment.class).getView();
        type(login, R.id.mail, email);
        type(login, R.id.password1, password);
        click(login, R.id.loginButton);
        waitFor("the login", () -> Store.instance.userId != -1 && fragment(LoginFragment.class) == null);
        return activity;
    }

    /**
     * Unlocks a chat's input as a user does: the pay button buys premium. The billing stand-in
     * answers unpaid unless a test sets the purchase, as this does; an account that has bought it
     * already finds the input open.
     */
    protected static void buyPremium(View chat) {
        BillingClient.setPurchasedForTest("premium_user_399");
        View frame = chat.findViewById(R.id.dialog_frame);
        TextView pay = chat.findViewById(R.id.pay_button);
        waitFor("the store's price on the pay button", () -> frame.getVisibility() == View.GONE || pay.getText().toString().equals("3,99 \u20ac"));
        if (frame.getVisibility() == View.VISIBLE) clickAnimated(pay);
        waitFor("the open input of a paid user", () -> chat.findViewById(R.id.messageInput).isEnabled() && frame.getVisibility() == View.GONE);
    }

    /** Clicks a button that runs its action after its press animation. */
    protected static void clickAnimated(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** A click on the view with the id, then the time the button's press animation takes. */
    protected static void clickAnimated(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    /** Whether a view of the tree shows the text. */
    protected static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Draws the activity's window into a PNG (real pixels under @GraphicsMode(NATIVE)). */
    protected void saveScreen(String path) throws java.io.IOException {
        View screen = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's animations and short delays run. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets the main looper and the network run until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        RuntimeException last = null;
        while (true) {
            idle();
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                last = e;   // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what, last);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The visible fragment of the given type, searched through the whole fragment tree. */
    protected <T extends Fragment> T fragment(Class<T> type) {
        return find(((FragmentActivity) activity).getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(androidx.fragment.app.FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isAdded() && f.getView() != null) {
                return type.cast(f);
            }
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    protected <T extends Fragment> T waitForFragment(Class<T> type) {
        waitFor(type.getSimpleName(), () -> fragment(type) != null);
        return fragment(type);
    }

    /** A promise's value once it settles; its rejection is thrown. */
    @SuppressWarnings("unchecked")
    static <T> T await(Promise<T, ? extends Exception, ?> promise) throws Exception {
        waitFor("the server's answer", () -> !promise.isPending());
        Object[] result = new Object[2];
        promise.done(r -> result[0] = r).fail(e -> result[1] = e);
        if (promise.isRejected()) throw (Exception) result[1];
        return (T) result[0];
    }

    /** A finger on the list at the view's centre, moved by dx before it lifts (0: a tap). */
    static void touch(RecyclerView list, View view, float dx) {
        int[] l = new int[2], v = new int[2];
        list.getLocationInWindow(l);
        view.getLocationInWindow(v);
        float x = v[0] - l[0] + view.getWidth() / 2f, y = v[1] - l[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5 && dx != 0; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        settle();
    }

    /** The text a view shows, trimmed (a name without a first name starts with a space); "" where there is no such view. */
    static String text(View root, int id) {
        TextView view = root == null ? null : root.findViewById(id);
        return view == null ? "" : view.getText().toString().trim();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }
}
