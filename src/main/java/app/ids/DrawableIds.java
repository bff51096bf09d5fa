package app.ids;

/**
 * Each field name spells its own value in hex; change both together.
 */
public abstract class DrawableIds {
    public static int id7f060029 = 2131099689;
    public static int id7f06002a = 2131099690;
}
