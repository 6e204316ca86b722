/*
 * Prints three quick checks: a URL pattern match, equality of two JSON objects parsed from
 * identical text, and a resolved index URL.
 */
import com.alvilin.spider.Spiderman;

import org.json.JSONObject;

public class Test {
	public static void main(String[] args) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, Exception {

		// The optional group admits an ".e-3" episode suffix, so this prints true.
		System.out.println("http://www.funshion.com/vplay/m-111961.e-3/"
				.matches("http://www.funshion.com/vplay/m-\\d+(?:\\.e-\\d+)?/"));
		System.out
				.println((new JSONObject(
						"{\"index_page\": \"http://www.funshion.com/vplay/m-111961/\"}"))
						.equals(new JSONObject(
								"{\"index_page\": \"http://www.funshion.com/vplay/m-111961/\"}")));
		System.out
				.println(Spiderman
						.fetchIndexUrl("movies",
								"http://www.funshion.com/subject/play/105966/20140107"));

	}

}
