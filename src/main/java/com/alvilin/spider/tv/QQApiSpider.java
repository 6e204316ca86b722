/*
 * Reads a series from a JSON API rather than the page. The cover id is cut from the page URL,
 * parse maps the API response, and each episode's vid is swapped for a play-page source built from
 * the cover id and vid. fetchIndexUrl returns the page URL unchanged.
 */
package com.alvilin.spider.tv;

import com.alvilin.parse.ParseUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class QQApiSpider extends QQSpider{
    @Override
    public JSONObject fetchItemInfo(String pageUrl) throws Exception {
        String cid = getCID(pageUrl);
        String mainInfoApi = String.format("http://live.qq.com/json/ipad/cover/%s_new.json", cid);
        // The first 13 characters of the response are dropped before JSON parsing, so the JSON
        // must begin at offset 13.
        JSONObject info = new JSONObject(fetch(mainInfoApi).substring(13));
        info = parse(info);
        JSONArray eps = info.getJSONArray("episodes");
        for (int i=eps.length()-1; i>=0; --i) {
            JSONObject ep = eps.getJSONObject(i);
            String vid = (String) ep.remove("vid");
            ep.put("source", String.format("http://v.qq.com/cover/%s/%s.html", cid, vid));
        }
        return info;
    }

    public JSONObject parse(JSONObject src) {
        JSONObject ret = ParseUtil.parse(src, "title : tt", "year : year", "area : area", "intro : desc",
                "max_episode : ep_num", "cur_episode : ep_update", "director : dctor", "actors : actor", "rating : mscore",
                "poster : pic");
        JSONArray eps = ParseUtil.mapParse(src.getJSONArray("videos"), "title : tt", "vid : vid",
                "intro : secondtitle", "poster : screenshot");

        ret.put("site", "qq.com")
            .put("update_date", "")
            .put("publish_date", "")
            .put("language", "")
            .put("type", new JSONArray())
            .put("area", new JSONArray().put(ret.getString("area")))
            .put("episodes", eps);

        return ret;
    }

    protected String getCID(String url) {
        // Captures one character, a slash and the word characters after it, ended by '/' or '.';
        // for "/cover/r/abc123.html" it returns "r/abc123". With no match, group(1) throws
        // IllegalStateException.
        Pattern p = Pattern.compile("/cover/(./\\w*)(/|\\.)");
        Matcher m = p.matcher(url);
        m.find();
        return m.group(1);
    }

    @Override
    public String fetchIndexUrl(String pageUrl) throws Exception {
        return pageUrl;
    }
}
