/*
 * Two view helpers: one tells whether a window is active with its decor view attached and shown,
 * the other picks a short text label for a view.
 */
package com.tordaza.utilities;

import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class ViewUtils {

    public static boolean isWindowVisible(Window window) {
        boolean visible = false;
        if (window.isActive() && window.getDecorView().isAttachedToWindow() && window.getDecorView().isShown()) {
            visible = true;
        }
        return visible;
    }

    public static String getViewText(View view) {
        String text = "";
        // ImageView yields its content description; a view that is not an ImageView, EditText or
        // TextView yields the empty string.
        if (view instanceof ImageView) {
            if (view.getContentDescription() != null) {
                text = view.getContentDescription().toString();
            }
        } else if (view instanceof EditText){
            CharSequence hint = ((EditText) view).getHint();
            String resourceName = null;
            try {
                int viewId = view.getId();
                // Only ids from the app's own resource package are resolved
                if (viewId >= 0x7F000000 && viewId <= Integer.MAX_VALUE) {
                    resourceName = view.getResources().getResourceName(view.getId());
                    resourceName = resourceName.substring(resourceName.indexOf(":id/") + 4);
                }
            } catch (Exception ignored) {}
            if (hint != null) {
                text = hint.toString();
            } else if (resourceName != null) {
                text = resourceName;
            } else {
                text = "Edit Box";
            }
        }
        else if (view instanceof TextView) {
            CharSequence viewText = ((TextView) view).getText();
            if (viewText != null) {
                text = viewText.toString();
            }
        }

        return text;
    }
}
