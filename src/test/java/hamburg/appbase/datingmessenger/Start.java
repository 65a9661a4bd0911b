package hamburg.appbase.datingmessenger;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import hamburg.appbase.datingmessenger.fragments.LoginFragment;
import hamburg.appbase.datingmessenger.model.Store;

/**
 * The app's start on this machine, where Robolectric is its host (README): starts the stub server,
 * then the Application and the launcher activity the manifest names, and saves the screen as
 * target/screen.png. With -Demail=... -Dpassword=... it logs in through the login screen first.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        System.out.println("Starting " + info.activityInfo.name);
        startApp(launcher);
        String email = System.getProperty("email");
        if (email != null) {
            click(activity.findViewById(android.R.id.content), R.id.loginButton);
            View login = waitForFragment(LoginFragment.class).getView();
            type(login, R.id.mail, email);
            type(login, R.id.password1, System.getProperty("password", ""));
            click(login, R.id.loginButton);
            waitFor("the tabs", () -> Store.instance.userId != -1);
        }
        Thread.sleep(1000);
        idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
