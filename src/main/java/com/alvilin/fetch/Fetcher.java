/*
 * Downloads a page as text, retrying up to retryTimes times when a connect or read times out. The
 * static block parses routes.regular into host patterns, each with a list of URL templates. fetch
 * asks getUrlFormator for a template chosen at random for the URL's host, requests gzip and
 * decodes the body with the given charset. When FORCE_AUTO_INTERRUPT is on, an InterruptThread
 * started for each attempt can disconnect the connection and stop the fetching thread.
 */
package com.alvilin.fetch;

import com.alvilin.ENV;
import com.alvilin.log.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class Fetcher {
	public static final int retryTimes = 3;
	/**
	 * Milliseconds: 7000 is seven seconds.
	 */
	public static final int TIMEOUT = 7000; // TIME(sec) * 1000
	public static final Pattern DEFAULT_MATCHER = Pattern.compile("_DEFAULT_");
	/**
	 * Each value holds String.format templates whose single %s receives the original URL.
	 */
	public static final Map<Pattern, String[]> QUERY_URL_FORMATS = new HashMap<>();
	public static final Random r = new Random();
	
	public static final boolean FORCE_AUTO_INTERRUPT = "true".equalsIgnoreCase(ENV.config.getProperty("FORCE_AUTO_INTERRUPT"));

	static {
		// The value is |-separated "pattern=template, template" entries; for example "a=x,
		// y|_DEFAULT_=%s" maps Pattern a to [x, y] and DEFAULT_MATCHER to [%s]. A missing property
		// throws NullPointerException during class initialization.
		String ls[] = ENV.config.getProperty("routes.regular").split("\\|");
		for(String s : ls) {
			String[] parts = s.split("=", 2);
			String k = parts[0].trim();
			// The _DEFAULT_ key is stored as the shared DEFAULT_MATCHER instance because Pattern
			// compares by identity, and getUrlFormator can only find that entry again through the
			// same object.
			QUERY_URL_FORMATS.put("_DEFAULT_".equals(k) ? DEFAULT_MATCHER : Pattern.compile(k), parts[1].trim().split("\\s*,\\s*"));
		}
	}
	
	
	
	public static String fetch(String baseUrl, String enc) throws Exception {
		// The template is chosen once, so every retry requests the same rewritten URL.
		String exUrl = String.format(getUrlFormator(baseUrl), baseUrl);
		for(int i = 0; i < retryTimes; i++) {
			HttpURLConnection conn;
			conn = (HttpURLConnection) new URL(exUrl).openConnection();
			conn.setRequestProperty("Accept-Encoding", "gzip");
			// The connect timeout is 6500 ms and the read timeout 7000 ms.
			conn.setConnectTimeout(TIMEOUT - 500); // 减少误差
			conn.setReadTimeout(TIMEOUT);
			InputStream in = null;
			InputStreamReader r = null;
			Thread thread = null;
			// The watchdog sleeps one TIMEOUT, then disconnects and stops this thread unless the
			// finally block has interrupted it, both under the watchdog's lock, so a finished fetch
			// is not killed.
			if(FORCE_AUTO_INTERRUPT) {
				thread = new InterruptThread(Thread.currentThread(), conn);
				thread.start();
			}
			try {
				in = conn.getInputStream();
				String encoding = conn.getContentEncoding();
				if("gzip".equals(encoding)) {
					in = new GZIPInputStream(in);
				}
				r = new InputStreamReader(in, enc);
				StringBuilder sb = new StringBuilder(256);
				int c;
				while((c = r.read()) != -1) sb.append((char) c);
				return sb.toString();
			} catch(SocketTimeoutException e) { // TIME OUT EXCEPTION
			} catch(FileNotFoundException e) {
				Log.d(exUrl + " ---> fetch failed!");
				// HttpURLConnection raises FileNotFoundException for a not-found response, so that
				// case is logged and rethrown without a retry.
				throw e;
			} finally {
				if(thread != null) synchronized(thread) { thread.interrupt(); }
				conn.disconnect();
				if(r != null) r.close();
			}
		}
		Log.e(exUrl + " ---> retry failed!");
		// Reached only after all three attempts timed out.
		throw new SocketTimeoutException(exUrl + " retry failed!");
	}
	
	static class InterruptThread extends Thread {
		private HttpURLConnection conn;
		private Thread parentThread;
		
		public InterruptThread(Thread parentThread, HttpURLConnection conn) {
			this.parentThread = parentThread;
			this.conn = conn;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			try {
				Thread.sleep(TIMEOUT);
				synchronized(this) {
					// An interrupt during the sleep ends the thread through InterruptedException;
					// one arriving after the sleep is caught here by the interrupted flag.
					if(isInterrupted()) return;
					conn.disconnect();
					parentThread.stop();
				}
			} catch(InterruptedException e) {
			}
		}
	}
	
	public static String fetch(String baseUrl) throws Exception {
		return fetch(baseUrl, "utf-8");
	}
	
	public static String getUrlFormator(String url) {
		String host = getHostName(url);
		// find matches anywhere in the host. HashMap iteration order is unspecified, so when
		// several patterns match, which one is used is not fixed.
		for(Pattern p : QUERY_URL_FORMATS.keySet()) if(p.matcher(host).find()) return randomChoice(QUERY_URL_FORMATS.get(p));
		return randomChoice(QUERY_URL_FORMATS.get(DEFAULT_MATCHER));
	}
	
	private static String randomChoice(String[] ls) {
		return ls[r.nextInt(ls.length)];
	}

	public static String getHostName(String url) {
		return url.split("/")[2];
	}

}
