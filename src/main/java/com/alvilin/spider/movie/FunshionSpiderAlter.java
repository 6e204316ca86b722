/*
 * Hands a page's parsing and index lookup to FunshionParseDoit, then converts each episode's
 * 'episode' value from text to an int.
 */
package com.alvilin.spider.movie;

import com.alvilin.fetch.Fetcher;
import com.alvilin.parse.FunshionParseDoit;
import com.alvilin.spider.Spider;

import org.json.JSONArray;
import org.json.JSONObject;

public class FunshionSpiderAlter implements Spider {

    @Override
    public JSONObject fetchItemInfo(String url) throws Exception {
        JSONObject result = FunshionParseDoit.parseDoit(url, Fetcher.fetch(url));
        JSONArray episodes = result.getJSONArray("episodes");
        int index = episodes.length() - 1;
        for (; index >= 0; index --) {
            JSONObject episode = episodes.getJSONObject(index);
            // Integer.parseInt throws NumberFormatException on a non-numeric value, which fails
            // the whole call.
            episode.put("episode", Integer.parseInt(episode.getString("episode")));
        }
        return result;
    }

    @Override
    public String fetchIndexUrl(String url) throws Exception {
        return FunshionParseDoit.fetchIndexUrlDoit(url);
    }

}
