/*
 * Keeps a user's chat appearance plus notification and privacy preferences as read from the
 * server. populate copies each value with its own fallback, turns the "privacy" string into
 * privacyIsPrivate, and then derives the five integer colors by passing each color string through
 * normalizeColor and Color.parseColor. The field initializers differ from populate's fallbacks:
 * soundSignals starts true, for example, but becomes false when the JSON lacks it.
 */
package hamburg.appbase.datingmessenger.model;

import android.graphics.Color;

import hamburg.appbase.lib.sync.JsonWrapper;

import org.json.JSONObject;

public class Setting implements JsonWrapper.Deserializer {
    public int id=-1;
    public String chatBackgroundColor="#EDE6DE";
    public String textCircleInColor="";
    public String textCircleOutColor="";
    public String textFontInColor="";
    public String textFontOutColor="";
    public Boolean fontOptionItalic=false;
    public Boolean fontOptionBold=false;
    public Boolean soundSignals=true;
    public Boolean readConfirmation=true;
    public Boolean onlineStatusVisible=true;
    public Boolean notifications=true;
    //notification = benachrichtigungen
    public Boolean silenceNotifications=false;
    public Boolean showContacts=false;
    public Boolean privacyIsPrivate=false;
    public boolean showAge;

    private final String privateValue = "private";
    private final String publicValue = "public";

    public JSONObject chatBackgroundImage = null;


    /**
     * Integer colors derived in populate; they stay 0 until a parse succeeds.
     */
    public int textCircleOutColorInt=0;
    public int textCircleInColorInt=0;
    public int textFontOutColorInt=0;
    public int textFontInColorInt=0;
    public int chatBackgroundInt=0;



    public Setting() {

    }

    // Pads color strings that are neither "#RRGGBB" nor "#AARRGGBB" long with zeros after the '#'
    private String normalizeColor(String c)
    {
        if (c==null) return c;

        // Example: "#FFF" (length 4) becomes "#" plus three zeros plus "FFF", giving "#000FFF";
        // "AABBCCDD" (length 8) gets no zeros, because 7 - 8 is negative, and becomes "#AABBCCDD".
        // Strings longer than 9 only get their '#' moved to the front.
        if ((c.length() != 7)&&(c.length() != 9))
        {

            StringBuilder b = new StringBuilder();
            b.append("#");
            if (c.length() < 7)
            {
                for (int i=0; i < (7-c.length());i++) b.append("0");
            } else if (c.length() < 9)
            {
                for (int i=0; i < (7-c.length());i++) b.append("0");

            }
            c = b.append(c.replace("#", "")).toString();

        }

        return c;
    }

    private static void log(Object... args) {
        AppConfig.logEvent("Setting", args);
    }

    @Override
    public void populate(JsonWrapper json) {
        id = json.getInt(-1,"_id");
        chatBackgroundColor = json.getString("#EDE6DE","chatBackgroundColor");
        textCircleInColor = json.getString("#FAFAFA","textCircleInColor");
        textCircleOutColor = json.getString("#DCF8C7","textCircleOutColor");
        textFontOutColor = json.getString("#033333","textFontOutColor");
        textFontInColor = json.getString("#033333","textFontInColor");
        fontOptionItalic = json.getBoolean(false,"fontOptionItalic");
        fontOptionBold = json.getBoolean(false,"fontOptionBold");
        soundSignals = json.getBoolean(false,"soundSignals");
        readConfirmation = json.getBoolean(false,"readConfirmation");
        onlineStatusVisible = json.getBoolean(false,"onlineStatusVisible");
        notifications = json.getBoolean(false,"notifications");
        silenceNotifications = json.getBoolean(false,"silenceNotifications");
        // Any privacy value other than exactly "private", including a missing one, makes
        // privacyIsPrivate false.
        privacyIsPrivate = json.getString("public","privacy").equals(privateValue);
        showContacts = json.getBoolean(false,"showContacts");
        showAge = json.getBoolean(false, "showAge");


        chatBackgroundImage = json.getObject("chatBackgroundImage");

        // All five parses share one try, so the first failure stops the rest: if
        // textCircleOutColor fails, the font and background ints keep their previous values.
        try{
            textCircleInColorInt = Color.parseColor(normalizeColor(textCircleInColor));
            textCircleOutColorInt = Color.parseColor(normalizeColor(textCircleOutColor));
            textFontInColorInt = Color.parseColor(normalizeColor(textFontInColor));
            textFontOutColorInt = Color.parseColor(normalizeColor(textFontOutColor));
            chatBackgroundInt = Color.parseColor(normalizeColor(chatBackgroundColor));
        }catch (Exception ex)
        {
            log("Color parsing failed", textCircleInColor, textCircleOutColor, chatBackgroundColor, ex.getMessage());
            ex.printStackTrace();
        }
    }



    /**
     * Only the color string is compared; a chatBackgroundImage does not make this false.
     */
    public boolean isDefaultBackground() {
        return chatBackgroundColor != null && chatBackgroundColor.equals("#EDE6DE");
    }

    @Override
    public String toString() {
        return "Setting{" +
                "chatBackgroundColor='" + chatBackgroundColor + '\'' +
                ", chatBackgroundImage=" + chatBackgroundImage +
                ", chatBackground=" + chatBackgroundInt +
                '}';
    }
}
