/*
 * Drawable ids as mutable static ints: two hex-named fields hold fixed literals, and the rest copy
 * same-named R.drawable entries at class initialization.
 */
package app.ids;

import app.core.R;

public abstract class DrawableIds {
    public static int id7f060029 = 2131099689;
    public static int id7f06002a = 2131099690;
    public static int previewLandscape = R.drawable.previewLandscape;
    public static int previewPortrait = R.drawable.previewPortrait;
    public static int backArrow = R.drawable.backArrow;
    /**
     * showConfirmDialog takes its icon from ViewIds.dialogIcon, a literal, not from this field, so
     * changing one does not change the other.
     */
    public static int dialogIcon = R.drawable.dialogIcon;
    /**
     * errorIcon and snapshotFlash are also copied from the same R.drawable entries in ViewIds, so
     * the two classes hold equal values for them.
     */
    public static int errorIcon = R.drawable.errorIcon;
    public static int saveIcon = R.drawable.saveIcon;
    public static int toastInfo = R.drawable.toastInfo;
    public static int snapshotFlash = R.drawable.snapshotFlash;
    public static int recordActive = R.drawable.recordActive;
    public static int recordIdle = R.drawable.recordIdle;
    public static int toastError = R.drawable.toastError;
    public static int dialogAdd = R.drawable.dialogAdd;
    public static int dialogDefault = R.drawable.dialogDefault;
    public static int dialogRelay = R.drawable.dialogRelay;
    public static int dialogSave = R.drawable.dialogSave;
    public static int navigationBack = R.drawable.navigationBack;
    public static int snapshotFailed = R.drawable.snapshotFailed;
    public static int snapshotIdle = R.drawable.snapshotIdle;
    public static int snapshotPlaceholder = R.drawable.snapshotPlaceholder;
    public static int toastWarning = R.drawable.toastWarning;
}
