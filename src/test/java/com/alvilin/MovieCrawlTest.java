/*
 * Checks the movie pipeline: a crawl of six site lists through CIA, vip levels taken either from
 * the list URL or from labels on pay lists, the iqiyi meta and profile pages, the mapping from
 * play pages to index pages, and MoviePreprocessor's episode numbering. Records are read back by
 * title through Crawl, and each record's first provider holds its episodes and vip level.
 */
package com.alvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alvilin.preprocess.MoviePreprocessor;
import com.alvilin.spider.Spiderman;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MovieCrawlTest {

	/**
	 * Reads vip from the first provider; a title that is not in the map throws a
	 * NullPointerException.
	 */
	private static int vip(Map<String, JSONObject> records, String title) {
		return Crawl.provider(records.get(title)).getInt("vip");
	}

	@Test
	public void everySiteListGivesItsMovies() throws Exception {
		Map<String, JSONObject> records = Crawl.crawl("movies", "http://list.funshion.com/movie/r-e58d8ee8afad/",
				"http://so.letv.com/list/c1_t-1_a-1_y-1_f-1_at1_o1_i-1_p.html", "http://v.pps.tv/v_list/c_movie.html",
				"http://v.qq.com/list/1_-1_-1_-1_1_0_0_20_-1_-1_0.html",
				"http://so.tv.sohu.com/list_p1100_p2_p3_p4-1_p5_p6_p7_p8_p9_p10_p11.html",
				"http://www.youku.com/v_showlist/c96.html");
		assertEquals(new HashSet<String>(Arrays.asList("让子弹飞", "非诚勿扰", "十二生肖", "私人订制", "画皮2", "一九四二",
				"被偷走的那五年", "无人区", "厨子戏子痞子", "搜索", "小时代", "致我们终将逝去的青春")), records.keySet());
		// Every movie is expected to carry a single first episode numbered 1.
		for (JSONObject record : records.values())
			assertEquals(1, Crawl.provider(record).getJSONArray("episodes").getJSONObject(0).getInt("episode"));
		// the member badge; the youku grid without pt_ in its URL
		assertEquals(100, vip(records, "私人订制"));
		assertEquals(0, vip(records, "十二生肖"));
		assertEquals(0, vip(records, "小时代"));
		// a cover page without the crumb goes through its /prev/ page
		assertEquals("http://v.qq.com/detail/k/kbwm9n5xf1q8c2y.html", Crawl.provider(records.get("无人区")).getString("index_page"));
		assertEquals(7020, records.get("无人区").getInt("duration"));
		assertEquals("2013", records.get("小时代").getString("year"));
		assertEquals(Arrays.asList("乌尔善"), records.get("画皮2").getJSONArray("director").toList());
		assertEquals(Arrays.asList("赵薇", "周迅", "陈坤"), records.get("画皮2").getJSONArray("actors").toList());
	}

	@Test
	public void vipComesFromTheListUrlOrItsLabels() throws Exception {
		// The same title comes out as 0 from the plain list and as 100 from the vip list, so here
		// the URL alone sets the level. On the pay list each title's own label gives 200, 300 or
		// 100.
		assertEquals(0, vip(Crawl.crawl("movies", "http://list.iqiyi.com/www/1/----------0---11-1-1-iqiyi--.html"), "西游降魔篇"));
		assertEquals(100, vip(Crawl.crawl("movies", "http://vip.iqiyi.com/hdlist.html"), "西游降魔篇"));
		assertEquals(300, vip(Crawl.crawl("movies", "http://www.youku.com/v_olist/c_96_pt_3.html"), "小时代"));
		Map<String, JSONObject> pay = Crawl.crawl("movies", "http://film.qq.com/paylist/0.html");
		assertEquals(200, vip(pay, "环太平洋"));
		assertEquals(300, vip(pay, "地心引力"));
		assertEquals(100, vip(pay, "星际穿越"));
	}

	@Test
	public void iqiyiReadsItsMetaAndProfilePage() throws Exception {
		JSONObject o = Spiderman.fetchItemInfo("movies", "http://www.iqiyi.com/v_19rrhbb3xk.html");
		assertEquals(6600, o.getInt("duration"));
		assertEquals("20130210", o.getString("publish_date"));
		// has is false only when the key is absent, so a page without a poster must leave the key
		// out rather than store an empty string.
		assertFalse(o.has("poster"));
		o = Spiderman.fetchItemInfo("movies", "http://www.iqiyi.com/v_19rrhfjhtc.html");
		assertEquals("http://pic6.qiyipic.com/image/20130111/taijiong_180_236.jpg", o.getString("poster"));
	}

	@Test
	public void indexPagesOfMovies() throws Exception {
		// The outputs line up with the inputs one to one. The funshion play URL is cut back to its
		// subject path with no trailing slash, the iqiyi v_ page is already its own index, the qq
		// cover becomes a detail page, the sohu page stays as it is, and the youku v_show page
		// becomes a show_page.
		assertEquals(Arrays.asList("http://www.funshion.com/subject/105966", "http://www.iqiyi.com/v_19rrhfjhtc.html",
				"http://v.qq.com/detail/a/a6xsvjpe7aw0cm8.html", "http://tv.sohu.com/20131022/n388592411.shtml",
				"http://www.youku.com/show_page/id_zc1bd888abdda11e296da.html"),
				Spiderman.fetchIndexUrls("movies", new String[] { "http://www.funshion.com/subject/play/105966/20140107",
						"http://www.iqiyi.com/v_19rrhfjhtc.html", "http://v.qq.com/cover/a/a6xsvjpe7aw0cm8.html",
						"http://tv.sohu.com/20131022/n388592411.shtml", "http://v.youku.com/v_show/id_XNTg0MDQ1NDQ4.html" }));
	}

	@Test
	public void moviePreprocessorNumbersEpisodes() throws Exception {
		JSONObject t = new JSONObject().put("episodes", new JSONArray()
				.put(new JSONObject().put("title", "上").put("source", "a")).put(new JSONObject().put("title", "下").put("source", "b")));
		// Episodes are numbered by position, so the second one gets 2, and their titles are
		// removed.
		JSONArray episodes = new MoviePreprocessor().preproc(t).getJSONArray("episodes");
		assertEquals(2, episodes.getJSONObject(1).getInt("episode"));
		assertFalse(episodes.getJSONObject(0).has("title"));
	}
}
