package app.ids;

/**
 * Id constant read by name; its value must match the app's resource table.
 */
public abstract class StyleIds {
    public static int styleId = 2131951903;
}
