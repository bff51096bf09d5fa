/*
 * Gathers color-related ids as public static int fields that any code can read or reassign, since
 * none is final. Fields with hex-style names, plus titleColor, carry fixed literal integers. The
 * rest copy R.color entries when the class is first initialized. Because the fields are not final
 * they are not compile-time constants, so they cannot serve as switch case labels.
 */
package app.core;

public abstract class ColorIds {
    public static int id7f06008b = 2131099787;
    public static int id7f060090 = 2131099792;
    public static int id7f06002d = 2131099693;
    public static int id7f06002f = 2131099695;
    public static int id7f060031 = 2131099697;
    public static int id7f060035 = 2131099701;
    public static int id7f06003e = 2131099710;
    public static int id7f06003f = 2131099711;
    public static int id7f060041 = 2131099713;
    public static int id7f060048 = 2131099720;
    public static int id7f060049 = 2131099721;
    public static int id7f06004e = 2131099726;
    public static int id7f060050 = 2131099728;
    public static int id7f060051 = 2131099729;
    public static int id7f060052 = 2131099730;
    public static int id7f060053 = 2131099731;
    public static int id7f060062 = 2131099746;
    /**
     * TutorialFragment passes this to helper.getColor to tint the exit dialog's title, so it must
     * name a color resource present in the app.
     */
    public static int titleColor = 2131099754;
    public static int id7f06006e = 2131099758;
    public static int id7f06006f = 2131099759;
    public static int id7f060070 = 2131099760;
    public static int id7f06007c = 2131099772;
    public static int id7f06007e = 2131099774;
    public static int id7f060081 = 2131099777;
    public static int id7f060082 = 2131099778;
    public static int id7f060084 = 2131099780;
    public static int id7f060085 = 2131099781;
    public static int id7f060086 = 2131099782;
    /**
     * From here each field copies the R.color entry of the same name, so renaming a resource means
     * renaming the matching reference here.
     */
    public static int managerDialogBackground = R.color.managerDialogBackground;
    public static int managerDialogButton = R.color.managerDialogButton;
    public static int managerToastBackground = R.color.managerToastBackground;
    public static int managerToastText = R.color.managerToastText;
    public static int toolbarText = R.color.toolbarText;
    public static int toolbarTitle = R.color.toolbarTitle;
    public static int dialogTitle = R.color.dialogTitle;
    public static int errorText = R.color.errorText;
    public static int normalText = R.color.normalText;
    public static int toolbarBackground = R.color.toolbarBackground;
    public static int streamBackground = R.color.streamBackground;
    public static int background = R.color.background;
    public static int highlight = R.color.highlight;
    public static int inputError = R.color.inputError;
    public static int inputText = R.color.inputText;
    public static int toolbarFree = R.color.toolbarFree;
}
