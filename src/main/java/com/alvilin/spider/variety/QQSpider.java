/*
 * Builds a variety-show record from QQ JSON feeds: a cover feed, looked up by the CID taken from
 * the index URL, supplies the base fields and a "rely" list of months with their page numbers.
 * Each month and page is then fetched as a column-history page, and its entries become episodes.
 * The episodes are then normalised, with dashes removed from the episode value and the cover id
 * expanded into page and poster URLs. The inherited parse and getCID methods supply the shared
 * field mapping.
 */
package com.alvilin.spider.variety;

import com.alvilin.spider.tv.QQApiSpider;
import com.alvilin.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class QQSpider extends QQApiSpider {
    
    @Override
    public JSONObject fetchItemInfo(String indexUrl) throws Exception {
        String haiHuaUrl = "http://live.qq.com/json/ipad/cover/%s_new.json";
        String cid = getCID(indexUrl);
        String html = this.fetch(String.format(haiHuaUrl, cid));
        // The feed is wrapped as a script assignment, so the "QZOutputJson=" prefix is cut off
        // before the rest is parsed as one JSON object.
        JSONObject data = new JSONObject(html.substring("QZOutputJson=".length()));
        int columnid = data.getInt("columnid");
        JSONArray dates = data.getJSONArray("rely");

        JSONObject obj = parse(data);
        obj.put("intro", data.getString("columndesc"));
        // The inherited parse maps a director field, which for a variety show is stored as the
        // presenter; actors do not apply here and are removed.
        obj.put("presenter", obj.remove("director"));
        obj.remove("actors");

        JSONArray episodes = new JSONArray();
        
        // Months are walked from the last entry of "rely" to the first, and pages within each
        // month from last to first, so batches are appended in the reverse of their listed order.
        int index = dates.length();
        while(--index >= 0) {
            JSONObject date = dates.getJSONObject(index);
            // Each "rely" entry is taken to hold a single key, the month, whose value is the array
            // of page numbers for that month.
            String month = JSONObject.getNames(date)[0];
            JSONArray pages = date.getJSONArray(month);
            int index2 = pages.length();
            while(--index2 >= 0) {
                int page = pages.getInt(index2);
                String columnUrl = String.format("http://v.qq.com/json/column_history/%d/%s_%d.json", columnid, month, page);
                // Each history response starts with a fixed 17-character prefix that is dropped
                // before parsing; the resulting episodes are appended to the running array.
                episodes = JSONUtil.concat(episodes, getEpisodes(new JSONObject(fetch(columnUrl).substring(17))));
            }
        }

        index = episodes.length();
        while(--index >= 0) {
            JSONObject episode = episodes.getJSONObject(index);
            // Removing the dashes leaves a plain digit string, for example "1-2-3" becomes "123".
            episode.put("episode", (episode.getString("episode")).replaceAll("-", ""));
            String source = episode.getString("source");
            // The first character of the cover id is used as a directory segment, so id "abc"
            // gives ".../cover/a/abc.html"; an empty id would throw here.
            episode.put("source", String.format("http://v.qq.com/cover/%c/%s.html", source.charAt(0), source));
            episode.put("poster", String.format("http://i.gtimg.cn/qqlive/img/jpgcache/files/qqvideo/hori/%c/%s.jpg", source.charAt(0), source));
        }
        obj.put("episodes", episodes);

        return obj;
    }
    
    protected JSONArray getEpisodes(JSONObject obj) {
        JSONArray infos = new JSONArray();
        JSONArray items = obj.getJSONArray("items");
        int size = items.length();
        for(int n=0; n<size; n++) {
            JSONObject item = items.getJSONObject(n);
            // Entries flagged with istagcover equal to 1 are skipped; every other entry keeps only
            // its date, cover id and subtitle.
            if(item.getInt("istagcover") != 1) {
                JSONObject info = new JSONObject()
                        .put("episode", item.get("date"))
                        .put("source", item.get("coverid"))
                        .put("intro", item.get("sectitle"));
                infos.put(info);
            }
        }
        return infos;
    }
}
