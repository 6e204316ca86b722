/*
 * Replaces the parent's episode step for series. Totals come from the first entries of type_total
 * and type_count, and each item of the first content array becomes an episode. That episode's
 * url_key is wrapped into a full play-page URL.
 */
package com.alvilin.spider.tv;

import com.alvilin.parse.ParseUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PpsSpider extends com.alvilin.spider.movie.PpsSpider {

    @Override
    protected JSONObject getEpisodeInfo(JSONObject src) {
        int maxEpisode = Integer.parseInt(src.getJSONArray("type_total").getString(0));
        int curEpisode = Integer.parseInt(src.getJSONArray("type_count").getString(0));
        JSONArray ret = ParseUtil.mapParse(src.getJSONArray("content").getJSONArray(0), "source : url_key", "intro : title", "poster : cover");
        for (int i=ret.length()-1; i>=0; --i) {
            JSONObject ins = ret.getJSONObject(i);
            ins.put("source", "http://v.pps.tv/play_39U1UM" + ins.getString("source") + ".html");
        }
        return new JSONObject().put("episodes", ret).put("max_episode", maxEpisode).put("cur_episode", curEpisode);
    }
}
