/*
 * Static logging front end. Debug lines go to standard output only when log.debug is true, and
 * stack traces go to the error stream only when log.error is true. Info and plain error lines go
 * to standard error, or to timestamped .info and .err files when log.dir is set. Named writers are
 * opened on first use at the path in the config key "<prefix>.<name>", cached in writers and never
 * closed.
 */
package com.alvilin.log;

import com.alvilin.ENV;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Log {
	private static final boolean DEBUG;
	private static final boolean ERROR;

	private static final PrintStream debugOut;
	private static PrintStream infoOut;
	private static PrintStream errOut;
	private static final Map<String, PrintWriter> writers;

	static {
		try {
			// Only the text "true", in any case, turns a flag on; a missing key leaves it off.
			DEBUG = "true".equalsIgnoreCase(ENV.config.getProperty("log.debug"));
			ERROR = "true".equalsIgnoreCase(ENV.config.getProperty("log.error"));
			debugOut = System.out;
			if(ENV.config.getProperty("log.dir") == null) {
				errOut = System.err;
				infoOut = System.err;
			} else {
				// Both file names use the yyyyMMdd-HHmmss pattern, but the date is formatted
				// twice, so the two stamps can differ by a second.
				errOut = new PrintStream(getFileByPathName(ENV.config.getProperty("log.dir"), new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".err"));
				infoOut = new PrintStream(getFileByPathName(ENV.config.getProperty("log.dir"), new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".info"));
			}
			writers = new HashMap<>();
		} catch(IOException e) {
			// Failure to open a log file surfaces as an error initializing the class.
			throw new RuntimeException(e);
		}
	}
	
	private static File getFileByPathName(String pathname, String filename) {
		new File(pathname).mkdirs();
		return new File(pathname + "/" + filename);
	}
	
	/**
	 * The cache key is the name alone, so e and w calls with the same name share whichever file
	 * was opened first. A missing config key makes FileOutputStream fail with
	 * NullPointerException.
	 */
	private static PrintWriter getWriter(String prefix, String name) throws FileNotFoundException {
		synchronized(writers) {
			PrintWriter w = writers.get(name);
			if(w == null) {
				writers.put(name, w = new PrintWriter(new BufferedOutputStream(new FileOutputStream(ENV.config.getProperty(prefix + "." + name)))));
			}
			return w;
		}
	}

	public static void d(Object msg) {
		synchronized(debugOut) {
			if(DEBUG) debugOut.println(msg);
		}
	}

	/**
	 * The tag is ignored.
	 */
	public static void d(String tag, String msg) {
		synchronized(debugOut) {
			if(DEBUG) debugOut.println(msg);
		}
	}

	public static void e(Exception e) {
		if(ERROR) e.printStackTrace(errOut);
	}

	public static void e(String msg) {
		// Unlike e(Exception), this is not gated by the ERROR flag.
		errOut.println(msg);
	}

	public static void e(String name, String msg) throws FileNotFoundException {
		try {
			PrintWriter w = getWriter("e", name);
			synchronized(w) {
				w.println(msg);
				// Each line is flushed because the stream beneath is buffered.
				w.flush();
			}
		} catch (Exception e) {
			// Open or write failures are printed to standard error and not rethrown.
			e.printStackTrace();
		}
	}

	public static void i(String msg) {
		synchronized(infoOut) {
			infoOut.println(msg);
		}
	}
	
	public static void i(Object msg) {
		synchronized(infoOut) {
			infoOut.println(msg.toString());
		}
	}

	public static void i(Object tag, String msg) {
		i(tag.toString() + ": " + msg);
	}

	public static void w(String name, String msg) {
		synchronized(writers) {
			try {
				// The writers lock is held across both calls, so the second lookup hits the cache
				// and no other line can interleave.
				getWriter("w", name).println(msg);
				getWriter("w", name).flush();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
