/*
 * Collects movie play links from a page by testing every anchor's absolute href against a fixed
 * pattern. Repeated links are dropped through a set, and each one is wrapped as an index_page
 * object. The array then goes through fetchIndexUrls under "movies". scan fetches through Fetcher
 * and delegates to parse, which can also be given HTML already in hand.
 */
package com.alvilin.scan.movie;

import com.alvilin.fetch.Fetcher;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FunshionScannerAlter extends Scanner{

    @Override
    public JSONArray scan(String url) throws Exception {
        return parse(url, Fetcher.fetch(url));
    }

    public JSONArray parse(String url, String html) throws Exception {
        int schemeIndex = url.indexOf("//");
        // base uri is scheme and host of the page url
        Document parser = Jsoup.parse(html, url.substring(0, url.indexOf(
                '/', schemeIndex + 2)));
        Elements links = parser.getElementsByTag("a");
        List<Element> items = ParseUtil.filterTag(links, new ParseUtil.TagFilter() {
            @Override
            public boolean accept(Element tag) {
                // absUrl resolves relative hrefs against the base set above, so they can match
                // too; the pattern takes m-digits with an optional .e-digits part and a closing
                // slash.
                return tag.absUrl("href").matches(
                        "http://www.funshion.com/vplay/m-\\d+(?:\\.e-\\d+)?/");
            }
        });
        // The set removes repeats, so the output does not keep page order.
        HashSet<String> indexUrlSet = new HashSet<String>();
        for (int i = 0, s = items.size(); i < s; ++i) {
            indexUrlSet.add(items.get(i).absUrl("href"));
        }

        JSONArray resultArr = new JSONArray();
        for (String indexUrl : indexUrlSet.toArray(new String[indexUrlSet
                .size()])) {
            resultArr.put(new JSONObject().put("index_page",
                    indexUrl));
        }
        resultArr = fetchIndexUrls("movies", resultArr);
        return resultArr;
    }
}
