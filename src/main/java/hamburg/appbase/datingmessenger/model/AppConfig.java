package hamburg.appbase.datingmessenger.model;

import hamburg.appbase.lib.picturetools.PictureView;

import java.util.HashMap;

public class AppConfig {

    public static boolean enabled = false;

    // The app's server (socket, uploads and media), "scheme://host[:port]" without a trailing slash;
    // e.g. -Dserver=http://127.0.0.1:3000 points the app at a local server.
    public static String SERVER = System.getProperty("server", "https://chat-server.example");

    /**
     * The body is empty, so every logEvent call in the app does nothing.
     */
    public static void logEvent(String event, Object... values) {
        return;
    }

    // Registers the picture size variants and the media host
    static {
        HashMap<Integer, String> imageMap = new HashMap<Integer, String>() {{
            put(1000, "large");
            put(800, "middleLarge");
            put(600, "middle");
            put(400, "smallMiddle");
            put(200, "small");
            put(100, "tinySmall");
            put(50, "tiny");
        }};
        PictureView.configure(imageMap, SERVER, false);
    }
}
