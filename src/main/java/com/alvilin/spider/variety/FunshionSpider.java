/*
 * Extends the movie Funshion spider for variety subjects. fetchItemInfo rebuilds the subject page
 * URL from the id in the given URL and reads the inline "mult" episode array from that page's
 * HTML. It merges the array with page metadata from the overridden parse. Each episode's source is
 * the subject's play path followed by its episode number.
 */
package com.alvilin.spider.variety;

import com.alvilin.parse.ParseUtil;
import com.alvilin.util.StringsUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * @ Funshion variety
 * Host : *.funshion.com
 */
public class FunshionSpider extends com.alvilin.spider.movie.FunshionSpider {

    @Override public JSONObject fetchItemInfo(String url) throws Exception {
        String indexUrl =  "http://www.funshion.com/subject/" + url.split("/")[4];
        String html = fetch(indexUrl);

        // The marker "mult": is 7 characters long, and a missing marker gives -1 + 7 = 6. That
        // case and a missing "}};" both reject the page. Otherwise the array text runs up to just
        // before "}};".
        int start = html.indexOf("\"mult\":") + 7;
        int end = html.indexOf("}};");
        if (start == 6 || end == -1)
            throw new Exception("Invalid source ==========> " + indexUrl);

        JSONObject json = parse(indexUrl, Jsoup.parse(html));
        JSONArray episodes = ParseUtil.reverseMapParse(new JSONArray(html.substring(start, end)),
                "poster : imagepath", "intro : name", "episode : number");

        String si = indexUrl.replace("/subject/", "/subject/play/").replaceAll("/$", "") + "/";
        for (int i = episodes.length() - 1; i >= 0; i--) {
            JSONObject episode = episodes.getJSONObject(i);
            episode.put("source", si + episode.getString("episode"));
        }
        return json.put("episodes", episodes);
    }

    @Override protected JSONObject parse(String url, Document doc) throws Exception {

        doc.setBaseUri("http://www.funshion.com");
        Element overview = doc.getElementById("title-overview");
        JSONObject json = ParseUtil.parse(overview,
                "poster : div.img-primary a img$src",
                "title : div.title-head h1",
                "rating : div.title-star-giga");

        Elements details = overview.select("div.title-detail div.txt-block");
        // "<date> <country>"
        String[] countryTime = details.get(2).select("span").get(0).text().split(" ");
        JSONArray area = new JSONArray().put(countryTime[1]);

        // Example: "14年3月5日" splits to ["14", "3", "5"] and is padded to "20140305", with year
        // "2014". Fewer than three parts leaves pubDate empty, but year still takes whatever
        // time[0] holds.
        String[] time = countryTime[0].split("年|月|日");
        String pubDate;
        try {
            if (time[0].length() == 2) time[0] = "20" + time[0];
            if (time[1].length() == 1) time[1] = "0" + time[1];
            if (time[2].length() == 1) time[2] = "0" + time[2];
            pubDate = StringsUtil.join("", time);
        }
        catch (IndexOutOfBoundsException e) {
            pubDate = "";
        }

        List<String> director = ParseUtil.getTexts(details.get(0), "a");
        List<String> type = ParseUtil.getTexts(details.get(1), "a");

        return json.put("area", area)
                .put("publish_date", pubDate)
                .put("type", type)
                .put("director", director)
                .put("site", "funshion.com")
                .put("index_page", url)
                .put("year", time[0])
                .put("intro", doc.getElementById("behind_content").text())
                .put("duration", -1)
                .put("update_date", "")
                .put("language", "");
    }
}
