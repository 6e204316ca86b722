/*
 * Scrapes an ifeng variety column page read as UTF-8. generateBasicInfo reads the title, the
 * poster and the labelled host, premiere-time and channel lines. The intro is taken from a
 * description string in the raw HTML. Episodes come from the video list, with dashes removed from
 * their numbers. fetchIndexUrl returns null.
 */
package com.alvilin.spider.variety;

import com.alvilin.fetch.Fetcher;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class IfengSpider implements Spider {

    @Override public JSONObject fetchItemInfo(String url) throws Exception {
        JSONObject itemInfo = new JSONObject();
        String html = Fetcher.fetch(url, "UTF-8");
        Document doc = Jsoup.parse(html);
        doc.setBaseUri("http://v.ifeng.com/");

        generateBasicInfo(itemInfo, doc);

        // Get intro.
        Pattern p = Pattern.compile("description:\"(.*?)\"}");
        // The pattern runs on the raw HTML rather than the parsed document. It matches lazily, so
        // the intro ends at the first quote followed by "}". With no match the intro is empty.
        Matcher m = p.matcher(html);
        if (m.find()) {
            itemInfo.put("intro", m.group(1));
        } else {
            itemInfo.put("intro", "");
        }

        // Get episodes.
        JSONArray episodes = ParseUtil.mapParse(doc.select("div.vlistbox ul li"),
                "poster : div.pic img$src",
                "source : div.pic>a$href",
                "intro : h6 a",
                "episode : div.pic>span.sets");

        // Example: a span.sets text of "2014-03-05" becomes "20140305". A missing value becomes an
        // empty string through optString.
        int size = episodes.length();
        for (int i = 0; i < size; i++) {
            JSONObject json = episodes.optJSONObject(i);
            String episode = json.optString("episode");
            episode = episode.replaceAll("-", "");
            json.put("episode", episode);
        }
        itemInfo.put("max_episode", "").put("episodes", episodes);
        itemInfo.put("site", "ifeng.com");
        return itemInfo;
    }

    protected JSONObject generateBasicInfo(JSONObject json, Document document) {
        // get(0) throws when the heading is missing. Any ">>" is removed from the heading's own
        // text.
        String title = document.select("div.rightmodel div.title h2").get(0).ownText().replace(">>", "").trim();

        Element msgbox = document.select("div.msgbox").first();
        String poster = msgbox.select("div.pic img").first().attr("src");

        // The site's default poster counts as no poster.
        if (poster.equals("http://y0.ifengimg.com/a/2012_42/d3700ab83e9ae2e.jpg")) {
            poster = "";
        }

        json.put("poster", poster);
        json.put("title", title);

        // Host and channel lines become arrays split on commas, enumeration commas or spaces. The
        // host label is matched with its inner spaces, and a missing line makes first() null.
        json.put("presenter", msgbox.select("div.txt ul.msglist li:matches(主 持 人)").first().ownText().trim()
                .split(",|、|、 "));
        json.put("update_freq", msgbox.select("div.txt ul.msglist li:matches(首播时间)").first().ownText().trim());
        json.put("channel", msgbox.select("div.txt ul.msglist li:matches(播出频道)").first().ownText().trim().split(",| "));
        json.put("year", "");
        json.put("area", ParseUtil.getTexts(msgbox, "span.area a"));
        json.put("type", ParseUtil.getTexts(msgbox, "span.type a"));
        json.put("rating", "");

        return json;
    }

    @Override public String fetchIndexUrl(String url) throws Exception {
        return null;
    }
}
