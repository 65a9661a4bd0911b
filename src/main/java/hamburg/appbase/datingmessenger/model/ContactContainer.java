/*
 * Wraps a list entry that is either a contact (a User) or a section character. isContact chooses
 * which of the two fields equals compares, and entries of different kinds are never equal. The
 * single constructor always makes a contact entry.
 */
package hamburg.appbase.datingmessenger.model;

public class ContactContainer {
    public String character;
    public User contact;
    public boolean isContact = false;

    public ContactContainer(User c) {
        // Logs whether the given user is null.
        AppConfig.logEvent("user null", c == null);
        contact = c;
        isContact = true;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContactContainer that = (ContactContainer) o;
        if (isContact && that.isContact) {
            return contact.equals(that.contact);
        }
        if (!isContact && !that.isContact) {
            return character.equals(that.character);
        }
        return false;
    }

    @Override
    public String toString() {
        return "ContactContainer{" +
                "contact=" + contact +
                ", character='" + character + '\'' +
                ", isContact=" + isContact +
                '}';
    }
}
