/*
 * Scrapes a show page into a JSON record of metadata plus an episode list. fetchItemInfo parses
 * the page, and generateBasicInfo fills the fields, calling getEpisodeInfo for the current and
 * total counts. The current count then decides between one episode request and a walk over the
 * series tabs. Episode lists come from a JSON variant of the page, reached by swapping the path
 * segment and adding query parameters. All network access goes through the overridable fetch.
 */
package com.alvilin.spider.cartoon;

import com.alvilin.fetch.Fetcher;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;
import com.alvilin.util.JSONUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class YoukuSpider implements Spider {
    
    @Override
    public JSONObject fetchItemInfo(String url) throws Exception {
        String html = fetch(url);
        Document root = Jsoup.parse(html);
        // The null argument is never read; generateBasicInfo reassigns the parameter from
        // ParseUtil.parse.
        JSONObject basicInfo = generateBasicInfo(null, root);
        // A count of 100 or less, including the 0 optInt gives when the key is absent, takes the
        // single request; 101 takes the tabbed path.
        if (basicInfo.optInt("cur_episode") <= 100) {
            basicInfo.put("episodes", getEpisodesList(url));
            return basicInfo;
        }
        // long series are split into several episode pages
        basicInfo.put("episodes", getFullEpisodesList(url));
        return basicInfo;
    }
    
    protected JSONObject generateBasicInfo(JSONObject basicInfo, Document root) {
        Element showInfoElement = root.select("div.showInfo").first();
        basicInfo = ParseUtil.parse(showInfoElement, 
                        "year : span.pub",
                        "update_date",
                        "publish_date : span.pub#(0)", 
                        "language : span.lang", 
                        "poster : ul.baseinfo > li.thumb img$src",
                        "rating : span.rating em.num");
        basicInfo.put("title", ParseUtil.getText(root, "#title h1.title span", 1));
        // Must run before fetchItemInfo reads cur_episode, since getEpisodeInfo is what sets it.
        getEpisodeInfo(basicInfo, root);
        // Expects "year" in a form like "label:2009-07-01" or a bare "2009-07-01".
        String year = basicInfo.getString("year");
        if (year.indexOf(":")!=-1) {
            basicInfo.put("publish_date", year.split(":")[1].replaceAll("-", ""));
        }else {
            basicInfo.put("publish_date", year.replaceAll("-", ""));
        }
        if (!year.isEmpty()) {
            // The year is the first dash-separated part after any label, e.g. "上映:2009-07-01"
            // and "2009-07-01" both give "2009".
            basicInfo.put("year", year.replaceFirst("^.*:", "").split("-")[0].trim());
        }else {
            basicInfo.put("year", "");
        }
        Element introEle = null;
        // Intro sources are tried in order: spans under #show_info_short, that element's own text,
        // the first span.long, then an empty string.
        if (root.select("#show_info_short span").size() >0 ) {
            basicInfo.put("intro", ParseUtil.getText(root, "#show_info_short span", -1));
        }else if (root.select("#show_info_short").size() > 0) {
            basicInfo.put("intro", ParseUtil.getText(root, "#show_info_short"));
        }else if ((introEle = root.select("span.long").first()) != null) {
            basicInfo.put("intro", introEle.text());
        }else {
            basicInfo.put("intro", "");
        }
        // Dub and type both come from span.type labels, told apart by the words their text must
        // match.
        basicInfo.put("dub", ParseUtil.getTexts(showInfoElement, "span.type:matches(配音|声优)>a"));
        basicInfo.put("author", new JSONArray());
        basicInfo.put("area", ParseUtil.getTexts(showInfoElement, "span.area a"));
        basicInfo.put("type", ParseUtil.getTexts(showInfoElement, "span.type:matches(类型)>a"));
        basicInfo.put("site", "youku.com");
        return basicInfo;
    }
    static final Pattern CUR_EPISODE = Pattern.compile("更新至(\\d+)");
    static final Pattern MAX_EPISODE = Pattern.compile("共(\\d+)");
    /**
     * Reads the first div.basenotice, and get(0) throws if there is none. Example: '更新至12集 共52集'
     * gives cur 12 and max 52; '共26集' alone gives cur = max = 26; neither gives 0 and 0.
     */
    public void getEpisodeInfo(JSONObject basicInfo, Document root) {
        String episodeStatus = root.select("div.basenotice").get(0).ownText().trim();
        int maxEpisode = 0, curEpisode = 0;
        Matcher m = MAX_EPISODE.matcher(episodeStatus);
        if (m.find()) {
            maxEpisode = Integer.parseInt(m.group(1));
        }
        m = CUR_EPISODE.matcher(episodeStatus);
        if (m.find()) {
            curEpisode = Integer.parseInt(m.group(1));
        }else {
            curEpisode = maxEpisode;
        }
        basicInfo.put("cur_episode", curEpisode);
        basicInfo.put("max_episode", maxEpisode);
    }
    
    /**
     * A URL with no query is turned into the JSON episode endpoint. One that already has '?' is
     * used as built, which is the form getFullEpisodesList passes. Each div.item becomes one entry
     * with title, intro, source and poster.
     */
    protected JSONArray getEpisodesList(String url) throws Exception {
        if (url.indexOf("?") == -1) {
            url = url.replace("/show_page/", "/show_point/") + "?dt=json&tab=0";
        }
        String html = fetch(url);
        Elements eles = Jsoup.parse(html).select("div.item");
        return ParseUtil.mapParse(eles, 
                "title", "intro : div.link a$title", "source : div.link a$href",
                "poster : div.thumb img$src");
    }
    
    protected JSONArray getFullEpisodesList(String url) throws Exception {
        JSONArray result = new JSONArray();
        Document root = Jsoup.parse(fetch(url));
        List<String> pages = ParseUtil.getTexts(root, "ul#zySeriesTab li a");
        for (String page : pages) {
            // replace swaps every 'page' in the URL, e.g. '/show_page/' to '/show_point/'. Tab '2'
            // appends '?dt=json&divid=point_2&tab=0&__rt=1&__ro=point_2', and that '?' keeps
            // getEpisodesList from rewriting the URL again.
            String index_url = url.replace("page", "point") + String.format("?dt=json&divid=point_%s&tab=0&__rt=1&__ro=point_%s",page , page);
            JSONArray tmpList = getEpisodesList(index_url);
            result = JSONUtil.concat(result, tmpList);
        }
        return result;
    }
    
    protected String fetch(String url) throws Exception {
        return Fetcher.fetch(url);
    }

    @Override
    public String fetchIndexUrl(String url) throws Exception {
        // The index URL is the link inside the title heading.
        return ParseUtil.getUrl(Jsoup.parse(fetch(url)), "#vpofficialtitlev5 h1 a");
    }
    
    public static void main(String[] args) throws Exception {
        System.out.println(new YoukuSpider().fetchItemInfo("http://www.youku.com/show_page/id_zcc003400962411de83b1.html"));
    }

}
