/*
 * Holds one behaviour rule that Gson builds from JSON, filling each field from the key in its
 * @SerializedName annotation. The class has getters only, so its values come from deserialization
 * alone. Nested filters arrive as a List of FilterProps.
 */
package com.tordaza.networkmodels.tasklist.rule;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BehaviourRules {


    /**
     * Filled from the JSON key "idx", not "index"; it is read through getIndex.
     */
    @SerializedName("idx")
    private int index;
    @SerializedName("bId")
    private int bId;
    @SerializedName("type")
    private String type;
    @SerializedName("filterPrimaryOperation")
    private String filterPrimaryOperation;
    @SerializedName("filterPrimaryList")
    private List<String> filterPrimaryList;
    @SerializedName("filterProps")
    private List<FilterProps> filterProps;

    public int getBehaviourId() {
        return bId;
    }

    public String getType() {
        return type;
    }

    public String getFilterPrimaryOperation() {
        return filterPrimaryOperation;
    }

    public List<String> getFilterPrimaryList() {
        return filterPrimaryList;
    }

    public List<FilterProps> getFilterProps() {
        return filterProps;
    }


    public int getIndex() {
        return index;
    }
}
