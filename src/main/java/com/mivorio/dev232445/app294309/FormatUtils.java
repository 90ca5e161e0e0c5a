package com.mivorio.dev232445.app294309;

import java.util.Locale;

/**
 * Static helpers for number, duration, percent and size text; the class is final and has only
 * static members.
 */
public final class FormatUtils {
	
	/**
	 * @return Safely casts a long to an int, performing a range check to verify the new number matches.
	 * @throws IllegalArgumentException If the value cannot be cast without changing its value,
	 *   e.g. casting 12345678901234L to an int.
	 */
	public static int toInt(final long longValue) {
		if(longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(longValue + " cannot be cast to int without changing its value.");
		}
		return (int) longValue;
	}
	
	
	/**
	 * @return The formatted time, for example "1:28" for 88 seconds or "0:08" for 8 seconds.
	 */
	public static String formatDuration(int seconds) {
		String result;
		// One hour or more adds an hours field, so 3725 seconds gives "1:02:05". Zero or negative
		// input gives "0:00".
		if(seconds >= 3600) {
			result = String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
		}
		else if(seconds > 0) {
			result = String.format("%d:%02d", seconds / 60, seconds % 60);
		}
		else {
			result = "0:00";
		}
		return result;
	}
	
	
	/**
	 * @return The formatted percent without decimals, for example "25%" for a count of 1 out of a total of 4.
	 */
	public static String formatPercent(int count, int total) {
		// With total 0 the division gives NaN or Infinity rather than throwing, so the text is
		// "NaN%" or "Infinity%".
		double percent = (double) count / total * 100.0;
		return String.format("%.0f%%", percent);
	}
	
	
	/**
	 * Largest unit first, as powers of 1024. The first unit that gives a quotient of at least 1
	 * wins. unitLabels must keep the same order.
	 */
	final static long[] unitSizes = { 1099511627776L, 1073741824L, 1048576L, 1024L, 1L };
	final static String[] unitLabels = { "TB", "GB", "MB", "KB", "bytes" };
	
	/**
	 * Formats the size, for example "1.2 MB"
	 * @param size The size of whatever entity we wish to format.
	 * @param sizeFormat The format to apply, for example "%.1f %s"
	 * @return The formatted size, for example "1.2 MB"
	 */
	public static String formatSize(long size, String sizeFormat) {
		double newSize;
		final int numUnits = unitSizes.length;
		// Returned for sizes below 1 byte (zero or negative), since no unit matches.
		String result = "<unknown> bytes";
		outerfor:
		for(int i = 0; i < numUnits; ++i) {
			newSize = (double) size / unitSizes[i];
			if(newSize >= 1) {
				// Locale.US keeps "." as the decimal separator, so 1258291 bytes gives "1.2 MB".
				result = String.format(Locale.US, sizeFormat, newSize, unitLabels[i]);
				break outerfor;
			}
		}
		return result;
	}
	
	/**
	 * Formats the size, for example "7.2 of 1.2 MB"
	 * @param size The size of whatever entity we wish to format.
	 * @param sizeFormat The format to apply, for example "%.1f of %.1f %s"
	 * @return The formatted size, for example "7.2 of 1.2 MB"
	 */
	public static String formatSizeWithTotal(long size, long currency, String sizeFormat) {
		double newSize, newTotal;
		final int numUnits = unitSizes.length;
		String result = "0 of <unknown> bytes";
		outerfor:
		for(int i = 0; i < numUnits; ++i) {
			// The unit is chosen from the total alone, and size is shown in that unit. Size 524288
			// with total 1048576 gives "0.5 of 1.0 MB".
			newTotal = (double) currency / unitSizes[i];
			if(newTotal >= 1) {
				newSize = (double) size / unitSizes[i];
				result = String.format(Locale.US, sizeFormat, newSize, newTotal, unitLabels[i]);
				break outerfor;
			}
		}
		return result;
	}
	
	
	/**
	 * @return The formatted time, for example "1:28" for 88500 milliseconds or "0:08" for 8128 milliseconds.
	 */
	public static String formatDurationMillis(int millis) {
		// Integer division drops the spare milliseconds, so 8999 gives "0:08".
		return formatDuration(millis / 1000);
	}
}
