/*
 * Normalizes a variety-show record whose episode field holds an air date. It cuts the list at the
 * first empty episode value and expands six-digit yyMMdd values into yyyyMMdd when they parse to a
 * date after the epoch and before now. Each entry is titled "<value>期" and entries without a
 * source are removed. The episode value of the first remaining entry is then copied into
 * max_episode and cur_episode. Any value that is not eight characters, or that fails to parse,
 * causes the whole record to be logged as a warning.
 */
package com.alvilin.preprocess;

import com.alvilin.log.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 综艺
 */
public class VarietyPreprocessor implements Preprocessor {

	static SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Doubles as the "not parsed" marker: because the check below needs a date strictly after it,
	 * a value left at this default is never expanded.
	 */
	final static Date OLDEST_VARIETY_DATE = new Date(0L);

	@Override
	public JSONObject preproc(JSONObject t) throws Exception {
		JSONArray episodes = t.optJSONArray("episodes");
		int n = episodes.length();
		int firstInvalidId;
		// Stops at the first entry whose episode is empty; a missing key makes getString throw out
		// of preproc.
		for (firstInvalidId = 0; firstInvalidId < n && !episodes.getJSONObject(firstInvalidId).getString("episode").isEmpty(); ++firstInvalidId) {
		}
		// 删除从firstInvalidId位置(包含)开始的所有集数，因为从这里起episode为空
		while (n-- > firstInvalidId) {
			episodes.remove(n);
		}

		boolean isLogData = false;

		for (int i = episodes.length() - 1; i >= 0; --i) {
			JSONObject episode = episodes.getJSONObject(i);
			String original;

			try {
				original = episode.getString("episode");
			} catch (JSONException e) {
				Log.w("variety-episode-miss", t.toString());
				episodes.remove(i);
				continue;
			}

			Date date = OLDEST_VARIETY_DATE;
			if (original.length() == 6) {
				try {
					date = SDF.parse("20" + original);
				} catch (ParseException e) {
					isLogData = true;
				}
			}
			// 说明是 yyMMdd 格式的日期，将原来的变成 完整的日期
			if (date.after(OLDEST_VARIETY_DATE) && date.before(new Date())) {
				episode.put("episode", original = "20" + original);
			}

			if (original.length() != 8) {
				isLogData = true;
			}

			episode.put("title", original + "期");
		}

		// 去除 source为空的集数
		mapRemoveByCheckEmpty(episodes, "source");
		// Uses the entry at index 0 after filtering; an empty array writes "" to both fields.
		String latestEpisode = episodes.optJSONObject(0) == null ? "" : episodes.optJSONObject(0).getString("episode");
		t.put("max_episode", latestEpisode);
		t.put("cur_episode", latestEpisode);
		if (isLogData) {
			Log.w("variety-episode-uncheckable", t.toString());
		}
		
		return t;
	}

	private void mapRemoveByCheckEmpty(JSONArray jArray, String paraName) {
		for (int i = jArray.length() - 1; i >= 0; --i) {
			if (jArray.getJSONObject(i).optString(paraName).isEmpty()) {
				jArray.remove(i);
			}
		}
	}

}
