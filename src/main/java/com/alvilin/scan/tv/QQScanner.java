/*
 * Scans a tv list page's ul.mod_list_pic_130 entries into objects with index_page and poster. The
 * links are converted with the site root and then passed through fetchIndexUrls under "dianshis".
 */
package com.alvilin.scan.tv;

import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class QQScanner extends Scanner {

    @Override
    public JSONArray scan(String url) throws Exception {
        Document parser = Jsoup.parse(fetch(url));
        Elements items = parser.select("ul.mod_list_pic_130 li");
        JSONArray jsonItems = ParseUtil.mapParse(items,
                "index_page : > a$href",
                "poster : > a img$src"
        );
        jsonItems = ParseUtil.mapUrlConvert(jsonItems, "index_page", "http://v.qq.com");
        jsonItems = fetchIndexUrls("dianshis", jsonItems);
        return jsonItems;
    }
    
    /**
     * Manual entry point that scans one list page and prints the returned JSON array.
     */
    public static void main(String[] args) throws Exception {
    	QQScanner scanner = new QQScanner();
    	System.out.println(scanner.scan("http://v.qq.com/list/2_-1_0_-1_1_0_0_20_-1_-1.html"));
    }
    
}
