package app.core;

/**
 * Ten consecutive ids. Each name spells its value in hex, so edit both together.
 */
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
}
