/*
 * Checks the TV-series pipeline: youku lists in two layouts, lists from several other sites
 * crawled together, spiders with no list scanner, TVSpiderman choosing a spider from the URL
 * alone, the order-keeping mapping from play pages to index pages, page-parsing edge cases and
 * TVPreprocessor's cleanup. The parsing tests override fetch in anonymous subclasses so they run
 * on fixed text. The last test starts CIA in a child JVM to check its usage message and exit
 * status.
 */
package com.alvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvilin.preprocess.TVPreprocessor;
import com.alvilin.spider.Spiderman;
import com.alvilin.spider.tv.IqiyiSpider;
import com.alvilin.spider.tv.LetvSpider;
import com.alvilin.spider.tv.TVSpiderman;
import com.alvilin.spider.tv.YoukuSpider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TvCrawlTest {

	@Test
	public void youkuListsGiveARecordForEveryShow() throws Exception {
		// Both youku list layouts are expected to give the same two shows.
		for (String list : new String[] { "http://www.youku.com/v_showlist/c97.html", "http://www.youku.com/v_olist/c_97.html" }) {
			Map<String, JSONObject> records = Crawl.crawl("dianshis", list);
			assertEquals(new HashSet<String>(Arrays.asList("北京爱情故事", "大丈夫")), records.keySet());
			for (JSONObject record : records.values()) {
				JSONObject provider = Crawl.provider(record);
				assertEquals("youku.com", provider.getString("site"));
				// For youku, cur_episode equals the number of episodes the provider lists.
				assertEquals(record.getInt("cur_episode"), provider.getJSONArray("episodes").length());
			}
		}
		// fetchItemInfoToString returns the record as JSON text, which is parsed again here.
		JSONObject record = new JSONObject(Spiderman.fetchItemInfoToString("dianshis", "http://www.youku.com/show_page/id_zb49c40ba318911e38b3f.html"));
		assertEquals(3, record.getInt("cur_episode"));
		assertEquals(39, record.getInt("max_episode"));
		assertEquals("2012", record.getString("year"));
	}

	@Test
	public void everyOtherSiteListGivesItsShows() throws Exception {
		Map<String, JSONObject> records = Crawl.crawl("dianshis",
				"http://list.iqiyi.com/www/2/-------------11-1-1-iqiyi--.html",
				"http://top.letv.com/varhp.html", "http://so.letv.com/list/c2_t-1_a-1_y-1_f-1_at1_o1_i-1_p.html",
				"http://v.qq.com/list/2_-1_0_-1_1_0_0_20_-1_-1.html",
				"http://so.tv.sohu.com/list_p1101_p2_p3_p4-1_p5_p6_p7_p8_p9_p10_p11.html");
		assertEquals(new HashSet<String>(Arrays.asList("北平无战事", "神探狄仁杰", "甄嬛传", "老有所依", "红高粱", "辣妈正传", "探探小洞园", "小爸爸")),
				records.keySet());
		// the playOpt "更新至3集" form and the jujiTop intro
		assertEquals(3, records.get("北平无战事").getInt("cur_episode"));
		// The intro is expected exactly as shown, with its closing full stop.
		assertEquals("唐朝名相狄仁杰与李元芳屡破奇案。", records.get("神探狄仁杰").getString("intro"));
		// a cover page without the crumb goes through its /prev/ page and the refresh meta to a gbk page
		assertEquals("http://v.qq.com/cover/j/j6yn2pwszctvu1z/index.html", Crawl.provider(records.get("辣妈正传")).getString("index_page"));
		assertEquals(Arrays.asList("孙俪", "邓超"), records.get("辣妈正传").getJSONArray("actors").toList());
		assertEquals("http://tv.sohu.com/s2013/tantanxiaodongyuan/", Crawl.provider(records.get("探探小洞园")).getString("index_page"));
	}

	@Test
	public void spidersNoScannerFeedsAndTVSpiderman() throws Exception {
		// These sites have no list scanner, so their shows are only reached through single
		// fetchItemInfo calls.
		JSONObject pps = Spiderman.fetchItemInfo("dianshis", "http://v.pps.tv/splay_163419.html");
		assertEquals(3, pps.getJSONArray("episodes").length());
		assertEquals("20130501", pps.getString("publish_date"));
		JSONObject funshion = Spiderman.fetchItemInfo("dianshis", "http://www.funshion.com/subject/98822/");
		// On funshion the last path segment of a play page is the episode number, 2 for the second
		// episode.
		assertEquals("http://www.funshion.com/subject/play/98822/2", funshion.getJSONArray("episodes").getJSONObject(1).getString("source"));

		// TVSpiderman takes no category and picks the spider from the URL.
		JSONObject tudou = TVSpiderman.fetchItemInfo("http://www.tudou.com/albumcover/vovPf_C_tPY.html");
		assertEquals(50, tudou.getInt("max_episode"));
		assertEquals(2, tudou.getJSONArray("episodes").length());
		assertEquals("甄嬛传", TVSpiderman.fetchItemInfo("http://so.letv.com/tv/81194.html").getString("title"));
	}

	@Test
	public void indexPagesFromPlayPagesKeepTheirOrder() throws Exception {
		// Seven inputs give seven outputs in the same order. An unknown page yields null in its
		// slot instead of being dropped, so callers can pair each output with its input.
		List<String> index = Spiderman.fetchIndexUrls("dianshis", new String[] {
				"http://v.youku.com/v_show/id_XNjU4NzM2MzQ0.html", "http://www.iqiyi.com/v_19rrgjan1a.html",
				"http://www.letv.com/ptv/vplay/2030117.html", "http://v.qq.com/cover/r/rmlwul8yr5rgxik.html",
				"http://tv.sohu.com/20130921/n387257165.shtml", "http://www.funshion.com/subject/play/98822/2",
				"http://v.youku.com/v_show/id_gone.html" });
		assertEquals(Arrays.asList("http://www.youku.com/show_page/id_zb49c40ba318911e38b3f.html",
				"http://www.iqiyi.com/a_19rrgjan1t.html", "http://so.letv.com/tv/92306.html",
				"http://v.qq.com/cover/r/rmlwul8yr5rgxik.html", "http://tv.sohu.com/s2013/tantanxiaodongyuan/",
				"http://www.funshion.com/subject/98822", null), index);
		List<JSONObject> items = Spiderman.fetchItemsInfo("dianshis", new String[] {
				"http://www.youku.com/show_page/id_gone.html", "http://so.letv.com/tv/92306.html" });
		// A page that cannot be fetched likewise leaves null in its slot.
		assertNull(items.get(0));
		assertEquals("老有所依", items.get(1).getString("title"));
	}

	/**
	 * Like the cartoon helper, but the album page has director and actor paragraphs and the list
	 * page holds two episodes.
	 */
	private static JSONObject iqiyi(final String counts) throws Exception {
		final String album = "<div class=\"rtxt\"><h2><strong><a>片名</a></strong></h2><p></p><p><a>导演</a></p><p><a>演员</a></p></div>"
				+ "<div class=\"jujiBlock\"><div id=\"j-album-1\">/list</div></div>" + counts;
		final String list = "<div class=\"list_block1 align_c\"><ul><li><a href=\"http://www.iqiyi.com/v_1.html\"></a></li>"
				+ "<li><a href=\"http://www.iqiyi.com/v_2.html\"></a></li></ul></div>";
		return new IqiyiSpider() {
			@Override
			protected String fetch(String url) {
				return url.endsWith("/list") ? list : album;
			}
		}.fetchItemInfo("http://www.iqiyi.com/a_1.html");
	}

	@Test
	public void iqiyiReadsEveryEpisodeCountForm() throws Exception {
		JSONObject o = iqiyi("<div class=\"pic\"><p><a><em>更新至第3集 共20集</em></a></p></div>");
		assertEquals(3, o.getInt("cur_episode"));
		assertEquals(20, o.getInt("max_episode"));
		// A bare total sets both counters to 20.
		o = iqiyi("<div class=\"playOpt\"><div class=\"total\">共20集</div></div>");
		assertEquals(20, o.getInt("cur_episode"));
		assertEquals(20, o.getInt("max_episode"));
		o = iqiyi("<div class=\"playOpt\"><div class=\"total\">更新至12集</div></div>");
		assertEquals(12, o.getInt("cur_episode"));
		// The updated count sets cur_episode and the total sets max_episode.
		o = iqiyi("<div class=\"playOpt\"><div class=\"total\">更新至12集 共40集</div></div>");
		assertEquals(12, o.getInt("cur_episode"));
		assertEquals(40, o.getInt("max_episode"));
	}

	@Test
	public void letvTakesAnEmptyAreaMap() throws Exception {
		// The area is an empty JSON object here, and the spider must turn it into an empty array
		// rather than fail.
		final String api = "{\"title\":\"剧名\",\"year\":\"2013-05-01\",\"subcate\":{\"1\":\"爱情\"},\"area\":{},\"ec\":40,\"nc\":2,\"videoInfo\":[]}";
		JSONObject o = new LetvSpider() {
			@Override
			protected String fetch(String url) {
				return api;
			}
		}.fetchItemInfo("http://so.letv.com/tv/1.html");
		assertEquals(Arrays.asList(), o.getJSONArray("area").toList());
		assertEquals(2, o.getInt("cur_episode"));
	}

	@Test
	public void youkuTakesTheYearOfABareDate() throws Exception {
		// The dashed date in the pub span gives the year from its first four digits and
		// publish_date from all its digits without the dashes.
		final String page = "<div id=\"title\"><h1 class=\"title\"><span>电视剧：</span><span>剧名</span></h1></div>"
				+ "<div class=\"showInfo\"><span class=\"pub\">2013-05-01</span><div class=\"basenotice\">共3集</div></div>";
		JSONObject o = new YoukuSpider() {
			@Override
			protected String fetch(String url) {
				return page;
			}
		}.fetchItemInfo("http://www.youku.com/show_page/id_1.html");
		assertEquals("2013", o.getString("year"));
		assertEquals("20130501", o.getString("publish_date"));
	}

	private static JSONObject episode(String source) {
		return new JSONObject().put("source", source);
	}

	@Test
	public void tvPreprocessorCleansTheShow() throws Exception {
		// The input has a padded intro, a duplicate 爱情 in type, an area word mixed into type and
		// an episode with an empty source.
		JSONObject t = new JSONObject().put("intro", " 简介 ").put("cur_episode", 2)
				.put("type", new JSONArray().put("爱情").put("香港").put("爱情")).put("area", new JSONArray().put("内地"))
				.put("episodes", new JSONArray().put(episode("a")).put(episode("")).put(episode("c")));
		// The expected result: the intro is trimmed and one episode is left, titled 第1集. Type
		// keeps a single 爱情, and 香港 leaves type and is appended to area after 内地.
		new TVPreprocessor().preproc(t);
		assertEquals("简介", t.getString("intro"));
		assertEquals(1, t.getJSONArray("episodes").length());
		assertEquals("第1集", t.getJSONArray("episodes").getJSONObject(0).getString("title"));
		assertEquals(2, t.getInt("cur_episode"));
		assertEquals(Arrays.asList("爱情"), t.getJSONArray("type").toList());
		assertEquals(Arrays.asList("内地", "香港"), t.getJSONArray("area").toList());

		// A cur_episode of 0 is expected to make preproc throw an exception whose message contains
		// "not have episodes".
		t.put("cur_episode", 0).put("episodes", new JSONArray().put(episode("a")));
		try {
			new TVPreprocessor().preproc(t);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("not have episodes"));
		}
		// The failed call must not leave big_poster behind.
		assertFalse(t.has("big_poster"));
	}

	@Test
	public void aWrongCallPrintsTheUsageLine() throws Exception {
		// The first call has no URL and the second uses an unknown category; each is expected to
		// print only the usage line.
		for (String[] args : new String[][] { { "out.txt", "dianshis" }, { "out.txt", "news", "http://www.youku.com/v_olist/c_97.html" } }) {
			// The child JVM reuses this test's classpath. It is needed because the wrong call ends
			// its process with status 255, which would stop the test run if CIA.main ran in this
			// JVM.
			List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), "com.alvilin.cia.CIA"));
			command.addAll(Arrays.asList(args));
			// Error output is merged into standard output, so the usage line is caught whichever
			// stream it is written to.
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			assertEquals("USAGE: java -jar appname filepath category-type url", new String(p.getInputStream().readAllBytes(), "utf-8").trim());
			assertEquals(255, p.waitFor());
		}
	}
}
