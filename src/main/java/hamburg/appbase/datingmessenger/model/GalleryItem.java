/*
 * Models a gallery entry, either a picture or a video, read from a JsonWrapper. media and video
 * are kept as raw JSON, and URLs are built by putting AppConfig.SERVER in front of the stored
 * paths. The owner is private and is exposed through getOwnerId and getOwnerName, which return -1
 * and "" when there is no owner. Items sort by createdAt and are equal when their ids match.
 */
package hamburg.appbase.datingmessenger.model;

import org.json.JSONException;
import org.json.JSONObject;

import hamburg.appbase.lib.sync.JsonWrapper;

public class GalleryItem implements JsonWrapper.Deserializer, Comparable {
    public int id = -1;
    public String title = "";
    public String type = "";
    public String videoUrl = "";
    public JSONObject media = null;
    public JSONObject video = null;
    public long createdAt = 0;
    public String createdIn = "";
    public Boolean visitedByMe = false;
    public int mediaId = -1;
    public int visitorCount = 0;
    public int mediaRatio = -1;
    private User owner;

    @Override
    public void populate(JsonWrapper jsonWrapper) {
        id = jsonWrapper.getInt(-1, "_id");
        title = jsonWrapper.getString("", "title");
        media = jsonWrapper.getObject("media");
        mediaId = jsonWrapper.getInt(-1, "media", "_id");
        mediaRatio = jsonWrapper.getInt(-1, "media", "ratio");
        video = jsonWrapper.getObject("video");
        // SERVER is prepended even when the path is missing, in which case videoUrl is just
        // SERVER. A path "/videos/1.mp4" gives SERVER + "/videos/1.mp4".
        videoUrl = AppConfig.SERVER + jsonWrapper.getString("", "video", "size", "original");
        visitorCount = jsonWrapper.getInt(0, "viewCount");
        // viewedBy is looked up under the current user's id from Store.instance.
        visitedByMe = jsonWrapper.getBoolean(false, "viewedBy", Store.instance.userId);
        // -1 when absent, so such an item sorts before any item with a real timestamp.
        createdAt = jsonWrapper.getLong(-1, "createdAt");
        type = jsonWrapper.getString("", "type");
        owner = jsonWrapper.getModel(User.class, "user");
    }

    public boolean isVideo() {
        // A substring match, so "video" and "video/mp4" both count, while an empty type does not.
        return type.contains("video");
    }

    public int getOwnerId() {
        return owner != null ? owner.userId : -1;
    }

    public String getOwnerName() {
        return owner != null ? owner.getFullName() : "";
    }

    @Override
    public int compareTo(Object o) {
        if (o == null) {
            // A null argument gives -1.
            return -1;
        }
        GalleryItem g = (GalleryItem) o;
        // Older items sort first; equal timestamps give 0.
        return Long.compare(createdAt, g.createdAt);
    }

    public String getOriginalPictureUrl() {
        try {
            // The media host followed by media.size.original: the item's picture in full size, which
            // a video item has as well (videoUrl already holds a video's path). Only JSONException
            // leads to the "" result below.
            return AppConfig.SERVER + media.getJSONObject("size").get("original");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GalleryItem that = (GalleryItem) o;

        // Unpopulated items all have id -1 and so are equal to one another.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "GalleryItem{" +
                "_id=" + id +
                ", title='" + title + '\'' +
                ", type='" + type + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", media=" + media +
                ", video=" + video +
                ", createdAt=" + createdAt +
                ", createdIn='" + createdIn + '\'' +
                ", visitedByMe=" + visitedByMe +
                ", mediaId=" + mediaId +
                ", visitorCount=" + visitorCount +
                '}';
    }
}
