/*
 * Watches a view's touches and flags the gesture as a swipe once it travels far enough sideways.
 * The flag is reset on every new press.
 */
package com.pritevia.clashwarmanager;

import android.view.MotionEvent;
import android.view.View;

/**
 * Remembers whether the last touch was a horizontal swipe. It consumes no event, so the list's item
 * click still follows and can ask swipeDetected().
 */
public class SwipeDetector implements View.OnTouchListener {

    private static final int MIN_DISTANCE = 100;

    private float downX;
    private float downY;
    private boolean swipe = false;

    public boolean swipeDetected() {
        return swipe;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swipe = false;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                // Both moves and the release are checked, and once set the flag holds until the
                // next press. For example, a press at x 5 that moves to x 200 on the same y gives
                // deltaX 195, which is above 100 and above deltaY 0, so the gesture is a swipe.
                if (Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaX) > Math.abs(deltaY)) {
                    swipe = true;
                }
                break;
        }
        return false;
    }
}
