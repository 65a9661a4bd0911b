package hamburg.appbase.datingmessenger.model;

import android.net.Uri;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.lib.androidutilities.DateTimeUtils;

import org.json.JSONObject;

/**
 * Locally edited profile data. Only part of it is sent through toJson.
 */
public class UserProfile {
    public String firstName = "";
    public String lastName = "";
    public Uri avatarUri;
    public String city = "";
    public String email = "";
    public String password = "";


    public SimpleDataItem gender = new SimpleDataItem();
    public SimpleDataItem country = new SimpleDataItem();


    /**
     * -1 means no birthday is set; getBirthdayText then returns "".
     */
    public long birthday = -1;


    public String getBirthdayText() {
        return birthday == -1
                ? ""
                : DateTimeUtils.formatMillis(birthday, DatingMessengerApplication.instance.dateFormat);
    }

    /**
     * Names and city are trimmed, gender and country are sent only by id, and birthday is sent
     * even when it is -1. avatarUri, email and password are never sent. On failure the partly filled
     * object is returned.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        try {
            json.put("firstname", firstName.trim());
            json.put("lastname", lastName.trim());

            json.put("gender", gender.id);
            json.put("birthday", birthday);
            json.put("city", city.trim());
            json.put("country", country.id);

            AppConfig.logEvent("toJSON", json);

        } catch (Exception e)
        {
            e.printStackTrace();
            AppConfig.logEvent("toJSON", "fail");
        }

        return json;
    }
}
