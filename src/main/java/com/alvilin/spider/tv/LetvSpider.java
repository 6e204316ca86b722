/*
 * Builds a series record from the site's JSON list API instead of scraping HTML. The page URL's
 * file name becomes the pid in the API URL, generateBasicInfo maps the response into the record's
 * fields, and its videoInfo array becomes the episodes. Only fetchIndexUrl parses HTML, reading a
 * link from the page's intro bar.
 */
package com.alvilin.spider.tv;

import com.alvilin.fetch.Fetcher;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;
import com.alvilin.util.JSONUtil;
import com.alvilin.util.StringsUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class LetvSpider implements Spider {


    @Override
    public JSONObject fetchItemInfo(String pageUrl) throws Exception {
        JSONObject si = new JSONObject(fetch(getApiUrl(pageUrl)));
        JSONObject info = generateBasicInfo(null, si);
        info.put("episodes", getEpisodes(si));
        return info;
    }

    /**
     * Comma-separated actor and director strings become trimmed arrays, and an empty string
     * becomes an empty array. The year keeps only the part before the first '-', so "2013-05-01"
     * gives "2013". The result is merged with info through JSONUtil.jsonObjectMerge, and
     * fetchItemInfo passes null for info.
     */
    protected JSONObject generateBasicInfo(JSONObject info, JSONObject si) { // si = source info
        JSONObject ret = ParseUtil.parse(si, "title : title", "poster : pic", "year: year", "director: directory",
                "actors: starring", "language : language", "type: subcate$values",
                "intro: description", "rating: rating", "area: area$values",
                "max_episode : ec", "cur_episode: nc");

        String actors = ret.optString("actors");
        String director = ret.optString("director");

        ret.put("actors", actors.isEmpty() ? new String[0] : StringsUtil.mapTrim(actors.split(",")));
        ret.put("year", ret.getString("year").split("-")[0]);
        ret.put("site", "letv.com").put("publish_date", "").put("update_date", "");
        ret.put("director", director.isEmpty() ? new String[0] : StringsUtil.mapTrim(director.split(",")));
        return JSONUtil.jsonObjectMerge(info, ret);
    }

    /**
     * Keeps the text between the last '/' and the last ".html", so a path ending "/tv/81194.html"
     * yields pid 81194.
     */
    protected String getApiUrl(String pageUrl) throws Exception {
        pageUrl = pageUrl.substring(pageUrl.lastIndexOf('/')+1, pageUrl.lastIndexOf(".html"));
        return "http://hot.vrs.letv.com/vlist?f=1&p=1&pid=" + pageUrl;
    }

    protected JSONArray getEpisodes(JSONObject mainInfo) {
        return ParseUtil.mapParse(mainInfo.getJSONArray("videoInfo"), "title : name", "intro : subname", "poster : viewPic", "source : url");
    }

    protected String fetch(String pageUrl) throws Exception {
        return Fetcher.fetch(pageUrl);
    }

    @Override
    public String fetchIndexUrl(String pageUrl) throws Exception {
        return ParseUtil.getUrl(Jsoup.parse(fetch(pageUrl)), "div.intro_bar li.Li03 a", -1);
    }

    public static void main(String[] args) throws Exception {
        LetvSpider s = new LetvSpider();
        JSONObject o = s.fetchItemInfo("http://so.letv.com/tv/81194.html");
        System.out.println(o);
    }


}
