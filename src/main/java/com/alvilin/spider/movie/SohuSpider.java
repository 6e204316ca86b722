/*
 * Adapts the variety Sohu parser to movies: it drops presenter, adds directors and actors, and
 * takes duration from the first video's playLength.
 */
package com.alvilin.spider.movie;

import org.json.JSONArray;
import org.json.JSONObject;

public class SohuSpider extends com.alvilin.spider.variety.SohuSpider {
    
    @Override
    public JSONObject parse(JSONObject first) {
        JSONObject result = super.parse(first);
        result.remove("presenter");
        result.put("director", first.get("directors"))
            .put("actors", first.get("actors"));
        JSONArray videos = first.getJSONArray("videos");
        int episodeDuration;// play length of the first video
        // An empty videos array makes getJSONObject(0) throw JSONException.
        episodeDuration = videos.getJSONObject(0).getInt("playLength");
        result.put("duration", episodeDuration);
        return result;
    }
}
