/*
 * Reuses the TV API record, renaming director to leader and actors to dub, passing both to
 * arrayRemove with 无, and fetching the page again for its type labels.
 */
package com.alvilin.spider.cartoon;

import com.alvilin.fetch.Fetcher;
import com.alvilin.parse.ParseUtil;
import com.alvilin.util.JSONUtil;

import org.json.JSONObject;
import org.jsoup.Jsoup;

public class QQApiSpider extends com.alvilin.spider.tv.QQApiSpider {
	@Override
	public JSONObject fetchItemInfo(String url) throws Exception {
		JSONObject rv = super.fetchItemInfo(url);
		rv.put("leader", rv.remove("director"));
		rv.put("dub", rv.remove("actors"));
		JSONUtil.arrayRemove(rv, "leader", "无");
		JSONUtil.arrayRemove(rv, "dub", "无");
		rv.put("type", ParseUtil.getTexts(Jsoup.parse(Fetcher.fetch(url, "utf-8")), "div.info_category span.content a"));
		return rv;
	}
}
