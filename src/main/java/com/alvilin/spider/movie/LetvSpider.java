/*
 * Reuses the TV spider for a movie page: the info comes from its index page, and the result keeps
 * one episode whose source is the page that was asked for.
 */
package com.alvilin.spider.movie;

import org.json.JSONArray;
import org.json.JSONObject;

public class LetvSpider extends com.alvilin.spider.tv.LetvSpider {
    // keep only the first episode, without title, pointing at the given url
    @Override
    public JSONObject fetchItemInfo(String url) throws Exception {
        JSONObject result = super.fetchItemInfo(super.fetchIndexUrl(url));
        JSONArray episodes = result.getJSONArray("episodes");
        // With no episodes an empty object is used, so exactly one entry always remains.
        JSONObject episode = episodes.length() != 0 ? episodes.getJSONObject(0) : new JSONObject();
        episode.remove("title");
        episode.put("source", url);
        result.put("episodes", new JSONArray().put(episode));
        return result;
    }

    @Override
    public String fetchIndexUrl(String url) throws Exception {
        return url;
    }
    
}
