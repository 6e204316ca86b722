/*
 * Wraps one MongoDB collection and converts between org.json objects and the driver's DBObject
 * form by serializing to a JSON string and parsing it again. Each instance opens its own
 * MongoClient; close releases it, and finalize also calls close. Every query method brackets its
 * driver calls with requestStart and a requestDone in a finally block, so the request is ended
 * even when a call throws. insert matches existing documents on url, while updateByIndexPage
 * matches on the index_page and site pair and stamps created_at and updated_at.
 */
package com.alvilin.dao;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;
import com.alvilin.ENV;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;

public class MongoDAO {
	
	private MongoClient mc;
	/**
	 * Host and port are read once at class load, defaulting to localhost:27017; a non-numeric
	 * mongo.port makes class initialization fail with NumberFormatException.
	 */
	private static String MongoHost = ENV.config.getProperty("mongo.host", "localhost");
	private static int MongoPort = Integer.parseInt(ENV.config.getProperty("mongo.port", "27017"));
	private DB db;
	private DBCollection coll;
	
	public void close() {
		mc.close();
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public MongoDAO(String dbName, String collName) throws UnknownHostException {
		this(MongoHost, MongoPort, dbName, collName);
	}

	public MongoDAO(String host, int port, String dbName, String collName) throws UnknownHostException {
		mc = new MongoClient(host, port);
		db = mc.getDB(dbName);
		coll = db.getCollection(collName);
	}
	
	public List<ObjectId> findObjectIds() {
		return findObjectIds(null);
	}

	public void insert(JSONObject obj) {
		db.requestStart();
		try {
			// Only the url field decides duplicates, so a second object with an existing url is
			// dropped silently; a missing url makes getString throw before anything is written.
			if(coll.findOne(new BasicDBObject("url", obj.getString("url"))) != null) return;
			coll.insert((DBObject) JSON.parse(obj.toString()));
		} finally {
			db.requestDone();
		}
	}
	
	public List<ObjectId> findObjectIds(DBObject q) {
		db.requestStart();
		try {
			List<ObjectId> ls = new ArrayList<>();
			// The projection returns only _id, and a null query matches every document; each _id
			// is cast to ObjectId.
			DBCursor cursor = coll.find(q, new BasicDBObject("_id", 1));
			while (cursor.hasNext()) {
				ls.add((ObjectId) cursor.next().get("_id"));
			}
			return ls;
		} finally {
			db.requestDone();
		}
	}

	public JSONObject findByObjectId(ObjectId oid, String... strings) {
		db.requestStart();
		try {
			// _id is excluded and each named field included; with no names, the projection only
			// excludes _id, so every other field comes back. If oid matches nothing, findOne
			// returns null and toString throws NullPointerException.
			BasicDBObject fields = new BasicDBObject("_id", 0);
			for (String s : strings) {
				fields.put(s, 1);
			}
			return new JSONObject(coll.findOne(new BasicDBObject("_id", oid), fields).toString());
		} finally {
			db.requestDone();
		}
	}
	
	public void updateByObjectId(ObjectId oid, JSONObject obj) {
		db.requestStart();
		try { 
			// $set overwrites only the top-level fields present in obj and leaves the rest of the
			// document as it was; no upsert is requested.
			coll.update(new BasicDBObject("_id", oid), new BasicDBObject("$set", JSON.parse(obj.toString())));
		} finally {
			db.requestDone();
		}
	}
	
	public void updateByIndexPage(String indexUrl, JSONObject obj) {
		db.requestStart();
		try {
			long time;
			DBObject q = (DBObject) JSON.parse(obj.toString());
			// The whole incoming object is used as the query, so an identical stored document
			// means nothing changed and even updated_at is left alone.
			if(coll.findOne(q) != null) return;
			time = System.currentTimeMillis();
			// A record is identified by index_page plus site; getString throws if obj has no site.
			BasicDBObject ru = new BasicDBObject("index_page", indexUrl).append("site", obj.getString("site"));
			DBObject old = coll.findOne(ru);
			// The timestamp is added only after the equality lookup above, so it cannot make that
			// lookup miss.
			q.put("updated_at", time);
			if(old == null) {
				q.put("created_at", time);
				coll.save(q);
			} else if(hasUpdated(new JSONObject(String.valueOf(old)), obj)) {
				// An existing record is rewritten only when its episodes differ; otherwise the new
				// updated_at is discarded.
				coll.update(ru, new BasicDBObject("$set", q));
			}
		} finally {
			db.requestDone();
		}
	}
	
	/**
	 * Episodes are compared by count first and then by source in order: old with 3 episodes
	 * against new with 4 returns true, and an equal count with a different second source also
	 * returns true. Both objects must carry an episodes array, since optJSONArray yields null
	 * otherwise.
	 */
	private boolean hasUpdated(JSONObject old, JSONObject obj) {
		JSONArray arr = old.optJSONArray("episodes"), arr1 = obj.optJSONArray("episodes");
		if(arr.length() != arr1.length()) return true;
		int size = arr.length();
		for(int i = 0; i < size; i++) if(!arr.optJSONObject(i).optString("source").equals(arr1.optJSONObject(i).optString("source")))
			return true;
		return false;
	}
	
}
