/*
 * Holds one user profile as parsed from JSON, plus fields that describe how that profile relates
 * to the currently signed-in user. populate() fills the fields from a JsonWrapper and reads the
 * relation keys (bookmark, visit, block, conversation) under Store.instance.userId. It reuses the
 * same list objects on each call. The helpers then derive display values: a formatted birthday,
 * the age, the full name and a sort order by first name. equals() compares the user id and the
 * online flag, while hashCode() uses the id alone.
 */
package hamburg.appbase.datingmessenger.model;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.lib.androidutilities.DateTimeUtils;
import hamburg.appbase.lib.sync.JsonWrapper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class User implements JsonWrapper.Deserializer, Comparable {
    /**
     * -1 marks an id that was not loaded; compareTo treats other users with this value as sorting
     * after everyone.
     */
    public int userId = -1;
    public String firstname = "";
    public String lastname = "";
    public String status = "";
    public String description = "";
    public String city = "";
    /**
     * Epoch milliseconds, or -1 when populate() finds no key.
     */
    public long lastOnlineAt;
    /**
     * Epoch milliseconds; -1 means unknown, which makes formatBirthday() return "" and getAge()
     * return -1.
     */
    public long birthday;
    public Boolean online;
    public Boolean visitedByMe = false;
    public Boolean isPrivate = false;
    public Boolean bookmarkedByMe = false;
    public Boolean showContacts = false;
    public Boolean hasBlocked = false;
    public Boolean isPremium = false;

    public Calendar premiumPaidAt;
    public Calendar createdAt;

    public SimpleDataItem school;
    public SimpleDataItem job;
    public SimpleDataItem country;
    public SimpleDataItem relationship;
    public SimpleDataItem gender;

    public List<SimpleDataItem> favoriteBooks = new ArrayList<>();
    public List<SimpleDataItem> favoriteMusic = new ArrayList<>();
    public List<SimpleDataItem> hobbys = new ArrayList<>();
    public List<SimpleDataItem> favoriteFoods = new ArrayList<>();
    public List<SimpleDataItem> favoriteLabels = new ArrayList<>();
    public List<SimpleDataItem> favoriteFilms = new ArrayList<>();
    public List<SimpleDataItem> favoriteStars = new ArrayList<>();
    public List<SimpleDataItem> favoriteSports = new ArrayList<>();
    public List<SimpleDataItem> favoriteLocations = new ArrayList<>();
    public List<SimpleDataItem> favoriteDresses = new ArrayList<>();
    public List<SimpleDataItem> favoriteJewelleries = new ArrayList<>();
    public List<SimpleDataItem> favoriteCars = new ArrayList<>();
    public List<SimpleDataItem> favoriteProducts = new ArrayList<>();
    public List<SimpleDataItem> favoriteArts = new ArrayList<>();
    public List<SimpleDataItem> favoriteCities = new ArrayList<>();
    public List<SimpleDataItem> favoriteTravels = new ArrayList<>();
    public List<SimpleDataItem> favoriteStates = new ArrayList<>();

    /**
     * Like the favorite lists, this list object is kept across populate() calls and only its
     * contents are replaced.
     */
    public List<User> bookmarks = new ArrayList<>();
    /**
     * populate() compares the "setting.privacy" value against privacyPrivate; any other value, or
     * a missing key, counts as not private.
     */
    private final String privacyPrivate = "private";
    private final String privacyPublic = "public";

    public Filter filter;
    public JSONObject profileImage = null;
    public JSONObject profileBackgroundImage = null;
    /**
     * -1 until populate() finds a conversation id stored under the viewer's id.
     */
    public Integer conversationIdWithMe = -1;
    public Integer contactsCount = 0;
    public Integer blockedUserCount = 0;
    public Integer unreadNotificationCount = 0;
    public Integer postCount = 0;
    public int visitorsCount = 0;
    public long nameChangedAt;
    private JsonWrapper dataStore;
    /**
     * The whole "conversationIdWith" object, which toString() prints.
     */
    private JSONObject conversationIdWithObject = null;

    /**
     * Sends messages to AppConfig.logEvent under the tag "User".
     */
    private static void log(Object... msg) {
        AppConfig.logEvent("User", msg);
    }


    public String formatBirthday() {
        if (birthday == -1)
            return "";

        // Uses the app-wide date format on DatingMessengerApplication.instance, so that instance
        // must exist before this is called.
        return DateTimeUtils.formatMillis(birthday, DatingMessengerApplication.instance.dateFormat);
    }

    /**
     * Store.instance.userId must be set before this runs. Several keys are read under the current user's
     * id, so each value describes the relation to the viewing user.
     */
    @Override
    public void populate(JsonWrapper dataStore) {
        this.dataStore = dataStore;
        int defaultId = -1;
        // A missing "_id" leaves userId at -1, the "not loaded" marker.
        userId = dataStore.getInt(defaultId, "_id");

        firstname = dataStore.getString("", "firstname");
        lastname = dataStore.getString("", "lastname");
        city = dataStore.getString("", "city");
        status = dataStore.getString("", "status");
        description = dataStore.getString("", "description");
        // The key path ends in the viewer's id, so the value is specific to the current user
        // rather than a property of this profile alone.
        bookmarkedByMe = dataStore.getBoolean(false, "isBookmarkedBy", Store.instance.userId);

        profileImage = dataStore.getObject("profileImage");
        profileBackgroundImage = dataStore.getObject("profileBackgroundImage");
        online = dataStore.getBoolean(false, "online");
        isPremium = dataStore.getBoolean(false, "isPremium");
        visitedByMe = dataStore.getBoolean(false, "visitedBy", Store.instance.userId);
        lastOnlineAt = dataStore.getLong(-1, "lastOnlineAt");
        birthday = dataStore.getLong(-1, "birthday");
        nameChangedAt = dataStore.getLong(-1, "nameChangeTimestamp");
        visitorsCount = dataStore.getInt(0, "visitorsCount");
        contactsCount = dataStore.getInt(0, "contactsCount");
        blockedUserCount = dataStore.getInt(0, "blockedUserCount");
        conversationIdWithMe = dataStore.getInt(-1, "conversationIdWith", Store.instance.userId);
        // conversationIdWithMe above picks one entry out of this object; here the whole object is
        // kept.
        conversationIdWithObject = dataStore.getObject("conversationIdWith");

        try {
            // A missing key leaves createdAt as it was, and a malformed date is only printed and
            // also leaves the old value, so a failed parse does not stop populate().
            String createdAtText = dataStore.getDefaultString("_createdAt");
            if (createdAtText != null)
                createdAt = DateTimeUtils.parseIsoDate(createdAtText);
        } catch (ParseException exp) {
            exp.printStackTrace();
        }
        try {
            String premiumP = dataStore.getDefaultString("premiumPaid");
            if (premiumP != null)
                premiumPaidAt = DateTimeUtils.parseIsoDate(premiumP);
        } catch (ParseException exp) {
            exp.printStackTrace();
        }

        school = dataStore.getModel(SimpleDataItem.class, "school");
        job = dataStore.getModel(SimpleDataItem.class, "job");
        country = dataStore.getModel(SimpleDataItem.class, "country");
        relationship = dataStore.getModel(SimpleDataItem.class, "relationship");
        gender = dataStore.getModel(SimpleDataItem.class, "gender");

        // clear() then addAll() keeps the same list instance, so any holder of a reference to it
        // sees the new contents.
        bookmarks.clear();
        bookmarks.addAll(dataStore.getModelList(bookmarks, User.class, "bookmarks"));

        favoriteFoods.clear();
        favoriteFoods.addAll(dataStore.getModelList(favoriteFoods, SimpleDataItem.class, "favoriteFoods"));
        favoriteLabels.clear();
        favoriteLabels.addAll(dataStore.getModelList(favoriteLabels, SimpleDataItem.class, "favoriteLabels"));
        favoriteFilms.clear();
        favoriteFilms.addAll(dataStore.getModelList(favoriteFilms, SimpleDataItem.class, "favoriteFilms"));
        favoriteBooks.clear();
        favoriteBooks.addAll(dataStore.getModelList(favoriteBooks, SimpleDataItem.class, "favoriteBooks"));
        favoriteMusic.clear();
        favoriteMusic.addAll(dataStore.getModelList(favoriteMusic, SimpleDataItem.class, "favoriteMusic"));
        favoriteStars.clear();
        favoriteStars.addAll(dataStore.getModelList(favoriteStars, SimpleDataItem.class, "favoriteStars"));
        favoriteLocations.clear();
        favoriteLocations.addAll(dataStore.getModelList(favoriteLocations, SimpleDataItem.class, "favoriteLocations"));
        favoriteSports.clear();
        favoriteSports.addAll(dataStore.getModelList(favoriteSports, SimpleDataItem.class, "favoriteSports"));
        hobbys.clear();
        hobbys.addAll(dataStore.getModelList(hobbys, SimpleDataItem.class, "hobbys"));

        favoriteDresses.clear();
        favoriteDresses.addAll(dataStore.getModelList(favoriteDresses, SimpleDataItem.class, "favoriteDresses"));
        favoriteJewelleries.clear();
        favoriteJewelleries.addAll(dataStore.getModelList(favoriteJewelleries, SimpleDataItem.class, "favoriteJewelleries"));
        favoriteCars.clear();
        favoriteCars.addAll(dataStore.getModelList(favoriteCars, SimpleDataItem.class, "favoriteCars"));
        favoriteProducts.clear();
        favoriteProducts.addAll(dataStore.getModelList(favoriteProducts, SimpleDataItem.class, "favoriteProducts"));
        favoriteArts.clear();
        favoriteArts.addAll(dataStore.getModelList(favoriteArts, SimpleDataItem.class, "favoriteArts"));
        favoriteCities.clear();
        favoriteCities.addAll(dataStore.getModelList(favoriteCities, SimpleDataItem.class, "favoriteCities"));
        favoriteTravels.clear();
        favoriteTravels.addAll(dataStore.getModelList(favoriteTravels, SimpleDataItem.class, "favoriteTravels"));
        favoriteStates.clear();
        favoriteStates.addAll(dataStore.getModelList(favoriteStates, SimpleDataItem.class, "favoriteStates"));

        // Example: {"setting":{"privacy":"private"}} gives true, while "public", any other text or
        // no key gives false.
        isPrivate = dataStore.getString(privacyPublic, "setting", "privacy").equals(privacyPrivate);
        // From here on, each read uses the current field value as its default, so a missing key
        // keeps what an earlier populate() or the initializer set instead of resetting it.
        showContacts = dataStore.getBoolean(showContacts, "setting", "showContacts");

        postCount = dataStore.getInt(postCount, "postCount");
        // Read under the viewer's id, like bookmarkedByMe and visitedByMe.
        hasBlocked = dataStore.getBoolean(hasBlocked, "hasBlocked", Store.instance.userId);
        unreadNotificationCount = dataStore.getInt(unreadNotificationCount, "unreadNotificationCount");
        filter = dataStore.getModel(Filter.class, "filter");
    }

    /**
     * The full years from the birthday to today. Returns -1 when no birthday is known, so callers
     * can tell "unknown" apart from a real age.
     */
    public int getAge() {
        log("bday", birthday);
        if (birthday == -1)
            return -1;
        return DateTimeUtils.yearsBetween(DateTimeUtils.toCalendar(birthday), Calendar.getInstance());
    }

    public String getAgeText() {
        // getAge() runs twice here, so the birthday is logged twice per call; "" stands for an
        // unknown age.
        return getAge() != -1 ? String.valueOf(getAge()) : "";
    }

    @Override
    public int compareTo(Object o) {
        // A null argument sorts after this user.
        if (o == null)
            return -1;

        User other = (User) o;
        // Other users without a first name or id also sort after this user, whatever this user's
        // own fields hold.
        if (other.firstname.isEmpty() || other.userId == -1)
            return -1;

        // The comparison ignores case on first names: "anna" against "Bert" compares "anna" with
        // "bert" and gives a negative value, so Anna comes first.
        int value = firstname.toLowerCase().compareTo(other.firstname.toLowerCase());

        return value;
    }

    public String getFullName() {
        // Each part is trimmed but the joining space stays, so an empty lastname leaves a trailing
        // space, as in "Anna ".
        return firstname.trim() + " " + lastname.trim();
    }

    public JSONObject getProfileImage() {
        return profileImage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        // equals() needs both userId and online to match, while hashCode() uses only userId, so
        // objects that are equal always share a hash.
        if (userId != user.userId) return false;
        if (online != user.online) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return userId;
    }

    @Override
    public String toString() {
        // The bookmarkedByMe value is printed under the label "contactWithMe", and online under
        // "isOnline".
        return "User{" +
                "_id=" + userId +
                ", firstname='" + firstname + '\'' +
                ", lastname='" + lastname + '\'' +
                ", status='" + status + '\'' +
                ", description='" + description + '\'' +
                ", city='" + city + '\'' +
                ", lastOnlineAt=" + lastOnlineAt +
                ", birthday=" + birthday +
                ", isOnline=" + online +
                ", visitedByMe=" + visitedByMe +
                ", isPrivate=" + isPrivate +
                ", contactWithMe=" + bookmarkedByMe +
                ", showContacts=" + showContacts +
                ", relationship=" + relationship +
                ", gender=" + gender +
                ", isPremium=" + isPremium +
                ", premiumPaid=" + premiumPaidAt +
                ", createdAt=" + createdAt +
                ", picture=" + profileImage +
                ", profileBackgroundImage=" + profileBackgroundImage +
                ", conversationIdWithMe=" + conversationIdWithMe +
                ", contactsCount=" + contactsCount +
                ", blockedUserCount=" + blockedUserCount +
                ", visitorsCount=" + visitorsCount +
                ", conversationIdWith=" + conversationIdWithObject +
                '}';
    }
}
