/*
 * Checks the variety-show pipeline, whose episodes are numbered by eight-digit day strings, as
 * shown by the episode and max_episode values asserted below. It covers crawls of four sites'
 * lists, spiders with no list scanner, the mapping from play pages to index pages and
 * VarietyPreprocessor's rules. The list tests go through a helper that also asserts the exact set
 * of titles each list yields.
 */
package com.alvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvilin.preprocess.VarietyPreprocessor;
import com.alvilin.spider.Spiderman;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class VarietyCrawlTest {

	/**
	 * Any missing or extra title fails the assertion before the caller reads a record.
	 */
	private static Map<String, JSONObject> crawl(String list, String... titles) throws Exception {
		Map<String, JSONObject> records = Crawl.crawl("variety", list);
		assertEquals(new HashSet<String>(Arrays.asList(titles)), records.keySet());
		return records;
	}

	/**
	 * Returns the episode string of the first provider's first episode; given the newest-first
	 * order, this is the latest episode.
	 */
	private static String newest(JSONObject record) {
		return Crawl.provider(record).getJSONArray("episodes").getJSONObject(0).getString("episode");
	}

	@Test
	public void everySiteListGivesItsShows() throws Exception {
		Map<String, JSONObject> r = crawl("http://v.ifeng.com/vlist/tv/zongyi/", "锵锵三人行", "世纪大讲堂");
		// The ifeng index page is the program page, not a list or play page.
		assertEquals("http://v.ifeng.com/program/wyht/", Crawl.provider(r.get("锵锵三人行")).getString("index_page"));
		assertEquals("20140213", r.get("锵锵三人行").getString("max_episode"));
		// only the spans labelled 栏目
		r = crawl("http://list.iqiyi.com/www/6/-------------11-1-1-iqiyi--.html", "快乐大本营", "天天向上");
		assertEquals(Arrays.asList("何炅", "谢娜", "李维嘉"), r.get("快乐大本营").getJSONArray("presenter").toList());
		assertEquals("20140131", newest(r.get("天天向上")));
		r = crawl("http://v.qq.com/variety/type/list_-1_0_0.html", "天天向上", "非诚勿扰");
		// 天天向上 from the qq list carries three episodes.
		assertEquals(3, Crawl.provider(r.get("天天向上")).getJSONArray("episodes").length());
		assertEquals("20140209", newest(r.get("非诚勿扰")));
		// grid items are play pages, resolved to their show pages
		r = crawl("http://www.youku.com/v_showlist/c85.html", "快乐大本营", "爸爸去哪儿");
		assertEquals("http://www.youku.com/show_page/id_z2a0c0e8e5a4d11e0a046.html", Crawl.provider(r.get("快乐大本营")).getString("index_page"));
		// For variety records cur_episode is a day string, not a count.
		assertEquals("20140201", r.get("快乐大本营").getString("cur_episode"));
		// The second youku layout is only checked for its title set.
		crawl("http://www.youku.com/v_olist/c_85.html", "快乐大本营", "爸爸去哪儿");
	}

	@Test
	public void spidersNoScannerFeeds() throws Exception {
		JSONObject cntv = new JSONObject(Spiderman.fetchItemInfoToString("variety", "http://tv.cntv.cn/videoset/VSET100184402934"));
		assertEquals("星光大道", cntv.getString("title"));
		assertEquals("20140207", newest(cntv));
		// update_freq is kept as the page writes it, weekday and time included.
		assertEquals("每周五 20:05", cntv.getString("update_freq"));
		assertEquals("20140201", Spiderman.fetchItemInfo("variety", "http://so.letv.com/variety/91505.html").getString("max_episode"));
		assertEquals("20140130", Spiderman.fetchItemInfo("variety", "http://tv.sohu.com/s2014/shuangxingji/")
				.getJSONArray("episodes").getJSONObject(1).getString("episode"));
		assertEquals("20140131", Spiderman.fetchItemInfo("variety", "http://www.funshion.com/subject/96541/").getString("cur_episode"));
		assertEquals(Arrays.asList("http://tv.cntv.cn/videoset/VSET100184402934", "http://www.iqiyi.com/zongyi/kxdby.html",
				"http://so.letv.com/variety/91505.html", "http://www.funshion.com/subject/96541", null),
				Spiderman.fetchIndexUrls("variety", new String[] { "http://tv.cntv.cn/video/C10586/0d3f1b5a7e2c4b8e9a6f1c2d3e4f5a6b",
						"http://www.iqiyi.com/v_19rrhjxa9g.html", "http://www.letv.com/ptv/vplay/2060102.html",
						"http://www.funshion.com/subject/play/96541/20140131", "http://v.ifeng.com/c/2014/0213/wyht1.shtml" }));
	}

	private static JSONObject episode(String episode, String source) {
		return new JSONObject().put("episode", episode).put("source", source);
	}

	@Test
	public void varietyPreprocessorRules() throws Exception {
		// The five episodes cover a six-digit number, an empty source, a short number, an empty
		// episode number and a full eight-digit number.
		JSONObject t = new JSONObject().put("title", "综艺").put("episodes", new JSONArray().put(episode("140207", "a"))
				.put(episode("20140131", "")).put(episode("3", "c")).put(episode("", "d")).put(episode("20140101", "e")));
		// Two episodes are expected to remain. The six-digit number gains a leading 20 to reach
		// eight digits and comes first, and the short number 3 is titled 3期. max_episode and
		// cur_episode both take the widened value. The title, in quotes, is appended to
		// variety-episode-uncheckable.log in the working directory.
		new VarietyPreprocessor().preproc(t);
		JSONArray episodes = t.getJSONArray("episodes");
		assertEquals(2, episodes.length());
		assertEquals("20140207", episodes.getJSONObject(0).getString("episode"));
		assertEquals("3期", episodes.getJSONObject(1).getString("title"));
		assertEquals("20140207", t.getString("max_episode"));
		assertEquals("20140207", t.getString("cur_episode"));
		assertTrue(new String(Files.readAllBytes(Paths.get("variety-episode-uncheckable.log")), "utf-8").contains("\"综艺\""));

		// When no episode has a usable number, max_episode is the empty string rather than
		// missing.
		t = new JSONObject().put("episodes", new JSONArray().put(episode("", "a")));
		assertEquals("", new VarietyPreprocessor().preproc(t).getString("max_episode"));
		assertNull(Spiderman.fetchIndexUrl("variety", "http://v.ifeng.com/c/2014/0213/wyht1.shtml"));
	}
}
