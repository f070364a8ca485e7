/*
 * A Gson-mapped set of conditions in two shapes. Plural keys ("userIds", "messages", "events",
 * "tags", "screens") give typed string lists. Singular or lowercase keys ("userid", "screen",
 * "tag", "message", "event", plus response-time, launch-time and user-property keys) give untyped
 * lists. Every field carries @Expose, so mapping is the same whether or not Gson is set to require
 * that annotation. The class only has getters, so values come from deserialization.
 */
package com.tordaza.networkmodels.tasklist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tordaza.networkmodels.tasklist.segment.RageCondition;

import java.util.List;

public class SdkTaskConditionDTO {

    /**
     * Any key missing from the JSON leaves its list null rather than empty, so callers must check
     * for null.
     */
    @SerializedName("userIds")
    @Expose
    private List<String> userIds;
    @SerializedName("messages")
    @Expose
    private List<String> messages;
    @SerializedName("events")
    @Expose
    private List<String> events;
    @SerializedName("tags")
    @Expose
    private List<String> tags;
    @SerializedName("screens")
    @Expose
    private List<String> screens;
    /**
     * This is false when "crashOrAnr" is absent.
     */
    @SerializedName("crashOrAnr")
    @Expose
    private boolean crashOrAnr;

    /**
     * With an Object element type, Gson's default adapter turns each element into its own runtime
     * type. JSON objects become maps, arrays become lists, strings become String, and numbers
     * become Double, so 5 arrives as 5.0. Readers must inspect and cast each element.
     */
    @SerializedName("userid")
    @Expose
    private List<Object> userIdList;

    @SerializedName("screen")
    @Expose
    private List<Object> screenList;

    @SerializedName("tag")
    @Expose
    private List<Object> tagList;

    @SerializedName("message")
    @Expose
    private List<Object> messageList;

    @SerializedName("event")
    @Expose
    private List<Object> eventList;

    /**
     * The JSON key "apisresponsetime" is all lowercase and differs in spelling from the field
     * name.
     */
    @SerializedName("apisresponsetime")
    @Expose
    private List<Object> apiResponseTimeList;

    @SerializedName("appLaunchTime")
    @Expose
    private List<Object> appLaunchTimeList;

    @SerializedName("userproperty")
    @Expose
    private List<Object> userPropertyList;

    @SerializedName("rage")
    @Expose
    private RageCondition rage;


    public List<String> getUserIds() {
        return userIds;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getEvents() {
        return events;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<String> getScreens() {
        return screens;
    }

    public boolean isCrashOrAnr() {
        return crashOrAnr;
    }

    public List<Object> getUserIdList() {
        return userIdList;
    }

    public List<Object> getScreenList() {
        return screenList;
    }

    public List<Object> getTagList() {
        return tagList;
    }

    public List<Object> getMessageList() {
        return messageList;
    }

    public List<Object> getEventList() {
        return eventList;
    }

    public List<Object> getApiResponseTimeList() {
        return apiResponseTimeList;
    }

    public List<Object> getAppLaunchTimeList() {
        return appLaunchTimeList;
    }

    public List<Object> getUserPropertyList() {
        return userPropertyList;
    }

    public RageCondition getRage(){
        return null;
    }
}
