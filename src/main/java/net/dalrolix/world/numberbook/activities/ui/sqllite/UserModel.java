/*
 * Plain holder for one row of the blocked and searched tables: name, number, time, code and cname.
 */
package net.dalrolix.world.numberbook.activities.ui.sqllite;

/**
 * A row of the blocked and searched tables.
 */
public class UserModel {

    /**
     * The constructor leaves this unset, so it stays 0 until the caller assigns it.
     */
    public int id;
    public String name;
    public String phoneNumber;
    public String time;
    public String code;
    public String cname;

    public UserModel(String name, String phoneNumber, String time, String code, String cname) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.time = time;
        this.code = code;
        this.cname = cname;
    }
}
