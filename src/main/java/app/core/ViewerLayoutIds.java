/*
 * Holds layout ids as static int fields of an abstract class: two groups written as literal
 * numbers and four read from R.layout when the class is initialised. No field is final, so readers
 * get whatever value a field holds at run time.
 */
package app.core;

/**
 * Layout ids of the image, video and H.264 viewer screens.
 */
public abstract class ViewerLayoutIds
{
	/**
	 * First literal group. Unlike the R.layout fields at the end, these values change only when
	 * they are edited here.
	 */
	public static int	ID_7F0C004C				= 2131492940;
	public static int	ID_7F0C004D				= 2131492941;
	public static int	ID_7F0C009E				= 2131493022;
	public static int	ID_7F0C00A0				= 2131493024;
	public static int	ID_7F0C00A1				= 2131493025;
	public static int	ID_7F0C00A6				= 2131493030;
	public static int	ID_7F0C00A7				= 2131493031;
	public static int	ID_7F0C00A8				= 2131493032;
	public static int	ID_7F0C00B1				= 2131493041;
	public static int	ID_7F0C00B2				= 2131493042;

	/**
	 * Second literal group, set apart from the first by a blank line.
	 */
	public static int	ID_7F0C001C				= 2131492892;
	public static int	ID_7F0C001D				= 2131492893;
	public static int	ID_7F0C001E				= 2131492894;
	public static int	ID_7F0C001F				= 2131492895;
	public static int	ID_7F0C0022				= 2131492898;
	public static int	ID_7F0C0023				= 2131492899;
	public static int	ID_7F0C0024				= 2131492900;
	public static int	ID_7F0C0025				= 2131492901;
	public static int	ID_7F0C0028				= 2131492904;
	public static int	ID_7F0C0029				= 2131492905;
	public static int	ID_7F0C002A				= 2131492906;
	public static int	ID_7F0C002C				= 2131492908;
	public static int	ID_7F0C002D				= 2131492909;
	public static int	ID_7F0C003F				= 2131492927;
	public static int	ID_7F0C0040				= 2131492928;
	public static int	ID_7F0C0041				= 2131492929;
	public static int	ID_7F0C0042				= 2131492930;
	public static int	ID_7F0C0043				= 2131492931;
	public static int	ID_7F0C0044				= 2131492932;
	public static int	ID_7F0C0045				= 2131492933;
	public static int	ID_7F0C0046				= 2131492934;
	public static int	ID_7F0C0047				= 2131492935;
	public static int	ID_7F0C0048				= 2131492936;
	public static int	ID_7F0C0049				= 2131492937;
	public static int	ID_7F0C004A				= 2131492938;
	public static int	ID_7F0C004B				= 2131492939;
	/**
	 * These four resolve through the generated R class, so renaming or removing a layout stops the
	 * build instead of leaving a stale number behind.
	 */
	public static int fragmentImage = R.layout.fragmentImage;
	public static int fragmentVideo = R.layout.fragmentVideo;
	public static int imageViewerLarge = R.layout.imageViewerLarge;
	public static int largeCameraH264 = R.layout.largeCameraH264;
}
