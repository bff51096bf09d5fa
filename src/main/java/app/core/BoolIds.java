/*
 * Static int holders: the hex-named fields carry fixed literals, while skipTransition copies
 * R.bool.skipTransition when the class initializes.
 */
package app.core;

public abstract class BoolIds {
    public static int id7f050002 = 2131034114;
    public static int id7f050003 = 2131034115;
    public static int id7f050004 = 2131034116;
    public static int id7f050006 = 2131034118;
    public static int id7f050008 = 2131034120;
    public static int id7f050009 = 2131034121;
    public static int skipTransition = R.bool.skipTransition;
}
