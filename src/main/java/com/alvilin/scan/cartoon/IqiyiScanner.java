/*
 * Reuses the TV iQiyi scanner's results for a URL and tags each returned item with an age rating
 * derived from that URL.
 */
package com.alvilin.scan.cartoon;

import com.alvilin.ENV;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class IqiyiScanner extends com.alvilin.scan.tv.IqiyiScanner {

	@Override
	public JSONArray scan(String url) throws Exception {
		JSONArray result = super.scan(url);
		int ageRate = getAgeRateByUrl(url);
		for (int i = result.length() - 1; i >= 0; --i) {
			result.getJSONObject(i).put("age", ageRate);
		}
		return result;
	}

	private int getAgeRateByUrl(String url) {
		int ageRate = ENV.AGE_RATE.UNDEFINED;
		// Takes the first dash-wrapped three- or four-digit segment. A URL containing "-305-"
		// yields PG6_12, while no match or any other code leaves UNDEFINED.
		final Pattern ptn = Pattern.compile("\\-\\d{3,4}\\-");
		Matcher m = ptn.matcher(url);
		String source = "0";
		if (m.find()) {
			source = m.group(0);
		}
		if (source.equals("-304-") || source.equals("-1283-")) {
			ageRate = ENV.AGE_RATE.PG0_6;
		} else if (source.equals("-305-")) {
			ageRate = ENV.AGE_RATE.PG6_12;
		} else if (source.equals("-306-")) {
			ageRate = ENV.AGE_RATE.PG12_18;
		} else if (source.equals("-307-")) {
			ageRate = ENV.AGE_RATE.PG18_;
		}
		return ageRate;
	}

}
