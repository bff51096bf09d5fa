/*
 * Holds one fixed integer, stringId, in a mutable static field.
 */
package app.ids.compat;

public abstract class StringIds {
    public static int stringId = 2131886113;

}
