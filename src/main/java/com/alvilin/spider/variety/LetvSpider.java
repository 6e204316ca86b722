/*
 * Adapts the Letv TV spider to variety shows by overriding its hooks. Episodes come from the
 * videoInfo array. The basic info moves actors to presenter and drops director. After the parent
 * builds the record, the first episode's key becomes both max_episode and cur_episode.
 */
package com.alvilin.spider.variety;

import com.alvilin.parse.ParseUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ Letv variety
 */
public class LetvSpider extends com.alvilin.spider.tv.LetvSpider {

    @Override
    protected JSONArray getEpisodes(JSONObject srcJSON) {
        // Each videoInfo entry's key becomes the episode value, which fetchItemInfo later reads
        // back.
        return ParseUtil.reverseMapParse(
                srcJSON.getJSONArray("videoInfo"),
                "episode : key",
                "intro : subname",
                "poster : viewPic",
                "source : url"
        );
    }

    @Override public JSONObject fetchItemInfo(String url) throws Exception {
        JSONObject json = super.fetchItemInfo(url);
        JSONArray episodes = json.getJSONArray("episodes");
        // An empty episode list makes getJSONObject(0) throw a JSONException.
        String episode = episodes.getJSONObject(0).getString("episode");
        json.put("max_episode", episode);
        json.put("cur_episode", episode);
        return json;
    }

    @Override protected JSONObject generateBasicInfo(JSONObject json, JSONObject itemJSON){

        json = super.generateBasicInfo(json, itemJSON);
        json.remove("director");
        // get throws a JSONException when actors is absent, so the parent's record must contain
        // it.
        json.put("presenter", json.get("actors"));
        json.remove("actors");
        return json;
    }
}
