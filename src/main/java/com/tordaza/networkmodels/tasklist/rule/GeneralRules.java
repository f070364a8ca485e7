/*
 * Holds a general rule parsed by Gson from JSON. It joins a primary filter (type, operation and
 * string list) with nested filters: an array of FilterProps, a FilterOccurrence and a FilterRange.
 * All values are read through getters.
 */
package com.tordaza.networkmodels.tasklist.rule;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GeneralRules {

    @SerializedName("type")
    private String type;
    @SerializedName("filterPrimaryOperation")
    private String filterPrimaryOperation;
    @SerializedName("filterPrimaryList")
    private List<String> filterPrimaryList;
    /**
     * Deserialized as an array, while BehaviourRules maps the same "filterProps" key to a List. If
     * the key is absent, Gson leaves this field null.
     */
    @SerializedName("filterProps")
    private FilterProps[] filterProps;
    @SerializedName("filterOccurrence")
    private FilterOccurrence filterOccurrence;
    @SerializedName("filterRange")
    private FilterRange filterRange;

    public String getType() {
        return type;
    }

    public String getFilterPrimaryOperation() {
        return filterPrimaryOperation;
    }

    public List<String> getFilterPrimaryList() {
        return filterPrimaryList;
    }

    public FilterOccurrence getFilterOccurrence() {
        return null;
    }

    public FilterRange getFilterRange() {
        return filterRange;
    }

    public FilterProps[] getFilterProps() {
        return filterProps;
    }
}
