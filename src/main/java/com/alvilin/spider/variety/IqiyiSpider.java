/*
 * Builds an iQiyi variety record from an album index page. An optional detail page linked from
 * that page supplies channel, host, type, area, poster and intro. getAlbumId takes the album id
 * from the first script or from a video list page. getEpisodes then loads the episodes from a
 * JSONP cache API keyed by that id, with each episode keyed by its date. fetchIndexUrl reads the
 * href of #widget-videozhuanti.
 */
package com.alvilin.spider.variety;

import com.alvilin.ENV;
import com.alvilin.fetch.Fetcher;
import com.alvilin.log.Log;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * @ Iqiyi.com -> Variety
 *
 */
public class IqiyiSpider implements Spider {

    @Override
    public JSONObject fetchItemInfo(String url) throws Exception {
        Document indexDoc = Jsoup.parse(Fetcher.fetch(url, "utf-8"));
        String detailUrl = ParseUtil.getUrl(indexDoc, "a:contains(去奇谈看更多)", 0);
        // These defaults are kept when the index page has no detail link. With a link, each of
        // them is overwritten.
        List<String> channels = new ArrayList<String>();
        List<String> host = new ArrayList<String>();
        List<String> area = new ArrayList<String>();
        List<String> type = new ArrayList<String>();
        String poster = ENV.DEFAULT_POSTER;
        String desc = "";
        if (detailUrl != null && !"".equals(detailUrl)) {
            String detailHtml = Fetcher.fetch(detailUrl, "utf-8");
            Document detailDoc = Jsoup.parse(detailHtml);
            // todo which element to select when channel an host more than one.
            channels = ParseUtil.getTexts(detailDoc, "p.prof-msg:matches(电视台)>a");
            host = ParseUtil.getTexts(detailDoc, "p.prof-msg:matches(主持人)>a");
            String info = detailDoc.select("p.prof-msg:matches(国家)").text();
            // Removes each space followed by a non-breaking space before the labels are split.
            info = info.replaceAll(" \u00a0", "");
            // Example: "类型：A / B 国家和地区：C" splits to ["", "A / B ", "C"], giving type [A, B] and
            // area [C]. With only the area label there are two parts, and type stays empty.
            String[] subinfo = info.split("类型：|国家和地区：");
            if (subinfo.length == 3) {
                type = Arrays.asList(subinfo[1].trim().split("\\s*/\\s*"));
                area = Arrays.asList(subinfo[2].trim().split("\\s*/\\s*"));
            } else if (subinfo.length == 2) {
                area = Arrays.asList(subinfo[1].trim().split("\\s*/\\s*"));
            }
            Element imgElement = ParseUtil.getElement(detailDoc, "div.prof-cover a img", 0);
            poster = imgElement.attr("src");
            desc = ParseUtil.optText(detailDoc, "div#j-more-detail");
        }
        JSONObject itemInfo = new JSONObject();
        itemInfo.put("intro", desc);
        itemInfo.put("channel", channels);
        itemInfo.put("presenter", host);
        itemInfo.put("area", area);
        itemInfo.put("type", type);
        itemInfo.put("poster", poster);

        // The album id is required to request episodes, so the item fails without it.
        String albumId = getAlbumId(indexDoc);
        if (albumId == null) { throw new Exception(url + ": id is null."); }
        JSONArray episodes = getEpisodes(albumId);

        itemInfo.put("episodes", episodes);
        itemInfo.put("site", "iqiyi.com");
        itemInfo.put("year", "");
        itemInfo.put("language", "");

        // The title comes from h2.h2Title3. If that lookup throws IndexOutOfBoundsException, the
        // title is the page title up to its first hyphen.
        try { itemInfo.put("title", ParseUtil.getText(indexDoc, "h2.h2Title3")); }
        catch (IndexOutOfBoundsException e ) {
            itemInfo.put("title", ParseUtil.getText(indexDoc, "title").split("-")[0]);
        }
        return itemInfo;
    }

    private String getAlbumId(Document document) throws Exception {
        // Only the first script block is searched. If "var albumInfo" is absent, the brace search
        // starts at 0, and the text from that brace onward is parsed as JSON.
        String indexHtml = document.select("script").get(0).html();
        int start = indexHtml.indexOf("var albumInfo");
        start = indexHtml.indexOf("{", start);
        indexHtml = indexHtml.substring(start);
        try {
            JSONObject json = (new JSONObject(indexHtml)).optJSONObject("data");
            String id = json.optString("id");
            // An empty id is turned into a NullPointerException so that it takes the same fallback
            // as a missing data object or unparseable JSON.
            if ("".equals(id)) throw new NullPointerException();
            return id;
        } catch (NullPointerException | JSONException e){
            // Fall back to the subscribe key on the video list page.
            document = Jsoup.parse(Fetcher.fetch(ParseUtil.getUrl(document,
                    "div[data-widget=videolist] a"), "utf-8"));
            return document.getElementById("j-pding").attr("data-subscribe-subkey");
        } catch (Exception e) {
            Log.d("iqiyi variety", "parse id err in iqiyi variety.");
        }
        return null;
    }

    private JSONArray getEpisodes(String albumId) throws Exception {
        String api = String.format(
                "http://cache.video.qiyi.com/sdvlst/6/%s/?cb=scDtVdListC", albumId);
        String jsonStr = Fetcher.fetch(api, "utf-8");
        // Stripping the JSONP assignment prefix leaves a JSON object whose data array is mapped,
        // with tvYear as the raw episode date.
        jsonStr = jsonStr.replace("var scDtVdListC=", "");
        JSONObject json = new JSONObject(jsonStr);
        JSONArray episodes = json.optJSONArray("data");
        episodes = ParseUtil.mapParse(episodes,
                "poster : tvPicUrl",
                "intro : tvSbtitle",
                "source : vUrl",
                "episode : tvYear");
        // Example: tvYear "2014-03-05" gives episode "20140305" and title "20140305期".
        for (int i = episodes.length() - 1; i >= 0; i--) {
            JSONObject episode = episodes.getJSONObject(i);
            String date = episode.optString("episode");
            date = date.replaceAll("-", "");
            episode.put("episode", date);
            episode.put("title", date + "期");
        }
        return episodes;
    }

    @Override
    public String fetchIndexUrl(String url) throws Exception {
        Document document = Jsoup.parse(Fetcher.fetch(url, "utf-8"));
        // getElementById returns null when the element is absent, so this call then throws
        // NullPointerException.
        return document.getElementById("widget-videozhuanti").attr("href");
    }
}
