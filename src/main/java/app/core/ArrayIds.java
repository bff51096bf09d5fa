/*
 * Holds array resource ids as static fields that take their values from the generated R class when
 * the class is first loaded. The class is abstract and has no other members, so it only serves to
 * hold these ids.
 */
package app.core;

/**
 * Array resources behind the settings spinners; each values array matches its entries array in
 * length and order.
 */
public abstract class ArrayIds {
    public static int cycleCountValues = R.array.cycleCountValues;
    public static int cycleDurationValues = R.array.cycleDurationValues;
    public static int durationEntries = R.array.durationEntries;
    public static int h264PercentageValues = R.array.h264PercentageValues;
    public static int jpegQualityValues = R.array.jpegQualityValues;
    public static int networkTimeoutEntries = R.array.networkTimeoutEntries;
    public static int networkTimeoutValues = R.array.networkTimeoutValues;
    public static int thumbnailIntervalEntries = R.array.thumbnailIntervalEntries;
    public static int thumbnailIntervalValues = R.array.thumbnailIntervalValues;
    public static int timeoutValues = R.array.timeoutValues;
}
