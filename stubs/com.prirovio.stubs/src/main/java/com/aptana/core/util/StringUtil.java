// Stand-in for the Aptana string helpers (not available).
package com.aptana.core.util;

public class StringUtil {

	public static String join(String delimiter, Object... items) {
		StringBuilder joined = new StringBuilder();
		for (Object item : items) {
			if (joined.length() > 0) {
				joined.append(delimiter);
			}
			joined.append(item);
		}
		return joined.toString();
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isNotBlank(String text) {
		return text != null && !text.isBlank();
	}
}
