/*
 * Command-line crawler driver: it scans a category list page with Spiderman, fetches the listed
 * shows with pFetchItemsInfo, merges each scanned entry with its fetched details, and appends
 * Hadoop-shaped JSON lines to a file or passes records to MongoDAO.updateByIndexPage. failHandle
 * records failures in ENV.failList and a Mongo collection; main mails that list through tell once
 * all URLs are done.
 */
package com.alvilin.cia;

import com.alvilin.ENV;
import com.alvilin.dao.MongoDAO;
import com.alvilin.log.Log;
import com.alvilin.spider.Spiderman;
import com.alvilin.util.JSONUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.UnknownHostException;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CIA {

	static String DBHOST;
	static String DBNAME;
	static int PORT;

	static {
		DBHOST = ENV.config.getProperty("mongo.host");
		DBNAME = ENV.config.getProperty("mongo.db");
		// The port defaults to 27017 when mongo.port is absent; a non-numeric value throws during
		// class initialization.
		PORT = Integer.parseInt(ENV.config.getProperty("mongo.port", "27017"));
	}

	public static void scan(PrintWriter writer, String categoryType, String url)
			throws Exception {
		JSONArray array = Spiderman.scan(categoryType, url);
		try {

			Spiderman.ResultSet set = Spiderman.pFetchItemsInfo(categoryType, JSONUtil
					.getStrings(array, "index_page").toArray(new String[array
					.length()]));
			// i pairs each result with the scanned entry at the same position and advances even
			// after a failure, so later pairs stay aligned.
			int i = 0;
			while (set.hasNext()) {
				try {
					JSONObject object = set.next();
					// Movies are always kept; other categories only with a non-zero cur_episode,
					// and getInt throws on a missing one, which the catch logs.
					if (object != null
							&& (categoryType.equals("movies") || object
									.getInt("cur_episode") != 0)) {
						writer.println(format4Hadoop(categoryType, JSONUtil
								.jsonObjectMerge(array.getJSONObject(i), object)));
					}
				} catch (Exception e) {
					Log.e(array.getJSONObject(i).optString("index_page"));
					Log.e(e);
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void scan(String categoryType, String url) throws Exception {
		scan(new PrintWriter(System.out, true), categoryType, url);
	}

	/**
	 * @param host
	 *            db host
	 * @param port
	 *            db port
	 * @param dbName
	 *            db name
	 * @throws Exception
	 */
	public static void scan4Mongodb(String host, int port, String dbName,
			String categoryType, String url) throws Exception {
		JSONArray array = Spiderman.scan(categoryType, url);
		MongoDAO dao = null;
		try {
			dao = new MongoDAO(host, port, dbName, categoryType);
			Spiderman.ResultSet set = Spiderman.pFetchItemsInfo(categoryType, JSONUtil
					.getStrings(array, "index_page").toArray(new String[array
					.length()]));

			int index = 0;

			while (set.hasNext()) {
				try {
					// Merged as in scan: the show read by the spider wins over the scanned item.
					JSONObject object = JSONUtil.jsonObjectMerge(
							array.getJSONObject(index), set.next());
					// optInt yields 0 for a missing cur_episode, so such a non-movie record is
					// skipped silently here, unlike in scan where it is logged.
					if (object != null
							&& (categoryType.equals("movies") || object
									.optInt("cur_episode") != 0)) {
						dao.updateByIndexPage(object.getString("index_page"),
								object);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(array.getJSONObject(index).optString("index_page"));
					Log.e(e);
				}
				index++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (dao != null)
				dao.close();
		}
	}

	public static void scan4Mongodb(String categoryType, String url)
			throws Exception {
		scan4Mongodb(DBHOST, PORT, DBNAME, categoryType, url);
	}

	public static void scan(String filePath, String categoryType, String url)
			throws Exception {
		PrintWriter writer = null;
		try {
			// Opens the file in append mode as UTF-8; closing the writer in the finally flushes
			// its buffer.
			writer = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(filePath, true),
							"utf-8")));
			scan(writer, categoryType, url);
		} finally {
			if (writer != null)
				writer.close();
		}

	}

	/**
	 * change data format to meet the requirement of hadoop
	 * 
	 * @param categoryType
	 * @param object
	 * @return JSONObject
	 * @throws Exception
	 * @throws JSONException
	 */
	public static JSONObject format4Hadoop(String categoryType, JSONObject object)
			throws JSONException, Exception {
		// Example: for site "qq.com" the provider becomes {index_page, site: "qq.com", title:
		// "腾讯", vip, episodes}, each episode stamped with one shared lastmodified; a site missing
		// from siteNameMapTable gives a null title, which org.json's put leaves out.
		JSONObject retObject = new JSONObject();
		JSONObject provider = new JSONObject().put(
				"index_page", object.getString("index_page")).put("site",
				object.getString("site")).put(
				"title",
				ENV.siteNameMapTable.get(object.getString("site"))).put(
				"vip", object.opt("vip"));
		Long insertionTime = System.currentTimeMillis();
		JSONArray jsonArray = object.getJSONArray("episodes");
		for (int i = jsonArray.length() - 1; i >= 0; i--)
			jsonArray.getJSONObject(i).put("lastmodified", insertionTime);
		provider.put("episodes", jsonArray);
		// Replaces the vip copied above with the value removed from the object, so vip survives
		// only inside the provider.
		provider.put("vip", object.remove("vip"));
		object.put("providers", new JSONArray().put(provider));

		return JSONUtil.jsonObjectMerge(retObject, JSONUtil.remove(object,
				"site", "episodes", "index_page"));
	}

	public static void dataPersistence(MongoDAO dao, JSONObject persistenceData) {
		dao.updateByIndexPage(persistenceData.getString("index_page"),
				persistenceData);
	}

	/**
	 * main
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// args[0] is an output file path or --db, args[1] a category in ENV.collections, and each
		// later argument a list URL; for example --db movies u1 u2 scans u1 and u2 into MongoDB.
		if (args.length < 3
				|| !(ENV.collections.contains(args[1]))) {
			System.out
					.println("USAGE: java -jar appname filepath category-type url");
			System.exit(-1);
		}
		for (int i = 2; i < args.length; i++) {
			if (args[0].equals("--db")) {
				// In --db mode exceptions are not caught here, so one failing URL ends main before
				// the remaining URLs and the mail.
				scan4Mongodb(args[1], args[i]);
			} else {
				try {
					scan(args[0], args[1], args[i]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (!ENV.failList.isEmpty())
			tell();
	}

	/**
	 * Send mail to maintainer when some scrawl failed
	 * 
	 */
	public static void tell() {
		// ENV.config doubles as the mail session properties; the authenticator supplies
		// mail.smtp.username and mail.smtp.password.
		Session session = Session.getDefaultInstance(ENV.config,
				new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(
								ENV.config
										.getProperty("mail.smtp.username"),
								ENV.config
										.getProperty("mail.smtp.password"));
					}
				});
		try {
			Message message = new MimeMessage(session);
			message.setFrom(new InternetAddress(
					ENV.config.getProperty("mail.smtp.from")));
			message.setRecipients(
					Message.RecipientType.TO,
					InternetAddress.parse(ENV.config
							.getProperty("mail.smtp.to")));
			message.setSubject("爬虫失败报告");
			StringBuilder builder = new StringBuilder();
			for (String[] failInfo : ENV.failList)
				builder.append(String.format("\n%s\t%s\t%s", failInfo));
			message.setText(builder.toString());
			Transport.send(message);

		} catch (MessagingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Synchronizing on the list serialises adds from concurrent callers to the shared ArrayList;
	 * the Mongo record is written afterwards with its own DAO, closed in the finally.
	 */
	public static void failHandle(String category, String url, Exception e)
			throws NumberFormatException, UnknownHostException {
		MongoDAO dao = null;
		String message = e.getMessage();
		synchronized (ENV.failList) {
			ENV.failList.add(new String[] { category, url, message });
		}

		try {
			dao = new MongoDAO(ENV.config.getProperty("mongo.host"),
					Integer.parseInt(ENV.config.getProperty("mongo.port", "27017")),
					ENV.config.getProperty("mongo.faildb"),
					ENV.config.getProperty("mongo.failcoll"));
			int failNo;
			String failMsg;
			if (e instanceof IOException) {
				failNo = ENV.FailType.FETCH_FAILED.failNo;
				failMsg = ENV.FailType.FETCH_FAILED.failMsg;
			} else {
				failNo = ENV.FailType.PARSE_FAILED.failNo;
				failMsg = ENV.FailType.PARSE_FAILED.failMsg;
			}

			dao.insert(new JSONObject().put("category", category)
					.put("url", url).put("fail_no", failNo)
					.put("fail_msg", failMsg).put("verbose_msg", message)
					.put("first_time", System.currentTimeMillis()));
		} finally {
			if (dao != null)
				dao.close();
		}
	}
}
