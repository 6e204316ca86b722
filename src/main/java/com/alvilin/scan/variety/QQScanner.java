/*
 * Scans a listing page and returns one JSON entry per mod_item block in the details video list,
 * holding only the index_page taken from that block's picture link.
 */
package com.alvilin.scan.variety;

import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Scanner;

import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class QQScanner extends Scanner {
	
	@Override
	public JSONArray scan(String url) throws Exception {
		Document d = Jsoup.parse(fetch(url));
        Elements showLists = d.select("div.mod_video_list.details div.mod_item.pic_160");
        return ParseUtil.mapParse(showLists,"index_page : div.mod_pic a$href");
	}


}
