/*
 * Turns touches on a view into left and right swipe callbacks. onTouch hands every event to a
 * GestureDetector, whose listener sorts out horizontal flings and calls onSwipeRight or
 * onSwipeLeft. Both of those are empty here, so a subclass overrides them to act.
 */
package com.zenrelia.atronhms.Class;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;

    public SwipeTouchListener(Context context) {
        detector = new GestureDetector(context, new SwipeGestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 70;
        private static final int SWIPE_VELOCITY_THRESHOLD = 70;

        @Override
        public boolean onDown(MotionEvent event) {
            // onTouch returns this result for the down event, and true keeps the rest of the
            // gesture coming to this listener so a fling can be reported.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;

            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Only a mostly horizontal fling past both thresholds counts as a swipe
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // A fling 100 px right and 30 px down at 500 px/s calls onSwipeRight. One moving
                // only 60 px across fails the 70 px distance and returns false.
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    result = true;
                }
            }

            return result;
        }
    }
}
