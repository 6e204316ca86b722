package com.alvilin.scan.cartoon;

import com.alvilin.ENV;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;

import org.json.JSONArray;
import org.jsoup.Jsoup;

public class QQScanner extends Scanner {

	@Override
	public JSONArray scan(String url) throws Exception {
		int ageRate = getAgeRateByUrl(url);
		JSONArray jArray = ParseUtil.mapUrlConvert(ParseUtil.mapParse(Jsoup.parse(fetch(url)).select("ul.mod_list_pic_130 li"), "index_page : > a$href", "poster : > a img$src"), "index_page", "http://v.qq.com");
		jArray = fetchIndexUrls("cartoon", jArray);

		for (int i = jArray.length() - 1; i >= 0; --i) {
			jArray.getJSONObject(i).put("age", ageRate);
		}

		return jArray;
	}

	private int getAgeRateByUrl(String url) {
		int ageRate = ENV.AGE_RATE.UNDEFINED;
		if (url.startsWith("http://v.qq.com/cartlist/0/3")) {
			String[] arr = url.split("_");
			switch (Integer.parseInt(arr[3])) {
			case 0:
				ageRate = ENV.AGE_RATE.PG0_6;
				break;
			// Codes 1 to 3 all map to PG6_12; values outside 0 to 5 leave UNDEFINED.
			case 1:
				ageRate = ENV.AGE_RATE.PG6_12;
				break;
			case 2:
				ageRate = ENV.AGE_RATE.PG6_12;
				break;
			case 3:
				ageRate = ENV.AGE_RATE.PG6_12;
				break;
			case 4:
				ageRate = ENV.AGE_RATE.PG12_18;
				break;
			case 5:
				ageRate = ENV.AGE_RATE.PG18_;
				break;
			}
		}
		return ageRate;
	}

}
