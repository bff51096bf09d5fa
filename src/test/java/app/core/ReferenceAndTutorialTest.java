/*
 * Drives the main activity's Reference menu and Tutorial screens under Robolectric through clicks,
 * back presses, touch drags sent through the window, and the exit dialog. Every action is followed
 * by idling the main looper, so that posted work and animations finish before the asserts. Helpers
 * read the fragment in the container, the tags of a panel's children, slide captions by resource
 * name and the drawable a slide shows. The tests use these to check titles, panel visibility, item
 * toggles, slide order and the confirm-to-exit flow, including on an extra-large landscape screen.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.sylatix.hyakume20.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReferenceAndTutorialTest {

    private MainActivity main;

    @Before
    public void setUp() {
        // Each test gets a fresh activity, created, started and resumed by setup().
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private <T extends View> T v(int id) {
        return main.findViewById(id);
    }

    private void click(int id) {
        v(id).performClick();
        // Runs the main-thread tasks due within the next two seconds of looper time, so delayed
        // posts and animations settle before the asserts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void back() {
        main.onBackPressed();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private String tags(ViewGroup group) {
        StringBuilder s = new StringBuilder();
        // Builds a comma-separated string of the children's tags, with a null tag printed as
        // "null", so that a toggle in any child of a panel changes the result.
        for (int i = 0; i < group.getChildCount(); i++) s.append(group.getChildAt(i).getTag()).append(',');
        return s.toString();
    }

    private String caption(int i) {
        // Captions are found by the names slideCaption0, slideCaption1 and so on, matching the
        // slide index.
        return main.getString(main.getResources().getIdentifier("slideCaption" + i, "string", main.getPackageName()));
    }

    /** The drawable resource the slide shows. */
    private int image() {
        return shadowOf(((ImageView) v(R.id.slideImage)).getDrawable()).getCreatedFromResId();
    }

    /** A finger drag by dx across the middle of the slide in 100 ms, sent through the window. */
    private void swipe(float dx) {
        View slide = v(R.id.slideImage);
        int[] at = new int[2];
        slide.getLocationInWindow(at);
        // x centres the drag on the slide: on a 1000 px wide slide with dx 200, the drag runs from
        // 400 to 600 within the slide. Four moves 25 ms apart cover dx in 100 ms, which is 2000
        // px/s for dx 200.
        float x = at[0] + (slide.getWidth() - dx) / 2, y = at[1] + slide.getHeight() / 2f;
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) main.dispatchTouchEvent(MotionEvent.obtain(0, 25 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private void answerExit(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void referenceMenuOpensCategoryTogglesItemAndGoesBack() {
        click(R.id.referenceButton);
        NavMenuFragment menu = (NavMenuFragment) current();
        // The menu starts with the title Reference. Opening a category replaces the title with
        // that category's label text and hides the other labels.
        assertEquals("Reference", menu.getTitle());
        TextView cameras = v(R.id.cameraPanelLabel);
        click(R.id.cameraPanelLabel);
        assertEquals(cameras.getText().toString(), menu.getTitle());
        assertEquals(View.VISIBLE, v(R.id.cameraPanel).getVisibility());
        assertEquals(View.GONE, v(R.id.helpLabel).getVisibility());

        TextView item = v(R.id.viewCameraItem);
        View text = v(R.id.viewCameraLayout);
        click(R.id.viewCameraItem);
        // Each click flips the item's text between expanded and collapsed, which shows in its tag,
        // its visibility and the item's text colour.
        assertEquals("expanded", text.getTag());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(main.getColor(R.color.menuItemExpanded), item.getCurrentTextColor());
        click(R.id.viewCameraItem);
        assertEquals("collapsed", text.getTag());
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(main.getColor(R.color.menuItemCollapsed), item.getCurrentTextColor());

        // The first back closes the open category and restores the labels; the second removes the
        // menu fragment.
        back();
        assertEquals("Reference", menu.getTitle());
        assertEquals(View.GONE, v(R.id.cameraPanel).getVisibility());
        assertEquals(View.VISIBLE, cameras.getVisibility());
        assertEquals(View.VISIBLE, v(R.id.helpLabel).getVisibility());
        back();
        assertNull(current());
    }

    /** Every category opens a panel whose bound items each toggle their text; the toolbar arrow
     *  returns to the menu, and the back label closes it. */
    @Test
    public void everyCategoryAndItemWorksAndToolbarReturns() {
        click(R.id.referenceButton);
        NavMenuFragment menu = (NavMenuFragment) current();
        View nav = null;
        ViewGroup toolbar = v(R.id.navMenuToolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Keeps the last ImageButton in the toolbar, which is taken to be the navigation
            // arrow.
            if (toolbar.getChildAt(i) instanceof ImageButton) nav = toolbar.getChildAt(i);
        }
        int[] labels = {R.id.cameraPanelLabel, R.id.helpLabel, R.id.infoPanelLabel, R.id.networkLabel,
                R.id.miscPanelLabel, R.id.logLabel, R.id.backupLabel};
        for (int label : labels) {
            click(label);
            ViewGroup panel = null;
            for (int id : new int[]{R.id.cameraPanel, R.id.listPanel, R.id.settingsPanel, R.id.toolsPanel,
                    R.id.mediaPanel, R.id.relayPanel, R.id.clientPanel}) {
                // Exactly one of the seven panels must be visible for each category; a second
                // visible one fails with "two panels open".
                if (v(id).getVisibility() == View.VISIBLE) {
                    assertNull("two panels open", panel);
                    panel = v(id);
                }
            }
            assertTrue(panel.getChildCount() > 0);
            for (int i = 0; i < panel.getChildCount(); i++) {
                View child = panel.getChildAt(i);
                // Only children with click listeners are checked. Each click must change some tag
                // in the panel, and the failure message names the child's resource id.
                if (!child.hasOnClickListeners()) continue;
                String before = tags(panel);
                child.performClick();
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                assertNotEquals(main.getResources().getResourceEntryName(child.getId()), before, tags(panel));
            }
            // Here the toolbar arrow, not back, closes the panel.
            nav.performClick();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals("Reference", menu.getTitle());
            assertEquals(View.GONE, panel.getVisibility());
            assertEquals(View.VISIBLE, v(label).getVisibility());
        }
        click(R.id.backLabel);
        // The test expects getActive() to still be true after the back label has removed the
        // fragment from the container.
        assertTrue(menu.getActive());
        assertNull(current());
    }

    @Test
    public void tutorialStepsThroughElevenSlidesAndConfirmsExit() {
        click(R.id.tutorialButton);
        TutorialFragment tutorial = (TutorialFragment) current();
        TextView text = v(R.id.slideText);
        assertEquals(caption(0), text.getText().toString());
        assertEquals(View.GONE, v(R.id.prevButton).getVisibility());
        Set<Integer> images = new HashSet<>();
        // Collects each slide's drawable resource. Set.add returns false on a repeat, which makes
        // the check below fail.
        images.add(image());
        for (int i = 1; i < 11; i++) {
            click(R.id.nextButton);
            assertEquals(caption(i), text.getText().toString());
            assertTrue("slide " + i + " repeats a picture", images.add(image()));
            // On slide i, its own cover must be fully transparent and the previous slide's cover
            // opaque.
            assertEquals(0f, v(main.getResources().getIdentifier("slideCover" + i, "id", main.getPackageName())).getAlpha(), 0.01);
            assertEquals(1f, v(main.getResources().getIdentifier("slideCover" + (i - 1), "id", main.getPackageName())).getAlpha(), 0.01);
        }
        // After ten clicks the last slide, index 10, is shown: next is hidden and previous is
        // shown.
        assertEquals(View.GONE, v(R.id.nextButton).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.prevButton).getVisibility());
        click(R.id.prevButton);
        assertEquals(caption(9), text.getText().toString());
        assertEquals(View.VISIBLE, v(R.id.nextButton).getVisibility());

        click(R.id.closeButton);
        // Close hides the caption and the navigation bar, leaving only the picture.
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.GONE, v(R.id.navLayout).getVisibility());
        // A rightward drag goes back one slide, from 9 to 8, and shows the caption and buttons
        // again; a leftward drag goes forward.
        swipe(200);
        assertEquals(caption(8), text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.VISIBLE, v(R.id.navLayout).getVisibility());
        swipe(-200);
        assertEquals(caption(9), text.getText().toString());

        back();
        // Back asks for confirmation; the positive button exits and removes the fragment.
        answerExit(DialogInterface.BUTTON_POSITIVE);
        assertTrue(tutorial.isExitConfirmed());
        assertNull(current());
    }

    /** Next stops at the last slide, previous at the first; cancelling the exit keeps the tutorial. */
    @Test
    public void tutorialStopsAtBothEndsAndCancelledExitStays() {
        click(R.id.tutorialButton);
        TutorialFragment tutorial = (TutorialFragment) current();
        TextView text = v(R.id.slideText);
        // Previous on slide 0, then twelve clicks of next on eleven slides, check that both ends
        // hold.
        click(R.id.prevButton);
        assertEquals(caption(0), text.getText().toString());
        for (int i = 0; i < 12; i++) click(R.id.nextButton);
        assertEquals(caption(10), text.getText().toString());

        back();
        // Cancelling keeps the same fragment instance, and a second back must open the dialog
        // again.
        answerExit(DialogInterface.BUTTON_NEGATIVE);
        assertSame(tutorial, current());
        assertTrue(!tutorial.isExitConfirmed());
        back();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Tablet in landscape: the large-screen sizes, the landscape slides and the large exit dialog. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletLandscapeMenuAndTutorial() {
        // density turns dp into px: 72 dp at a density of 2 gives 144 px after rounding.
        float density = main.getResources().getDisplayMetrics().density;
        click(R.id.referenceButton);
        assertEquals(Math.round(72 * density), v(R.id.navMenuToolbar).getLayoutParams().height);
        back();
        assertNull(current());
        click(R.id.tutorialButton);
        // The expected size is 22 sp, turned into px through scaledDensity, allowing half a pixel
        // either way.
        assertEquals(22 * main.getResources().getDisplayMetrics().scaledDensity, ((TextView) v(R.id.slideText)).getTextSize(), 0.5);
        back();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The large exit dialog must show the exit message in the view found through
        // ViewIds.inflatedMessage.
        assertEquals(main.getString(R.string.exitMessage), ((TextView) dialog.findViewById(ViewIds.inflatedMessage)).getText().toString());
        answerExit(DialogInterface.BUTTON_POSITIVE);
        assertNull(current());
    }
}
