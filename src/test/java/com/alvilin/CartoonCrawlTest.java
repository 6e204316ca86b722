/*
 * Checks the cartoon pipeline from list pages to stored records: a crawl of five site lists and a
 * chart page through CIA, the scanners' reading of age and area from list URLs, IqiyiSpider's
 * episode-count forms, and CartoonPreprocessor's cleanup. The scanner and spider tests subclass
 * each class and override its protected fetch to return fixed HTML. That way only the parsing
 * runs, and the URL passed in is the only input that changes between cases.
 */
package com.alvilin;

import static org.junit.Assert.assertEquals;

import com.alvilin.preprocess.CartoonPreprocessor;
import com.alvilin.scan.cartoon.LetvScanner;
import com.alvilin.scan.cartoon.QQScanner;
import com.alvilin.scan.cartoon.SohuScanner;
import com.alvilin.scan.cartoon.YoukuScanner;
import com.alvilin.spider.Scanner;
import com.alvilin.spider.Spiderman;
import com.alvilin.spider.cartoon.IqiyiSpider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CartoonCrawlTest {

	@Test
	public void everySiteListGivesItsShowsWithTheirAge() throws Exception {
		// Every list URL carries the same age filter, which is why the loop below can expect age
		// 12 on every record.
		Map<String, JSONObject> records = Crawl.crawl("cartoon", "http://list.iqiyi.com/www/4/-305------------11-1-1-iqiyi--.html",
				"http://so.letv.com/list/c5_t-1_a-1_y-1_f2_at1_o1_i-1_p.html", "http://v.qq.com/cartlist/0/3_-1_-1_1_-1_0_0_20.html",
				"http://so.tv.sohu.com/list_p1115_p2_p3_u65e5_u672c_p4_p5_p61_p7_p8_p9_p10_p11.html",
				"http://www.youku.com/v_olist/c_100_ag_2_p_1.html");
		// 航海王 and 海贼王 are expected as separate keys because the map is keyed by the exact title
		// each site gives.
		assertEquals(new HashSet<String>(Arrays.asList("进击的巨人", "熊出没", "喜羊羊与灰太狼", "秦时明月", "名侦探柯南", "航海王", "海贼王",
				"火影忍者", "蜡笔小新", "魁拔")), records.keySet());
		for (JSONObject record : records.values())
			assertEquals(record.getString("title"), 12, record.getInt("age"));
		assertEquals(Arrays.asList("日本"), records.get("火影忍者").getJSONArray("area").toList());
		// more than 100 episodes, read tab by tab
		JSONArray episodes = Crawl.provider(records.get("蜡笔小新")).getJSONArray("episodes");
		assertEquals(102, episodes.length());
		// Index 101 is the 102nd and last episode, and its source ends in 102.
		assertEquals("http://v.youku.com/v_show/id_XMTAwM102.html", episodes.getJSONObject(101).getString("source"));
		assertEquals("2013", records.get("魁拔").getString("year"));
		assertEquals(Arrays.asList("沈乐平"), records.get("秦时明月").getJSONArray("author").toList());
		assertEquals(3, records.get("进击的巨人").getInt("cur_episode"));
		assertEquals(Arrays.asList("田中真弓"), records.get("航海王").getJSONArray("dub").toList());

		Map<String, JSONObject> chart = Crawl.crawl("cartoon", "http://top.letv.com/comichp.html");
		assertEquals(new HashSet<String>(Arrays.asList("喜羊羊与灰太狼", "秦时明月")), chart.keySet());
		// fetchIndexUrl maps a single play page to the show page it belongs to.
		assertEquals("http://tv.sohu.com/s2013/onepiece/", Spiderman.fetchIndexUrl("cartoon", "http://tv.sohu.com/20130411/n372895038.shtml"));
	}

	/**
	 * Scans one list URL and reads the age of the first item; if the scan finds no item,
	 * getJSONObject(0) throws a JSONException.
	 */
	private static int age(Scanner scanner, String url) throws Exception {
		return scanner.scan(url).getJSONObject(0).getInt("age");
	}

	@Test
	public void scannersReadAgeAndAreaFromTheListUrl() throws Exception {
		// Each string holds exactly one entry in the markup its scanner walks, so each scan yields
		// one item whose age and area can only come from the URL.
		final String letv = "<dl class=\"dl_list\"><dt class=\"hd_pic\"><a href=\"http://so.letv.com/comic/1.html\"></a></dt></dl>";
		final String qq = "<ul class=\"mod_list_pic_130\"><li><a href=\"/cover/h/h1.html\"></a></li></ul>";
		final String sohu = "<div id=\"content\"><div class=\"column-bd\"><ul><li><div class=\"show-pic\"><a href=\"http://tv.sohu.com/s2013/a/\"></a></div></li></ul></div></div>";
		final String youku = "<div id=\"listofficial\"><div class=\"yk-col3\"><div class=\"p-link\"><a href=\"http://www.youku.com/show_page/id_1.html\"></a></div></div></div>";
		// An f4 segment in the path gives 1024, and a path with no f segment gives -1.
		assertEquals(1024, age(new LetvScanner() { protected String fetch(String u) { return letv; } }, "http://so.letv.com/list/c5_f4_p.html"));
		assertEquals(-1, age(new LetvScanner() { protected String fetch(String u) { return letv; } }, "http://so.letv.com/list/c5_p.html"));
		// For QQ the fourth underscore field sets the age: 0 gives 6 and 4 gives 18. Changing the
		// number after /cartlist/ from 0 to 1 drops the age to -1.
		assertEquals(6, age(new QQScanner() { protected String fetch(String u) { return qq; } }, "http://v.qq.com/cartlist/0/3_-1_-1_0_-1_0_0_20.html"));
		assertEquals(18, age(new QQScanner() { protected String fetch(String u) { return qq; } }, "http://v.qq.com/cartlist/0/3_-1_-1_4_-1_0_0_20.html"));
		assertEquals(-1, age(new QQScanner() { protected String fetch(String u) { return qq; } }, "http://v.qq.com/cartlist/1/3_-1_-1_4_-1_0_0_20.html"));
		// Besides the p63 age segment, the u-prefixed segments become the area.
		JSONObject item = new SohuScanner() { protected String fetch(String u) { return sohu; } }
				.scan("http://so.tv.sohu.com/list_p1115_p2_p3_u97e9_u56fd_p4_p5_p63_p7_p8.html").getJSONObject(0);
		assertEquals(1024, item.getInt("age"));
		// The area is compared with a plain Java List, so this scanner stores area as a List
		// rather than as a JSONArray.
		assertEquals(Arrays.asList("韩国"), item.get("area"));
		// Without the age and area segments the result is -1 and an empty list.
		item = new SohuScanner() { protected String fetch(String u) { return sohu; } }.scan("http://so.tv.sohu.com/list_p1115_p2_p3_p4_p5_p6_p7.html").getJSONObject(0);
		assertEquals(-1, item.getInt("age"));
		assertEquals(Arrays.asList(), item.get("area"));
		// An ag_1 segment gives 6, and no ag segment gives -1.
		assertEquals(6, age(new YoukuScanner() { protected String fetch(String u) { return youku; } }, "http://www.youku.com/v_olist/c_100_ag_1_p_1.html"));
		assertEquals(-1, age(new YoukuScanner() { protected String fetch(String u) { return youku; } }, "http://www.youku.com/v_olist/c_100_p_1.html"));
	}

	/**
	 * The album page holds a title and a div whose text is "/list", followed by the count markup
	 * under test. fetch returns the one-episode list page for any URL ending in "/list" and the
	 * album page for every other URL.
	 */
	private static JSONObject iqiyi(final String counts) throws Exception {
		final String album = "<head><script></script><script>var info = {\"areas\":{},\"types\":{}};</script></head>"
				+ "<div class=\"rtxt\"><h2><strong><a>片名</a></strong></h2></div>"
				+ "<div class=\"jujiBlock\"><div id=\"j-album-1\">/list</div></div>" + counts;
		final String list = "<div class=\"list_block1 align_c\"><ul><li><a href=\"http://www.iqiyi.com/v_1.html\"></a></li></ul></div>";
		return new IqiyiSpider() {
			@Override
			protected String fetch(String url) {
				return url.endsWith("/list") ? list : album;
			}
		}.fetchItemInfo("http://www.iqiyi.com/a_1.html");
	}

	@Test
	public void iqiyiReadsEveryEpisodeCountForm() throws Exception {
		// A bare 共20集 total becomes cur_episode. When both an updated count (更新至) and a total
		// appear, the updated count wins: 12, not 26.
		assertEquals(20, iqiyi("<div class=\"playOpt\"><div class=\"total\">共20集</div></div>").getInt("cur_episode"));
		assertEquals(12, iqiyi("<div class=\"playOpt\"><div class=\"total\">更新至12集</div></div>").getInt("cur_episode"));
		assertEquals(12, iqiyi("<div class=\"playOpt\"><div class=\"total\">更新至12集 共26集</div></div>").getInt("cur_episode"));
		// The em text in the pic block gives both counters, 3 and 20.
		JSONObject o = iqiyi("<div class=\"pic\"><p><a><em>更新至第3集 共20集</em></a></p></div>");
		assertEquals(3, o.getInt("cur_episode"));
		assertEquals(20, o.getInt("max_episode"));
	}

	@Test
	public void cartoonPreprocessorNumbersAndTrims() throws Exception {
		JSONArray episodes = new JSONArray();
		for (String source : new String[] { "a", "", "c", "d" })
			episodes.put(new JSONObject().put("source", source).put("title", "x"));
		// The return value is ignored and the assertions read the same episodes array, so preproc
		// has to change that array in place. From the sources a, "", c and d, two episodes are
		// expected to remain. The second is renumbered to cur_episode 3, and its title "x" becomes
		// 第3话.
		new CartoonPreprocessor().preproc(new JSONObject().put("cur_episode", 3).put("episodes", episodes));
		assertEquals(2, episodes.length());
		assertEquals("第3话", episodes.getJSONObject(1).getString("title"));
		assertEquals(3, episodes.getJSONObject(1).getInt("episode"));
	}
}
