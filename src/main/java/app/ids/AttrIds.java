/*
 * Holds a single fixed integer, attrId, in a mutable static field.
 */
package app.ids;

public abstract class AttrIds {
    public static int attrId = 2130968732;
}
