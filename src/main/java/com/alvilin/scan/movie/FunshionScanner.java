/*
 * Scans a listing page into a JSON array with one object per div.video-block, holding an
 * index_page link that is then converted with the site root, and marks every item with the DEFAULT
 * vip value.
 */
package com.alvilin.scan.movie;

import com.alvilin.ENV;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class FunshionScanner extends Scanner {

    @Override
    public JSONArray scan(String url) throws Exception {
        Document parser = Jsoup.parse(fetch(url));
        Elements items = parser.select("div.video-block");
        JSONArray jsonItems = ParseUtil.mapParse(items,
                "index_page : div.trumb a$href"
                );
        jsonItems = ParseUtil.mapUrlConvert(jsonItems, "index_page",
                "http://www.funshion.com");

        // Each object is updated in place, so the backward order has no effect on the result.
        for (int i = jsonItems.length() - 1; i >= 0; --i) {
            jsonItems.getJSONObject(i).put("vip", ENV.VIP_MARK.DEFAULT);
        }
        return jsonItems;
    }

}
