/*
 * Scrapes a Youku TV show page into a JSON record. fetchItemInfo parses the show page through
 * generateBasicInfo, which also calls getEpisodeInfo for the episode counts. It then calls
 * getEpisodesList, which fetches the matching show_point listing for the per-episode entries.
 * fetch, generateBasicInfo and getEpisodesList are protected and can be overridden. fetchIndexUrl
 * reads the show link from a play page.
 */
package com.alvilin.spider.tv;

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
import org.jsoup.select.Elements;

/**
 * @ Youku.com -> Tv
 *
 */
public class YoukuSpider implements Spider {

    @Override public JSONObject fetchItemInfo(String url) throws Exception {
        Document document = Jsoup.parse(fetch(url));
        JSONObject itemInfo = generateBasicInfo(null, document);
        // Episodes come from a second request to the show_point page, not from the document parsed
        // above.
        JSONArray episodes = getEpisodesList(url);
        itemInfo.put("episodes", episodes);
        return itemInfo;
    }

    protected JSONObject generateBasicInfo(JSONObject json, Document document) {

        // Most fields are read inside the first div.showInfo, while director and title are
        // selected from the whole document.
        Element content = document.select("div.showInfo").first();
        JSONObject item = ParseUtil.parse(content,
                "year : span.pub",
                "update_date",
                "publish_date",
                "language",
                "poster : ul.baseinfo > li.thumb img$src",
                "rating : span.rating em.num");
        item.put("director", ParseUtil.getTexts(document,
                "div#cast div#uFollow.uFollow div.users ul:has(li.portray[title=导演])>li.username a"));
        item.put("title", ParseUtil.getText(document, "#title h1.title span", 1));

        // Writes cur_episode and max_episode into item, and throws if div.basenotice lacks the
        // expected numbers.
        getEpisodeInfo(item, document);

        // "year" may be "年份:2014" or a bare "2014-01-02"; publish_date keeps only digits. The year
        // is the first dash-separated part after any label.
        String pubDate = item.getString("year");
        // ["年份:0000", "0000-00-00"]
        if (pubDate.indexOf(":") != -1)
            item.put("publish_date", pubDate.split(":")[1].replaceAll("-", ""));
        else
            item.put("publish_date", pubDate.replaceAll("-", ""));
        // Worked example: "年份:2014-01-02" gives publish_date "20140102" and year "2014", and a
        // bare "2014-01-02" gives the same values. An empty year stays empty.
        if (!pubDate.isEmpty())
            item.put("year", pubDate.replaceFirst("^.*:", "").split("-")[0].trim());
        else
            item.put("year", "");

        // The intro falls back in turn to a span inside #show_info_short, then the whole
        // #show_info_short block, then the first span.long, and finally to an empty string.
        Element desElem = null;
        if (document.select("#show_info_short span").size() > 0) {
            item.put("intro", ParseUtil.getText(document, "#show_info_short span", -1));
        } else if (document.select("#show_info_short").size() > 0) {
            item.put("intro", ParseUtil.getText(document, "#show_info_short"));
        } else if ((desElem = document.select("span.long").first()) != null) {
            item.put("intro", desElem.text());
        } else item.put("intro", "");

        item.put("actors", ParseUtil.getTexts(content, "span.actor a"));
        item.put("area", ParseUtil.getTexts(content, "span.area a"));
        item.put("type", ParseUtil.getTexts(content, "span.type a"));
        item.put("site", "youku.com");
        return item;
    }

    /** Get `max_episode and cur episode` from a infoLine string. */
    public void getEpisodeInfo(JSONObject json, Document document) {
        // Only the text before the first "|" is used. It is split on "/" into a current part and
        // an optional total part.
        Element infoElem = ParseUtil.getElement(document, "div.basenotice", 0);
        String infoLine = infoElem.text();
        String[] set = infoLine.split("\\|")[0].split("/");
        // Example: "更新至12集/共20集|..." gives set ["更新至12集", "共20集"]. Splitting set[0] on 至, 共 or 集
        // yields "12" at index 1, and splitting set[1] yields "20".
        int curEpisode = Integer.parseInt(set[0].split("至|共|集")[1].trim());
        int maxEpisode = curEpisode;
        if (set.length > 1) {
            maxEpisode = Integer.parseInt(set[1].split("共|集")[1]);
        }
        json.put("cur_episode", curEpisode);
        json.put("max_episode", maxEpisode);
    }

    /** get episodes list from url */
    protected JSONArray getEpisodesList(String url) throws Exception {

        // Show pages map to their episode listing by swapping the path segment, and the response
        // is parsed as HTML for div.item blocks.
        String episodeUrl = url.replace("/show_page/", "/show_point/");
        Document document = Jsoup.parse(fetch(episodeUrl + "?dt=json&tab=0"));
        Elements elements = document.select("div.item");

        JSONArray episodes = ParseUtil.mapParse(elements,
                "title : div.link a$title",
                "intro : div.link a$title",
                "source : div.link a$href",
                "poster : div.thumb img$src"
        );

        // Episode number is the trailing number of the title, else the position.
        Pattern p = Pattern.compile("(\\d+)$");
        // Each entry is updated on its own, so loop order does not matter. A title ending in "05"
        // gives episode 5, and a title with no trailing digits at index 2 gives 3.
        for (int i = episodes.length() - 1; i >= 0; i--) {
            JSONObject json = episodes.getJSONObject(i);
            String title = json.getString("title");
            Matcher m = p.matcher(title);
            int episode = i+1;
            if (m.find()) { episode = Integer.parseInt(m.group(1)); }
            json.put("episode", episode);
        }

        return episodes;
    }

    protected String fetch(String url) throws Exception {
        return Fetcher.fetch(url);
    }

    @Override
    public String fetchIndexUrl(String url) throws Exception {
        // Returns the link inside the play page's official title heading.
        return ParseUtil.getUrl(Jsoup.parse(fetch(url)), "#vpofficialtitlev5 h1 a");
    }
}
