package net.dalrolix.world.numberbook.activities.ui.sqllite;

/**
 * A phone contact: display name and number.
 */
public class ContactsModel {

    public String name;
    public String phoneNumber;

    public ContactsModel(String name, String phoneNumber) {
        this.name = name;
        this.phoneNumber = phoneNumber;
    }
}
