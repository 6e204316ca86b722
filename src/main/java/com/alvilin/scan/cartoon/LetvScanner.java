/*
 * Collects cartoon index pages from Letv. URLs containing "/list/" are scanned as listing pages,
 * where each item gets its index page, poster and an age rating from the URL. Other URLs are read
 * as chart pages: the chart links are resolved through fetchIndexUrls and deduplicated into bare
 * index_page objects.
 */
package com.alvilin.scan.cartoon;

import com.alvilin.ENV;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;
import com.alvilin.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class LetvScanner extends Scanner {

	@Override
	public JSONArray scan(String url) throws Exception {
		// indexOf must be positive, so a URL that begins with "/list/" takes the chart path
		// instead.
		if (url.indexOf("/list/") > 0) {
			return scanList(url);
		}
		JSONArray jArray = ParseUtil.mapParse(Jsoup.parse(fetch(url)).select("ol.chart-list.j-for > li > span.t-7 > a"), "index_page : a$href");
		// Passing through a HashSet drops duplicate index pages but leaves the order unspecified.
		List<String> indexPageUrls = new ArrayList<String>(new HashSet<String>(JSONUtil.getStrings(fetchIndexUrls("cartoon", jArray), "index_page")));
		JSONArray av = new JSONArray();
		for (String url_ : indexPageUrls) {
			av.put(new JSONObject().put("index_page", url_));
		}
		return av;
	}

	private JSONArray scanList(String url) throws Exception {
		int ageRate = getAgeRateByUrl(url);

		JSONArray jArray = ParseUtil.mapParse(Jsoup.parse(fetch(url)).select("dl.dl_list dt.hd_pic"), "index_page : a$href", "poster : a img$src");

		// Only the first entry's link is checked. If it has the ptv prefix the whole array is
		// resolved, otherwise the parsed links are kept as they are.
		if (jArray.length() > 0 && jArray.getJSONObject(0).getString("index_page").startsWith("http://www.letv.com/ptv/")) {
			jArray = fetchIndexUrls("cartoon", jArray);
		}

		// Applied after resolution, so the age lands on the objects actually returned.
		for (int i = jArray.length() - 1; i >= 0; --i) {
			jArray.getJSONObject(i).put("age", ageRate);
		}

		return jArray;
	}

	private int getAgeRateByUrl(String url) {
		int ageRate = ENV.AGE_RATE.UNDEFINED;
		// Matches a single digit between "_f" and "_", so "_f2_" gives PG6_12 and "_f5_" or no
		// match gives UNDEFINED.
		final Pattern ptn = Pattern.compile("_f\\d_");
		Matcher m = ptn.matcher(url);
		String source = "0";
		if (m.find()) {
			source = m.group(0);
		}
		if (source.equals("_f1_")) {
			ageRate = ENV.AGE_RATE.PG0_6;
		} else if (source.equals("_f2_")) {
			ageRate = ENV.AGE_RATE.PG6_12;
		} else if (source.equals("_f3_")) {
			ageRate = ENV.AGE_RATE.PG12_18;
		} else if (source.equals("_f4_")) {
			ageRate = ENV.AGE_RATE.PG18_;
		}
		return ageRate;
	}

}
