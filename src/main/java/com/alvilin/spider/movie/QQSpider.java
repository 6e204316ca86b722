/*
 * Reads a movie's play source, duration and type from its page, or uses placeholders for film.*
 * pay-area URLs, and wraps the source as the only episode. fetchIndexUrl follows the breadcrumb to
 * the category page, retrying on a '/prev/' URL.
 */
package com.alvilin.spider.movie;

import com.alvilin.fetch.Fetcher;
import com.alvilin.log.Log;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class QQSpider implements Spider {

    public JSONObject parseItemInfo(String url, Document root) throws Exception {
        if (url.startsWith("http://film.")) {
            return parseItemInfoFromPayArea(url, root);
        }else {
            JSONObject result = new JSONObject();
            String tmp;
            String[] array;
            tmp = ParseUtil.getUrl(root, "div.mod_play > a");
            result.put("source", ParseUtil.urlConvert(tmp, "http://v.qq.com"));
            // The fourth detail item's text, e.g. '片长：90分钟', splits on either colon form or the
            // minutes word, leaving '90', which is stored as a string.
            array = root.select("ul.details_list li").get(3).select("span").get(1).text().split("：|:|分钟");
            result.put("duration", array[1]);
            // Types are the anchors in the second span of the third detail item.
            result.put("type", ParseUtil.getTexts(root.select("ul.details_list").select("li").get(2).select("span").get(1), "a"));
            return result;
        }
        
    }
    
    /**
     * Pay-area pages are not parsed: the URL is its own source, duration is -1 and type is empty.
     */
    private JSONObject parseItemInfoFromPayArea(String url, Document root) {
        JSONObject result = new JSONObject();
        result.put("source", url);
        result.put("duration", -1);
        result.put("type", "");
        return result;
    }

    @Override
    public String fetchIndexUrl(String url) throws Exception {
        try {
            String indexUrl = ParseUtil.getUrl(Jsoup.parse(fetch(url)), "#mod_paths a.path_category", -1);
            if (indexUrl.isEmpty()) { // no crumb: fall back to the /prev/ page
                url = url.replace("/cover/", "/prev/");
                indexUrl = ParseUtil.getUrl(Jsoup.parse(fetch(url)), "#mod_paths a.path_category", -1);
            }
            // Root-relative crumbs are made absolute on v.qq.com before ParseUtil.refresh.
            if (indexUrl.startsWith("/")) 
                indexUrl = "http://v.qq.com" + indexUrl;
            return ParseUtil.refresh(indexUrl);
        }catch (Exception e) {
            // Logs the URL, which may already be in the '/prev/' form, then rethrows the exception
            // unchanged.
            Log.d(url+" ----> error");
            throw e;
        }
    }

    protected String fetch(String url) throws Exception {
        return Fetcher.fetch(url);
    }

    @Override
    public JSONObject fetchItemInfo(String url) throws Exception {
        String html = fetch(url);
        JSONObject result = parseItemInfo(url, Jsoup.parse(html));
        // The play source is the movie's one episode.
        return result.put("episodes", new JSONArray().put(new JSONObject().put("source", result.get("source"))));
    }

}
