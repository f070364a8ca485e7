/*
 * Wraps one shown view group as a CaptureTarget, keeping the group's root view and turning the
 * given mask rectangles into overlay items. Overlays are stored with type 1 but handed out as new
 * items with type 3. Alpha comes from the model's dim amount, and only dialog windows get a name,
 * built from the resource ids of their first touchable views. findCaptureModel crawls the group
 * and returns its first CaptureModel node.
 */
package com.tordaza.services.specification;

import android.graphics.Rect;
import android.view.View;

import com.tordaza.external.displaycrawler.DisplayCrawler;
import com.tordaza.external.displaycrawler.internal.model.DisplayNode;
import com.tordaza.external.displaycrawler.internal.model.capture.CaptureModel;
import com.tordaza.external.displaycrawler.internal.model.view.ViewGroupModel;
import com.tordaza.services.screenshot.CaptureTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class WindowSpecification
  implements CaptureTarget {
  public final View rootView;
  public final ViewGroupModel model;
  public final ArrayList<OverlayItem> wrappedRects;
  
  public WindowSpecification(ViewGroupModel model, ArrayList<Rect> maskRects) {
    this.model = model;
    this.rootView = model
      .getView()
      .getRootView();
    ArrayList<OverlayItem> overlays = new ArrayList<>();
    // Every mask rect becomes one overlay of type 1, in the order of the input list.
    Iterator<Rect> rectIterator = maskRects.iterator();
    while (rectIterator.hasNext())
      overlays.add(new OverlayItem(rectIterator.next(), 1));
    this.wrappedRects = overlays;
  }
  
  @Override
  public final View getView() {
    return this.rootView;
  }
  
  @Override
  public final List getOverlays() {
    // Each call builds new OverlayItem objects of type 3 from the stored items' rects, so callers
    // never receive the stored list itself.
    ArrayList arrayList = new ArrayList();
    Iterator<OverlayItem> iterator = Collections.unmodifiableList(this.wrappedRects).iterator();
    while (iterator.hasNext()) {
      OverlayItem localOverlaysItem = iterator.next();
      arrayList.add(new OverlayItem(localOverlaysItem.rect, 3));
    }
    return Collections.unmodifiableList(arrayList);
  }
  
  @Override
  public final float getAlpha() {
    // Dimmed windows report the model's dim amount; all others report the sentinel -1.
    if (this.model.isDimWindow())
      return this.model.getDimAmount();
    return -1.0F;
  }
  
  @Override
  public final String getName() {
    if (!this.model.isDialogDisplay())
      return "";
    String name = "";
    if (this.rootView != null) {
      ArrayList<View> touchables = this.rootView.getTouchables();
      int i = 0;
      // At most three touchables contribute; for example, ids ok, cancel and title give
      // "ok-cancel-title-".
      while (i < touchables.size()) {
        if (i == 3)
          break;
        StringBuilder localStringBuilder = new StringBuilder();
        View touchable = touchables.get(i);
        String idName = null;
        if (touchable != null) {
          try {
            // only ids of the app's own resources (0x7f......) are resolved
            if (touchable.getId() >= 2130706432 && touchable.getId() <= Integer.MAX_VALUE) {
              idName = touchable.getResources().getResourceName(touchable.getId());
              try {
                idName = idName.substring(idName.indexOf(":id/") + 4);
              } catch (Exception e) {
                // keep the full resource name
              }
            }
          } catch (Exception e) {
            idName = null;
          }
        }
        // A touchable without a resolvable id adds "null-", because appending a null String writes
        // the text null.
        name = name.concat(localStringBuilder.append(idName).append("-").toString());
        ++i;
      }
      // Longer names are cut to 90 characters plus "...", giving at most 93 characters before
      // trimming.
      if (name.length() > 90)
        name = name.substring(0, 90) + "...";
      name = name.trim();
    }
    return name;
  }
  
  
  public final CaptureModel findCaptureModel() {
    // Returns the first CaptureModel in the crawl order, or null when the crawl yields none.
    Iterator<DisplayNode> iterator = DisplayCrawler
      .crawl(this.model)
      .iterator();
    while (iterator.hasNext()) {
      DisplayNode node = iterator.next();
      if (node instanceof CaptureModel)
        return (CaptureModel)node;
    }
    return null;
  }
}
