/*
 * Scans variety listing pages in two layouts: list pages yield index_page and poster directly,
 * while other pages collect show links and resolve them to index pages through the spiders.
 */
package com.alvilin.scan.variety;

import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class YoukuScanner extends Scanner {

	public JSONArray scanList(String url) throws Exception {
		Document d = Jsoup.parse(fetch(url));
        Elements showLists = d.select("div#listofficial div.yk-col3");
        return ParseUtil.mapParse(showLists, "index_page: div.p-link a$href",
        		"poster: div.p-thumb img$src");
	}

	@Override
	public JSONArray scan(String url) throws Exception {
		// A URL containing "/v_olist/" anywhere after its first character takes the list layout.
		if (url.indexOf("/v_olist/") > 0) return scanList(url);
		Document d = Jsoup.parse(fetch(url));
        Elements showLists = d.select("div.collgrid6t div.items ul.p");
        JSONArray rv = ParseUtil.mapParse(showLists, "index_page : li.p_link a$href");
        // Resolution drops each entry whose index page could not be resolved.
        return fetchIndexUrls("variety", rv);
	}

}
