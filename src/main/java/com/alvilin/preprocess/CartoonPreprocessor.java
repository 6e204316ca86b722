/*
 * Normalizes a cartoon record's episodes in place and returns the same object. The first
 * cur_episode entries get the title "第N话" and episode number N from their position, entries past
 * cur_episode are dropped, and then entries with a missing or empty source are removed.
 */
package com.alvilin.preprocess;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartoonPreprocessor implements Preprocessor {

	@Override
	public JSONObject preproc(JSONObject t) throws Exception {

		JSONArray episodes = t.getJSONArray("episodes");
		int m = episodes.length();
		int n = t.getInt("cur_episode");
		// Bounded by both counts, so a cur_episode larger than the array length titles every entry
		// and the trimming loop below removes nothing.
		for (int i = 0; i < n && i < m; ++i) {
			episodes.getJSONObject(i).put("title", "第"+ (i+1) +"话");
			episodes.getJSONObject(i).put("episode", i+1);
		}

		// 将其他预缓存多余的集数剔除掉
		for (int i = episodes.length() - 1; i >= n; --i) {
			episodes.remove(i);
		}

		// 去除 source为空的集数
		mapRemoveByCheckEmpty(episodes, "source");
		return t;
	}

	/**
	 * Walks backwards so that removing an element never shifts an entry that has not been checked
	 * yet.
	 */
	private void mapRemoveByCheckEmpty(JSONArray jArray, String paraName) {
		for (int i = jArray.length() - 1; i >= 0; --i) {
			if (jArray.getJSONObject(i).optString(paraName).isEmpty()) {
				jArray.remove(i);
			}
		}
	}

}
