/*
 * Runs the jobs that write to MongoDB and send mail, against the host, port and database named in
 * ENV.config and the POP3 inbox of the mail.smtp.to address. One static MongoClient is opened
 * before the tests and closed after them. Each test first empties or reloads the collections it
 * reads, so counts and timestamps depend only on that test. Stored documents are turned into
 * JSONObjects by title, so they can be compared with the records that the file crawl in Crawl
 * writes.
 */
package com.alvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvilin.cia.CIA;
import com.alvilin.dao.MongoDAO;
import com.alvilin.parse.ParseUtil;
import com.alvilin.spider.Spider;
import com.alvilin.spider.tv.YoukuSpider;
import com.alvilin.update.UpdateBackward;
import com.alvilin.util.Factory;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that store into the Mongo stand-in or mail through the mail stand-in.
 */
public class StoreTest {
	/**
	 * Shared by every test and opened in open; the tests must not close it themselves.
	 */
	private static MongoClient mongo;
	private static DB db;

	@BeforeClass
	public static void open() throws Exception {
		mongo = new MongoClient(ENV.config.getProperty("mongo.host"), Integer.parseInt(ENV.config.getProperty("mongo.port")));
		db = mongo.getDB(ENV.config.getProperty("mongo.db"));
	}

	@AfterClass
	public static void close() {
		mongo.close();
	}

	/**
	 * Mongo's JSON.serialize feeds org.json, so the tests can use getLong and getJSONArray on
	 * stored values. A later document with the same title overwrites an earlier one.
	 */
	private static Map<String, JSONObject> byTitle(DBCollection coll) {
		Map<String, JSONObject> records = new HashMap<String, JSONObject>();
		for (DBObject o : coll.find())
			records.put((String) o.get("title"), new JSONObject(JSON.serialize(o)));
		return records;
	}

	@Test
	public void dbCrawlStoresWhatTheFileRecordHolds() throws Exception {
		DBCollection coll = db.getCollection("dianshis");
		// Emptying the collection makes the size check below count only what this crawl stored.
		coll.remove(new BasicDBObject());
		String list = "http://list.iqiyi.com/www/2/-------------11-1-1-iqiyi--.html";
		// With "--db", the category names the collection to store into instead of an output file.
		CIA.main(new String[] { "--db", "dianshis", list });
		Map<String, JSONObject> stored = byTitle(coll);
		JSONObject record = Crawl.crawl("dianshis", list).get("北平无战事");
		JSONObject show = stored.get("北平无战事");
		assertEquals(2, stored.size());
		assertEquals(record.getString("poster"), show.getString("poster"));
		assertFalse(show.getString("poster").isEmpty());
		// A first insert stamps created_at and updated_at with the same value.
		assertEquals(show.getLong("created_at"), show.getLong("updated_at"));

		// Crawling the same list again must neither add documents nor touch updated_at, since
		// nothing on the pages changed.
		CIA.main(new String[] { "--db", "dianshis", list });
		assertEquals(2, coll.count());
		assertEquals(show.getLong("updated_at"), byTitle(coll).get("北平无战事").getLong("updated_at"));
	}

	@Test
	public void updateByIndexPageAddsKeepsOrUpdates() throws Exception {
		db.getCollection("shows").remove(new BasicDBObject());
		MongoDAO dao = new MongoDAO(ENV.config.getProperty("mongo.db"), "shows");
		JSONObject show = new JSONObject().put("index_page", "i").put("site", "s").put("title", "a")
				.put("episodes", new JSONArray().put(new JSONObject().put("source", "1")));
		dao.updateByIndexPage("i", show);
		JSONObject stored = byTitle(db.getCollection("shows")).get("a");
		// The pause makes the timestamp of a later write differ from the first one, which the
		// assertNotEquals at the end relies on.
		Thread.sleep(5);
		dao.updateByIndexPage("i", show.put("intro", "same episodes"));
		// The whole stored document is compared, so when the episodes match, not even the new
		// intro is written.
		assertEquals(stored.toString(), byTitle(db.getCollection("shows")).get("a").toString());
		// This adds a second episode to the same show object, which does make the next call update
		// the document.
		show.getJSONArray("episodes").put(new JSONObject().put("source", "2"));
		dao.updateByIndexPage("i", show);
		JSONObject updated = byTitle(db.getCollection("shows")).get("a");
		dao.close();
		assertEquals(2, updated.getJSONArray("episodes").length());
		// An update keeps created_at and moves only updated_at.
		assertEquals(stored.getLong("created_at"), updated.getLong("created_at"));
		assertNotEquals(stored.getLong("updated_at"), updated.getLong("updated_at"));
	}

	/**
	 * Opens INBOX read-only and closes it with expunge off, so counting leaves the mailbox
	 * unchanged.
	 */
	private static int mails(Store store) throws Exception {
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		int n = inbox.getMessageCount();
		inbox.close(false);
		return n;
	}

