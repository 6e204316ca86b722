/*
 * Scrapes index pages and posters from the content block of a Sohu cartoon listing and passes an
 * age rating and an area list, both derived from the URL, to JSONUtil.arrayPut. Areas are read
 * from the segment between "p3" and "p4", and ages from a "p6<digit>_p7" segment.
 */
package com.alvilin.scan.cartoon;

import com.alvilin.ENV;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;
import com.alvilin.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.jsoup.Jsoup;

public class SohuScanner extends Scanner {

	@Override
	public JSONArray scan(String url) throws Exception {
		JSONArray result = ParseUtil.mapParse(Jsoup.parse(fetch(url)).getElementById("content").select("div.column-bd li div.show-pic"), "index_page : a$href", "poster : a img$src");
		JSONUtil.arrayPut(result, "age", getAgeRateByUrl(url));
		JSONUtil.arrayPut(result, "area", getAreasByUrl(url));

		return result;
	}

	/**
	 * 获取地区信息
	 */
	private List<String> getAreasByUrl(String url) {
		// At most one area is added, so the list is either empty or holds a single name.
		List<String> areaList = new ArrayList<String>(1);
		// The match is greedy, running from the first "p3" to the last "p4". Any extra text in
		// between fails the exact comparisons and leaves the list empty. For example,
		// "p3_u65e5_u672c_p4" yields "日本".
		final Pattern ptn = Pattern.compile("p3.+p4");
		Matcher m = ptn.matcher(url);
		if (m.find()) {
			String source = m.group(0);
			if (source.equals("p3_u5927_u9646_p4")) {
				areaList.add("大陆");
			} else if (source.equals("p3_u65e5_u672c_p4")) {
				areaList.add("日本");
			} else if (source.equals("p3_u7f8e_u56fd_p4")) {
				areaList.add("美国");
			} else if (source.equals("p3_u97e9_u56fd_p4")) {
				areaList.add("韩国");
			} else if (source.equals("p3_u9999_u6e2f_p4")) {
				areaList.add("香港");
			} else if (source.equals("p3_u6B27_u6D32_p4")) {
				areaList.add("欧洲");
			} else if(source.equals("p3_u5176_u4ed6_p4")) {
				areaList.add("其他");
			}
		}
		return areaList;
	}

	private int getAgeRateByUrl(String url) {
		int ageRate = ENV.AGE_RATE.UNDEFINED;
		// The digit is optional, so "p6_p7" also matches but stays UNDEFINED; "p62_p7" yields
		// PG12_18.
		final Pattern ptn = Pattern.compile("p6\\d?_p7");
		Matcher m = ptn.matcher(url);
		String source = "0";
		if (m.find()) {
			source = m.group(0);
		}
		if (source.equals("p60_p7")) {
			ageRate = ENV.AGE_RATE.PG0_6;
		} else if (source.equals("p61_p7")) {
			ageRate = ENV.AGE_RATE.PG6_12;
		} else if(source.equals("p62_p7")) {
			ageRate = ENV.AGE_RATE.PG12_18;
		} else if(source.equals("p63_p7")) {
			ageRate = ENV.AGE_RATE.PG18_;
		}
		return ageRate;
	}

}
