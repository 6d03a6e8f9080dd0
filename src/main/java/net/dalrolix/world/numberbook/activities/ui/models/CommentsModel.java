/*
 * Data model for a post's comments reply, read from JSON by Gson. The top-level object holds a
 * list under "result", and each Result entry carries one comment's database id, author id and
 * name, text and send date. The @SerializedName annotations tie each field to its JSON key. The
 * @Expose annotations only take effect when Gson is built to exclude unannotated fields.
 */
package net.dalrolix.world.numberbook.activities.ui.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments reply of a post: {result: [Result]}.
 */
public class CommentsModel {

    @SerializedName("result")
    @Expose
    private List<Result> result = new ArrayList<>();

    public List<Result> getResult() {
        return result;
    }

    public void setResult(List<Result> result) {
        this.result = result;
    }

    /**
     * An inner, non-static class, so every Result instance is tied to an enclosing CommentsModel
     * instance.
     */
    public class Result {

        @SerializedName("dbId")
        @Expose
        private Integer dbId;
        @SerializedName("userId")
        @Expose
        private String userId;
        @SerializedName("fullName")
        @Expose
        private String fullName;
        @SerializedName("msgText")
        @Expose
        private String msgText;
        @SerializedName("sendDate")
        @Expose
        private String sendDate;

        public Integer getDbId() {
            return dbId;
        }

        public void setDbId(Integer dbId) {
            this.dbId = dbId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getFullName() {
            return fullName;
        }

        public void setFullName(String fullName) {
            this.fullName = fullName;
        }

        public String getMsgText() {
            return msgText;
        }

        public void setMsgText(String msgText) {
            this.msgText = msgText;
        }

        public String getSendDate() {
            return sendDate;
        }

        public void setSendDate(String sendDate) {
            this.sendDate = sendDate;
        }
    }
}
