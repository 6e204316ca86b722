package com.alvilin;

import com.alvilin.cia.CIA;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs CIA into a file as its users do, on the site stand-in, and reads the records back by title.
 */
public class Crawl {
	/**
	 * Writes to a fresh temp path and runs CIA.main with the path, category and URLs. It then
	 * reads one JSON record per line, keyed by title. A later record with the same title replaces
	 * the earlier one.
	 */
	public static Map<String, JSONObject> crawl(String category, String... urls) throws Exception {
		File out = File.createTempFile("records", ".txt");
		// The empty temp file is removed, so if no file exists afterwards CIA wrote nothing and
		// the map is empty.
		out.delete();
		List<String> args = new ArrayList<String>(Arrays.asList(out.getPath(), category));
		args.addAll(Arrays.asList(urls));
		CIA.main(args.toArray(new String[0]));
		Map<String, JSONObject> records = new HashMap<String, JSONObject>();
		if (out.exists())
			for (String line : Files.readAllLines(out.toPath())) {
				JSONObject record = new JSONObject(line);
				records.put(record.getString("title"), record);
			}
		return records;
	}

	/**
	 * Only the first provider is read.
	 */
	public static JSONObject provider(JSONObject record) {
		return record.getJSONArray("providers").getJSONObject(0);
	}
}
