/*
 * Extends the TV Youku scanner by tagging each result with an age rating read from an
 * "_ag_<digit>_" segment of the URL.
 */
package com.alvilin.scan.cartoon;

import com.alvilin.ENV;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class YoukuScanner extends com.alvilin.scan.tv.YoukuScanner {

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
		// "_ag_3_" gives PG12_18. Because the digit is optional, "_ag__" matches but, like a
		// missing segment, leaves UNDEFINED.
		final Pattern ptn = Pattern.compile("_ag_\\d?_");
		Matcher m = ptn.matcher(url);
		String source = "0";
		if (m.find()) {
			source = m.group(0);
		}
		if (source.equals("_ag_1_")) {
			ageRate = ENV.AGE_RATE.PG0_6;
		} else if (source.equals("_ag_2_")) {
			ageRate = ENV.AGE_RATE.PG6_12;
		} else if (source.equals("_ag_3_")) {
			ageRate = ENV.AGE_RATE.PG12_18;
		} else if (source.equals("_ag_4_")) {
			ageRate = ENV.AGE_RATE.PG18_;
		}
		return ageRate;
	}

}
