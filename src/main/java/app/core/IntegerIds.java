/*
 * Holds resource ids as static int fields of an abstract class: two groups written out as literal
 * numbers, then a group read from R.integer when the class is initialised. No field is final, so
 * every read takes the field's current value at run time instead of a value folded into the
 * caller. Any code may also assign a field a new value.
 */
package app.core;

/**
 * Integer resource ids: delays, timeouts and the H.264 defaults.
 */
public abstract class IntegerIds
{
	/**
	 * The literal groups do not follow the generated R class the way the fields at the end do, so
	 * their values change only when they are edited here.
	 */
	public static int	ID_7F0A0066				= 2131361894;
	public static int	ID_7F0A0067				= 2131361895;
	public static int	ID_7F0A0068				= 2131361896;
	public static int	ID_7F0A0069				= 2131361897;
	public static int	ID_7F0A006A				= 2131361898;
	public static int	ID_7F0A006B				= 2131361899;
	public static int	ID_7F0A006C				= 2131361900;
	public static int	ID_7F0A006D				= 2131361901;
	public static int	ID_7F0A006E				= 2131361902;
	public static int	ID_7F0A006F				= 2131361903;
	public static int	ID_7F0A0072				= 2131361906;
	public static int	ID_7F0A0073				= 2131361907;
	public static int	ID_7F0A0074				= 2131361908;
	public static int	ID_7F0A0075				= 2131361909;
	public static int	ID_7F0A0078				= 2131361912;
	public static int	ID_7F0A007A				= 2131361914;
	public static int	ID_7F0A007B				= 2131361915;
	public static int	ID_7F0A007C				= 2131361916;
	public static int	ID_7F0A007D				= 2131361917;
	public static int	ID_7F0A0080				= 2131361920;
	public static int	ID_7F0A0081				= 2131361921;
	public static int	ID_7F0A0082				= 2131361922;
	public static int	ID_7F0A0083				= 2131361923;
	public static int	ID_7F0A0084				= 2131361924;
	public static int	ID_7F0A0085				= 2131361925;
	public static int	ID_7F0A0086				= 2131361926;

	/**
	 * A second literal group, set apart from the first by a blank line and written the same way.
	 */
	public static int	ID_7F0A0002				= 2131361794;
	public static int	ID_7F0A0003				= 2131361795;
	public static int	ID_7F0A0004				= 2131361796;
	public static int	ID_7F0A0008				= 2131361800;
	public static int	ID_7F0A000C				= 2131361804;
	public static int	ID_7F0A000E				= 2131361806;
	public static int	ID_7F0A0010				= 2131361808;
	public static int	ID_7F0A0012				= 2131361810;
	public static int	ID_7F0A0013				= 2131361811;
	public static int	ID_7F0A0014				= 2131361812;
	public static int	ID_7F0A0015				= 2131361813;
	public static int	ID_7F0A0016				= 2131361814;
	public static int	ID_7F0A0019				= 2131361817;
	public static int	ID_7F0A001F				= 2131361823;
	public static int	ID_7F0A0020				= 2131361824;
	public static int	ID_7F0A0021				= 2131361825;
	public static int	ID_7F0A0022				= 2131361826;
	public static int	ID_7F0A0023				= 2131361827;
	public static int	ID_7F0A0025				= 2131361829;
	public static int	ID_7F0A004A				= 2131361866;
	public static int	ID_7F0A004B				= 2131361867;
	public static int	ID_7F0A004C				= 2131361868;
	public static int	ID_7F0A0062				= 2131361890;
	public static int	ID_7F0A0063				= 2131361891;
	public static int	ID_7F0A0064				= 2131361892;
	public static int	ID_7F0A0065				= 2131361893;
	/**
	 * From here on, the values come from R.integer at class initialisation, so they track the
	 * resource build instead of being written out.
	 */
	public static int splashDuration = R.integer.splashDuration;
	public static int finishDelay = R.integer.finishDelay;
	public static int relaySetupDelay = R.integer.relaySetupDelay;
	/**
	 * These three fields keep the snake_case spelling of their resources, because each field must
	 * name its resource exactly for the build to compile.
	 */
	public static int dequeue_timeout = R.integer.dequeue_timeout;
	public static int idr_interval = R.integer.idr_interval;
	public static int frames_per_sequence = R.integer.frames_per_sequence;
	public static int defaultRtpPort = R.integer.defaultRtpPort;
}
