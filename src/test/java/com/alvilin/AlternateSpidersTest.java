/*
 * Checks that the classes named under category-and-host keys in ENV.config produce whole records,
 * both through full list crawls and through single fetchItemInfo calls. The keys are set once,
 * before any test runs, so every lookup the crawls make already sees them.
 */
package com.alvilin;

import static org.junit.Assert.assertEquals;

import com.alvilin.spider.Spiderman;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The spiders and scanners that the config does not name, each named in its place as a user would.
 */
public class AlternateSpidersTest {

	/**
	 * Each key is a category followed by a host, with a ".scanner" suffix for the list scanner,
	 * and each value is a fully qualified class name that must be on the test classpath.
	 */
	@BeforeClass
	public static void nameTheAlternates() {
		ENV.config.setProperty("movies.funshion.com", "com.alvilin.spider.movie.FunshionSpiderAlter");
		ENV.config.setProperty("movies.funshion.com.scanner", "com.alvilin.scan.movie.FunshionScannerAlter");
		ENV.config.setProperty("dianshis.funshion.com", "com.alvilin.spider.tv.FunshionSpiderAlter");
		ENV.config.setProperty("variety.funshion.com", "com.alvilin.spider.variety.FunshionSpiderAlter");
		ENV.config.setProperty("dianshis.qq.com", "com.alvilin.spider.tv.QQApiSpider");
		ENV.config.setProperty("movies.qq.com", "com.alvilin.spider.movie.QQSpider");
		ENV.config.setProperty("cartoon.qq.com", "com.alvilin.spider.cartoon.QQSpider");
	}

	@Test
	public void alternatesGiveWholeRecords() throws Exception {
		// The result map is keyed by title, so two records with the same title would collapse into
		// one key.
		Map<String, JSONObject> movies = Crawl.crawl("movies", "http://list.funshion.com/movie/c-e5ae9ee58aa8/");
		assertEquals(new HashSet<String>(Arrays.asList("一代宗师", "中国合伙人")), movies.keySet());
		Map<String, JSONObject> tv = Crawl.crawl("dianshis", "http://v.qq.com/list/2_-1_0_-1_1_0_0_20_-1_-1.html");
		assertEquals(new HashSet<String>(Arrays.asList("红高粱", "辣妈正传")), tv.keySet());

		// The episodes array holds only the episodes found on the subject page, two here.
		assertEquals(2, Spiderman.fetchItemInfo("dianshis", "http://www.funshion.com/subject/98823/").getJSONArray("episodes").length());
		// Variety shows number their episodes with an eight-digit day string rather than a count,
		// so max_episode is read as a string.
		assertEquals("20131007", Spiderman.fetchItemInfo("variety", "http://www.funshion.com/subject/96542/").getString("max_episode"));
		// the untitled episode list
		assertEquals(2, Spiderman.fetchItemInfo("cartoon", "http://v.qq.com/cover/n/nilk5fd4bkqdk3a.html").getInt("cur_episode"));
		// The episode source keeps the page id and swaps the /detail/ path for /cover/, as the
		// next assertion spells out.
		JSONObject detail = Spiderman.fetchItemInfo("movies", "http://v.qq.com/detail/a/a6xsvjpe7aw0cm8.html");
		assertEquals("http://v.qq.com/cover/a/a6xsvjpe7aw0cm8.html", detail.getJSONArray("episodes").getJSONObject(0).getString("source"));
		// in minutes; QQApiSpider turns them into seconds
		assertEquals(105, detail.getInt("duration"));
		// the pay area is not parsed
		assertEquals(-1, Spiderman.fetchItemInfo("movies", "http://film.qq.com/cover/y/yoxrbvl1pu2yyn4.html").getInt("duration"));
	}
}
