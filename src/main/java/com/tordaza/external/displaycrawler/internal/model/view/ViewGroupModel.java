/*
 * Models a ViewGroup and builds the tree below it. applyDataFromView records the child count and,
 * for each child, finds a converter by walking up the child's class hierarchy. It asks that
 * converter for a new DisplayNode, fills the node from the child and appends it. Each child node
 * runs its own applyDataFromView, so a nested group recurses the same way, and one call on a root
 * captures the whole subtree. The two window-type checks read the layout params of the view held
 * by the base model.
 */
package com.tordaza.external.displaycrawler.internal.model.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.tordaza.external.displaycrawler.internal.converters.ViewConverter;
import com.tordaza.external.displaycrawler.internal.converters.ConverterRegistry;
import com.tordaza.external.displaycrawler.internal.model.DisplayNode;

import java.util.ArrayList;
import java.util.List;

public class ViewGroupModel extends ViewModel {
    public interface Metadata {
        String COUNT_CHILDREN = "count_children";
        String CHILDREN = "children";
    }

    @SerializedName(Metadata.COUNT_CHILDREN) @Expose
    int mCountChildren;

    @SerializedName(Metadata.CHILDREN) @Expose
    List<DisplayNode> mChildren;

    public int getCountChildren() {
        return mCountChildren;
    }

    /**
     * Null until applyDataFromView runs; after that it is a list, which stays empty for views that
     * are not groups.
     */
    public List<DisplayNode> getChildren() { return mChildren; }

    /**
     * True only when the view's layout params are WindowManager.LayoutParams of type
     * TYPE_BASE_APPLICATION, which holds for an activity window's root view; nested views carry
     * other params and give false.
     */
    public boolean isActivityDisplay() {
        View view = getView();
        if (view == null) {
            return false;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (!(layoutParams instanceof WindowManager.LayoutParams)) {
            return false;
        }
        WindowManager.LayoutParams windowLayoutParams = (WindowManager.LayoutParams) layoutParams;
        return windowLayoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    /**
     * Same test as isActivityDisplay, but for TYPE_APPLICATION, the window type used by dialogs.
     */
    public boolean isDialogDisplay() {
        View view = getView();
        if (view == null) {
            return false;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (!(layoutParams instanceof WindowManager.LayoutParams)) {
            return false;
        }
        WindowManager.LayoutParams windowLayoutParams = (WindowManager.LayoutParams) layoutParams;
        return windowLayoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION;
    }

    @Override
    public boolean hasChildren() {
        // Uses the count stored by applyDataFromView rather than mChildren, so it gives false
        // before that call.
        return getCountChildren() != 0;
    }

    @Override
    public void applyDataFromView(ConverterRegistry converterRegistry, View view) {
        super.applyDataFromView(converterRegistry, view);
        // A new list on each call, so applying a view again replaces the earlier children instead
        // of adding to them.
        mChildren = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            mCountChildren = viewGroup.getChildCount();
            // The bound is the count captured above, so children added while the loop runs are not
            // visited.
            for (int i = 0; i < getCountChildren(); i ++) {
                View v = viewGroup.getChildAt(i);
                Class<?> viewClass = v.getClass();
                // Go up class hierarchy until a ViewConverter is found for the view in the hierarchy.
                while (true) {
                    // The lookup matches exact classes only; for example, an unregistered subclass
                    // of LinearLayout tries LinearLayout next, then ViewGroup, then View.
                    ViewConverter<?, ?> converter = converterRegistry.converters.get(viewClass);
                    if (converter != null) {
                        DisplayNode displayNode = converter.getModel();
                        displayNode.applyDataFromView(converterRegistry, v);
                        mChildren.add(displayNode);
                        break;
                    } else if ((viewClass = viewClass.getSuperclass()) == null) {
                        // Reached only when neither the child's class nor any of its superclasses,
                        // up to Object, has a converter.
                        throw new IllegalArgumentException("Shouldn't happen");
                    }
                }
            }
        }
    }
}
