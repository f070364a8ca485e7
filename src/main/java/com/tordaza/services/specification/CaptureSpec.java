/*
 * Immutable holder that pairs an active flag with the activity window specification and the dialog
 * capture target; SpecificationBuilder fills it and wraps it in a FrameSpec.
 */
package com.tordaza.services.specification;

import com.tordaza.services.screenshot.CaptureTarget;

public final class CaptureSpec {
    public final boolean active;
    public final WindowSpecification activityWindow;
    public final CaptureTarget dialogWindow;

    public CaptureSpec(boolean active, WindowSpecification activityWindow, CaptureTarget dialogWindow) {
        this.active = active;
        this.activityWindow = activityWindow;
        this.dialogWindow = dialogWindow;
    }
}
