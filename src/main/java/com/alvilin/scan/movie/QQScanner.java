/*
 * Scans movie list pages in two layouts, chosen by the url: film. hosts go to scanPayArea and all
 * others to the ul.mod_list_pic_130 layout. The plain layout converts index links with the site
 * root, marks every item DEFAULT and then runs fetchIndexUrls under "movies". The pay layout reads
 * a label for each item and turns its ending into a vip mark, without calling fetchIndexUrls.
 */
package com.alvilin.scan.movie;

import com.alvilin.ENV;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class QQScanner extends Scanner {

    @Override
    public JSONArray scan(String url) throws Exception {
        if (url.startsWith("http://film.")) {
            return scanPayArea(url);
        }
        Document parser = Jsoup.parse(fetch(url));
        Elements items = parser.select("ul.mod_list_pic_130 li");
        JSONArray jsonItems = ParseUtil.mapParse(items,
                "index_page : > a$href",
                "poster : > a img$src"
        );
        jsonItems = ParseUtil.mapUrlConvert(jsonItems, "index_page", "http://v.qq.com");
        for (int i = jsonItems.length() - 1; i >= 0; --i) {
            jsonItems.getJSONObject(i).put("vip", ENV.VIP_MARK.DEFAULT);
        }
        jsonItems = fetchIndexUrls("movies", jsonItems);
        return jsonItems;
    }

    /**
     * Reads the link, the text of the link's i child and the poster for each div.list item. The
     * text is matched on its suffix: ending in 免费 gives VIP_FREE, ending in 用卷 gives VIP_PAID, and
     * anything else, including an empty label, gives VIP.
     */
    private JSONArray scanPayArea(String url) throws Exception {
        Document parser = Jsoup.parse(fetch(url));
        Elements items = parser.select("div.list ul li");
        JSONArray jsonItems = ParseUtil.mapParse(items,
                "index_page : p a$href",
                "vip : p a > i",
                "poster : p a img$src"
        );
        // vip level from the label suffix: free, coupon, otherwise paid
        for (int i = jsonItems.length() - 1; i >= 0; --i) {
            JSONObject obj = jsonItems.getJSONObject(i);
            String vip = obj.getString("vip");
            if (vip.endsWith("免费")) {
                obj.put("vip", ENV.VIP_MARK.VIP_FREE);
            } else if (vip.endsWith("用卷")) {
                obj.put("vip", ENV.VIP_MARK.VIP_PAID);
            } else {
                obj.put("vip", ENV.VIP_MARK.VIP);
            }
        }
        return jsonItems;
    }
}
