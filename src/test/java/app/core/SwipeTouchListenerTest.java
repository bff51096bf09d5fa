package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeTouchListenerTest {

    private final StringBuilder swipes = new StringBuilder();
    private boolean handled;

    /** distance 100 px, downward drift of a sideways swipe under 100 px. */
    private SwipeTouchListener listener(int velocity, boolean disabled) {
        return new SwipeTouchListener(RuntimeEnvironment.getApplication(), 100, velocity, 100, disabled) {
            @Override public void onSwipeDown() { swipes.append("D"); }
            @Override public void onSwipeLeft() { swipes.append("L"); }
            @Override public void onSwipeRight() { swipes.append("R"); }
            @Override public void onSwipeUp() { swipes.append("U"); }
        };
    }

    /** A finger drag from (400, 400) by (dx, dy) in ms milliseconds, in four moves. */
    private void drag(SwipeTouchListener l, float dx, float dy, long ms) {
        View view = new View(RuntimeEnvironment.getApplication());
        l.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 400, 0));
        for (int i = 1; i <= 4; i++) {
            l.onTouch(view, MotionEvent.obtain(0, ms * i / 4, MotionEvent.ACTION_MOVE, 400 + dx * i / 4, 400 + dy * i / 4, 0));
        }
        handled = l.onTouch(view, MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 400 + dx, 400 + dy, 0));
    }

    @Test
    public void reportsFourSwipesAndIgnoresShortOne() {
        SwipeTouchListener l = listener(100, false);
        drag(l, 300, 0, 100);
        drag(l, -300, 0, 100);
        drag(l, 0, 300, 100);
        drag(l, 0, -300, 100);
        drag(l, 40, 0, 100);
        assertEquals("RLDU", swipes.toString());
    }

    @Test
    public void sidewaysRulesSlowSwipesAndSwitchedOff() {
        SwipeTouchListener l = listener(100, false);
        drag(l, 300, 0, 100);
        assertTrue(handled);
        // a vertical swipe is reported but not marked handled
        drag(l, 0, 300, 100);
        assertFalse(handled);
        // sideways with 150 px downward drift is dropped; upward drift of the same size is not
        drag(l, 300, 150, 100);
        assertFalse(handled);
        drag(l, 300, -150, 100);
        assertTrue(handled);
        // slower than the listener's 5000 px/s, and detection switched off
        drag(listener(5000, false), 300, 0, 100);
        assertEquals("RDR", swipes.toString());
        drag(listener(100, true), 300, 0, 100);
        assertEquals("RDR", swipes.toString());
    }
}
