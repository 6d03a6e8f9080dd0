package net.dalrolix.world.numberbook.activities.ui.sqllite;

/**
 * A row of the call history table; type is "in" or "out".
 */
public class CallHistoryModel {

    public String name;
    public String phoneNumber;
    public String type;
    public String time;
    public String code;
    public String cname;

    public CallHistoryModel(String name, String phoneNumber, String type, String time, String code, String cname) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.type = type;
        this.time = time;
        this.code = code;
        this.cname = cname;
    }
}
