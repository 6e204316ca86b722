/*
 * Manual experiments against Spiderman: each method fetches one or more show pages or a list page
 * for a category and prints the results. tmpJob is a batch run that scans numbered list pages,
 * fetches every listed show with pFetchItemsInfo, merges each scanned entry with its fetched
 * details and writes Hadoop-formatted lines to test.txt. format4Hadoop moves each record's
 * index_page, site and stamped episodes into a one-element providers array.
 */
import com.alvilin.fetch.Fetcher;
import com.alvilin.log.Log;
import com.alvilin.spider.Spiderman;
import com.alvilin.util.IOUtil;
import com.alvilin.util.JSONUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestCase {

	public void callClj() {
		System.out.println(new JSONObject());
	}

	/**
	 * Fetches seven show pages from two sites in one pFetchItemsInfo call and prints each result
	 * as the ResultSet yields it.
	 */
	public void testPfetch() throws Exception {
		Spiderman.ResultSet rs = Spiderman
				.pFetchItemsInfo(
						"dianshis",
						new String[] {
								"http://www.youku.com/show_page/id_z0182161cc08711e2b16f.html",
								"http://www.youku.com/show_page/id_ze3901d2cdb5711e0a046.html",
								"http://www.youku.com/show_page/id_z061d6dc26f4b11e19194.html",
								"http://www.youku.com/show_page/id_zd1d065eafb1411e2a705.html",
								"http://www.youku.com/show_page/id_ze06f21cc4cb511e1a19e.html",
								"http://v.qq.com/detail/j/j6yn2pwszctvu1z.html",
								"http://v.qq.com/detail/e/e0bp89ak56i1jnl.html" });
		while (rs.hasNext())
			System.out.println(rs.next());
	}

	public void testUtil() throws IOException {
		System.out.println(new String(IOUtil.slurp("area-lib.txt", "gbk")
				.getBytes("gbk"), "utf-8"));
		System.out.println(new String(IOUtil.slurp("area-lib-gbk.txt")
				.getBytes(), "gbk"));
	}

	/**
	 * The only method here marked as a JUnit test, so a test runner executes just this one.
	 */
	@org.junit.Test
	public void testVariety() throws Exception {
		test("variety", "http://tv.cntv.cn/videoset/VSET100184402934");
	}

	public void testFetch() throws Exception {
		Fetcher.fetch("http://localhost:8080");

	}

	public void TestCartoon() throws Exception {
		System.out
				.println("======="
						+ Spiderman
								.fetchIndexUrl("cartoon",
										"http://tv.sohu.com/20130416/n372895038.shtml"));
		// With assertions enabled this throws AssertionError, so the funshion fetch below runs
		// only when the JVM runs without -ea.
		assert false;
		test("cartoon", "http://www.funshion.com/subject/112541/");
	}

	public void testTV() throws Exception {
		test("dianshis", "http://www.iqiyi.com/dianshiju/aymm.html");
	}

	public void testMovies() throws Exception {
		try {
			test("movies",
					"http://www.youku.com/show_page/id_zc1bd888abdda11e296da.html");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches and prints the URLs in order; an exception from any fetch stops the rest.
	 */
	public static void test(String categoryType, String... urls) throws Exception {
		for (String url : urls) {
			System.out.println(Spiderman.fetchItemInfo(categoryType, url));
		}
	}

	public void testScan() throws Exception {
		System.out.println(Spiderman.scan("dianshis",
				"http://list.funshion.com/movie/r-e58d8ee8afad/"));
	}

	public static void tmpJob() {
		int pages = 3;
		// list url template -> number of pages to scan
		Map<String, int[]> blackList = new HashMap<String, int[]>(8);
		blackList
				.put("http://v.qq.com/list/2_-1_0_-1_1_0_%d_20_-1_-1_0.html",
						new int[] { 10 });
		blackList
				.put("http://v.qq.com/list/2_-1_8_-1_1_0_%d_20_-1_-1_0.html",
						new int[] { 9 });
		blackList
				.put("http://v.qq.com/list/2_-1_1_-1_1_0_%d_20_-1_-1_0.html",
						new int[] { 7 });
		blackList
				.put("http://v.qq.com/list/2_-1_4_-1_1_0_%d_20_-1_-1_0.html",
						new int[] { 3 });
		blackList
				.put("http://v.qq.com/list/2_-1_5_-1_1_0_%d_20_-1_-1_0.html",
						new int[] { 9 });
		ArrayList<String> urls = new ArrayList<String>(
				Arrays.asList(new String[] {
				 "http://v.qq.com/list/2_-1_0_-1_1_0_%d_20_-1_-1_0.html",
				 "http://v.qq.com/list/2_-1_8_-1_1_0_%d_20_-1_-1_0.html",
				 "http://v.qq.com/list/2_-1_1_-1_1_0_%d_20_-1_-1_0.html",
				 "http://v.qq.com/list/2_-1_4_-1_1_0_%d_20_-1_-1_0.html",
				 "http://v.qq.com/list/2_-1_5_-1_1_0_%d_20_-1_-1_0.html"
				}));
		PrintStream out = null;
		try {
			out = new PrintStream(new File("test.txt"));
			for (Iterator<Map.Entry<String, int[]>> it = blackList.entrySet()
					.iterator(); it.hasNext();) {
				Map.Entry<String, int[]> ele = it.next();
				// The first array element is the page count: 10 scans pages 0 through 9, each
				// substituted for %d in the template.
				int max = ele.getValue()[0];
				int i;
				for (int j = 0; j < max; j++) {
					try {
						JSONArray items = Spiderman.scan("dianshis",
								String.format(ele.getKey(), j));
						Spiderman.ResultSet rs = Spiderman.pFetchItemsInfo("dianshis",
								JSONUtil.getStrings(items, "index_page")
										.toArray(new String[items.length()]));
						// i pairs each fetched result with the scanned item at the same position;
						// it is reset per page and advanced after every result, failed or not, so
						// the pairing stays aligned.
						i = 0;
						while (rs.hasNext()) {
							try {
								JSONObject item = rs.next();
								// getInt throws when cur_episode is missing; the catch below then
								// logs the scanned item's index_page and the exception instead of
								// writing a line.
								if (item.getInt("cur_episode") != 0) {
									out.println(format4Hadoop(JSONUtil
											.jsonObjectMerge(
													items.getJSONObject(i),
													item)));
								}
							} catch (Exception e) {
								Log.e(items.getJSONObject(i).getString(
										"index_page"));
								Log.e(e);
							}
							i++;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally {
			if (out != null)
				out.close();
		}

	}

	/**
	 * Stamps every episode with one shared lastmodified time, wraps index_page, site and episodes
	 * into a single provider entry, then drops those three keys from the top level; the passed
	 * object is modified in place by the puts.
	 */
	public static JSONObject format4Hadoop(JSONObject jo) {
		JSONObject retJo = new JSONObject();
		JSONArray episodes = jo.getJSONArray("episodes");
		Long insertionTime = System.currentTimeMillis();
		for (int i = episodes.length() - 1; i >= 0; i--)
			episodes.getJSONObject(i).put("lastmodified", insertionTime);
		jo.put(
				"providers",
				new JSONArray().put(
						new JSONObject().put("index_page",
								jo.getString("index_page"))
								.put("site", jo.getString("site"))
								.put("episodes", episodes)));
		retJo = JSONUtil.jsonObjectMerge(retJo,
				JSONUtil.remove(jo, "site", "episodes", "index_page"));
		return retJo;
	}
}
