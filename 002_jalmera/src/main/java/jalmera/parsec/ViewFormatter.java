package jalmera.parsec;

public class ViewFormatter
{
	/**
	 * <p>
	 * Adds up two track and/or channel durations, with ['-1'] as an unknown/undefined value. The
	 * sum is therefore undefined if and only if one of the summands is undefined.
	 * </p>
	 * 
	 * @param a
	 *            1st term
	 * @param b
	 *            2nd term
	 * 
	 * @return the sum of the terms, or -1 if the sum is undefined
	 */
	public long addDuration (long a, long b)
	{ return (a >= 0L && b >= 0L ? a + b : -1L); }
	
	/**
	 * <p>
	 * Formats a <b>millisecond</b> value as a duration/time string.
	 * </p>
	 * 
	 * @param millis
	 *            the millisecond value to format
	 *            
	 * @return the formatted duration string
	 */
	public String durationToString (long millis)
	{
		// catch an undefined/invalid duration
		if (millis < 0L)
			return ("N/A");
		
		// Example: 3725000 ms is 3725 s, which is 62 min 5 s, and that is 1 h 2 min, so "1:02:05".
		// Under an hour 65000 gives "1:05". Leftover milliseconds are dropped.
		long seconds     = (millis / 1000L);
		long minutes     = (seconds / 60L);
		seconds          = (seconds % 60L);
		long hours       = (minutes / 60L);
		minutes          = (minutes % 60L);
		
		if (hours != 0L)
			return (String.format ("%d:%02d:%02d", hours, minutes, seconds));
		else
			return (String.format ("%d:%02d", minutes, seconds));
	}
}
