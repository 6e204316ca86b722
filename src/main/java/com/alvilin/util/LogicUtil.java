/*
 * or returns val1 unless it is null; and returns null when val1 is null, otherwise val2.
 */
package com.alvilin.util;

public class LogicUtil {
	public static <T> T or(T val1, T val2) {
		if (val1 == null) return val2;
		return val1;
	}

	public static <T> T and(T val1, T val2) {
		if (val1 == null) return val1;
		return val2;
	}
}
