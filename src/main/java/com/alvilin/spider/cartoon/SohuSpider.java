/*
 * Builds a cartoon series record from a page fetched as GBK: episode counts, title, rating, year,
 * intro, cast, authors and types, plus an episode list whose intros are replaced by matching album
 * blurbs. It also reads a page's breadcrumb to find the series index URL.
 */
package com.alvilin.spider.cartoon;

import com.alvilin.fetch.Fetcher;
import com.alvilin.log.Log;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SohuSpider implements Spider {

	@Override
	public JSONObject fetchItemInfo(String url) throws Exception {
		Document d = Jsoup.parse(fetch(url));
		Element episodeInfo = ParseUtil.getElement(d, "div.d1.clear div.l", 0);
		// The text before the first ASCII or full-width comma is split on 共 and 集; "共52集" yields
		// "" and "52", so the max is 52.
		int maxEpisode = Integer.parseInt(episodeInfo.text().split(",|，")[0].split("共|集")[1]);
		int curEpisode;
		// A strong element holds the current count; without one, cur equals the max.
		if (episodeInfo.select("strong").size() != 0){
			curEpisode = Integer.parseInt(ParseUtil.getText(episodeInfo, "strong"));
		} else {
			curEpisode = maxEpisode;
		}
		Element summery = d.select("div.blockRA").first();
        JSONObject info = ParseUtil.parse(summery, "title : h2 span",  //片名
        		"rating : div.mark"  //评分
        		);
        //年份
        String year = ParseUtil.getText(summery, "p:contains(年份)>a")
            .split("年")[0].trim();
        // A year that is not exactly four digits after trimming is stored as "".
        if (!Pattern.compile("\\d{4}").matcher(year).matches())
        	year = "";
        info.put("year", year);
        //简介
        info.put("intro", ParseUtil.getText(d, "#ablum2 div.wz"));
        info.put("dub", ParseUtil.getTexts(summery, "p:matches(声优|配音)>a"));//配音
        info.put("author", ParseUtil.getTexts(summery, "p:matches(原作|导演)>a"));//原作+导演
        info.put("type", ParseUtil.getTexts(summery, "p:matches(类型)>a"));//类型
        JSONArray episodes = ParseUtil.mapParse(d.select("div.pp.similarLists").get(0).select("li"),
                "intro", //简介
                "source : a$href", //集地址
                "poster : img$src" //集海报
                );
        // Each episode's intro defaults to its list item text and is replaced by the blurb of the
        // #ablum2 block linking to the same source, when such a block exists.
        String format = "div.listJs:has(a[href=%s])>div.wz";
        Element list = d.getElementById("ablum2");
        for (int i = episodes.length() - 1; i >= 0; --i) {
        	JSONObject item = episodes.optJSONObject(i);
        	String source = item.optString("source");
        	Elements elements = list.select(String.format(format, source));
        	if (!elements.isEmpty())
        		item.put("intro", elements.get(0).text());
        }
        return	 info.put("max_episode", maxEpisode)
         			 .put("publish_date", "")
         			 .put("update_date", "")
         			 .put("site", "sohu.com")
         			 .put("cur_episode", curEpisode)
         			 .put("episodes", episodes);
	}

	/*
	 * 取面包屑导航中的最后一个链接作为索引页
	 */
	@Override
	public String fetchIndexUrl(String url) throws Exception {
		try{
			Document d = Jsoup.parse(fetch(url));
			String rv = ParseUtil.getUrl(d, "div.crumb > a", -1);
			// Falls back to the div.crumbs layout when the first selector gives an empty URL.
			if (rv.isEmpty()) rv = ParseUtil.getUrl(d, "div.crumbs > a", -1);
			return rv;
		}catch (Exception e) {
			Log.d(url + " ----> error");
			throw e;
		}
	}
	
	/**
	 * Pages of this site are decoded as GBK rather than the UTF-8 that Scanner.fetch uses.
	 */
	protected String fetch(String url) throws Exception {
	    return Fetcher.fetch(url, "gbk");
	}
	
	/**
	 * Manual run that prints one series record.
	 */
	public static void main(String[] args) throws Exception {
		SohuSpider s = new SohuSpider();
		System.out.println(s.fetchItemInfo("http://tv.sohu.com/s2013/onepiece/"));
	}

}
