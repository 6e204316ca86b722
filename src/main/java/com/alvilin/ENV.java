/*
 * Holds process-wide settings built once when the class loads: properties read as UTF-8 from
 * conf/config.conf, the accepted category names, a table from site domain to display name, a
 * shared failure list, and constant groups for age ratings, VIP marks and failure types.
 */
package com.alvilin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * ENV contains the general environment variables
 * 
 */
public class ENV {

	public static final Properties config;
	public static final List<String> collections;
	public static final Map<String, String> siteNameMapTable;
	public static final String INVALID_SOURCE = "invalid-source";
	public static final String DEFAULT_POSTER = "http://static.example/api/icon/no_post.png";

	/**
	 * Each entry is a category, URL and message triple added by CIA.failHandle under a lock on
	 * this list.
	 */
	public static final List<String[]> failList;

	public class AGE_RATE {
		public static final int UNDEFINED = -1;
		public static final int PG0_6 = 6;
		public static final int PG6_12 = 12;
		public static final int PG12_18 = 18;
		public static final int PG18_ = 1024;
	}

	public class VIP_MARK {
		public static final int DEFAULT = 0;
		public static final int VIP = 100;
		public static final int VIP_FREE = 200;
		public static final int VIP_PAID = 300;
	}

	static {
		config = new Properties();
		// On an IOException the stack trace is printed and config stays empty, so later lookups
		// fall back to their defaults or null.
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(
				"conf/config.conf"), "utf-8")) {
			config.load(reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
		collections = new ArrayList<String>(Arrays.asList(new String[] { "dianshis",
				"movies", "cartoon", "variety" }));
		siteNameMapTable = new HashMap<String, String>(10);
		siteNameMapTable.put("qq.com", "腾讯");
		siteNameMapTable.put("letv.com", "乐视");
		siteNameMapTable.put("iqiyi.com", "爱奇艺");
		siteNameMapTable.put("youku.com", "优酷");
		siteNameMapTable.put("sohu.com", "搜狐");
		siteNameMapTable.put("funshion.com", "风行网");
		siteNameMapTable.put("pps.tv", "PPS");
		siteNameMapTable.put("ifeng.com", "凤凰网");

		failList = new ArrayList<String[]>();
	}

	public static enum FailType {
		/**
		 * CIA.failHandle picks FETCH_FAILED for an IOException and PARSE_FAILED for anything else.
		 */
		FETCH_FAILED(404, "fetch failed"), PARSE_FAILED(500, "parse failed");

		public int failNo;
		public String failMsg;

		FailType(int failNo, String failMsg) {
			this.failNo = failNo;
			this.failMsg = failMsg;
		}

	}
}
