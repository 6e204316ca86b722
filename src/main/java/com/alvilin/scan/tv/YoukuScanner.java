/*
 * Scans tv pages in two layouts picked by the url. A /v_olist/ url goes to scanList, which reads
 * link and poster from the official list tiles. Any other url reads p_link anchors and passes them
 * through fetchIndexUrls under "dianshis". The movie YoukuScanner reaches both paths through its
 * inherited scan.
 */
package com.alvilin.scan.tv;

import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class YoukuScanner extends Scanner {

    @Override
    public JSONArray scan(String url) throws Exception {
        int pos = url.indexOf("/v_olist/");
        // Only a match after position 0 counts as a list url.
        if (pos > 0) {
            return scanList(url);
        }
        Document parser = Jsoup.parse(fetch(url));

        Elements items = parser.select("div.collgrid5w div.items ul.p");
        JSONArray jsonItems = ParseUtil.mapParse(items,
                "index_page : li.p_link a$href"
                );
        jsonItems = fetchIndexUrls("dianshis", jsonItems);
        return jsonItems;
    }

    /**
     * The tile links are returned as found, without going through fetchIndexUrls.
     */
    public JSONArray scanList(String url) throws Exception {
        Document parser = Jsoup.parse(fetch(url));
        Elements items = parser.select("div#listofficial div.yk-col3");
        JSONArray jsonItems = ParseUtil.mapParse(items,
                "index_page: div.p-link a$href",
                "poster: div.p-thumb img$src"
        );
        return jsonItems;
    }
}
