/*
 * Holds two mutable static integer identifiers that other code reads by name.
 */
package app.core;

public abstract class ThemeIds
{
	public static int themeIdA = 2131820544;
	public static int themeIdB = 2131820545;    
}
