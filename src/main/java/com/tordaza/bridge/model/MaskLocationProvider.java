/*
 * Lets an implementer supply a snapshot mask; by default it is empty and not skipped.
 */
package com.tordaza.bridge.model;

public interface MaskLocationProvider {
    default SnapshotMask provideSnapshotMask(){
      return new SnapshotMask();
    };
}
