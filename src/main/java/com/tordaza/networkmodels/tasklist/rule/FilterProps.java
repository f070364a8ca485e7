/*
 * Describes one property filter parsed by Gson: a property name, an operation, a list of string
 * operands and a data type string. No value is converted or checked here; every operand stays a
 * string however filterPropDataType describes it.
 */
package com.tordaza.networkmodels.tasklist.rule;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FilterProps {
    @SerializedName("filterPropName")
    private String filterPropName;
    @SerializedName("filterPropOperation")
    private String filterPropOperation;
    @SerializedName("filterPropList")
    private List<String> filterPropList;
    @SerializedName("filterPropDataType")
    private String filterPropDataType;

    public String getFilterPropName() {
        return filterPropName;
    }

    public String getFilterPropOperation() {
        return filterPropOperation;
    }

    public List<String> getFilterPropList() {
        return filterPropList;
    }

    public String getFilterPropDataType() {
        return filterPropDataType;
    }
}
