/*
 * Represents a simple id/name pair, such as the gender and country entries in UserProfile, that
 * can be filled from server JSON and written back through toJson. Equality and hashCode use id and
 * name together, while compareTo sorts by name alone. populate also keeps the wrapper, reads an
 * optional searchText and marks the item as coming from the server.
 */
package hamburg.appbase.datingmessenger.model;

import hamburg.appbase.lib.sync.JsonWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleDataItem implements JsonWrapper.Deserializer, Comparable {
    public int id = -1;
    public String name="";
    private JsonWrapper json;
    /**
     * Becomes true only in populate; items built by either constructor keep false.
     */
    private boolean fromServer = false;

    private String searchText;

    public SimpleDataItem(){

    }

    /**
     * Only _id and name are written; iconResId and searchText are not.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try {
            json.put("_id",id);
            json.put("name",name);
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        return json;
    }

    public int iconResId = 0;

    public SimpleDataItem(int id, String name, int iconResId) {
        this.name = name;
        this.id = id;
        this.iconResId = iconResId;
    }

    @Override
    public void populate(JsonWrapper json) {
        this.json = json;
        id = json.getInt(-1,"_id");
        name = json.getString("","name");
        // The current searchText, null for a new item, is the fallback, so a missing key leaves it
        // unchanged.
        searchText = json.getString(searchText, "searchText");
        fromServer = true;
    }

    @Override
    public int compareTo(Object o) {
        // A null argument sorts after this item; names are compared with String.compareTo, which
        // is case-sensitive, so "Zambia" sorts before "austria".
        if (o==null) return -1;
        String comparecountry = ((SimpleDataItem)o).name;
        return name.compareTo(comparecountry);
    }

    /**
     * Both id and name must match, as in hashCode; iconResId and fromServer are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleDataItem item = (SimpleDataItem) o;

        if (id != item.id) return false;
        return name != null ? name.equals(item.name) : item.name == null;

    }

    @Override
    public int hashCode() {
        int result = id;
        // Combines id and name with the usual factor of 31, so equal items produce equal hashes.
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SimpleDataItem{" +
                "_id=" + id +
                ", name='" + name + '\'' +
                ", fromServer=" + fromServer +
                '}';
    }
}
