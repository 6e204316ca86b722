/*
 * Builds a movie record from a subject page, with one episode pointing at the derived play URL.
 * parse reads the #title-overview block, whose detail blocks are taken by position: directors,
 * actors, types, then a date and area line. fetchIndexUrl undoes the mapping that getPlayUrl
 * applies.
 */
package com.alvilin.spider.movie;

import com.alvilin.fetch.Fetcher;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;
import com.alvilin.util.StringsUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FunshionSpider implements Spider {

    @Override
    public JSONObject fetchItemInfo(String url) throws Exception {
        String html = fetch(url);
        return parse(url, Jsoup.parse(html));
    }

    protected JSONObject parse(String url, Document root) throws Exception {
        Element ele = root.getElementById("title-overview");
        JSONObject result = ParseUtil.parse(ele, "poster : div.img-primary a img$src",
                "title : div.title-head h1",
                "rating : div.title-star-giga");
        Elements detail = ele.select("div.title-detail div.txt-block");
        // Fourth detail block: '2012年5月3日 中国' gives date part '2012年5月3日' and area '中国'. Without a
        // space, the area array is empty.
        String publishDate, tmpYear = detail.get(3).select("span").get(0).text();
        String area[] = tmpYear.split(" "), 
                tmpDate[] = area[0].split("年|月|日");
        JSONArray areaArray = area.length > 1 ? new JSONArray().put(area[1]) : new JSONArray();
        try {
	        // '12年5月3日' becomes '20120503'. Fewer than three date parts throw
	        // IndexOutOfBoundsException and leave publishDate empty, while year still takes the
	        // first part.
	        if (tmpDate[0].length() == 2) {
	        	tmpDate[0] = "20" + tmpDate[0];
	        }
	        if (tmpDate[1].length() == 1) {
	        	tmpDate[1] = "0" + tmpDate[1];
	        }
	        if (tmpDate[2].length() == 1) {
	        	tmpDate[2] = "0" + tmpDate[2];
	        }
	        publishDate = StringsUtil.join("", tmpDate);
        }catch (IndexOutOfBoundsException e) {
        	publishDate = "";
		}
        List<String> directors = ParseUtil.getTexts(detail.get(0), "a");
        List<String> actors = ParseUtil.getTexts(detail.get(1), "a");
        List<String> type = ParseUtil.getTexts(detail.get(2), "a");
        JSONArray episodes = new JSONArray().put(
                new JSONObject().put("source", getPlayUrl(url)));
        // A duration of -1 and empty update_date and language stand for fields this page does not
        // give.
        result.put("area", areaArray)
                .put("publish_date", publishDate)
                .put("type", type)
                .put("director", directors)
                .put("actors", actors)
                .put("episodes", episodes)
                .put("site", "funshion.com")
                .put("index_page", url)
                .put("year", tmpDate[0])
                .put("intro", root.getElementById("behind_content").text())
                .put("duration", -1)
                .put("update_date", "")
                .put("language", "");
        
        return result;
    }

    /**
     * '/subject/123/' becomes '/subject/play/123/1': the trailing slash is dropped and episode 1
     * appended.
     */
    private String getPlayUrl(String url) {
        return url.replace("/subject/", "/subject/play/")
                .replaceAll("/$", "") + "/1";
    }

    @Override
    public String fetchIndexUrl(String url) throws Exception {
        // '/subject/play/123/1' gives '/subject/123', without a trailing slash.
        return url.replace("/subject/play/", "/subject/")
                .replaceFirst("/\\d+$", "");
    }

    protected String fetch(String url) throws Exception {
        return Fetcher.fetch(url);
    }

}
