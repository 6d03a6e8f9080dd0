/*
 * Gson model of a server reply that holds a code, a status and a list of Result entries, each one
 * post with its message text, dates, ids, country, city, like and comment counts and a like flag.
 * Gson fills every field by its @SerializedName key, and the setters let callers change entries
 * after parsing.
 */
package net.dalrolix.world.numberbook.activities.ui.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PostModel {

    /**
     * Starts as null and stays null when the reply has no "result" key, so callers must check it
     * before iterating.
     */
    @SerializedName("result")
    @Expose
    private List<Result> result = null;
    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("status")
    @Expose
    private String status;

    public List<Result> getResult() {
        return result;
    }

    public void setResult(List<Result> result) {
        this.result = result;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Inner, not static, so each Result keeps a reference to an enclosing PostModel.
     */
    public class Result {

        @SerializedName("classifId")
        @Expose
        private Integer classifId;
        @SerializedName("sendDate")
        @Expose
        private String sendDate;
        @SerializedName("dbId")
        @Expose
        private Integer dbId;
        @SerializedName("msgText")
        @Expose
        private String msgText;
        @SerializedName("userId")
        @Expose
        private Integer userId;
        /**
         * Unlike the other ids, this one is mapped as a string.
         */
        @SerializedName("countryId")
        @Expose
        private String countryId;
        /**
         * The key "lickCnts" must match the JSON exactly: a change to the annotation value would
         * leave this field null.
         */
        @SerializedName("lickCnts")
        @Expose
        private Integer lickCnts;
        @SerializedName("userLikeFlag")
        private String liked;
        @SerializedName("effDate")
        @Expose
        private String effDate;

        @SerializedName("cmntCnt")
        @Expose
        private Integer cmntCnt;

        public String getLiked() {
            return liked;
        }

        public void setLiked(String liked) {
            this.liked = liked;
        }

        public String getEffDate() {
            return effDate;
        }

        public void setEffDate(String effDate) {
            this.effDate = effDate;
        }

        public Integer getCmntCnt() {
            return cmntCnt;
        }

        public void setCmntCnt(Integer cmntCnt) {
            this.cmntCnt = cmntCnt;
        }

        @SerializedName("city")
        @Expose
        private String city;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public Integer getClassifId() {
            return classifId;
        }

        public void setClassifId(Integer classifId) {
            this.classifId = classifId;
        }

        public String getSendDate() {
            return sendDate;
        }

        public void setSendDate(String sendDate) {
            this.sendDate = sendDate;
        }

        public Integer getDbId() {
            return dbId;
        }

        public void setDbId(Integer dbId) {
            this.dbId = dbId;
        }

        public String getMsgText() {
            return msgText;
        }

        public void setMsgText(String msgText) {
            this.msgText = msgText;
        }

        public Integer getUserId() {
            return userId;
        }

        public void setUserId(Integer userId) {
            this.userId = userId;
        }

        public String getCountryId() {
            return countryId;
        }

        public void setCountryId(String countryId) {
            this.countryId = countryId;
        }

        public Integer getLickCnts() {
            return lickCnts;
        }

        public void setLickCnts(Integer lickCnts) {
            this.lickCnts = lickCnts;
        }

    }
}
