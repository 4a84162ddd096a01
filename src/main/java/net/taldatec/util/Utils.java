package net.taldatec.util;

public class Utils {

	/**
	 * a, wenn a nicht null ist, sonst b.
	 */
	public static <T> T coalesce(T a, T b) {
		return a != null ? a : b;
	}
}
