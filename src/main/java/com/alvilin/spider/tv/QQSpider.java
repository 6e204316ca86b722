/*
 * Scrapes a series page into one JSON record and picks one of two layouts by URL. Pages ending in
 * index.html are read through parse1 and all others through parse2, each with its own
 * episode-count, episode-list and poster selectors. fetchItemInfo parses the page once to read its
 * declared charset and refetches it as GBK when needed, then hands the document to parseItemInfo.
 * fetchIndexUrl reads the category crumb and retries on the /prev/ form of the URL when none is
 * found.
 */
package com.alvilin.spider.tv;

import com.alvilin.fetch.Fetcher;
import com.alvilin.log.Log;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;
import com.alvilin.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class QQSpider implements Spider {

    public JSONObject parseItemInfo(String pageUrl, Document doc) throws Exception{
        JSONObject info = null;
        // -1 marks an unknown total and stays unless a count is found.
        int maxEpisode = -1, curEpisode = 0;
        String bigPoster;
        Elements episodeElements = null;
        String episodeSel = "intro : span";
        // The current count seeds both values, then episodes_sum, when present, replaces the
        // total; for example current 12 and sum 30 give cur 12 and max 30.
        if (pageUrl.endsWith("index.html")) {
            Element curEpisodeElement = doc.select("span.episodes_current em").first();
            if (curEpisodeElement != null) {
                curEpisodeElement = doc.select("span.episodes_current em").first();
                maxEpisode = curEpisode = Integer.parseInt(curEpisodeElement.text());
            }
            curEpisodeElement = doc.select("span.episodes_sum em").first();
            if (curEpisodeElement != null) {
                maxEpisode = Integer.parseInt(curEpisodeElement.text());
            }
            info = parse1(doc.select("div.grid_main > div.mod_video_info").first()).put("max_episode", maxEpisode).put("cur_episode", curEpisode);
            // Falls back to the album-list selector when the panel list is empty.
            episodeElements = doc.select("div.mod_figures_1 ul[data-role=panel] li.list_item");
            if (episodeElements.size() == 0)
                episodeElements = doc.select("#album-list ul.mod_figure li.list_item");
            try {
                // The poster is cut from the anchor's inline style, so "background:url(x.jpg)"
                // gives "x.jpg". A style without "url(" makes index 1 throw, and the img src is
                // used instead.
                bigPoster = doc.select("div.banner_pic a").get(0).attr("style").split("url\\(")[1].split("\\)")[0];
            } catch (ArrayIndexOutOfBoundsException e) {
                bigPoster = doc.select("div.banner_pic a img").first().attr("src");
            }
            info.put("big_poster", bigPoster);
        } else {
            info = parse2(doc.select("div.mod_info div.mod_txt").first());
            String episodeCount = ParseUtil.getText(doc, "ul.details_list li", 4);
            try {
                // Splitting on 至, 全 and 集 puts the number in the third token; "集数：全30集" gives ["",
                // "数：", "30"], and "集数：更新至12集" gives 12. Any failure leaves cur 0 and max -1.
                maxEpisode = curEpisode = Integer.parseInt(episodeCount.split("至|全|集")[2].trim());
            } catch (Exception e) {
                curEpisode = 0;
                maxEpisode = -1;
            }
            // A series still updating has no known total, even when a count was parsed.
            if (episodeCount.contains("更新至"))
                maxEpisode = -1;
            // Prefers li.h_two items in the first tab container and falls back to all its li
            // items; the intro selector changes to suit this layout.
            episodeElements = ParseUtil.getElement(doc, "div.tab_cont", 0).select("li.h_two");
            if (episodeElements.size() == 0)
                episodeElements = ParseUtil.getElement(doc, "div.tab_cont", 0).select("li");
            episodeSel = "intro : p span";
            bigPoster = doc.select("div.mod_pic a img").get(0).attr("src");
            info.put("max_episode", maxEpisode).put("cur_episode", curEpisode).put("big_poster", bigPoster);
        }

        // Every item maps to intro, source href and poster src; the source values are then passed
        // through JSONUtil.mapTac with the site root.
        JSONArray tmpEpisodes = ParseUtil.mapParse(episodeElements, episodeSel, "source : a$href", "poster: a img$src");
        info.put("episodes", JSONUtil.mapTac(tmpEpisodes, "source", "http://v.qq.com"));

        info.put("site", "qq.com").put("publish_date", "").put("update_date", "");
        return info;
    }

    @Override
    public JSONObject fetchItemInfo(String pageUrl) throws Exception {
        Document doc;
        doc = Jsoup.parse(fetch(pageUrl));
        // The first parse uses the fetcher's default decoding, and only a declared gbk charset
        // triggers a second fetch with that encoding.
        if (getEncoding(doc).equalsIgnoreCase("gbk")) {
            doc = Jsoup.parse(Fetcher.fetch(pageUrl, "gbk"));
        }
        return parseItemInfo(pageUrl, doc);
    }

    /**
     * Returns the text after "charset=" in the content-type meta, so "text/html; charset=gbk"
     * gives "gbk". Pages without that meta count as utf-8.
     */
    private String getEncoding(Document doc) {
        Element e = doc.select("meta[http-equiv=content-type]").first();
        if (e != null) {
            String[] t = e.attr("content").split("charset=");
            return t[1];
        } else {
            return "utf-8";
        }
    }

    /**
     * Reads the non-index layout by position. li 0 holds directors, li 1 actors, and li 2 two
     * spans, with area in the first and type in the second.
     */
    protected JSONObject parse2(Element bigMod) {
        return ParseUtil.parse(bigMod, "title : h1 a", "language", "year : ul > li#(3) span.detail_subfield a",
                "rating : p.mod_score strong",  "intro : div.mod_desc p.mod_cont")
                .put("actors", ParseUtil.getTexts(bigMod.select("li").get(1), "div a"))
                .put("director", ParseUtil.getTexts(bigMod.select("li").get(0), "div a"))
                .put("type", ParseUtil.getTexts(bigMod.select("li").get(2).select("span").get(1), "a"))
                .put("area", ParseUtil.getTexts( bigMod.select("li").get(2).select("span").get(0),"a"));
    }

    /**
     * Every field comes from its own labelled paragraph, so no positional indexes are used here.
     */
    protected JSONObject parse1(Element bigMod) {
        return ParseUtil.parse(bigMod, "title : .mod_title", "language", "year : p.info_years a", "rating : span.mod_score",
                "intro : div.info_desc span.desc")
                .put("actors", ParseUtil.getTexts(bigMod, "p.info_cast span.content a"))
                .put("director", ParseUtil.getTexts(bigMod, "p.info_director span.content a"))
                .put("type", ParseUtil.getTexts(bigMod, "p.info_category span.content a"))
                .put("area", ParseUtil.getTexts(bigMod, "p.info_area span.content a"));
    }

    @Override
    public String fetchIndexUrl(String pageUrl) throws Exception {
        try {
            String url = ParseUtil.getUrl(Jsoup.parse(fetch(pageUrl)), "#mod_paths a.path_category", -1);
            if (url.isEmpty()) { // no crumb: fall back to the /prev/ page
                pageUrl = pageUrl.replace("/cover/", "/prev/");
                url = ParseUtil.getUrl(Jsoup.parse(fetch(pageUrl)), "#mod_paths a.path_category", -1);
            }
            // Relative crumb links are made absolute before ParseUtil.refresh is applied.
            if (url.startsWith("/")) {
                url = "http://v.qq.com" + url;
            }
            return ParseUtil.refresh(url);
        } catch (Exception e) {
            // Logs the URL last tried, which may be the /prev/ form, then rethrows.
            Log.d(pageUrl + " ----> error");
            throw e;
        }
    }

    /**
     * QQApiSpider also reads its API through this method.
     */
    protected String fetch(String pageUrl) throws Exception {
        return Fetcher.fetch(pageUrl);
    }


    public static void main(String[] args) throws Exception {
        QQSpider qq = new QQSpider();
        JSONObject o = qq.fetchItemInfo("http://v.qq.com/cover/r/rmlwul8yr5rgxik.html");
        System.out.println(o);
    }

}
