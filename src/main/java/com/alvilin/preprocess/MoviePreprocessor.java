/*
 * Renumbers each episode of a movie record by position, starting at 1, and strips its title,
 * mutating and returning the same object.
 */
package com.alvilin.preprocess;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoviePreprocessor implements Preprocessor {

	@Override
	public JSONObject preproc(JSONObject t) throws Exception {

		JSONArray episodes = t.optJSONArray("episodes");
		// 按位置重新编号集数，并去掉标题
		for (int i = episodes.length(); i > 0; --i) {
			JSONObject episode = episodes.getJSONObject(i - 1);
			episode.put("episode", i);
			episode.remove("title");
		}

		return t;
	}

}
