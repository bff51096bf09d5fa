/*
 * Layout ids as mutable static ints: the hex-named fields hold fixed literals and the named ones
 * copy R.layout entries.
 */
package app.core;

public abstract class LayoutIds {
    public static int id7f030000 = 2130903040;
    public static int id7f030001 = 2130903041;
    public static int id7f030002 = 2130903042;
    public static int id7f030003 = 2130903043;
    public static int id7f030004 = 2130903044;
    public static int id7f030005 = 2130903045;
    public static int id7f030006 = 2130903046;
    public static int id7f030007 = 2130903047;
    public static int id7f030008 = 2130903048;
    public static int id7f030009 = 2130903049;
    public static int activitySplash = R.layout.activitySplash;
    /**
     * showConfirmDialog inflates dialogLargeLayout when helper.isLargeScreen() is true and this
     * one otherwise. Both layouts must contain inflatedMessage and inputLayout views, because
     * those lookups are used without a null check.
     */
    public static int dialogLayout = R.layout.dialogLayout;
    public static int dialogLargeLayout = R.layout.dialogLargeLayout;
    /**
     * onCreateView picks this when the first screen dimension exceeds the second, e.g. {1920,
     * 1080}. Otherwise it picks tutorialLayoutPortrait, including for a square screen.
     */
    public static int tutorialLayoutLandscape = R.layout.tutorialLayoutLandscape;
    public static int tutorialLayoutPortrait = R.layout.tutorialLayoutPortrait;
    public static int activityVideoPlayer = R.layout.activityVideoPlayer;
    public static int messageDialog = R.layout.messageDialog;
    public static int messageDialogLarge = R.layout.messageDialogLarge;
    public static int settingsFragment = R.layout.settingsFragment;
    public static int spinnerItem = R.layout.spinnerItem;
    public static int activityLargeCamera = R.layout.activityLargeCamera;
    public static int dialogMessage = R.layout.dialogMessage;
    public static int dialogMessageLarge = R.layout.dialogMessageLarge;
    public static int fragmentCameraEdit = R.layout.fragmentCameraEdit;
}
