/*
 * Builds a JSON record for a Tudou TV album. fetchItemInfo fetches the album page and a JSON
 * endpoint whose URL getApiUrl derives from the page URL. The current episode count comes from
 * that JSON, and the total comes from the page's #titleTips text. fetchIndexUrl reads the album
 * link from a play page, and main runs both methods on sample URLs.
 */
package com.alvilin.spider.tv;

import com.alvilin.fetch.Fetcher;
import com.alvilin.log.Log;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * @ Tudou.com -> TV
 *
 */
public class TudouSpider implements Spider {

    @Override
    public JSONObject fetchItemInfo(String url) throws Exception {
        Document document = Jsoup.parse(fetch(url));
        JSONObject json = new JSONObject(fetch(getApiUrl(url)));

        int curEpisode   = json.getInt("fjNum");
        // Without any #titleTips text, the total defaults to the current count.
        int maxEpisode = curEpisode;
        System.out.println(document.getElementById("titleTips"));
        String maxStr = ParseUtil.getText(document, "#titleTips");
        System.out.println(maxStr);
        // Splitting on either 共 or 集 leaves the number between them at index 1, e.g. "共40集" splits
        // to ["", "40"].
        if (!maxStr.isEmpty()) { maxEpisode = Integer.parseInt(maxStr.split("共|集")[1]); }
        JSONArray episodes = ParseUtil.mapParse(
                json.getJSONArray("diversityInfos"),
                "intro", "source : playUrl", "poster : pic"
        );

        return new JSONObject().put("site", "tudou.com")
                .put("max_episode", maxEpisode)
                .put("cur_episode", curEpisode)
                .put("episodes", episodes);
    }

    @Override
    public String fetchIndexUrl(String url) throws Exception {
        try {
            // Any failure while fetching or selecting is logged with the URL and rethrown, so
            // callers still see it.
            return ParseUtil.getUrl(Jsoup.parse(fetch(url)), "div.vct > h4 > a");
        } catch (Exception e) {
            Log.d(url + " ----> error");
            throw e;
        }
    }

    public String getApiUrl(String url) throws Exception {
        try {
            // The text after the last slash, up to ".htm", becomes acode. A URL without ".htm"
            // makes substring throw, and that error is logged and rethrown.
            int start = url.lastIndexOf("/");
            return url.substring(0, start) +
                    "/albumdata/getFJInfo.html?" +
                    "acode=" + url.substring(start + 1, url.lastIndexOf(".htm")) +
                    "&charset=utf-8";
        } catch (Exception e) {
            Log.d(url + " ----> error");
            throw e;
        }
    }

    private String fetch(String url) throws Exception { return Fetcher.fetch(url); }

    public static void main(String[] args) throws Exception {

        TudouSpider spider = new TudouSpider();
        System.out.println(spider.fetchIndexUrl("http://www.tudou.com/albumplay/vovPf_C_tPY/Ib8Wp_hyW9w.html"));
        System.out.println(spider.fetchItemInfo("http://www.tudou.com/albumcover/vovPf_C_tPY.html"));
    }
}
