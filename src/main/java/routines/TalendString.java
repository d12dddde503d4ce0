/*
 * Builds strings of the given length from 62 letters and digits, each character picked
 * independently and uniformly by one shared Random.
 */
package routines;

import java.util.Random;

public class TalendString {

	private static final String ASCII_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random random = new Random();

	/**
	 * A random string of length ASCII letters and digits.
	 */
	public static String getAsciiRandomString(int length) {
		// A negative length makes this constructor throw NegativeArraySizeException; zero returns
		// an empty string.
		StringBuilder result = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			result.append(ASCII_CHARS.charAt(random.nextInt(ASCII_CHARS.length())));
		}
		return result.toString();
	}
}
