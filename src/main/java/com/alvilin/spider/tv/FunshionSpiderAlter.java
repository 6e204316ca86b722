/*
 * Fetches a page and hands its HTML to a shared parser. Each episode's number is then turned from
 * text into an int, and the last episode's number becomes the current episode. Index-URL lookup
 * goes to the same parser class.
 */
package com.alvilin.spider.tv;

import com.alvilin.fetch.Fetcher;
import com.alvilin.parse.FunshionParseDoit;
import com.alvilin.spider.Spider;

import org.json.JSONArray;
import org.json.JSONObject;

public class FunshionSpiderAlter implements Spider {


    @Override
    public JSONObject fetchItemInfo(String pageUrl) throws Exception {
        String html = Fetcher.fetch(pageUrl);
        JSONObject ret = FunshionParseDoit.parseDoit(pageUrl, html);

        JSONArray episodes = ret.getJSONArray("episodes");
        for (int i=episodes.length()-1; i>=0; --i) {
            JSONObject episode = episodes.getJSONObject(i);
            episode.put("episode", Integer.parseInt(episode.getString("episode")));
        }
        // With no episodes, cur_episode is left as the parser returned it.
        if (episodes.length() > 0) {
            ret.put("cur_episode", episodes.getJSONObject(episodes.length()-1).get("episode"));
        }

        return ret;
    }


    @Override
    public String fetchIndexUrl(String pageUrl) throws Exception {
        return FunshionParseDoit.fetchIndexUrlDoit(pageUrl);
    }
}
