package net.dalrolix.world.numberbook.activities.ui.sqllite;

/**
 * A saved social post: its id and the post's JSON.
 */
public class SavedPostsModel {

    public String id;
    public String poststringJSON;

    public SavedPostsModel(String id, String poststringJSON) {
        this.id = id;
        this.poststringJSON = poststringJSON;
    }
}
