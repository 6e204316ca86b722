/*
 * Scans a listing page into a JSON array of shows, each with an index_page link and a poster
 * image, then strips spaces from the links.
 */
package com.alvilin.scan.variety;

import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class IfengScanner extends Scanner{

	@Override
	public JSONArray scan(String url) throws Exception {
		Document d = Jsoup.parse(fetch(url));
        Elements showLists = d.select("div.vlistbox ul li");
		d.setBaseUri("http://v.ifeng.com/");
        JSONArray rv = ParseUtil.mapParse(showLists, "index_page : div.pic a$href",
    			"poster : div.pic a img$src");
    	// optString yields "" for an entry with no index_page, so such an entry gets an empty
    	// string rather than an error.
    	for (int i = rv.length() - 1;i >= 0;--i){
    		JSONObject item = rv.getJSONObject(i);
    		//index_page may contain stray spaces
    		item.put("index_page", item.optString("index_page").replaceAll(" ", ""));
    	}
    	return rv;
	}
	
}
