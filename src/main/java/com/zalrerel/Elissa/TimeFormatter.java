package com.zalrerel.Elissa;

/**
 * Formats a play position or a duration for the controls: 83000 ms gives "1:23".
 */
public class TimeFormatter {
	/**
	 * Minutes, then two-digit seconds; minutes are not split into hours ("75:00").
	 */
	public static String format(int ms) {
		int seconds = ms / 1000;
		int s = seconds % 60;
		return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
	}
}
