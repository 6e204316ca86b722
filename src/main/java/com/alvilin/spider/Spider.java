/*
 * Contract for site spiders: item details as JSON, and an item's index page URL.
 */
package com.alvilin.spider;

import org.json.JSONObject;

public interface Spider {
	public JSONObject fetchItemInfo(String url) throws Exception;
	public String fetchIndexUrl(String url) throws Exception;
}
