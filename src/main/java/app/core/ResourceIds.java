/*
 * Abstract holder of two literal resource ids kept in mutable static fields.
 */
package app.core;

/**
 * Resource identifiers.
 */
public abstract class ResourceIds
{
	public static int	ID_7F0E0000				= 2131623936;
	public static int	ID_7F0E0002				= 2131623938;
}
