/*
 * Style ids: one fixed literal plus two R.style copies; dialogTheme themes the exit dialog's
 * builder.
 */
package app.ids;

import app.core.R;

public abstract class StyleIds {
    public static int styleId = 2131951903;
    public static int dialogTheme = R.style.dialogTheme;
    public static int alertDialog = R.style.alertDialog;
}
