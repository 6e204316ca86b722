/*
 * Base for site scanners: it fetches pages as UTF-8 and can replace each entry's index_page with
 * its spider-resolved URL.
 */
package com.alvilin.spider;

import com.alvilin.fetch.Fetcher;
import com.alvilin.util.JSONUtil;

import java.util.List;

import org.json.JSONArray;

public abstract class Scanner {
	
	public abstract JSONArray scan(String url) throws Exception;
	
	protected String fetch(String url) throws Exception{
		return Fetcher.fetch(url, "utf-8");
	}
	
	protected JSONArray fetchIndexUrls(String categoryType, JSONArray array) throws Exception{
		List<String> urls = JSONUtil.getStrings(array, "index_page");
		int idx = 0;
		for (String url : Spiderman.fetchIndexUrls(categoryType, urls.toArray(new String[urls.size()]))) {
			// idx advances only on kept entries: for results [a, null, c], entry 0 gets a, entry 1
			// is removed, and the old entry 2, now at index 1, gets c.
			if (url == null) array.remove(idx);
			else array.getJSONObject(idx++).put("index_page", url);
		}
		return array;
	}

}
