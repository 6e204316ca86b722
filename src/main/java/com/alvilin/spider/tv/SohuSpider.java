/*
 * Scrapes a series page, read as GBK, into one JSON record. Counts come from the episode summary
 * block, details come by position from the blockRA panel, and episodes come from the first
 * similarLists block. fetchIndexUrl tries two breadcrumb selectors in turn.
 */
package com.alvilin.spider.tv;

import com.alvilin.fetch.Fetcher;
import com.alvilin.log.Log;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SohuSpider implements Spider {


    @Override
    public JSONObject fetchItemInfo(String pageUrl) throws Exception {
        Document doc = Jsoup.parse(fetch(pageUrl));
        Element episodeInfo = ParseUtil.getElement(doc, "div.d1.clear div.l", 0);
        // Text before the first ASCII or full-width comma is split on 共 and 集, so "共40集，更新至12集"
        // gives 40. A strong element, when present, gives the current count; otherwise the current
        // count equals the total.
        int maxEpisode = Integer.parseInt(episodeInfo.text().split(",|，")[0].split("共|集")[1]);
        int curEpisode = maxEpisode;
        if (episodeInfo.select("strong").size() != 0) {
            curEpisode =  Integer.parseInt(ParseUtil.getText(episodeInfo, "strong"));
        }
        Element basic = doc.select("div.blockRA").first();
        JSONObject info = ParseUtil.parse(basic, "title : h2 span", "language", "year : div.cont > p#(2) a",
                "rating : div.mark", "director : div.cont p#(0) a");

        // The year keeps the text before 年 and only if it is exactly four digits, so "2013年" gives
        // "2013" and anything else gives an empty string.
        String year = info.getString("year").split("年")[0];
        info.put("year", Pattern.compile("\\d{4}").matcher(year).matches() ? year : "");
        info.put("intro", ParseUtil.getText(doc, "#ablum2 div.wz"));
        // Actors and type come from the second and fourth paragraphs of div.cont by position, and
        // the director is re-wrapped below as a one-element array.
        info.put("actors", ParseUtil.getTexts(basic.select("div.cont p").get(1), "a"));
        info.put("type", ParseUtil.getTexts(basic.select("div.cont p").get(3), "a"));
        info.put("area", new JSONArray());
        info.put("big_poster", doc.select("#picFocus a img").get(0).attr("src"));
        info.put("director", new JSONArray().put(info.getString("director")));
        JSONArray episodes = ParseUtil.mapParse(doc.select("div.pp.similarLists").get(0).select("li"),
                "intro", "source : a$href", "poster : img$src");
        info.put("max_episode", maxEpisode).put("publish_date", "");
        info.put("update_date", "").put("site", "sohu.com").put("cur_episode", curEpisode).put("episodes", episodes);
        return info;
    }

    @Override
    public String fetchIndexUrl(String pageUrl) throws Exception {
        try {
            Document doc = Jsoup.parse(fetch(pageUrl));
            String url = ParseUtil.getUrl(doc, "div.crumb > a", -1);
            // When the div.crumb selector finds no link, the div.crumbs form is tried; if that
            // also fails, the empty result is returned as is.
            if (url.isEmpty()) {
                url = ParseUtil.getUrl(doc, "div.crumbs > a", -1);
            }
            return url;
        } catch (Exception e) {
            Log.d(pageUrl + " ----> error");
            throw e;
        }
    }

    /**
     * Every page this class reads goes through here, decoded as GBK.
     */
    protected String fetch(String pageUrl) throws Exception {
        return Fetcher.fetch(pageUrl, "gbk");
    }

    public static void main(String[] args) throws Exception {
        SohuSpider s = new SohuSpider();
        System.out.println(s.fetchItemInfo("http://tv.sohu.com/s2013/tantanxiaodongyuan/"));
    }
}
