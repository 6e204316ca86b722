/*
 * Scrapes a Youku variety show with jsoup: the show page gives title, poster, rating, date, intro
 * and lists of presenters, channels, areas and types. A show_point JSON listing gives the
 * episodes, each numbered from the trailing digits of its title. The first listed episode's number
 * becomes both max_episode and cur_episode.
 */
package com.alvilin.spider.variety;

import com.alvilin.fetch.Fetcher;
import com.alvilin.parse.ParseUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class YoukuSpider extends com.alvilin.spider.tv.YoukuSpider {

    @Override
    public JSONObject fetchItemInfo(String indexUrl) throws Exception {
        JSONObject obj = generateBasicInfo(new JSONObject(), Jsoup.parse(Fetcher.fetch(indexUrl, "UTF-8")));
        
        JSONArray episodes = getEpisodesList(indexUrl);
        int length = episodes.length();
        // Only a digit run at the very end of the title counts as the episode number.
        Pattern p = Pattern.compile("\\d+$");
        for(int n=0; n<length; n++) {
            JSONObject tmp = episodes.getJSONObject(n);
            String title = tmp.getString("title");
            Matcher m = p.matcher(title);
            
            if(m.find()) {
                String episode = m.group(0);
                // Six-digit numbers get a "20" prefix, e.g. "123456" becomes "20123456"; other
                // lengths are kept as they are.
                tmp.put("episode", (episode.length() == 6 ? "20" : "") + episode);
            } else {
                // Without trailing digits, numbering falls back to the reverse position: with 5
                // items, item 0 gets "5" and item 4 gets "1".
                tmp.put("episode", String.valueOf(length - n));
            }
        }
        
        // Throws if the listing is empty, because the first episode is required.
        String curEpisode = episodes.getJSONObject(0).getString("episode");
        obj.put("max_episode", curEpisode).put("cur_episode", curEpisode).put("episodes", episodes).put("site", "youku.com");
        return obj;
    }
    
    @Override
    protected JSONArray getEpisodesList(String indexUrl) throws Exception {
        // The show_point variant of the show URL, with dt=json&tab=0, returns markup that is
        // parsed as HTML for div.item blocks.
        Document doc = Jsoup.parse(Fetcher.fetch(indexUrl.replace("/show_page/", "/show_point/") + "?dt=json&tab=0"));
        
        return ParseUtil.mapParse(doc.select("div.item"),
                "title : div.title a",
                "intro : div.title a",
                "source : div.link a$href",
                "poster : div.thumb img$src"
                );
    }
    
    @Override
    protected JSONObject generateBasicInfo(JSONObject obj, Document doc) {
        Element info = doc.select("div.showInfo").first();
        
        // The obj argument is replaced here, so whatever the caller passed in is not carried over.
        obj = ParseUtil.parse(info, 
                "poster : ul.baseinfo > li.thumb img$src",
                "rating : span.rating em.num"
                );
        
        obj.put("title", ParseUtil.getText(doc, "#title h1.title span", 1));
        
        String text = ParseUtil.getText(info, "div.basenotice");
        // A dash-separated date such as 12-3-4 is preferred; without one, the first number in the
        // notice is taken as cur_episode and the date stays empty.
        Pattern p = Pattern.compile("\\d+\\-\\d+\\-\\d+");
        Matcher m = p.matcher(text);
        String date = "";
        if(m.find()) {
            date = m.group(0);
        } else {
            p = Pattern.compile("\\d+");
            m = p.matcher(text);
            if(m.find()) {
                obj.put("cur_episode", m.group(0));
            }
        }
        obj.put("publish_date", (date.replaceAll("-", "")));
        // Year is the text before the first colon or dash, so an empty date gives an empty year.
        obj.put("year", date.split("\\:|-")[0].trim());
        
        Elements intro = doc.select("#show_info_short span");
        // The text of the span elements is used when any exist; otherwise the whole
        // #show_info_short element's text is used.
        if(intro.size() > 0) {
            obj.put("intro", ParseUtil.getText(doc, "#show_info_short span", -1));
        } else {
            obj.put("intro", ParseUtil.getText(doc, "#show_info_short"));
        }
        
        obj.put("presenter", ParseUtil.getTexts(info, "span.host a"));
        obj.put("channel", ParseUtil.getTexts(info, "span.broadcast a"));
        obj.put("area", ParseUtil.getTexts(info, "span.area a"));
        obj.put("type", ParseUtil.getTexts(info, "span.type a"));
        
        return obj;
    }
}
