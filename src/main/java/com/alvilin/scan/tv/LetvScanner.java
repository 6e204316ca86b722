/*
 * Scans tv chart or list pages, choosing by whether the url contains /list/ after position 0.
 * Chart pages read the chart entries' anchors, pass them through fetchIndexUrls under "dianshis"
 * and rebuild the array with unique index_page values only. List pages read dl.dl_list thumbnails
 * and call fetchIndexUrls only when the first link is a ptv page. main runs one chart scan and
 * prints the result.
 */
package com.alvilin.scan.tv;

import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;
import com.alvilin.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class LetvScanner extends Scanner {

    @Override
    public JSONArray scan(String url) throws Exception {
        int pos = url.indexOf("/list/");
        if (pos > 0) {
            return scanList(url);
        }
        
        Document parser = Jsoup.parse(fetch(url));
        Elements items = parser.select("ol.chart-list.j-for > li > span.t-7 > a");
        JSONArray jsonItems = ParseUtil.mapParse(items,
                "index_page : a$href"
                );

        jsonItems = fetchIndexUrls("dianshis", jsonItems);
        // drop duplicate index urls
        List<String> indexUrls = new ArrayList<String>(
        		new HashSet<String>(JSONUtil.getStrings(jsonItems, 
        		"index_page")));
        JSONArray resultArr = new JSONArray();
        for (String indexUrl : indexUrls) {
        	resultArr.put(new JSONObject().put("index_page", indexUrl));
        }
        
        return resultArr;
    }

    private JSONArray scanList(String url) throws Exception {
        Document parser = Jsoup.parse(fetch(url));
        Elements items = parser.select("dl.dl_list dt.hd_pic");
        JSONArray jsonItems = ParseUtil.mapParse(items,
                "index_page : a$href"
                );
        if (jsonItems.length() > 0) {
            String testUrl = jsonItems.getJSONObject(0).getString("index_page");
            if (testUrl.startsWith("http://www.letv.com/ptv/")) {
                jsonItems = fetchIndexUrls("dianshis", jsonItems);
            }
        }
        return jsonItems;
    }

    /**
     * Manual entry point whose url has no /list/, so it runs the chart path.
     */
    public static void main(String[] args) throws Exception {
        Scanner scanner = new LetvScanner();
        System.out.println(scanner.scan("http://top.letv.com/varhp.html"));
    }
}
