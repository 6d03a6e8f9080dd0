package net.dalrolix.world.numberbook.activities.ui.sqllite;

/**
 * A cached lookup reply: the number's last 9 digits, the reply JSON and its type ("prem" or "normal").
 */
public class CasheModel {

    public String phoneNumber;
    public String stringJSON;
    public String type;

    public CasheModel(String phoneNumber, String stringJSON, String type) {
        this.phoneNumber = phoneNumber;
        this.stringJSON = stringJSON;
        this.type = type;
    }
}
