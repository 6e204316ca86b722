/*
 * Builds a single-episode movie record from a play page, mostly from meta itemprop tags, plus
 * credits read by position from the film_information block. The poster needs a second request to
 * the page linked from the qitan widget. fetchIndexUrl returns the URL itself, so the play page
 * serves as its own index.
 */
package com.alvilin.spider.movie;

import com.alvilin.fetch.Fetcher;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class IqiyiSpider implements Spider {

    @Override
    public JSONObject fetchItemInfo(String url) throws Exception {
    	String html = fetch(url);
    	Document root = Jsoup.parse(html);
    	// Throws NullPointerException if either block is missing, because first() returns null.
    	Element element = root.select("div.film_information").first().select("div.pd19_noTop").first();
    	// The datePublished date such as "2012年5月3日" splits to ["2012","5","3"] and joins to
    	// "20120503", one-digit parts padded with a zero.
    	String publishDate, tmpPublishDate[] = ParseUtil.optAttr(root, "meta[itemprop=datePublished]", "content").split("年|月|日");
    	publishDate = "";
    	// Every part is appended, not only the first three, and only one-character parts get a
    	// zero. A date without those characters stays one part, so year becomes the whole string.
    	for (String stringPart : tmpPublishDate) {
    		publishDate += stringPart.length() == 1 ? "0" + stringPart : stringPart;
    	}
    	String year = tmpPublishDate[0]; 
    	// The second div.clearfix holds directors in its first p and types in its second p; the
    	// third div.clearfix holds actors.
    	List<String> directors = ParseUtil.getTexts(element.select("div.clearfix").get(1).select("p").first(), "a");
    	List<String> type = ParseUtil.getTexts(element.select("div.clearfix").get(1).select("p").get(1), "a");
    	List<String> actors = ParseUtil.getTexts(element.select("div.clearfix").get(2), "a");
    	
    	
    	String title = ParseUtil.optAttr(root, "meta[itemprop=name]", "content");
    	// An ISO duration like "PT5400S" gives 5400 seconds; an unparsable one leaves duration 0.
    	String tempDuration = ParseUtil.optAttr(root, "meta[itemprop=duration]", "content").replaceAll("P|T|S", "");
    	int duration = 0;
    	try {
    		duration = Integer.parseInt(tempDuration);
    	}catch (Exception e) {
		}
    	String intro = ParseUtil.optAttr(root, "meta[itemprop=description]", "content");
    	String language = ParseUtil.optAttr(root, "meta[itemprop=inLanguage]", "content");
    	String rating = ParseUtil.optAttr(root, "meta[itemprop=ratingValue]", "content");	
    	Elements qitan = root.select("div#widget-videoquqitankangengduo a");
    	// With no qitan link the poster stays null, and JSONObject.put with a null value leaves
    	// the key out of the result.
    	String poste = null;
    	if (!qitan.isEmpty())
    		poste = parsePosterByQitan(qitan.get(0).attr("href"));
    	JSONObject sources = new JSONObject().put("source", url);
    	JSONArray episodes = new JSONArray().put(sources);
    	JSONObject result = new JSONObject();
    	result.put("poster", poste)
    			.put("site", "iqiyi.com")
    			.put("year", year)
    			.put("publish_date", publishDate)
    			.put("director", directors)
    			.put("type", type)
    			.put("actors", actors)
    			.put("update_date", "")
    			.put("index_page", url)
    			.put("episodes", episodes)
    			.put("language", language)
    			.put("duration", duration)
    			.put("title", title)
    			.put("rating", rating)
    			.put("intro", intro);
    	
    	
        return result;
    }

    @Override
    public String fetchIndexUrl(String url) throws Exception {
        return url;
    }
    
    private static String fetch(String url) throws Exception {
        return Fetcher.fetch(url);
    }
    
    /**
     * Fetches the linked page and returns the src of the first cover image, or null if no image
     * matches.
     */
    public static String parsePosterByQitan(String url) throws Exception {
        String html = fetch(url);
        Elements poste = Jsoup.parse(html).select("div.prof-cover a img");
        if (poste.isEmpty()) {
            return null;
        }else {
            return poste.get(0).attr("src");
        }
    }
    
    public static void main(String[] args) throws Exception {
        Spider spider = new IqiyiSpider();
        System.out.println(spider.fetchItemInfo("http://www.iqiyi.com/v_19rrhfjhtc.html"));
    }

}
