package com.peldetia.android.cafe.v1.telegramBot.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the Bot API getUpdates call, read with Gson: ok, the description on failure and the
 * list of updates, each holding the message it brought.
 */
public class GetUpdates {

    @SerializedName("ok")
    @Expose
    private Boolean ok;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("result")
    @Expose
    private List<Result> result = null;

    /**
     * A reply without the "ok" field counts as not ok.
     */
    public boolean getOk() {
        return ok != null && ok;
    }

    public String getDescription() {
        return description;
    }

    public List<Result> getResult() {
        return result;
    }

    public static class Result {

        @SerializedName("update_id")
        @Expose
        private Long updateId;
        @SerializedName("message")
        @Expose
        private Message message;

        public Long getUpdateId() {
            return updateId;
        }

        public Message getMessage() {
            return message;
        }
    }

    public static class Message {

        @SerializedName("message_id")
        @Expose
        private Long messageId;
        @SerializedName("from")
        @Expose
        private From from;
        @SerializedName("chat")
        @Expose
        private Chat chat;
        @SerializedName("date")
        @Expose
        private Long date;
        @SerializedName("text")
        @Expose
        private String text;
        @SerializedName("location")
        @Expose
        private Location location;

        public Long getMessageId() {
            return messageId;
        }

        public From getFrom() {
            return from;
        }

        public Chat getChat() {
            return chat;
        }

        public Long getDate() {
            return date;
        }

        public String getText() {
            return text;
        }

        public Location getLocation() {
            return location;
        }
    }

    public static class From {

        @SerializedName("id")
        @Expose
        private Long id;
        @SerializedName("username")
        @Expose
        private String username;

        public Long getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }
    }

    public static class Chat {

        @SerializedName("id")
        @Expose
        private Long id;
        @SerializedName("first_name")
        @Expose
        private String firstName;
        @SerializedName("last_name")
        @Expose
        private String lastName;
        @SerializedName("type")
        @Expose
        private String type;

        public Long getId() {
            return id;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getType() {
            return type;
        }
    }

    public static class Location {

        @SerializedName("latitude")
        @Expose
        private Double latitude;
        @SerializedName("longitude")
        @Expose
        private Double longitude;

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }
    }
}
