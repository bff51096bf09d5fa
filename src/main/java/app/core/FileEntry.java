/*
 * Immutable pairing of a name with a flag telling a file from a folder. CameraManager.listFiles
 * fills its list with these: first the folder entry flagged false, then each matching file flagged
 * true.
 */
package app.core;

//////////////////////////////////////////////////////////////////////////////////////////////////
//
// Class: FileEntry
//
//////////////////////////////////////////////////////////////////////////////////////////////////

public class FileEntry
{
	/**
	 * One entry of a folder listing; the listing's first entry names the folder itself.
	 */
	public final String name;
	public final boolean isFile;

	// FileEntry
	public FileEntry(String name, boolean isFile)
	{
		this.name = name; this.isFile = isFile;
	}
}
