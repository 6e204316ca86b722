/*
 * Checks that every key of a JSON object belongs to the expected TV field set for the "dianshis"
 * category, printing "match success" and returning the object.
 */
package assertion;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public  class Assert {
	public static final Set<String> tvFields = new HashSet<String>(
			Arrays.asList(new String[] { "publish_date", "max_episode",
					"cur_episode", "director", "type", "intro", "title",
					"area", "poster", "update_date", "year", "actors",
					"episodes", "rating", "language", }));

	public static JSONObject assertFieldsIsCompletely(String categoryType,
			JSONObject jo) {
		Set<String> fields = jo.keySet();
		Set<String> needed_fields = null;
		if (categoryType.equals("dianshis"))
			needed_fields = Assert.tvFields;
		for (String f : fields) {
			try {
				// This check runs only with assertions enabled (-ea); otherwise every object
				// passes.
				assert needed_fields.contains(f);
			} catch (AssertionError e) {
				System.out.println();
				throw e;
			}

		}
		System.out.println("match success");
		return jo;
	}

}
