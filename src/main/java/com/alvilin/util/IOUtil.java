/*
 * Reads a file into a string and writes a string to a file through a named charset, UTF-8 by
 * default. Each stream is closed in finally, even when reading or writing throws.
 */
package com.alvilin.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class IOUtil {
	public static String slurp(String fn, String encoding) throws IOException {
		InputStreamReader reader = null;
		try {
			int c;
			StringBuilder builder = new StringBuilder();
			reader = new InputStreamReader(new FileInputStream(fn), encoding);
			// read() yields one UTF-16 unit at a time and -1 at end of file, so surrogate pairs
			// are copied through intact.
			while ((c = reader.read()) >= 0) {
				builder.append((char) c);
			}
			return builder.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	public static String slurp(String fn) throws IOException {
		return slurp(fn, "utf-8");
	}

	public static void spit(String fn, String s, String encoding) throws IOException {
		OutputStreamWriter writer = null;
		try {
			// FileOutputStream truncates an existing file, so spit replaces its content.
			writer = new OutputStreamWriter(new FileOutputStream(fn), encoding);
			writer.write(s);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	public static void spit(String fn, String s) throws IOException {
		spit(fn, s, "utf-8");
	}
}
