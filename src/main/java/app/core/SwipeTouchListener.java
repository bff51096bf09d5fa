/*
 * Turns touch events on a view into four swipe callbacks that subclasses implement. onTouch passes
 * each event to a GestureDetector. Its listener records the down position and, on a fling, picks a
 * direction from the distance and speed limits given to the constructor. A swipe is horizontal
 * when the sideways travel is larger; otherwise a long, fast vertical move is a swipe up or down.
 */
package app.core;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

 public abstract class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;

    /**
     * distance and velocity are minimum travel and speed; grabRegion caps downward drift of a
     * horizontal swipe; disabled true turns off all detection.
     */
    protected SwipeTouchListener(Context ctx, int distance, int velocity, int grabRegion, boolean disabled) {

        detector = new GestureDetector(ctx, new SwipeGestureListener(distance, velocity, grabRegion, disabled));
    }

    @Override public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public abstract void onSwipeDown();

    public abstract void onSwipeLeft();

    public abstract void onSwipeRight();

    public abstract void onSwipeUp();

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final boolean disabled;
        /**
         * Set in onDown and used instead of the down event's x when measuring horizontal distance.
         */
        private float mStartX;
        private final int mSwipeThreshold;
        private final int mSwipeVelocityThreshold;
        private final int mVerticalDetectionArea;

        private SwipeGestureListener(int distance, int velocity, int grabRegion, boolean disabled) {

            mSwipeThreshold = distance;
            mSwipeVelocityThreshold = velocity;
            mVerticalDetectionArea = grabRegion;
            this.disabled = disabled;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            mStartX = event.getX();
            return false;
        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent endEvent, float velocityX, float velocityY) {

            if(disabled) return false;

            boolean result = false;

            try{
                float diffY = endEvent.getY() - downEvent.getY();
                float diffX = endEvent.getX() - mStartX;

                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > mSwipeThreshold && Math.abs(velocityX) > mSwipeVelocityThreshold) {

                    // diffY is signed, so upward drift always passes. Only downward drift past
                    // grabRegion, or a vertical speed of 2000 or more, cancels the swipe, and such
                    // a fling then fires nothing because the vertical branch is an else. Example:
                    // with threshold 100, velocity 100 and grabRegion 50, a fling from (100,500)
                    // to (400,530) at 900 and 300 px/s gives diffX 300 and diffY 30, and calls
                    // onSwipeRight.
                    if (diffY < mVerticalDetectionArea && Math.abs(velocityY) < 2000.0f) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        // Only horizontal swipes report the fling as handled; vertical ones fire
                        // their callback but return false.
                        result = true;
                    }
                }
                else if (Math.abs(diffY) > mSwipeThreshold && Math.abs(velocityY) > mSwipeVelocityThreshold) {
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                }
            }
            catch(Exception e){
            }
            // An exception from a callback is swallowed, and the result reached so far is
            // returned.
            return result;
        }
    }//end inner class
}//end class
