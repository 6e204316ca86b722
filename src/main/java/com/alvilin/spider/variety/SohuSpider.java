/*
 * Fetches a Sohu variety show's page, reads its playlist id from inline script, then calls the
 * playlist API and strips its JSONP wrapper. It maps the album and its videos into the shared
 * record layout and tags the result with the site name.
 */
package com.alvilin.spider.variety;

import com.alvilin.parse.ParseUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SohuSpider extends com.alvilin.spider.tv.SohuSpider {
    /**
     * The callback parameter makes the API answer as a zyListBack(...) call, which fetchItemInfo
     * unwraps by fixed offsets.
     */
    private static final String API_URL_FORMAT = "http://pl.hd.sohu.com/videolist?playlistid=%s&order=1&callback=zyListBack";
    
    @Override
    public JSONObject fetchItemInfo(String indexUrl) throws Exception {
        String html = fetch(indexUrl);
        String playlistid = getPlaylistid(html);

        html = fetch(String.format(API_URL_FORMAT, playlistid));
        // Skipping the callback name plus one character removes "zyListBack(".
        html = html.substring("zyListBack".length() + 1);
        // The final two characters, the closing wrapper, are dropped so only the JSON object
        // remains.
        html = html.substring(0, html.length() - 2);

        JSONObject data = new JSONObject(html);
        return parse(data);
    }
    
    public JSONObject parse(JSONObject res) {
        JSONObject obj = ParseUtil.parse(res,
                "title : albumName",
                "type : categories",
                "publish_date : publishYear",
                "intro : albumDesc",
                "poster : largeVerPicUrl",
                "index_page : albumPageUrl",
                "year : publishYear",
                "update_date",
                "rating",
                "language",
                "presenter : hosts",
                "area : area"
                );

        JSONArray videos = res.getJSONArray("videos");
        JSONArray episodes = ParseUtil.mapParse(videos,
                "source : pageUrl",
                "intro : name",
                "episode : showDate",
                "poster : largePicUrl"
                );
        
        // The single area value is wrapped in a one-element array.
        obj.put("area", new JSONArray().put(obj.remove("area")));
        // optString turns a missing year into an empty string and stores the year as text.
        obj.put("year", obj.optString("year"));
        obj.put("episodes", episodes);
        obj.put("site", "sohu.com");
        
        return obj;
    }
    
    private String getPlaylistid(String html) throws Exception {
        int index = html.indexOf("var PLAYLIST_ID=");
        if(index == -1) {
            // "var playlistId=" is 15 characters, so +16 also skips the opening quote; if this
            // marker is missing too, -1 + 16 gives the 15 tested below.
            index = html.indexOf("var playlistId=") + 16;
        } else {
            // "var PLAYLIST_ID=" is 16 characters, so +17 also skips the opening quote.
            index = index + 17;
        }
        // 15 means neither marker was found
        if(index != 15) {
            html = html.substring(index);
            html = html.substring(0, html.indexOf("\";"));
            return html;
        }
        
        // Fallback for the spaced form: the 18 characters of "var PLAYLIST_ID = " are skipped, and
        // the value is unquoted and ends at the first semicolon.
        index = html.indexOf("var PLAYLIST_ID = ");
        html = html.substring(index + 18);
        html = html.substring(0, html.indexOf(";"));
        return html;
    }
}
