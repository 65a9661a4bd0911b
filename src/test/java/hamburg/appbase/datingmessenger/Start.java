package hamburg.appbase.datingmessenger;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine, where Robolectric is its host (README): starts the stub server,
 * then the Application and the launcher activity the manifest names, and saves the screen as
 * target/screen.png. With -Demail=... -Dpassword=... it logs in through the login screen first.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        String email = System.getProperty("email");
        if (email == null) {
            startApp();
        } else {
            startLoggedIn(email, System.getProperty("password", ""));
        }
        Thread.sleep(1000);
        idle();
        saveScreen("target/screen.png");
        System.out.println("Saved target/screen.png");
    }
}
