/*
 * Holds search filter settings (age range, domicile, radius, gender and country). populate reads
 * them from a JsonWrapper, and toJson writes them back. toJson sends only these settings and
 * reduces gender and country to their ids. populate also reads the filter id, its dates and the
 * owning user.
 */
package hamburg.appbase.datingmessenger.model;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import hamburg.appbase.lib.androidutilities.DateTimeUtils;
import hamburg.appbase.lib.sync.JsonWrapper;

public class Filter implements JsonWrapper.Deserializer {
    public int filterId = -1;
    public Calendar createdAt;
    public Calendar updatedAt;
    public int maxAge = -1;
    public int minAge = -1;
    public String domicile = "";
    public int radius = -1;
    public User user;
    public SimpleDataItem gender = new SimpleDataItem();
    public SimpleDataItem country = new SimpleDataItem();

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("maxAge", maxAge);
            jo.put("minAge", minAge);
            jo.put("domicile", domicile);
            jo.put("radius", radius);
            // gender and country can be null after populate, and then -1 is sent in their place.
            jo.put("gender", gender != null ? gender.id : -1);
            jo.put("country", country != null ? country.id : -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    @Override
    public void populate(JsonWrapper jsonWrapper) {
        // The current value serves as the default, so a missing key keeps what the field already
        // had.
        filterId = jsonWrapper.getInt(filterId, "_id");
        try {
            // Each date is parsed in its own try block, so an unparsable created date does not
            // skip the updated one; a date that fails to parse leaves the field as it was.
            String date = jsonWrapper.getDefaultString("_createdAt");
            if (date != null) {
                createdAt = DateTimeUtils.parseIsoDate(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            String date = jsonWrapper.getDefaultString("_updatedAt");
            if (date != null) {
                updatedAt = DateTimeUtils.parseIsoDate(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        maxAge = jsonWrapper.getInt(maxAge, "maxAge");
        minAge = jsonWrapper.getInt(minAge, "minAge");
        domicile = jsonWrapper.getString(domicile, "domicile");
        radius = jsonWrapper.getInt(radius, "radius");
        user = jsonWrapper.getModel(User.class, "user");
        // Unlike the numeric fields, gender and country are replaced by whatever getModel returns,
        // not defaulted to their current values.
        gender = jsonWrapper.getModel(SimpleDataItem.class, "gender");
        country = jsonWrapper.getModel(SimpleDataItem.class, "country");
    }

    @Override
    public String toString() {
        return "Filter{" +
                "id=" + filterId +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", maxAge=" + maxAge +
                ", minAge=" + minAge +
                ", domicile='" + domicile + '\'' +
                ", radius=" + radius +
                ", user=" + user +
                ", gender=" + gender +
                ", country=" + country +
                '}';
    }
}
