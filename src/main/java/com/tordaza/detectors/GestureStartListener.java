package com.tordaza.detectors;

/**
 * Told when a swipe starts (on every scroll of it) and when the finger that swiped is lifted.
 * The detector's pressEvent, scrollEvent and flingEvent describe the swipe during the call.
 */
public interface GestureStartListener {
    void onSwipeStart(GestureTouchDetector detector);

    void onSwipeEnd(GestureTouchDetector detector);
}
