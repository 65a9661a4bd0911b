/*
 * Holds one audio or video entry, which can be filled in two ways. The JSONObject constructor
 * reads a search-result shape: id.videoId, plus a snippet with the title, channel, thumbnails and
 * private flag. populate reads the app's own JsonWrapper record and keeps it as source, so that
 * copy can rebuild the item from it. equals and hashCode use itemId only, so two items with the
 * same itemId count as one in sets and list lookups.
 */
package hamburg.appbase.datingmessenger.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import hamburg.appbase.lib.sync.JsonWrapper;

public class AudioItem implements JsonWrapper.Deserializer, Serializable {
    public String duration;
    public String title = "";
    public String channel = "";
    public String videoId = "";
    public JSONObject thumbnail;
    public String thumbnailUrl;
    /**
     * -1 when the record has no orderIndex.
     */
    public int orderIndex = -1;
    private int visitorCount = 0;
    /**
     * populate uses the current value as the default for viewedBy under the user's id.
     */
    public Boolean viewedByMe = false;
    public int itemId = -1;
    public JsonWrapper source;
    public String createdAt = "";
    public boolean privateFlag = false;
    public boolean playing = false;
    public boolean preparing = false;
    public boolean inOwnPlaylist = false;

    /**
     * The two try blocks are separate, so a missing "id" does not stop the snippet from being
     * read. Inside the snippet block, a missing thumbnails.high.url ends the block: title, channel
     * and createdAt are already set, but privateFlag stays false and thumbnailUrl stays null.
     */
    public AudioItem(JSONObject jo) {
        try {
            videoId = jo.getJSONObject("id").optString("videoId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject snippet = jo.getJSONObject("snippet");
            title = snippet.optString("title");
            channel = snippet.optString("channelTitle");
            createdAt = snippet.optString("_createdAt", "");
            thumbnailUrl = snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url");
            privateFlag = snippet.optBoolean("private", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public AudioItem() {
    }

    public String getVideoId() {
        return videoId;
    }

    @Override
    public void populate(JsonWrapper jo) {
        // Kept so that copy can rebuild an equal item from the same record.
        this.source = jo;
        duration = jo.getString("", "duration");
        title = jo.getString("", "title");
        // In this shape the id comes from "youtubeId", not from id.videoId as in the constructor.
        videoId = jo.getString("", "youtubeId");
        thumbnailUrl = jo.getString("", "previewImageUrl");
        orderIndex = jo.getInt(-1, "orderIndex");
        visitorCount = jo.getInt(-1, "viewCount");
        orderIndex = jo.getInt(-1, "orderIndex");
        itemId = jo.getInt(-1, "_id");
        // Reads viewedBy keyed by the current user's id, so Store.instance must be set before
        // populate runs.
        viewedByMe = jo.getBoolean(viewedByMe, "viewedBy", Store.instance.userId);
        createdAt = jo.getString("", "_createdAt");
        privateFlag = jo.getBoolean(false, "private");
    }

    public String getTitle() {
        return title;
    }

    public boolean isPrivate() {
        return privateFlag;
    }

    /**
     * Rebuilds from the stored JSON source, so only preparing, playing and inOwnPlaylist survive from this
     * object. Without a source it returns a blank item and drops those flags too.
     */
    public AudioItem copy() {
        if (source == null) {
            return new AudioItem();
        }
        AudioItem audioItem = new AudioItem();
        audioItem.populate(source);
        audioItem.preparing = preparing;
        audioItem.playing = playing;
        audioItem.inOwnPlaylist = inOwnPlaylist;
        return audioItem;
    }

    @Override
    public boolean equals(Object o) {
        // Items built through the JSONObject constructor never set itemId, so they all keep -1 and
        // are all equal to one another.
        return o instanceof AudioItem && ((AudioItem) o).itemId == itemId;
    }

    /**
     * Based on itemId alone, like equals, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        return itemId;
    }

    @Override
    public String toString() {
        return "AudioItem{" +
                "duration='" + duration + '\'' +
                ", title='" + title + '\'' +
                ", channel='" + channel + '\'' +
                ", videoId='" + videoId + '\'' +
                ", thumbnail=" + thumbnail +
                ", thumbnailString='" + thumbnailUrl + '\'' +
                ", orderIndex=" + orderIndex +
                ", visitorCount=" + visitorCount +
                ", viewedByMe=" + viewedByMe +
                ", _id=" + itemId +
                '}';
    }
}
