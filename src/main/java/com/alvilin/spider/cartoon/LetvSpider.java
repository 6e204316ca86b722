/*
 * Reuses the TV spider's basic info, moving director to author and actors to dub; org.json get
 * throws if either key is absent.
 */
package com.alvilin.spider.cartoon;

import org.json.JSONObject;

public class LetvSpider extends com.alvilin.spider.tv.LetvSpider {

	@Override
	protected JSONObject generateBasicInfo(JSONObject data, JSONObject item) {
		JSONObject rv = super.generateBasicInfo(data, item);
		rv.put("author", rv.get("director"));
		rv.remove("director");
		rv.put("dub", rv.get("actors"));
		rv.remove("actors");
		return rv;
	}
	
}
