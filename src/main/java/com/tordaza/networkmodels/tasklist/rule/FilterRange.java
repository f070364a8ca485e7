/*
 * Describes a two-operand filter parsed by Gson: a property name, an operation and two bounds,
 * filterPropOne and filterPropTwo. All are kept as plain strings with no parsing or checks, and
 * there are exactly two operands rather than FilterProps' list.
 */
package com.tordaza.networkmodels.tasklist.rule;

import com.google.gson.annotations.SerializedName;

public class FilterRange {

    @SerializedName("filterPropName")
    private String filterPropName;
    @SerializedName("filterPropOperation")
    private String filterPropOperation;
    @SerializedName("filterPropOne")
    private String filterPropOne;
    @SerializedName("filterPropTwo")
    private String filterPropTwo;

    public String getFilterPropName() {
        return filterPropName;
    }

    public String getFilterPropOperation() {
        return filterPropOperation;
    }

    public String getFilterPropOne() {
        return filterPropOne;
    }

    public String getFilterPropTwo() {
        return filterPropTwo;
    }


}
