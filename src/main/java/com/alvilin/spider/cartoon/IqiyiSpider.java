/*
 * Builds one cartoon series record from a series page. Episode counts come from the page's total
 * text or, in another layout, from a picture caption. Title and rating come from the page, and
 * area, type, poster, voice cast and authors come from JSON in a head script. Episodes are
 * gathered across every paging URL. Base fields and script fields are merged, then fixed fields
 * such as site and empty dates are added.
 */
package com.alvilin.spider.cartoon;

import com.alvilin.parse.ParseUtil;
import com.alvilin.util.JSONUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class IqiyiSpider extends com.alvilin.spider.tv.IqiyiSpider{
	
	/**
	 * find() reads the counts anywhere in the total text: "共20集" (all episodes out),
	 * "更新至12集", or both in one text.
	 */
	static Pattern MAX_EPISODE_PATTERN = Pattern.compile("共(\\d+)集");
    static Pattern CUR_EPISODE_PATTERN = Pattern.compile("更新至(\\d+)集?");

	@Override
	public JSONObject fetchItemInfo(String url) throws Exception {
		Document d = Jsoup.parse(fetch(url));
		int maxEpisode = 0;
		int curEpisode = 0;
		Element playOpt = d.select("div.playOpt").first();
		if (playOpt != null) {
			String update = playOpt.select("div.total").first().text();
			// Max is read first and copied into cur, so a text holding only a total leaves both
			// counts equal; an update count then overrides cur alone, e.g. 共20集更新至12集 gives max 20
			// and cur 12.
			Matcher matcher = MAX_EPISODE_PATTERN.matcher(update);
			if (matcher.find()) {
				curEpisode = maxEpisode = Integer.parseInt(matcher.group(1));
			}//max episode detection end
			matcher = CUR_EPISODE_PATTERN.matcher(update);
			if (matcher.find()) {
				curEpisode = Integer.parseInt(matcher.group(1));
			}//cur episode detection end
		} else {
			String updateInfo = ParseUtil.getText(d, "div.pic p a em");
			// "共20集" splits into "" and "20", so both counts become 20; a fourth piece, when the
			// text yields one, replaces the max.
			String[] infos = updateInfo.split("共|集|至第|第");
			curEpisode = maxEpisode = Integer.parseInt(infos[1]);
			if (infos.length > 3) maxEpisode = Integer.parseInt(infos[3]);
		}
        JSONObject baseInfo = ParseUtil.parse(d.select("div.rtxt").first(), 
        		"title : h2 strong a",//片名
        		"language",
        		"year : h2 em a",//年份
        		"rating : p.pingfen > span",//评分
        		"intro : #j-album-more"//简介
        		);
        JSONObject extraInfo = new JSONObject();
        try {
        	// The second script in head holds an object literal, and the text from its first brace
        	// onward is parsed as JSON.
        	String info = d.select("head script").get(1).html().trim();
	        info = info.substring(info.indexOf("{"));
	        extraInfo = ParseUtil.parse(new JSONObject(info),
	        		"area : areas",
	        		"type : types",
	        		"poster : tvPictureUrl",//海报
	        		"dub : actors",//配音
	        		"author : authors"//作者
	        		);
	        // Area and type come back as JSON object text: "{}" becomes an empty array, and
	        // anything else becomes the array of its values.
	        String area = extraInfo.optString("area");
	        if (area.equals("{}")) extraInfo.put("area", new JSONArray());
	        else extraInfo.put("area", JSONUtil.values(new JSONObject(area)));
	        String type = extraInfo.optString("type");
	        if (type.equals("{}")) extraInfo.put("type", new JSONArray());
	        else extraInfo.put("type", JSONUtil.values(new JSONObject(type)));
        }catch (Exception e) {
        	e.printStackTrace();
        	JSONArray noData = new JSONArray();
        	extraInfo.put("area", noData);
        	extraInfo.put("type", noData);
        	extraInfo.put("poster", "http://cdn.example/api/icon/no_post.png");
        	extraInfo.put("dub", noData);
        	extraInfo.put("author", noData);
        }
        JSONObject rv = JSONUtil.jsonObjectMerge(baseInfo, extraInfo);
        JSONArray episodes = getEpisodes(d);
        // In intro, the 收起 text after a full stop is removed, as is the first run of two
        // full-width spaces.
        rv.put("intro", rv.optString("intro").replace("。 收起", "。").replaceFirst("　　", ""));
        return rv.put("publish_date", "").put("update_date", "")
        		.put("site", "iqiyi.com")
        		.put("max_episode", maxEpisode)
        		.put("cur_episode", curEpisode)
        		.put("episodes", episodes);
	}
	
	@Override
	protected JSONArray getEpisodes(Document d) throws Exception {
        JSONArray episodes = new JSONArray();
        // Episodes from all paging pages are appended to one array in paging order.
        for (String url : getListPagingUrls(d)) {
        	Document nextPage = Jsoup.parse(fetch(url));
        	ParseUtil.mapParse(episodes, nextPage.select("div.list_block1.align_c ul li"),
            		"intro : > p#(1)",//简介 
                    "source : a$href", //集地址
                    "poster : a img$src" //集海报
                );
        }        
        return episodes;
	}
	
}
