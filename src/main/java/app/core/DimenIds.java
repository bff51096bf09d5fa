/*
 * Size ids held as mutable static ints: three fixed literals, dialogButtonTextSize from R.dimen,
 * and buttonTextSize from R.integer, which the exit dialog reads through getIntRes.
 */
package app.core;

public abstract class DimenIds {
    public static int id7f070354 = 2131166036;
    public static int id7f070355 = 2131166037;
    public static int id7f07037b = 2131166075;
    public static int buttonTextSize = R.integer.buttonTextSize;
    public static int dialogButtonTextSize = R.dimen.dialogButtonTextSize;
}
