/*
 * Models a chat conversation filled from a JsonWrapper record. Per-user flags such as hidden and
 * the unread count are read under the current user's id from Store.instance. The helper methods
 * compare users against Store.instance.userId to find the other users and the partner, and to tell
 * whether the last message was received or read by everyone else. compareTo orders conversations
 * by last message when both have one, and otherwise by conversationId. equals and hashCode use
 * conversationId only.
 */
package hamburg.appbase.datingmessenger.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import hamburg.appbase.lib.sync.JsonWrapper;

public class Conversation implements JsonWrapper.Deserializer,Comparable {
    public int conversationId = -1;
    public int creatorId = -1;
    /**
     * Taken from messages.length; it keeps its current value when that key is absent.
     */
    public Integer messagesTotalLength = 0;
    public String name = "";
    public int type = -1;
    public Message lastMessage = null;
    public JSONObject picture = null;
    public List<Message> messages = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Integer> currentTypingUserIds = new ArrayList<>();
    public Boolean isOnline = false;
    public Boolean hidden = false;
    public Integer unreadMessagesCountByMe = 0;
    // Differs whenever the fetched data of the conversation differs (a hash of it).
    public int revision = 0;

    @Override
    public void populate(JsonWrapper jsonWrapper) {
        conversationId = jsonWrapper.getInt(-1, "_id");
        // Computed from the wrapper's whole JSON text, not only from the fields read below.
        revision = jsonWrapper.json.toString().hashCode();
        creatorId = jsonWrapper.getInt(-1, "creatorId");
        String typeName = jsonWrapper.getString("", "type");
        // type becomes 0 for "group", 1 for "single", and -1 for anything else, including a missing
        // type.
        if (typeName.contentEquals("group")) {
            type = 0;
        } else if (typeName.contentEquals("single")) {
            type = 1;
        } else {
            type = -1;
        }
        name = jsonWrapper.getString("", "name");
        picture = jsonWrapper.getObject("picture");
        lastMessage = jsonWrapper.getModel(Message.class, "lastMessage");
        messagesTotalLength = jsonWrapper.getInt(messagesTotalLength, "messages", "length");
        // Each list is cleared first, so populating again replaces the content instead of
        // appending to it.
        messages.clear();
        messages.addAll(jsonWrapper.getIndexedModels(messages, Message.class, "messages"));
        users.clear();
        users.addAll(jsonWrapper.getIndexedModels(users, User.class, "users"));
        currentTypingUserIds.clear();
        List<Integer> typingIds = jsonWrapper.getIntList("currentTypingUserIds");
        // A missing list leaves currentTypingUserIds empty.
        if (typingIds != null) {
            currentTypingUserIds.addAll(typingIds);
        }
        isOnline = jsonWrapper.getBoolean(false, "online");
        // hiddenBy and unreadMessagesCountBy are looked up under the current user's id.
        hidden = jsonWrapper.getBoolean(false, "hiddenBy", Store.instance.userId);
        unreadMessagesCountByMe = jsonWrapper.getInt(0,"unreadMessagesCountBy",Store.instance.userId);
    }

    /**
     * Returns a new list without the current user; if the current user is the only member, the
     * list is empty.
     */
    public List<User> getOtherUsers() {
        List<User> otherUsers = new ArrayList<>();
        for (User u : users) {
            if (u.userId != Store.instance.userId) {
                otherUsers.add(u);
            }
        }
        return otherUsers;
    }

    /**
     * True when lastMessage is null. With users [me, A, B], where A has received it and B has not,
     * the result is false.
     */
    public boolean allUsersReceived() {
        for (User u : users) {
            if (u.userId != Store.instance.userId) {
                if (lastMessage != null && !lastMessage.isReceivedBy(u.userId)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null argument gives -1. When both have a last message, the arguments are swapped, which
     * reverses Message's own order. Otherwise the higher id sorts later, and equal ids give 1
     * rather than 0; for example, id 5 compared to 3 gives 1.
     */
    public int compareTo(Object o) {
        if(o==null){
            return -1;
        }
        Conversation c = (Conversation) o;
        if (c.lastMessage != null && lastMessage != null) {
            return c.lastMessage.compareTo(lastMessage);
        } else if (c.conversationId <= conversationId) {
            return 1;
        }
        return -1;
    }

    public boolean allUsersRead() {
        for (User u : users) {
            if (u.userId != Store.instance.userId) {
                if (lastMessage != null && !lastMessage.isReadBy(u.userId)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A single typing id equal to the current user gives false. Two or more ids give true, even if
     * the current user is among them.
     */
    public boolean hasTypingUsers() {
        if (currentTypingUserIds.isEmpty()) {
            return false;
        } else if (currentTypingUserIds.size() != 1) {
            return true;
        } else {
            return !currentTypingUserIds.contains(Store.instance.userId);
        }
    }

    /**
     * Returns the first user who is not the current user. If every user is the current user it
     * falls back to the first entry, and an empty list gives null.
     */
    public User getPartner(){
        for (User user: users) {
            if (user.userId!= Store.instance.userId){
                return user;
            }
        }
        if (users.isEmpty())return null;
        return users.get(0);
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Conversation that = (Conversation) o;

        return conversationId == that.conversationId;
    }

    @Override
    public int hashCode() {
        return conversationId;
    }

    @Override
    public String toString() {
        return "Conversation{" +
                "_id=" + conversationId +
                ", creatorId=" + creatorId +
                ", messagesTotalLength=" + messagesTotalLength +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", lastMessage=" + lastMessage +
                ", picture=" + picture +
                ", messages=" + messages +
                ", users=" + users +
                ", currentTypingUserIds=" + currentTypingUserIds +
                ", isOnline=" + isOnline +
                ", hidden=" + hidden +
                ", unreadMessagesCountByMe=" + unreadMessagesCountByMe +
                '}';
    }
}
