/*
 * Treats a show page as one movie: fixed episode counts replace the notice parsing, the single
 * episode is the page's play link, and directors are added.
 */
package com.alvilin.spider.movie;

import com.alvilin.parse.ParseUtil;
import com.alvilin.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class YoukuSpider extends com.alvilin.spider.tv.YoukuSpider {

    @Override
    public void getEpisodeInfo(JSONObject basicInfo, Document root) {
        // The values -1 and 1 are fixed, so no div.basenotice is needed.
        basicInfo.put("max_episode", -1);
        basicInfo.put("cur_episode", 1);
    }
    
    @Override
    public JSONObject fetchItemInfo(String url) throws Exception {
        String html = fetch(url);
        Document root = Jsoup.parse(html);
        JSONObject basicInfo = generateBasicInfo(null, root);
        String source = ParseUtil.getUrl(root, "ul.baseinfo > li.link a");
        basicInfo.put("episodes", new JSONArray()
                .put(new JSONObject().put("source", source))
        );
        basicInfo.put("director", ParseUtil.getTexts(root.select("div.showInfo").first(), "span.director a"));
        // Passes the title to JSONUtil.arrayPut under the 'intro' key for the episode list.
        JSONUtil.arrayPut(basicInfo.optJSONArray("episodes"), "intro", basicInfo.optString("title"));
        return basicInfo;
    }
    @Override
    protected JSONArray getEpisodesList(String url) throws Exception {
        // Not called by this fetchItemInfo, which builds its one episode itself.
        return null;
    }
}
