/*
 * Holds three public static integer identifiers. They are not final, so other code reads them by
 * name and can reassign them at run time.
 */
package app.core;

//////////////////////////////////////////////////////////////////////////////////////////////////
//
// Class: AttrIds
//
//////////////////////////////////////////////////////////////////////////////////////////////////

public abstract class AttrIds
{
    public static int attrIdA = 2131951619;
    public static int attrIdB = 2131951620;
    public static int attrIdC = 2131952784;
}
