/*
 * Turns one HTML subject page of a video site into a show record. Metadata comes from whichever of
 * two intro layouts is present, through CSS selectors and regexes over the block's flattened text.
 * Episodes are cut from JSON embedded in the raw page and renamed through ParseUtil.mapParse. The
 * result carries index_page, site and episode source fields, which MongoDAO.updateByIndexPage keys
 * on and compares.
 */
package com.alvilin.parse;

import com.alvilin.util.StringsUtil;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class FunshionParseDoit {

	public static JSONObject parseDoit(String url, String raw) {
		Element meadIntors = null;
		String aid = url.split("/")[4];
		String siteUrl = url.substring(0, url.indexOf("/", url.indexOf("//") + 2));
		Document doc = Jsoup.parse(raw, siteUrl);
		// 判断页面类型
		meadIntors = doc.select("div.mead-intors").first();
		// The mead-intors layout is tried first and mess-wrap is the fallback; if neither exists,
		// intro is null and the next line throws.
		Element intro = meadIntors != null ? meadIntors : doc.select("div.mess-wrap").first();
		String title, poster, score, actors[], director[], type[], proYear, proDate, area[], introContent;
		introContent = intro.text();
		title = meadIntors != null ?
				intro.select("div.mead-name.fix span").first().text() :
				intro.select("div.mess-name.fix b").first().text();
		poster = meadIntors != null ?
				doc.select("div.poster a img").first().attr("src") : "";
		score = meadIntors != null ?
				intro.select("div.minfo-num").first().text() :
				intro.select("div.mess-name.fix b").get(1).text();
		// Element 1 of each regex result is taken as the captured value and split into a list on
		// slashes.
		type = StringsUtil.reOptFind("类型\\s:(\\S*)\\s", introContent)[1].split("/");
		actors = StringsUtil.reOptFind("(?:演员|主持)\\s:(\\S*)更多", introContent)[1].split("/");
		director = StringsUtil.reOptFind("导演\\s:(\\S*)\\s演员", introContent)[1].split("/");
		area = StringsUtil.reOptFind("首映\\s(?:\\S*)\\s(\\S*)", introContent)[1].split(" ");
		Element pIntro = doc.select("p.intro-p").first();
		String intros = pIntro == null ? "" : pIntro.text();
		String indexPage = url;
		proYear = StringsUtil.reOptFind("首映\\s:(\\d+)年", introContent)[1];
		String[] regfindResult = StringsUtil.reOptFind("首映\\s:(\\d+)年(\\d+)月(\\d+)日", introContent);
		proDate = StringsUtil.formatDate(regfindResult[1], regfindResult[2], regfindResult[3]);
		
		JSONArray episodes;
		int start = raw.indexOf("\"mult\":", raw.indexOf("\"mult\":") + 7) + 7, end = raw.indexOf("},\"copyright", start);
		if(start == 6 || end < 0) episodes = new JSONArray();
		else episodes = ParseUtil.mapParse(new JSONArray(raw.substring(start, end)), "episode : number",
				"poster : imagepath", "intro : name");
		
		JSONObject prev = null;
		JSONObject obj;
		for(int i = 0; i < episodes.length(); i++) {
			obj = episodes.getJSONObject(i);
			// Only adjacent duplicates are dropped: episode numbers 1,1,2 become 1,2, while 1,2,1
			// stays. After a removal the next item shifts into slot i, so i-- revisits it.
			if(prev != null && obj.getInt("episode") == prev.getInt("episode")) {
				episodes.remove(i);
				i--;
			} else {
				prev = obj;
				obj.put("source", urlFormat(aid, obj.getString("episode")));
			}
		}
		return new JSONObject().put("title", title).put("actors", Arrays.asList(actors))
				.put("director", Arrays.asList(director)).put("type", Arrays.asList(type))
				.put("publish_date", proDate).put("year", proYear).put("area", Arrays.asList(area))
				.put("intro", intros).put("rating", score).put("poster", poster).put("index_page", indexPage)
				.put("episodes", episodes).put("cur_episode", 0).put("max_episode", -1).put("site", "funshion.com");
	}

	private static String urlFormat(String aid, String episode) {
		return String.format("http://www.funshion.com/vplay/m-%s.e-%s", aid, episode);
	}

	public static String fetchIndexUrlDoit(String episodeUrl) throws Exception {
		try {
			return String.format("http://www.funshion.com/subject/%s/", StringsUtil.reFind("http://www.funshion.com/vplay/m-(\\d+)", episodeUrl)[1]);
		} catch (Exception e) {
			// If reFind throws, the sixth slash-separated segment of the URL is used as the id.
			return String.format("http://www.funshion.com/subject/%s/", episodeUrl.split("/")[5]);
		}
	}

}
