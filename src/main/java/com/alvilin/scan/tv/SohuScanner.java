/*
 * Scans the show-pic entries inside #contentList into objects with index_page and poster, with no
 * vip handling and no fetchIndexUrls step.
 */
package com.alvilin.scan.tv;

import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SohuScanner extends Scanner {

    @Override
    public JSONArray scan(String url) throws Exception {
        Document parser = Jsoup.parse(fetch(url));
        // A page without a contentList element gives null here, and the select then throws.
        Element container = parser.getElementById("contentList");
        Elements items = container.select("div.column-bd li div.show-pic");
        JSONArray jsonItems = ParseUtil.mapParse(items,
                "index_page : a$href",
                "poster : a img$src"
        );
        return jsonItems;
    }

}
