/*
 * Cleans a TV series record in place. It drops big_poster, trims intro, and titles each episode
 * "第N集". It keeps only episodes within cur_episode, resets cur_episode to the last kept episode,
 * and removes entries without a source. Type tags found in the area word list, which is loaded
 * once per class from a text file, are taken out of the deduplicated type array and added to the
 * deduplicated area array. A failure to read that file aborts class initialization.
 */
package com.alvilin.preprocess;

import com.alvilin.util.IOUtil;
import com.alvilin.util.JSONUtil;
import com.alvilin.util.StringsUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TVPreprocessor implements Preprocessor {

	/**
	 * One trimmed entry per line of resources/area-lib.txt; tags are matched against it exactly.
	 */
	private static final Set<String> areaZone;
	private static final String episodeTitleFormat = "第%s集";

	static {
		try {
			areaZone = new HashSet<String>(Arrays.asList(StringsUtil.mapTrim(IOUtil.slurp("resources/area-lib.txt").split("\n"))));
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	public JSONObject preproc(JSONObject t) throws Exception {

		t.remove("big_poster");
		JSONArray episodes = t.getJSONArray("episodes");

		// 为intro去空格
		t.put("intro", t.getString("intro").trim());

		int n = t.getInt("cur_episode");
		for (int i = episodes.length() - 1; i >= 0; --i) {
			JSONObject episode = episodes.getJSONObject(i);
			if (!episode.has("episode")) {
				episode.put("episode", i + 1);
			}
			// An existing episode value is kept and used for the title, so an entry at index 0
			// that already holds episode 3 becomes "第3集".
			episode.put("title", String.format(episodeTitleFormat, episode.optString("episode")));
			// Either condition removes the entry. With cur_episode 10, index 10 is dropped
			// whatever its number, and so is index 2 if it carries episode 12.
			if (i >= n || episode.optInt("episode") > n) {
				episodes.remove(i);
			}
		}

		// The check runs before the source filter, so this exception only covers pruning by
		// cur_episode.
		if (0 == episodes.length()) {
			throw new Exception("not have episodes!!!");
		}

		// Taken from the last remaining entry before empty sources are removed.
		t.put("cur_episode", episodes.getJSONObject(episodes.length() - 1).getInt("episode"));

		// 去除 source为空的集数
		mapRemoveByCheckEmpty(episodes, "source");

		JSONArray typeJ = JSONUtil.distinct(t.getJSONArray("type"));
		JSONArray areaJ = JSONUtil.distinct(t.getJSONArray("area"));
		// Backward iteration keeps the indexes of unvisited type entries valid as matches are
		// removed.
		for (int index = typeJ.length() - 1; index >= 0; --index) {
			if (areaZone.contains(typeJ.get(index))) {
				JSONUtil.distinctPut(areaJ, typeJ.remove(index));
			}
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
