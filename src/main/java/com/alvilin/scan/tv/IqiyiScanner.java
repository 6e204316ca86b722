/*
 * Scans div.list0 entries into objects with an index_page link and a poster key, then passes them
 * through fetchIndexUrls under "dianshis".
 */
package com.alvilin.scan.tv;

import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class IqiyiScanner extends Scanner {

    @Override
    public JSONArray scan(String url) throws Exception {
        Document parser = Jsoup.parse(fetch(url));
        Elements items = parser.select("div.list0 li");
        JSONArray jsonItems = ParseUtil.mapParse(items,
                "index_page : > a#(0)$href",
                "poster"
                );
        jsonItems = fetchIndexUrls("dianshis", jsonItems);
        return jsonItems;
    }

}
