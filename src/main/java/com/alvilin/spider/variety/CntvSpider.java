/*
 * Scrapes a CNTV variety column page. fetchItemInfo reads the page as UTF-8 and fills the labelled
 * column fields through generateBasicInfo. It then reads the episodes from the first time-sample
 * tab and replaces each episode key with a date-like number or the entry's position. fetchIndexUrl
 * finds the column link on a play page and resolves it against tv.cntv.cn.
 */
package com.alvilin.spider.variety;

import com.alvilin.fetch.Fetcher;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * @ Cntv.com -> Variety
 * host : tv.cntv.cn
 *
 */
public class CntvSpider implements Spider {

    @Override public JSONObject fetchItemInfo(String url) throws Exception {
        JSONObject itemInfo = new JSONObject();
        Document doc = Jsoup.parse(Fetcher.fetch(url, "UTF-8"));
        // Sets the base URI so that absolute-URL lookups on this document resolve against
        // tv.cntv.cn.
        doc.setBaseUri("http://tv.cntv.cn");

        generateBasicInfo(itemInfo, doc);

        // The episode field first holds the h3 link text, and the loop below replaces it.
        JSONArray episodes = ParseUtil.mapParse(
                doc.select("div#sample_time_content_1 div.image_list ul li"),
                "poster : a img$src",
                "source : h3 a$href",
                "intro : h3 a",
                "episode : h3 a");

        Pattern p = Pattern.compile("\\d{6,}"); // like 20140202
        int count = episodes.length();
        // Example: link text "节目 20140202" yields "20140202". Text without six or more consecutive
        // digits gets its 1-based position, e.g. "3", so every episode value is a string.
        for (int i = 0; i < count; i++ ) {
            JSONObject episode = episodes.optJSONObject(i);
            String date = episode.optString("episode");
            Matcher m = p.matcher(date);
            if (m.find()) {
                episode.put("episode", m.group(0));
            } else {
                episode.put("episode", String.valueOf(i + 1));
            }
        }

        itemInfo.put("max_episode", "").put("episodes", episodes);
        itemInfo.put("site", "cntv.cn");
        return itemInfo;
    }

    protected JSONObject generateBasicInfo(JSONObject json, Document document) {

        // Each labelled field is the own text of the paragraph that holds the label span, so the
        // label itself is left out. A missing label makes first() return null, and the call throws
        // NullPointerException.
        Elements mdbd = document.select("div.md_bd p span:contains(栏目标题)");
        String title = mdbd.first().parent().ownText().trim();
        json.put("title", title);

        mdbd = document.select("div.md_bd p span:matches(栏目介绍)");
        String intro = mdbd.first().parent().ownText().trim();
        json.put("intro", intro);

        mdbd = document.select("div.md_bd p span:matches(首播频道)");
        // The channel is the list of link texts in that paragraph, not the paragraph's own text.
        Elements links = mdbd.first().parent().select("a");
        List<String> channel = ParseUtil.getTexts(links.listIterator());
        json.put("channel", channel);

        mdbd = document.select("div.md_bd p span:matches(首播时间)");
        String updateFreq = mdbd.first().parent().ownText().trim();
        json.put("update_freq", updateFreq);

        // Fields this page does not supply are set to empty strings or empty lists.
        json.put("poster", "");
        json.put("presenter", new ArrayList());
        json.put("year", "");

        json.put("area", new ArrayList());
        json.put("type", new ArrayList());

        json.put("rating", "");

        return json;
    }

    @Override public String fetchIndexUrl(String url) throws Exception {
        Document document = Jsoup.parse(Fetcher.fetch(url, "UTF-8"));
        document.setBaseUri("http://tv.cntv.cn/");
        Elements links = document.select("div#jieshao div.shipin_text p span.name a");
        // Returns null when the play page has no column link.
        if (links.isEmpty()) { return null; }
        return links.first().absUrl("href");
    }
}
