/*
 * Builds a movie record from a play page decoded as GBK. The page's sid selects a JSON manifest
 * that supplies the duration and play link, and the HTML info list supplies the rest. The two
 * objects are combined by JSONUtil.jsonObjectMerge.
 */
package com.alvilin.spider.movie;

import com.alvilin.fetch.Fetcher;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;
import com.alvilin.util.JSONUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PpsSpider implements Spider {

    @Override
    public JSONObject fetchItemInfo(String url) throws Exception {
        String html = fetch(url), infoManifest = "http://v.pps.tv/ugc/ajax/aj_newlongvideo.php?sid=";
        // The +5 skips the five characters of 'sid:"', so 'sid:"abc"' yields 'abc'.
        int beginIndex = html.indexOf("sid:\"") + 5;
        int endIndex = html.indexOf('"', beginIndex);
        infoManifest += html.substring(beginIndex, endIndex);
        JSONObject episodes = getEpisodeInfo(new JSONObject(fetch(infoManifest)));
        Elements eles;
        String date[], updateDate, index_page, site, title, tmpEle;
        List<String> director, type, area, actors;
        String rating, intro;
        Document root = Jsoup.parse(html);
        // List items are read by position: 0 directors, 1 actors, 2 types, 3 area. With more than
        // six items, item 5 is the date and item 6 the intro; otherwise the intro is item 5 and
        // the date is blank.
        eles = root.select("ul.vedio-info-list").first().select("li.wt-item");
        int removeIndex = 6;
        if (eles.size() > 6) {
            // Appending '/ / / ' guarantees at least three parts after the split: '2012/05/03'
            // gives publish date '20120503' and year '2012'.
            tmpEle = eles.get(5).select("div.wtc a").first().text() + "/ / / ";
            date = tmpEle.split("/");
        }else {
            date = new String[] { "", "", ""};
            removeIndex = 5;
        }
        index_page = url;
        site = "pps.tv";
        title = root.select("div.right div.bx-sya h2.h a").first().text();
        rating = root.select("span.score em").first().text();
        director = ParseUtil.getTexts(eles.first(), "div.wtc a");
        actors = ParseUtil.getTexts(eles.get(1), "div.wtc a");
        type = ParseUtil.getTexts(eles.get(2), "div.wtc a");
        area = ParseUtil.getTexts(eles.get(3), "div.wtc a");
        // The hidden span holds the intro text when present; otherwise the whole div.wtc text is
        // used.
        Element introEle = eles.get(removeIndex).select("div.wtc span.hide").first(); 
        if (introEle == null)
            introEle = eles.get(removeIndex).select("div.wtc").first();
        intro = introEle.text();
        updateDate = "";
        String publishDate = String.format("%s%s%s", date[0], date[1], date[2]);
        String year = date[0];
        JSONObject basicInfo = new JSONObject()
                .put("index_page", index_page)
                .put("site", site)
                .put("title", title)
                .put("rating", rating)
                .put("director", director)
                .put("actors", actors)
                .put("type", type)
                .put("area", area)
                .put("intro", intro)
                .put("publish_date", publishDate)
                .put("update_date", updateDate)
                .put("year", year);
        return JSONUtil.jsonObjectMerge(basicInfo, episodes);
    }

    /**
     * Takes the first video of the manifest's first content group. video_time is read as minutes
     * and seconds only: '95:30' gives 95*60+30 = 5730.
     */
    protected JSONObject getEpisodeInfo(JSONObject first) {
        JSONObject episodeInfo = first.getJSONArray("content")
                .getJSONArray(0).getJSONObject(0);
        String playUrl =  "http://v.pps.tv/play_39U1UM" + episodeInfo.getString("url_key") + ".html";
        String time[] = episodeInfo.getString("video_time").split(":");
        int minutes = Integer.parseInt(time[0]), seconds = Integer.parseInt(time[1]);
        JSONArray datas = new JSONArray().put(new JSONObject().put("source", playUrl));
        return new JSONObject().put("duration", minutes * 60 + seconds)
                .put("episodes", datas);
    }

    private String fetch(String url) throws Exception {
        return Fetcher.fetch(url, "gbk");
    }

    @Override
    public String fetchIndexUrl(String url) throws Exception {
        return url;
    }
    
}
