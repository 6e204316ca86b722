/*
 * Scans the show-pic entries inside #contentList into objects with index_page, poster and the
 * class of any em.pay badge. Entries whose badge value is exactly "pay" are removed, and the rest
 * are marked DEFAULT.
 */
package com.alvilin.scan.movie;

import com.alvilin.ENV;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SohuScanner extends Scanner {

    @Override
    public JSONArray scan(String url) throws Exception {
        Document parser = Jsoup.parse(fetch(url));
        // A page without a contentList element gives null here, and the select below then throws a
        // NullPointerException.
        Element container = parser.getElementById("contentList");
        Elements items = container.select("div.column-bd li div.show-pic");
        JSONArray jsonItems = ParseUtil.mapParse(items,
                "index_page : a$href",
                "vip : em.pay$class",
                "poster : a img$src"
            );

        // paid items are dropped
        for (int i = jsonItems.length() - 1; i >= 0; --i) {
            JSONObject obj = jsonItems.getJSONObject(i);
            // The test is exact string equality with "pay", so any other value, including an empty
            // one, keeps the entry.
            if (!"pay".equals(obj.getString("vip"))) {
                obj.put("vip", ENV.VIP_MARK.DEFAULT);
            } else {
                jsonItems.remove(i);
            }
        }
        return jsonItems;
    }

}
