/*
 * Collects a cartoon's episode list from a series page, trying the titled list layout first and
 * the untitled one when the first is empty, and returns only episode data.
 */
package com.alvilin.spider.cartoon;

import com.alvilin.parse.ParseUtil;
import com.alvilin.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class QQSpider extends com.alvilin.spider.tv.QQSpider {

	@Override
    public JSONObject fetchItemInfo(String url) throws Exception {
        Document d = Jsoup.parse(fetch(url));
        Elements episodes = d.select("div.mod_album_titlist_lists._videolist li");
        
        if(episodes.size() == 0){//无标题的分集列表格式
        	episodes = d.select("div.mod_album_notitlist_lists._videolist li");
        }
        
        JSONArray arr = ParseUtil.mapParse(episodes, 
                "intro : a", 
                "source : a$href",
                "poster"
            );
        JSONUtil.mapTac(arr, "source", "http://v.qq.com");
        // The total is fixed at -1, and the current count is the number of list items parsed,
        // which is 0 for an empty list.
        int maxEpisode = -1;
        int curEpisode = arr.length();
        return new JSONObject().put("max_episode", maxEpisode).put("cur_episode", curEpisode).put("episodes", arr);
    }

}
