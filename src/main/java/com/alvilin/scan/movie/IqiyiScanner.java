/*
 * Scans ul.ulList entries into objects with index_page and poster and passes them through
 * fetchIndexUrls under "movies". It then stamps each object that comes back with a vip mark.
 */
package com.alvilin.scan.movie;

import com.alvilin.ENV;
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
        Elements items = parser.select("ul.ulList li");
        JSONArray jsonItems = ParseUtil.mapParse(items,
                "index_page : > a#(0)$href",
                "poster : a img$src"
                );
        jsonItems = fetchIndexUrls("movies", jsonItems);
        // Only the page url decides: any url containing "vip" marks every item VIP, e.g. one with
        // /vip/ in it, otherwise every item is DEFAULT.
        int vip = (url.indexOf("vip") == -1) ? ENV.VIP_MARK.DEFAULT : ENV.VIP_MARK.VIP;
        for (int i = jsonItems.length() - 1; i >= 0; --i) {
            jsonItems.getJSONObject(i).put("vip", vip);
        }
        return jsonItems;
    }

}
