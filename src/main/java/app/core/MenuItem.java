/*
 * Carries the data for one menu entry: a title that toString returns, an icon id, an optional
 * category, three extra ids and a level, plus a tag and a bitmap that setters can change. The
 * overloaded constructors each fill a different subset, and any field a constructor skips keeps
 * null or zero. kind and extra are final, so they are fixed at construction.
 */
package app.core;

import android.graphics.Bitmap;

//////////////////////////////////////////////////////////////////////////////////////////////////
//
// Class: MenuItem
//
//////////////////////////////////////////////////////////////////////////////////////////////////

public class MenuItem
{
	public String title, category;
	public int iconId, firstId, secondId, thirdId, level;  
	private String tag; private Bitmap bitmap;
	public final String kind, extra;
  
	// getBitmap
	public Bitmap getBitmap() { return bitmap; }

	// getTag
	public String getTag() { return tag; }

	// setBitmap 
	public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }

	// setTag
	public void setTag(String tag) { this.tag = tag; }
    
	// toString
	@Override
	public String toString() { return title; }

	// MenuItem 
	public MenuItem(String title, Integer iconId, String category, String kind, String extra)
	{
		// Integer arguments are unboxed into int fields, so passing null for iconId here, or for
		// any Integer id below, throws NullPointerException.
		this.title = title; this.category = category; this.iconId = iconId; this.kind = kind; this.extra = extra;
	}
    
	// MenuItem 
	public MenuItem(String title, Integer iconId, String kind, String extra, int level)
	{
		this.title = title; this.iconId = iconId; this.kind = kind; this.extra = extra; this.level = level;
	}

	// MenuItem constructor
	public MenuItem(String title, Integer iconId, String kind, String extra)
	{
		this.title = title; this.iconId = iconId; this.kind = kind; this.extra = extra;
	}
    
	// MenuItem constructor
	public MenuItem(String title, String kind, String extra)
	{
		this.title = title; this.kind = kind; this.extra = extra;
	}

	// MenuItem 
	public MenuItem(String title, Integer iconId, Integer firstId, Integer secondId, Integer thirdId)
	{
		this.title = title; this.iconId = iconId;
		this.firstId = firstId; this.secondId = secondId;
		// Tab entries get kind "tab" and reuse the title as extra.
		this.thirdId = thirdId; this.kind = "tab"; this.extra = title;
	}
    
	// MenuItem
	public MenuItem(String title, Bitmap bitmap)
	{
		this.title = title; this.bitmap = bitmap;
		// Bitmap entries likewise get kind "bitmap" and reuse the title as extra.
		this.kind = "bitmap"; this.extra = title;
	}
    
	// MenuItem
	public MenuItem(String title, int iconId)
	{
		// kind and extra are final, so every constructor must assign them, here to null.
		this.title = title; this.iconId = iconId; this.extra = null; this.kind = null;
	}
    
	// MenuItem
	public MenuItem(String title, int iconId, int id)
	{
		this.title = title; this.iconId = iconId; this.firstId = id; this.extra = null; this.kind = null;
	}
}
