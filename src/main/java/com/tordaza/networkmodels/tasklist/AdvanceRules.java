/*
 * A Gson-mapped rule record with an integer id, a type string, lists of general and behaviour
 * rules, and three flags. There are no setters, so values arrive only through deserialization. Any
 * key missing from the JSON leaves its field at the default: 0, false, or null for the string and
 * both lists.
 */
package com.tordaza.networkmodels.tasklist;

import com.google.gson.annotations.SerializedName;
import com.tordaza.networkmodels.tasklist.rule.BehaviourRules;
import com.tordaza.networkmodels.tasklist.rule.GeneralRules;

import java.util.List;

public class AdvanceRules {

    @SerializedName("rId")
    private int rId;

    @SerializedName("ruleType")
    private String ruleType;

    @SerializedName("generalRules")
    private List<GeneralRules> generalRules;

    /**
     * The JSON key is singular ("behaviourRule") while the field and its getter are plural.
     */
    @SerializedName("behaviourRule")
    private List<BehaviourRules> behaviourRules;

    @SerializedName("isValid")
    private boolean isValid;

    @SerializedName("isFunnel")
    private boolean isFunnel;

    @SerializedName("isCheckEntryPoint")
    private boolean isCheckEntryPoint;

    public boolean isCheckEntryPoint() {
        return isCheckEntryPoint;
    }

    /**
     * The getter name differs from the field rId, which is bound to the key "rId".
     */
    public int getRuleId() {
        return rId;
    }

    public String getRuleType() {
        return ruleType;
    }

    public List<GeneralRules> getGeneralRules() {
        return generalRules;
    }

    public List<BehaviourRules> getBehaviourRules() {
        return behaviourRules;
    }

    public boolean isValid() {
        return isValid;
    }

    public boolean isFunnel() {
        return isFunnel;
    }
}
