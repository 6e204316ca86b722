/*
 * Adapts the shared Funshion parser to variety pages. The parsed actors become presenter, and the
 * first parsed episode supplies cur_episode. The episode list is stored in reverse order.
 * fetchIndexUrl delegates to the same parser class.
 */
package com.alvilin.spider.variety;

import com.alvilin.fetch.Fetcher;
import com.alvilin.parse.FunshionParseDoit;
import com.alvilin.spider.Spider;
import com.alvilin.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ Funshion variety
 * Host : *.funshion.com
 */
public class FunshionSpiderAlter implements Spider {

    @Override public JSONObject fetchItemInfo(String url) throws Exception {
        JSONObject json = FunshionParseDoit.parseDoit(url, Fetcher.fetch(url));
        JSONArray episodes = json.getJSONArray("episodes");

        // remove returns the old value, so actors moves to presenter. If actors is absent, putting
        // null leaves presenter unset.
        json.put("presenter", json.remove("actors"));

        // cur_episode is read before the reversal, so it is the parser's first episode. An empty
        // list leaves it unset.
        if (episodes.length() > 0) {
            json.put("cur_episode", episodes.getJSONObject(0).getString("episode"));
        }
        json.put("episodes", JSONUtil.reverse(episodes));
        return json;
    }

    @Override public String fetchIndexUrl(String url) throws Exception {
        return FunshionParseDoit.fetchIndexUrlDoit(url);
    }
}
