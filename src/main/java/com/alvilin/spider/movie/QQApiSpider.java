/*
 * Uses the movie QQSpider for the play source, minutes and type, then takes the TV API spider's
 * record for that source, with duration converted to seconds (90 becomes 5400) and type kept.
 */
package com.alvilin.spider.movie;

import com.alvilin.spider.Spider;

import org.json.JSONObject;

public class QQApiSpider extends QQSpider {
    private static final Spider spiderHelper = new com.alvilin.spider.tv.QQApiSpider();
    @Override
    public JSONObject fetchItemInfo(String url) throws Exception {
        JSONObject result = super.fetchItemInfo(url);
        result = spiderHelper.fetchItemInfo(result.getString("source"))
                .put("duration", result.getInt("duration") * 60)
                .put("type", result.get("type"));
        return result;
    }
}
