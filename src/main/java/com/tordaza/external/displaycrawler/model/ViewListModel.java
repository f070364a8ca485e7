package com.tordaza.external.displaycrawler.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tordaza.external.displaycrawler.internal.model.ViewElement;
import com.tordaza.external.displaycrawler.internal.model.view.ViewGroupModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class ViewListModel {

    /**
     * Serialized under the key view_list. Expose only has an effect when Gson is built to require
     * it.
     */
    @SerializedName("view_list") @Expose
    List<ViewElement> views;

    public ViewListModel() {
        views = new LinkedList<>();
    }

    /**
     * Builds a new list on each call, in the order views were added.
     */
    public final ArrayList<ViewGroupModel> getViewGroups() {
        ArrayList<ViewGroupModel> result = new ArrayList<>();
        for (ViewElement view : this.views) {
            if (view instanceof ViewGroupModel) {
                result.add((ViewGroupModel)view);
            }
        }
        return result;
    }

    public final void addView(ViewElement view) {
        this.views.add(view);
    }
}
