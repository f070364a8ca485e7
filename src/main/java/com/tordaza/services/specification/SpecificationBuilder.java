/*
 * Builds a FrameSpec from the shown view groups of a ViewListModel. It first takes the bounds of
 * the shown group whose root view is the activity's decor root. It then builds a
 * WindowSpecification with mask rectangles for each activity or dialog group, using the
 * coordinator's primary or secondary tracker. The last matching group of each kind wins, and a
 * missing dialog becomes an EmptyCaptureTarget. The active flag combines the recording state with
 * web view movement on both trackers.
 */
package com.tordaza.services.specification;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;

import com.tordaza.external.displaycrawler.internal.model.view.ViewGroupModel;
import com.tordaza.external.displaycrawler.model.ViewListModel;
import com.tordaza.services.privacy.MaskTracker;
import com.tordaza.services.privacy.PrivacyMaskCoordinator;
import com.tordaza.services.screenshot.CaptureTarget;
import com.tordaza.utilities.ViewUtils;

import java.util.ArrayList;

/**
 * Turns the current set of shown view groups into a FrameSpec, using the mask trackers of the
 * given coordinator.
 */
public final class SpecificationBuilder {
    public final PrivacyMaskCoordinator maskCoordinator;

    public SpecificationBuilder(PrivacyMaskCoordinator maskCoordinator) {
        this.maskCoordinator = maskCoordinator;
    }

    public final FrameSpec buildSpecification(Activity activity, int rotation, boolean shouldFlush, ViewListModel viewListModel) {
        Rect activityRect;
        Window window = activity.getWindow();
        // When the window is not visible, the group search is skipped and the activity rect stays
        // an empty Rect.
        if (ViewUtils.isWindowVisible(window)) {
            View decorView = window.getDecorView().getRootView();
            ArrayList<ViewGroupModel> shownGroups = new ArrayList<>();
            for (ViewGroupModel model : viewListModel.getViewGroups()) {
                if (model.isShown()) {
                    shownGroups.add(model);
                }
            }
            activityRect = null;
            for (ViewGroupModel viewGroupModel : shownGroups) {
                // Root views are compared by identity, and the first shown group sharing the decor
                // root supplies the rect.
                if (decorView == viewGroupModel.getView().getRootView()) {
                    activityRect = viewGroupModel.getOriginalRect();
                    break;
                }
            }
            // With no matching group the rect is also empty, so FrameSpec never receives a null
            // rect.
            if (activityRect == null) {
                activityRect = new Rect();
            }
        } else {
            activityRect = new Rect();
        }
        WindowSpecification activityWindowSpec = null;
        CaptureTarget dialogOrEmpty = null;
        // Shown groups are filtered again without the visibility check, so masks are collected
        // even when the activity window is not visible.
        ArrayList<ViewGroupModel> shownGroups = new ArrayList<>();
        for (ViewGroupModel model : viewListModel.getViewGroups()) {
            if (model.isShown()) {
                shownGroups.add(model);
            }
        }
        for (ViewGroupModel viewGroupModel : shownGroups) {
            MaskTracker tracker = null;
            if (viewGroupModel.isActivityDisplay()) {
                tracker = maskCoordinator.primaryTracker;
            } else if (viewGroupModel.isDialogDisplay()) {
                tracker = maskCoordinator.secondaryTracker;
            }
            if (tracker != null) {
                ArrayList<Rect> maskRects;
                // Locking the tracker makes the three reads one consistent snapshot; the list
                // returned by getVisibleMaskRects is extended in place.
                synchronized (tracker) {
                    maskRects = tracker.getVisibleMaskRects();
                    maskRects.addAll(tracker.getCapturedMaskLocations());
                    maskRects.addAll(tracker.getWebViewMaskLocations());
                }
                WindowSpecification windowSpecification = new WindowSpecification(viewGroupModel, maskRects);
                // A group flagged as both activity and dialog uses the primary tracker but fills
                // both slots.
                if (viewGroupModel.isActivityDisplay()) {
                    activityWindowSpec = windowSpecification;
                }
                if (viewGroupModel.isDialogDisplay()) {
                    dialogOrEmpty = windowSpecification;
                }
            }
        }
        if (dialogOrEmpty == null) {
            dialogOrEmpty = new EmptyCaptureTarget();
        }
        // The dialog slot is never null at this point, while the activity slot stays null when no
        // shown group is an activity display.
        CaptureSpec captureSpec = new CaptureSpec(maskCoordinator.captureTask.isRecordingActive() || maskCoordinator.primaryTracker.isWebViewMoving() || maskCoordinator.secondaryTracker.isWebViewMoving(), activityWindowSpec, dialogOrEmpty);
        return new FrameSpec(rotation, shouldFlush, activityRect, captureSpec);
    }
}
