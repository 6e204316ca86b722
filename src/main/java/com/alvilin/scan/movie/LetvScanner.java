/*
 * Scans dl.dl_list thumbnails into objects with index_page, poster and a value taken from the a
 * i.huiyuan badge, then replaces that value with a numeric vip mark.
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

public class LetvScanner extends Scanner {

    @Override
    public JSONArray scan(String url) throws Exception {
        Document parser = Jsoup.parse(fetch(url));
        Elements items = parser.select("dl.dl_list dt.hd_pic");
        JSONArray jsonItems = ParseUtil.mapParse(items,
                "index_page : a$href",
                "vip : a i.huiyuan",
                "poster : a img$src"
        );
        for (int i = jsonItems.length() - 1; i >= 0; --i) {
            JSONObject obj = jsonItems.getJSONObject(i);
            // A blank or whitespace-only value maps to DEFAULT and any other value maps to VIP;
            // getString throws if an object has no vip key.
            if (obj.getString("vip").trim().isEmpty()) {
                obj.put("vip", ENV.VIP_MARK.DEFAULT);
            } else {
                obj.put("vip", ENV.VIP_MARK.VIP);
            }
        }
        return jsonItems;
    }
    
    

}
