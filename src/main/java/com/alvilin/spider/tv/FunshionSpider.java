/*
 * Adds episode data to the parent parser's result. Items under the page's episode list become
 * episodes with absolute source links, and their count becomes the current episode.
 */
package com.alvilin.spider.tv;

import com.alvilin.parse.ParseUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

public class FunshionSpider  extends com.alvilin.spider.movie.FunshionSpider {


    @Override
    protected JSONObject parse(String url, Document doc) throws Exception {
        JSONObject info = super.parse(url, doc);
        JSONArray episodes = ParseUtil.mapParse(doc.select("ul.p-list li.item"), "source : a$href", "intro", "poster");

        episodes = ParseUtil.mapUrlConvert(episodes, "source", "http://www.funshion.com");
        // The current episode is simply how many items were listed; the total is set to -1 just
        // below.
        info.put("cur_episode", episodes.length());
        info.put("max_episode", -1);
        info.put("episodes", episodes);
        return info;
    }
}
