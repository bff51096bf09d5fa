/*
 * Runs an eleven-slide walkthrough in which each slide pairs a caption with a drawable, and a
 * cover view for each slide fades out while that slide is shown. onCreateView inflates a landscape
 * or portrait layout. onViewCreated looks up the controls, builds the slide list and wires the
 * arrows, swipes and close button. Every navigation goes through showSlide, which keeps index and
 * shownIndex in step with the covers and arrows. confirmExit opens a non-cancelable dialog whose
 * positive button marks the exit confirmed, reports a tag to the tracker and calls the activity's
 * onBackPressed.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.sylatix.hyakume20.CameraManager;

import app.ids.StyleIds;

import java.util.ArrayList;

public class TutorialFragment extends Fragment {
    /**
     * Slide currently selected. It stays within 0..slides.size()-1 because only goNext and
     * goPrevious change it and both check the bounds. It outlives view recreation, so
     * onViewCreated reopens the same slide.
     */
    private int index;
    /**
     * Index of the cover last faded to transparent. showSlide fades that cover back in before
     * recording the new index, so after each call only the current slide's cover has been faded
     * out.
     */
    private int shownIndex;
    /**
     * Set only when the positive dialog button is pressed; nothing in this class clears it again.
     */
    private boolean exitConfirmed;
    private ImageView slideImage;
    private ImageView nextButton;
    private ImageView prevButton;
    private TextView slideText;
    private ImageView closeButton;
    private LinearLayout navLayout;
    private LinearLayout textLayout;
    /**
     * MenuItem entries (title, iconId) in slide order. Its size must equal the length of the
     * cover-id array, since goNext bounds navigation by the list and showSlide places the arrows
     * by the array.
     */
    private final ArrayList slides;
    private CameraManager helper;
    /**
     * Receives tag strings: "exit" on confirmation, and a fixed string each time onViewCreated has
     * shown the current slide. It is dereferenced without a null check.
     */
    private StringCallback tracker;
    private boolean hasCustomFonts;
    /**
     * Empty until setFonts runs, then exactly two typefaces: element 0 styles dialog text and
     * element 1 the slide caption. It is read only when hasCustomFonts is true.
     */
    private final ArrayList fontList;

    /**
     * The framework recreates fragments through this public no-argument constructor, so a
     * recreated instance needs setTracker and setFonts called again.
     */
    public TutorialFragment() {
        index = 0;
        shownIndex = 0;
        slides = new ArrayList();
        exitConfirmed = false;
        fontList = new ArrayList();
        hasCustomFonts = false;
    }

    /**
     * Advances only while below the last slide: with 11 slides, index 10 stops here, matching
     * showSlide hiding the next arrow on that slide. Swipes reach this method even while the arrow
     * is hidden.
     */
    private void goNext(int[] slideIds, View view) {
        if (index < slides.size() - 1) {
            showSlide(++index, slideIds);
        }
    }

    /**
     * Steps back only from index 1 or higher, so index never drops below 0.
     */
    private void goPrevious(int[] slideIds, View view) {
        if (index > 0) {
            index = index - 1;
            showSlide(index, slideIds);
        }
    }

    /**
     * Hides the caption and controls. showSlide fades them all back in on the next navigation (a
     * swipe on the slide, as the arrows are hidden) if it finds slideText GONE.
     */
    private void hideControls(View view) {
        helper.fadeOut(slideText);
        helper.fadeOut(closeButton);
        helper.fadeOut(navLayout);
        helper.fadeOut(textLayout);
    }

    /**
     * Makes the chosen slide's cover transparent and restores the previous one, then updates the
     * caption, image and arrows. Example: moving from slide 2 to slide 3 fades cover 3 to alpha 0
     * and cover 2 back to 1, each over 200 ms. On the first call both indexes are 0, so only cover
     * 0 fades.
     */
    private void showSlide(int slideIndex, int[] animatedIds) {
        requireActivity().findViewById(animatedIds[slideIndex]).animate().alpha(0.0F).setDuration(200).start();
        if (shownIndex != slideIndex) {
            requireActivity().findViewById(animatedIds[shownIndex])
                    .animate().alpha(1.0F).setDuration(200).start();
        }
        shownIndex = slideIndex;
        // Caption and drawable come from the slides entry at the same index as the cover, which is
        // why the list and the cover array must stay in the same order.
        slideText.setText(((MenuItem) (slides.get(slideIndex))).title);
        if (hasCustomFonts) {
            // Element 1 is the caption font supplied by setFonts.
            slideText.setTypeface((Typeface) fontList.get(1));
        }
        slideImage.setImageDrawable(helper.getDrawable(((MenuItem) (slides.get(slideIndex))).iconId));
        // The next arrow fades out at the last cover index (10) and the previous arrow at 0.
        // Otherwise each arrow is faded in only when it is currently GONE and is left alone in any
        // other state.
        if (slideIndex == animatedIds.length - 1) {
            helper.fadeOut(nextButton);
        } else if (nextButton.getVisibility() == View.GONE) {
            helper.fadeIn(nextButton);
        }
        if (slideIndex == 0) {
            helper.fadeOut(prevButton);
        } else if (prevButton.getVisibility() == View.GONE) {
            helper.fadeIn(prevButton);
        }
        if (slideText.getVisibility() == View.GONE) {
            helper.fadeIn(slideText);
            helper.fadeIn(closeButton);
            helper.fadeIn(navLayout);
            helper.fadeIn(textLayout);
        }
    }

    /**
     * Ignores every button except the positive one. The flag is set before onBackPressed runs, so
     * isExitConfirmed already returns true while the back press is handled.
     */
    private void onExitConfirmed(String tag, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            exitConfirmed = true;
            tracker.deliver(tag);
            requireActivity().onBackPressed();
        }
    }

    /**
     * Builds and shows the exit dialog with an inflated, message-only body. Styling happens in two
     * phases: the body and helper.styleDialog before show(), then the title, message and buttons
     * afterwards, since those are looked up on the shown dialog.
     */
    private void showConfirmDialog(String title, String message, String tag) {
        // One listener serves both buttons; onExitConfirmed tells them apart by the which
        // argument.
        final DialogInterface.OnClickListener dialogClick = (dialog, which) -> {
            onExitConfirmed(tag, dialog, which);
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), StyleIds.dialogTheme);
        int layoutId;
        if (helper.isLargeScreen())
            layoutId = LayoutIds.dialogLargeLayout;
        else layoutId = LayoutIds.dialogLayout;
        View view = getLayoutInflater().inflate(layoutId, null);
        builder.setView(view);
        builder.setIcon(ContextCompat.getDrawable(requireContext(), ViewIds.dialogIcon));
        TextView inflatedText = view.findViewById(ViewIds.inflatedMessage);
        TextInputLayout inputLayout = view.findViewById(ViewIds.inputLayout);
        // The input field is hidden so that only the message text remains.
        inputLayout.setVisibility(View.GONE);
        inflatedText.setText(message);
        if (hasCustomFonts) {
            inflatedText.setTypeface((Typeface) fontList.get(0));
        }
        // The one-argument setTextSize takes scaled pixels, so this is 20 sp.
        if (helper.isLargeScreen())
            inflatedText.setTextSize(20);
        // setCancelable(false) keeps back presses and outside taps from closing the dialog, so
        // only the two buttons end it; a button click also dismisses it.
        AlertDialog dialog = builder.setTitle(title).setCancelable(false)
                .setPositiveButton("exit", dialogClick).setNegativeButton("cancel", dialogClick).create();
        helper.styleDialog(dialog);
        dialog.show();

        // Looked up after show(), when the dialog content exists. Either lookup may still return
        // null, hence the checks below.
        TextView titleView = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (titleView != null) {
            titleView.setTextColor(helper.getColor(ColorIds.titleColor));
            // setPadding takes pixels: 4 on the left and 4 on top.
            titleView.setPadding(4, 4, 0, 0);
        }
        if (hasCustomFonts) {
            if (titleView != null) {
                titleView.setTypeface((Typeface) fontList.get(0), Typeface.BOLD);
            }
            if (messageView != null)
                messageView.setTypeface((Typeface) fontList.get(0));
            // Element 0 is the dialog font; the title gets the same font in bold.
            helper.styleDialogButtons(dialog, (Typeface) fontList.get(0));
        }
        if (helper.isLargeScreen()) {
            if (titleView != null) {
                titleView.setTextSize(24);
            }
            // The button size comes from an integer resource, widened to float, and is applied to
            // each button that getButton returns as non-null.
            float buttonSize = helper.getIntRes(DimenIds.buttonTextSize);
            if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(buttonSize);
            }
            if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(buttonSize);
            }
            if (dialog.getButton(DialogInterface.BUTTON_NEUTRAL) != null) {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(buttonSize);
            }
        }
    }

    public boolean isExitConfirmed() {
        return exitConfirmed;
    }

    /**
     * Must be called before onViewCreated, which calls tracker.deliver unconditionally.
     */
    public void setTracker(StringCallback callback) {
        tracker = callback;
    }

    /**
     * Replaces any earlier pair: front becomes element 0 (dialog text) and back becomes element 1
     * (slide caption). A caption already on screen keeps its old font until the next showSlide.
     */
    public void setFonts(Typeface front, Typeface back) {
        hasCustomFonts = true;
        fontList.clear();
        fontList.add(front);
        fontList.add(back);
    }

    /**
     * Needs helper and an attached activity. The "exit" tag reaches the tracker only if the user
     * presses the positive button.
     */
    public void confirmExit() {
        showConfirmDialog("Exit the Overview",
                helper.getStringRes(StringIds.exitMessage), "exit");

    }

    /**
     * Views are found through the activity rather than the fragment's own view, so the ids are
     * resolved against the whole activity hierarchy.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opens the preferences file named by a string resource in private mode and hands it to
        // helper.
        SharedPreferences prefs = requireActivity().getSharedPreferences(helper.getStringRes(StringIds.prefsName), Context.MODE_PRIVATE);
        helper.setPrefs(prefs);
        slideImage = requireActivity().findViewById(ViewIds.slideImage);
        nextButton = requireActivity().findViewById(ViewIds.nextButton);
        prevButton = requireActivity().findViewById(ViewIds.prevButton);
        slideText = requireActivity().findViewById(ViewIds.slideText);
        closeButton = requireActivity().findViewById(ViewIds.closeButton);
        navLayout = requireActivity().findViewById(ViewIds.navLayout);
        textLayout = requireActivity().findViewById(ViewIds.textLayout);
        helper.setActivity(requireActivity());
        // Caption size is 22 sp on large screens.
        if (helper.isLargeScreen())
            slideText.setTextSize(22);
        // One cover view per slide, in slide order
        int[] animatedIds = {ViewIds.slideCover0, ViewIds.slideCover1,
                ViewIds.slideCover2, ViewIds.slideCover3,
                ViewIds.slideCover4, ViewIds.slideCover5,
                ViewIds.slideCover6, ViewIds.slideCover7,
                ViewIds.slideCover8, ViewIds.slideCover9,
                ViewIds.slideCover10};
        // Cleared first because the view can be recreated while this fragment instance lives;
        // without the clear a second set of 11 slides would be appended.
        slides.clear();
        slides.add(new MenuItem(helper.getStringRes(StringIds.slideCaption0),
                ViewIds.slideImage0));
        slides.add(new MenuItem(helper.getStringRes(StringIds.slideCaption1),
                ViewIds.slideImage1));
        slides.add(new MenuItem(helper.getStringRes(StringIds.slideCaption2),
                ViewIds.slideImage2));
        slides.add(new MenuItem(helper.getStringRes(StringIds.slideCaption3),
                ViewIds.slideImage3));
        slides.add(new MenuItem(helper.getStringRes(StringIds.slideCaption4),
                ViewIds.slideImage4));
        slides.add(new MenuItem(helper.getStringRes(StringIds.slideCaption5),
                ViewIds.slideImage5));
        slides.add(new MenuItem(helper.getStringRes(StringIds.slideCaption6),
                ViewIds.slideImage6));
        slides.add(new MenuItem(helper.getStringRes(StringIds.slideCaption7),
                ViewIds.slideImage7));
        slides.add(new MenuItem(helper.getStringRes(StringIds.slideCaption8),
                ViewIds.slideImage8));
        slides.add(new MenuItem(helper.getStringRes(StringIds.slideCaption9),
                ViewIds.slideImage9));
        slides.add(new MenuItem(helper.getStringRes(StringIds.slideCaption10),
                ViewIds.slideImage10));
        // The close button hides the controls, while the arrows and swipes call the same bounded
        // navigation methods.
        closeButton.setOnClickListener(this::hideControls);
        nextButton.setOnClickListener(view1 -> goNext(animatedIds, view1));
        prevButton.setOnClickListener(view1 -> goPrevious(animatedIds, view1));
        // Swiping the slide left goes to the next slide, right to the previous one; clickable so
        // the slide gets the whole gesture.
        slideImage.setClickable(true);
        slideImage.setOnTouchListener(new SwipeTouchListener(requireContext(), 100, 100, 100, false) {
            // Vertical swipes do nothing; only horizontal ones navigate.
            @Override public void onSwipeDown() { }
            @Override public void onSwipeLeft() { goNext(animatedIds, slideImage); }
            @Override public void onSwipeRight() { goPrevious(animatedIds, slideImage); }
            @Override public void onSwipeUp() { }
        });
        // Shows the current slide (index 0 on first creation) before reporting to the tracker.
        showSlide(index, animatedIds);
        tracker.deliver("fragment:slide:fade");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // helper is first created here. onCreateView then replaces it with a new instance, which
        // onViewCreated and later calls use.
        helper = new CameraManager(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // Replaces the instance made in onAttach and binds it to the activity before the screen is
        // measured.
        helper = new CameraManager(getContext());
        helper.setActivity(requireActivity());
        // The layout follows the first two screen dimensions: {1920, 1080} gives landscape, while
        // {1080, 1920} or a square {1080, 1080} gives portrait.
        int[] dimens = helper.getScreenSize(requireActivity());
        boolean isLandscape = dimens[0] > dimens[1];
        int layoutId = isLandscape ? LayoutIds.tutorialLayoutLandscape :
                LayoutIds.tutorialLayoutPortrait;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
