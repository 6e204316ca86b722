/*
 * Scans ul.p-list-syd entries into objects with poster and index_page, fetching the page decoded
 * as GBK.
 */
package com.alvilin.scan.movie;

import com.alvilin.fetch.Fetcher;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class PpsScanner extends Scanner {

    @Override
    public JSONArray scan(String url) throws Exception {
        Document parser = Jsoup.parse(fetch(url));
        // The parsed document is given the site root as its base before extraction, so relative
        // links have something to resolve against.
        parser.setBaseUri("http://v.pps.tv");
        Elements items = parser.select("ul.p-list-syd li");
        JSONArray jsonItems = ParseUtil.mapParse(items,
                "poster : a img$src",
                "index_page : a$href"
        );
        return jsonItems;
    }
    
    @Override
    protected String fetch(String url) throws Exception {
        return Fetcher.fetch(url, "gbk");
    }

}
