/*
 * Scans a listing page for spans whose text matches 栏目 and returns each span's link as index_page
 * and its link text as title.
 */
package com.alvilin.scan.variety;

import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class IqiyiScanner extends Scanner {

	@Override
	public JSONArray scan(String url) throws Exception{
		Document d = Jsoup.parse(fetch(url));
        Elements showLists = d.select("div.list0 p.s1 span:matches(栏目)");
        return ParseUtil.mapParse(showLists, "index_page : a$href", "title : a");
	}
	
}