	@Test
	public void failuresAreRecordedOnceAndMailed() throws Exception {
		DBCollection fails = mongo.getDB(ENV.config.getProperty("mongo.faildb")).getCollection(ENV.config.getProperty("mongo.failcoll"));
		fails.remove(new BasicDBObject());
		// The POP3 store takes its settings from ENV.config, and the recipient address serves as
		// both user name and password.
		Store store = Session.getInstance(ENV.config).getStore("pop3");
		String to = ENV.config.getProperty("mail.smtp.to");
		store.connect(to, to);
		// Counting first means mail from earlier runs does not affect the assertions below.
		int before = mails(store);
		String list = "http://www.youku.com/v_olist/c_97_p_2.html";
		assertEquals(Arrays.asList("大丈夫"), Arrays.asList(Crawl.crawl("dianshis", list).keySet().toArray()));
		// Two crawls of the same list still leave only the two failure documents below, so a
		// failure is stored once.
		Crawl.crawl("dianshis", list);

		assertEquals(2, fails.count());
		DBObject missing = fails.findOne(new BasicDBObject("url", "http://www.youku.com/show_page/id_z1f0e3d2c5b4a11e2a123.html"));
		assertEquals(404, missing.get("fail_no"));
		assertEquals("fetch failed", missing.get("fail_msg"));
		DBObject broken = fails.findOne(new BasicDBObject("url", "http://www.youku.com/show_page/id_z7c6b5a4d3e2f11e2b456.html"));
		assertEquals(500, broken.get("fail_no"));
		assertEquals("parse failed", broken.get("fail_msg"));

		// Two mails arrive in all across the two crawls.
		assertEquals(before + 2, mails(store));
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		// JavaMail numbers messages from 1, so before + 1 is the first new message.
		String text = (String) inbox.getMessage(before + 1).getContent();
		inbox.close(false);
		store.close();
		// The body lists each failure as its category, a tab, then its URL.
		assertTrue(text.contains("dianshis\thttp://www.youku.com/show_page/id_z1f0e3d2c5b4a11e2a123.html"));
		assertTrue(text.contains("id_z7c6b5a4d3e2f11e2b456"));
	}

	/**
	 * Empties the collection, then inserts each line of stubs/records/<name>.jsonl as one
	 * document.
	 */
	private static void load(String collName) throws Exception {
		DBCollection coll = db.getCollection(collName);
		coll.remove(new BasicDBObject());
		for (String line : Files.readAllLines(Paths.get("stubs/records/" + collName + ".jsonl")))
			coll.insert((DBObject) JSON.parse(line));
	}

	/**
	 * opt gives null for a missing key, so the list always has one entry per episode of the first
	 * provider.
	 */
	private static List<Object> episodes(JSONObject record, String key) {
		List<Object> values = new ArrayList<Object>();
		JSONArray episodes = record.getJSONArray("providers").getJSONObject(0).getJSONArray("episodes");
		for (int i = 0; i < episodes.length(); i++)
			values.add(episodes.getJSONObject(i).opt(key));
		return values;
	}

	@Test
	public void updateBackwardRefreshesLoadedRecords() throws Exception {
		for (String coll : new String[] { "dianshis", "variety", "movies" })
			load(coll);
		UpdateBackward.main(new String[] { "dianshis", "variety", "movies" });

		Map<String, JSONObject> tv = byTitle(db.getCollection("dianshis"));
		JSONObject beijing = tv.get("北京爱情故事");
		// counters only move forward: cur_episode grows, the stored max_episode above the page's stays
		assertEquals(3, beijing.getInt("cur_episode"));
		assertEquals(45, beijing.getInt("max_episode"));
		assertEquals("更新至3集", beijing.getString("infotext"));
		assertEquals(3, episodes(beijing, "source").size());
		// a stale index page is looked up again from an episode
		assertEquals("http://tv.sohu.com/s2013/tantanxiaodongyuan/", Crawl.provider(tv.get("探探小洞园")).getString("index_page"));
		// counters stored as digit strings compare by number: "9" to 30
		assertEquals(30, tv.get("探探小洞园").getInt("max_episode"));
		// a provider with no index page and no episode to look one up from is skipped, the record still saved
		assertEquals("2集全", tv.get("大丈夫").getString("infotext"));
		// The skipped provider's album URL is written to invalid-source.log in the working
		// directory.
		assertTrue(new String(Files.readAllBytes(Paths.get("invalid-source.log")), "utf-8").contains("http://www.iqiyi.com/a_19rrgone00.html"));

		// variety episodes merge by episode, newest first
		JSONObject tiantian = byTitle(db.getCollection("variety")).get("天天向上");
		// The three episodes are ordered from the newest day string to the oldest, and max_episode
		// is the first of them.
		assertEquals(Arrays.asList("20140207", "20140131", "20140124"), episodes(tiantian, "episode"));
		assertEquals("20140207", tiantian.getString("max_episode"));

		JSONObject movie = byTitle(db.getCollection("movies")).get("人再囧途之泰囧");
		// The movie keeps its single episode numbered 1, and the update adds no infotext.
		assertEquals(Arrays.asList(1), episodes(movie, "episode"));
		assertFalse(movie.has("infotext"));
	}

	@Test
	public void factoryAndFindAll() throws Exception {
		Spider spider = Factory.getInstance(Spider.class, "dianshis.youku.com");
		assertTrue(spider instanceof YoukuSpider);
		// A second lookup with the same key returns the very same instance.
		assertSame(spider, Factory.getInstance(Spider.class, "dianshis.youku.com"));

		// findAll reaches nested elements, so the a inside the p is found too, and matches come
		// back in document order.
		List<Element> found = ParseUtil.findAll(Jsoup.parse("<div><a href=x>1</a><p><a>2</a></p></div>"), new ParseUtil.TagFilter() {
			@Override
			public boolean accept(Element tag) {
				return tag.tagName().equals("a");
			}
		});
		assertEquals(Arrays.asList("1", "2"), Arrays.asList(found.get(0).text(), found.get(1).text()));
	}
}
