/*
 * String helpers for in-place trimming and prefixing, joining, regex group extraction and
 * date-part padding. The reFind and reOptFind overloads funnel into the Matcher versions, which
 * return group 0 plus every capturing group of the first match. On no match, reFind gives null and
 * reOptFind gives an array of empty strings.
 */
package com.alvilin.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringsUtil {
	public static String[] mapTrim(String[] lines) {
		for (int i = 0; i < lines.length; i++) {
			lines[i] = lines[i].trim();
		}
		return lines;
	}

	public static List<String> mapTac(List<String> list, String s) {
		for (int i = 0, len = list.size(); i < len; i++) {
			String v = list.get(i);
			v = s + v;
			list.set(i, v);
		}
		return list;
	}

	/**
	 * lst needs at least one element; an empty array makes lst[0] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String join(String del, String[] lst) {
		StringBuilder builder = new StringBuilder();
		builder.append(lst[0]);
		for (int i = 1; i < lst.length; i++) {
			builder.append(del).append(lst[i]);
		}
		return builder.toString();
	}

	public static String[] reFind(String reStr, String s) {
		return reFind(Pattern.compile(reStr), s);
	}

	public static String[] reOptFind(String reStr, String s) {
		return reOptFind(Pattern.compile(reStr), s);
	}

	public static String[] reFind(Pattern p, String s) {
		return reFind(p.matcher(s));
	}

	public static String[] reOptFind(Pattern p, String s) {
		return reOptFind(p.matcher(s));
	}

	public static String[] reOptFind(Matcher matcher) {
		// groupCount is known before find, so the array is sized the same whether or not a match
		// occurs.
		int groupCount = matcher.groupCount();
		String[] out = new String[groupCount + 1];
		if (!matcher.find()) {
			for (int i = 0; i < groupCount + 1; i++)
				out[i] = "";
			return out;
		}
		for (int i = 0; i < groupCount + 1; i++) {
			// group(i) returns null for a group that did not take part in the match, so even a
			// successful reOptFind can hold nulls.
			out[i] = matcher.group(i);
		}
		return out;
	}

	public static String[] reFind(Matcher matcher) {
		int groupCount = matcher.groupCount();
		if (!matcher.find()) return null;
		String[] out = new String[groupCount + 1];
		for (int i = 0; i < groupCount + 1; i++) {
			out[i] = matcher.group(i);
		}
		return out;
	}

	/**
	 * Pads three parts by length. A two-character first part gains "20", and a one-character
	 * second or third part gains "0", so parts of lengths 2,1,1 become 4,2,2 characters. Parts of
	 * other lengths pass through unchanged, and fewer than three parts throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String formatDate(String... date) {
		String[] prefix = new String[] { "20", "0", "0" };
		String out = "";
		for (int i = 0; i < prefix.length; i++) {
			if (date[i].length() == prefix[i].length()) {
				out += prefix[i] + date[i];
			} else {
				out += date[i];
			}
		}
		return out;
	}

	/**
	 * Compiles patterntxt on each call. An index above the group count makes group throw
	 * IndexOutOfBoundsException.
	 */
	public static String regexMatchString(String context, String patterntxt, int index) {
		String matchtxt = "";
		Pattern pattern = Pattern.compile(patterntxt);
		Matcher matcher = pattern.matcher(context);
		if (matcher.find()) {
			matchtxt = matcher.group(index);
		}
		return matchtxt;
	}

	public static String regexMatchString(String context, String patterntxt) {
		return regexMatchString(context, patterntxt, 0);
	}
}
