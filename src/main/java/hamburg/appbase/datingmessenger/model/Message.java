/*
 * Holds one chat message built from server JSON, either fully through populate (JsonWrapper) or
 * partly through updateFromJson (plain JSONObject); both send the type name and text through
 * applyType, which sets the numeric type and swaps in a placeholder text for media types. Per-user
 * receive and read timestamps live in two SparseLongArrays keyed by user id, and the
 * isReadBy/isReceivedBy family treats a value of 0 as "no entry". Identity in equals, hashCode and
 * compareTo rests on messageId alone. Day separators are ordinary Message objects of type 7 made
 * by createDaySeparator, and the display helpers format createdAt with the application-wide
 * formats.
 */
package hamburg.appbase.datingmessenger.model;

import android.util.SparseLongArray;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.lib.androidutilities.DateTimeUtils;
import hamburg.appbase.lib.sync.JsonWrapper;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Message implements JsonWrapper.Deserializer, Comparable {
    public int messageId = -1;
    /**
     * Numeric codes set by applyType: 0 text, 1 image, 2 audio, 3 video, 5 pdf, 6 ring, 8
     * location, 9 contact; createDaySeparator uses 7, and an unknown type name leaves -1.
     */
    public int type = -1;

    public int userFromId = -1;

    public int mediaId = -1;

    public String text = "";
    public String data = "";
    public String secondText = "";

    /**
     * Filled from the "media" object of the server JSON, whose "_id" also becomes mediaId.
     */
    public JSONObject picture = null;
    public JSONObject video = null;
    public JSONObject audio = null;
    public JSONObject pdf = null;
    public JSONObject pdfThumbnail = null;

    public User userFrom = null;
    /**
     * Milliseconds; -1 means the server sent none, in which case createdAtText stays empty.
     */
    public Long createdAt = -1L;
    /**
     * -1 means the message never expires, which both isAvailable and getSecondsUntilExpiry rely
     * on.
     */
    public Long availableUntil = -1L;

    public boolean pending = false;


    public String audioUrl = "";
    public int audioDuration = 0;
    public long audioFileSize = 0;

    public String pdfUrl = "";
    public String pdfFilename = "";
    public long pdfFilesize = 0;

    public String videoUrl = "";

    public String dayInfo = "";
    private String createdAtText = "";

    /**
     * User id to timestamp; SparseLongArray.get returns 0 for a missing key, so 0 is read as "not
     * received" (readingStatus works the same way for reads).
     */
    private SparseLongArray receiveStatus = new SparseLongArray();
    private SparseLongArray readingStatus = new SparseLongArray();

    public void updateFromJson(JSONObject json)
    {
        // Only type, text and secondText change here; every other field keeps its value, and a
        // missing "type" is treated as "text".
        applyType(json.optString("type", "text"), json.optString("text", ""));
        secondText = json.optString("secondText", "");
    }

    // Maps the server's type name to the numeric message type; media types get a placeholder text
    private void applyType(String typeString, String msg)
    {
        int typeInt = -1;

        // The server text is stored first so text, location and contact messages keep it, while
        // the media branches below overwrite it with a localized placeholder.
        text = msg;

        if (typeString.contentEquals("text")) {
            typeInt = 0;
        } else if (typeString.contentEquals("image")) {
            text = DatingMessengerApplication.instance.getString(R.string.msg_text_picture);
            typeInt = 1;
        } else if (typeString.contentEquals("audio")) {
            text = DatingMessengerApplication.instance.getString(R.string.msg_text_audio);
            typeInt = 2;
        } else if (typeString.contentEquals("video")) {
            text = DatingMessengerApplication.instance.getString(R.string.msg_text_video);
            typeInt = 3;
        } else if (typeString.contentEquals("pdf")) {
            text = DatingMessengerApplication.instance.getString(R.string.msg_text_pdf);
            typeInt = 5;
        } else if (typeString.contentEquals("ring"))
        {
            text = DatingMessengerApplication.instance.getString(R.string.rrring);
            typeInt = 6;
        }else if (typeString.contentEquals("location"))
        {
            typeInt = 8;
        }else if (typeString.contentEquals("contact"))
        {
            typeInt = 9;
        }

        type = typeInt;
    }

    private static void log(Object... args) {
        AppConfig.logEvent("Message", args);
    }

    public static Message createDaySeparator(long date, String dayInfo){
        Message msg = new Message();
        msg.dayInfo = dayInfo;
        // type 7 marks a day separator entry
        msg.type = 7;
        msg.createdAt = date;
        // The id is the date divided by DateTimeUtils.millisPerSecond, so two separators built for
        // the same date get the same id and therefore compare equal.
        msg.messageId = (int)(date / DateTimeUtils.millisPerSecond);
        return msg;
    }

    public Message() {

    }

    /**
     * Returns the formatted read time for that user, or null when readingStatus has no entry (get
     * yields 0).
     */
    public String getReadAt(int id) {
        Long status = readingStatus.get(id);
        if (status != 0) {
            return DateTimeUtils.formatMillis(status, DatingMessengerApplication.instance.dateTimeFormat);
        }
        return null;
    }

    /**
     * Example: 1536 gives 1536/1024 = 1.5, shown as "1.50 KB"; 2621440 gives "2.50 MB".
     * String.format uses the default locale, so the decimal separator may be a comma; negative
     * sizes fall through to the MB branch.
     */
    public String formatFileSize(long fileSize)
    {
        if (fileSize == 0) return "0 B";
        else if (fileSize > 0 && fileSize< 1024) return fileSize+" B";
        else if (fileSize >= 1024 && fileSize< 1024*1024) return String.format("%.2f", fileSize/1024f)+" KB";
        else return String.format("%.2f", fileSize/(1024f*1024f))+" MB";
    }

    @Override
    public void populate(JsonWrapper json) {
        messageId = json.getInt(-1, "_id");
        secondText = json.getString("", "secondText");

        // secondText is read before applyType, which only touches text and type.
        applyType(json.getString("","type"), json.getString("","text"));

        createdAt = json.getLong(-1L, "createdAt");
        // createdAtText is computed only here, so getTimeText returns an empty string for messages
        // built any other way.
        if (createdAt!=-1L) createdAtText = DateTimeUtils.formatMillisOrDate(createdAt, DatingMessengerApplication.instance.dateTimeFormat);
        availableUntil = json.getLong(-1L, "availableUntil");

        userFrom = json.getModel(User.class, "user");

        userFromId = json.getInt(-1, "userFromId");

        video = json.getObject("video");
        // The path walks video, then size, then original; the server prefix is added even when
        // that path is missing.
        videoUrl = AppConfig.SERVER+json.getString("", "video", "size", "original");

        picture = json.getObject("media");
        mediaId = json.getInt(-1, "media", "_id");

        audio = json.getObject("audio");
        // Audio fields are updated only when an audio object is present; otherwise they keep their
        // earlier values.
        if (audio != null)
        {
            audioDuration = audio.optInt("duration", 0);
            audioUrl = AppConfig.SERVER+audio.optString("url", "");
            audioFileSize = audio.optLong("fileSize", 0);
        }

        pdf = json.getObject("pdf");
        if (pdf != null)
        {
            log("Got pdf message", pdf);
            // Unlike audioUrl, pdfUrl is stored without the server prefix, and the size key here
            // is "filesize" rather than "fileSize".
            pdfUrl = pdf.optString("url", "");
            pdfFilename = pdf.optString("filename", "");
            pdfFilesize = pdf.optLong("filesize", 0);
            pdfThumbnail = pdf.optJSONObject("thumbnail");
        }

        JSONObject jsonRecStatus = json.getObject("receiveStatus");

        if (jsonRecStatus != null) {
            // Clearing first makes the server map replace the old statuses instead of merging; a
            // missing object leaves them untouched. Keys must parse as integers, or
            // Integer.parseInt throws out of populate, and a non-numeric value becomes -1, which
            // still counts as received.
            receiveStatus.clear();
            Iterator<String> iter = jsonRecStatus.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                receiveStatus.append(Integer.parseInt(key), jsonRecStatus.optLong(key, -1));
            }
        }

        JSONObject jsonReadStatus = json.getObject("readingStatus");


        if (jsonReadStatus != null) {
            readingStatus.clear();
            Iterator<String> iter = jsonReadStatus.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                readingStatus.append(Integer.parseInt(key), jsonReadStatus.optLong(key, -1));
            }
        }

    }

    public boolean isFromCurrentUser() {

        return userFromId == Store.instance.userId;
    }

    /**
     * Compares only the sets of user ids, not their timestamps: two messages both received by
     * users 3 and 5 at different times are reported as the same.
     */
    public boolean hasSameStatuses(Message other) {
        if (this.receiveStatus.size() == other.receiveStatus.size() &&
                this.readingStatus.size() == other.readingStatus.size()) {
            for (int i = 0; i < this.receiveStatus.size(); i++) {
                if (other.receiveStatus.indexOfKey(this.receiveStatus.keyAt(i)) < 0) {
                    return false;
                }
            }

            for (int i = 0; i < this.readingStatus.size(); i++) {
                if (other.readingStatus.indexOfKey(this.readingStatus.keyAt(i)) < 0) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Returns true for an empty list, since no id can fail the check.
     */
    public boolean isReadByAll(List<Integer> ids) {
        for (Integer id : ids) {
            if (!isReadBy(id)) return false;
        }
        return true;
    }

    public String getTimeText() {
        return createdAtText;
    }

    public String getCreatedDate(){
        return DateTimeUtils.formatMillis(createdAt, DatingMessengerApplication.instance.timeFormat);
    }

    public boolean isReadBy(int id) {
        return readingStatus.get(id) != 0;
    }

    public boolean isReceivedByAll(List<Integer> ids) {
        for (Integer id : ids) {
            if (!isReceivedBy(id)) return false;
        }
        return true;
    }

    /**
     * Yesterday is checked before today; today shows only the time, yesterday prefixes the
     * localized word, and anything older uses dayDateTimeFormat.
     */
    public String getDayLabel(){
        boolean isSameDayBool = DateTimeUtils.isSameDay(Calendar.getInstance(), DateTimeUtils.toCalendar(createdAt));
        boolean isYesterday = DateTimeUtils.isYesterday(DateTimeUtils.toCalendar(createdAt));
        if (isYesterday){
            return DatingMessengerApplication.instance.getString(R.string.yesterday) + " " +
                    DateTimeUtils.formatMillisOrDate(createdAt,   DatingMessengerApplication.instance.timeFormat);
        }else if (isSameDayBool){
            return DateTimeUtils.formatMillisOrDate(createdAt,   DatingMessengerApplication.instance.timeFormat);
        }
        return DateTimeUtils.formatMillisOrDate(createdAt,  DatingMessengerApplication.instance.dayDateTimeFormat);
    }

    public boolean isReceivedBy(int id) {
        return receiveStatus.get(id) != 0;
    }

    /**
     * -1 signals "no expiry"; otherwise the value is whatever DateTimeUtils.secondsBetween yields
     * from now to availableUntil.
     */
    public int getSecondsUntilExpiry() {
        if (availableUntil == -1) {
            return -1;
        }
        else{
            return DateTimeUtils.secondsBetween(DateTimeUtils.currentTimeMillis(), availableUntil);
        }
    }

    public boolean isOwnOrRead() {
        return isFromCurrentUser() || isReadBy(Store.instance.userId);
    }

    /**
     * Only messageId counts, so two messages that both still carry the default id -1 are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Message message = (Message) o;

        if (messageId != message.messageId) return false;

        return true;
    }

    public boolean isAvailable() {
        // A message without expiry (-1) is always available; otherwise it is available while
        // availableUntil lies in the future.
        return availableUntil == -1L || availableUntil > DateTimeUtils.currentTimeMillis();
    }

    @Override
    public int hashCode() {
        // Returns messageId so it agrees with equals.
        return messageId;
    }

    @Override
    public String toString() {
        return "Message{" +
                "_id=" + messageId +
                ", type=" + type +
                ", userFromId=" + userFromId +
                ", mediaId=" + mediaId +
                ", text='" + text + '\'' +
                ", data='" + data + '\'' +
                ", secondText='" + secondText + '\'' +
                ", picture=" + picture +
                ", video=" + video +
                ", audio=" + audio +
                ", pdf=" + pdf +
                ", pdfThumbnail=" + pdfThumbnail +
                ", userFrom=" + userFrom +
                ", createdAt=" + createdAt +
                ", availableUntil=" + availableUntil +
                ", pending=" + pending +
                ", audioURL='" + audioUrl + '\'' +
                ", audioDuration=" + audioDuration +
                ", audioFileSize=" + audioFileSize +
                ", pdfURL='" + pdfUrl + '\'' +
                ", pdfFilename='" + pdfFilename + '\'' +
                ", pdfFilesize=" + pdfFilesize +
                ", videoUrl='" + videoUrl + '\'' +
                ", dayInfo='" + dayInfo + '\'' +
                ", createdAtString='" + createdAtText + '\'' +
                ", receiveStatus=" + receiveStatus +
                ", readingStatus=" + readingStatus +
                '}';
    }

    /**
     * Orders ascending by messageId through plain subtraction; an argument that is not a Message
     * counts as equal (0).
     */
    @Override
    public int compareTo(Object compare){
        if (compare instanceof Message == false) return 0;
        int compareToQuantity=((Message)compare).messageId;
        return this.messageId - compareToQuantity;
    }
}
