/*
 * Helpers over jsoup and org.json that pull text, attributes and URLs out of HTML and reshape JSON
 * objects. A small field-spec language sits at the centre: each string "key : selector :
 * attribute" is split once by destructure and then applied to an element or JSON object by the
 * private-array parse overloads. mapParse and reverseMapParse apply one spec to every item of a
 * list. The opt* helpers and the parse paths turn missing nodes into empty strings, while the get*
 * helpers throw.
 */
package com.alvilin.parse;

import com.alvilin.fetch.Fetcher;
import com.alvilin.log.Log;
import com.alvilin.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParseUtil {

	public static String optUrl(Document root, String select) {
		return root.select(select).isEmpty() ? "" : ParseUtil.getUrl(root, select);
	}

	public static String getUrl(Document root, String select) {
		return root.select(select).get(0).attr("href");
	}

	public static Element getElement(Document root, String select, int i) {
		Elements es = root.select(select);
		int size = es.size();
		// A negative index counts from the end: size 5 with i = -1 gives 4, the last element, and
		// i = 7 wraps to 2. Below -size the remainder is negative and get throws.
		return size == 0 ? null : es.get((size + i) % size);
	}
	
	public static String getUrl(Document root, String select, int i) {
		Elements es = root.select(select);
		int size = es.size();
		return size == 0 ? "" : es.get((size + i) % size).attr("href");
	}

	public static String getText(Element root, String select) {
		return root.select(select).get(0).text();
	}

	public static String optText(Element root, String select) {
		return root.select(select).size() > 0 ? getText(root, select) : "";
	}

	public static String optAttr(Element root, String select, String attr) {
		Elements ls = root.select(select);
		return ls.isEmpty() ? "" : ls.get(0).attr(attr);
	}

	public static String getText(Document root, String select, int index) {
		Elements es = root.select(select);
		int size = es.size();
		// With no matches size is 0 and the modulo throws ArithmeticException.
		return es.get((size + index) % size).text();
	}

	public static String optText(Document root, String select, int index) {
		Elements es = root.select(select);
		int size = es.size();
		return size == 0 ? "" : es.get((size + index) % size).text();
	}

	public static List<String> getUrls(Document root, String select) {
		List<String> lst = new ArrayList<>();
		Elements els = root.select(select);
		for(int i = 0, size = els.size(); i < size; i++) lst.add(els.get(i).attr("href"));
		return lst;
	}

	// 链表构造(for.. each)
	public static List<String> getTexts(ListIterator<Element> i) {
		List<String> ls = new ArrayList<>();
		while(i.hasNext()) {
			ls.add(i.next().text());
		}
		return ls;
	}

	public static List<String> getTexts(Element root, String select) {
		List<String> ls = new ArrayList<>();
		Elements els = root.select(select);
		for(int i = 0, size = els.size(); i < size; i++) ls.add(els.get(i).text());
		return ls;
	}

	public static JSONObject parse(Element e, String[][] strings) {
		JSONObject result = new JSONObject();
		String[] s;
		Element tag;
		for (int i = 0; i < strings.length; i++) {
			s = strings[i];
			// A one-part spec stores an empty string. Two parts store the selected element's text,
			// and three store an attribute, resolved to an absolute URL for href or src when a
			// base URI is known. Any failure stores an empty string.
			if (s.length == 1) { // 不用就不解析 置空
				result.put(s[0], "");
				continue;
			} else {
				try {
					tag = select(e, s[1]);
					result.put(s[0],
							(s.length == 2 ? tag.text()
									: (((s[2].equals("href") || s[2].equals("src")) && !tag.baseUri().isEmpty()) ? tag
											.absUrl(s[2]) : tag.attr(s[2]))));
				} catch (Exception exc) {
					result.put(s[0], "");
				}
			}
		}
		return result;
	}

	public static Element select(Element e, String sel) {
		if (sel == null || sel.isEmpty()) return e; // 当为""时，表示选择根元素
		int index = sel.indexOf("#(");
		// "ul li#(2) a" selects match 2 of "ul li", then recurses with " a" on it, so #( ) can
		// repeat along the path.
		if(index == -1) return e.select(sel).get(0);
		else return select(e.select(sel.substring(0, index)).get(Integer.parseInt(sel.substring(index + 2, sel.indexOf(')')))), sel.substring(sel.indexOf(')') + 1));
	}

	private static String[][] destructure(String[] s) {
		String[][] result = new String[s.length][];
		for (int i = 0; i < s.length; i++) {
			// The split is on ':' or '$', so selectors using either character cannot be written
			// here. Only the first two parts are trimmed, so a third part must have no surrounding
			// spaces to equal href, src, values or keys.
			result[i] = s[i].split(":|\\$");
			result[i][0] = result[i][0].trim();
			if (result[i].length > 1)
				result[i][1] = result[i][1].trim();
		}
		return result;
	}
	
	// 单次解析
	public static JSONObject parse(Element e, String... strings) {
		return parse(e, destructure(strings));
	}

	public static JSONArray mapParse(Elements els, String... s) {
		String[][] ss = destructure(s);
		JSONArray a = new JSONArray();
		for(int i = 0, size = els.size(); i < size; i++) a.put(i, parse(els.get(i), ss));
		return a;
	}
	
	public static JSONArray reverseMapParse(Elements els, String... s) {
		String[][] ss = destructure(s);
		JSONArray a = new JSONArray();
		// Elements are visited backward but written at their own index, so the result has the same
		// order as the input.
		for(int i = els.size() - 1; i >= 0; i--) a.put(i, parse(els.get(i), ss));
		return a;
	}

	public static JSONObject parse(JSONObject obj, String... strings) {
		return parse(obj, destructure(strings));
	}
	
	public static JSONArray mapParse(JSONArray a, String... strings) {
		String[][] ss = destructure(strings);
		JSONArray result = new JSONArray();
		for(int i = 0, size = a.length(); i < size; i++)
			result.put(i, parse(a.getJSONObject(i), ss));
		return result;
	}
	
	public static JSONArray reverseMapParse(JSONArray a, String... strings) {
		String[][] ss = destructure(strings);
		JSONArray result = new JSONArray();
		for(int i = a.length() - 1; i >= 0; i--)
			result.put(parse(a.getJSONObject(i), ss));
		return result;
	}

	public static JSONArray mapParse(JSONArray array, Elements els, String... s) {
		String[][] ss = destructure(s);
		for(int i = 0, size = els.size(); i < size; i++)
			array.put(parse(els.get(i), ss));
		return array;
	}

	public static JSONArray mapParse(JSONArray array, JSONArray a, String... s) {
		String[][] ss = destructure(s);
		for(int i = 0, size = a.length(); i < size; i++)
			array.put(parse(a.getJSONObject(i), ss));
		return array;
	}

    private static JSONObject parse(JSONObject obj, String[][] ss) {
        JSONObject result = new JSONObject();
        String[] s;

        try {
            for (int i = 0; i < ss.length; i++) {
                s = ss[i];
                if (s.length == 1) {
                    result.put(s[0], "");
                } else if (s.length == 2) { // (arr|obj)["name"]
                    try {
                        // The raw value is copied, so nested objects and arrays pass through
                        // unchanged; a missing key becomes an empty string.
                        result.put(s[0], obj.get(s[1]));
                    } catch (Exception e) { result.put(s[0], ""); }
                } else {
                    // A third part other than values or keys leaves the key out of the result.
                    if (s[2].equals("values"))
                        result.put(s[0], JSONUtil.values(obj.getJSONObject(s[1])));
                    else if (s[2].equals("keys"))
                        result.put(s[0], JSONObject.getNames(obj.getJSONObject(s[1])));
                }
            }
        } catch (Exception e) {
			// An exception here, such as a missing nested object, skips the remaining specs, so a
			// partial result is returned.
			Log.d("--------------> " + obj.toString());
			Log.e(e);
        }
        return result;
    }
	
    // 解析refresh重定向
    public static String refresh(String urlAddr) throws Exception {
        // Index 1 takes the second refresh tag, or the only one when just one exists, because
        // (1+1) % 1 is 0.
        Element e = getElement(Jsoup.parse(Fetcher.fetch(urlAddr)), "meta[http-equiv=refresh]", 1);
        if(e == null) return urlAddr;
        else return e.attr("content").split("url=")[1];
    }
    
    public static String urlConvert(String url, String baseUrl) throws Exception {
    	return url.startsWith("http") ? url : ( baseUrl + url );
    }
    
    public static JSONArray mapUrlConvert(JSONArray array, String key, String baseUrl) throws Exception {
    	JSONObject obj;
		for(int i = 0, size = array.length(); i < size; i++) {
			obj = array.getJSONObject(i);
			try {
				obj.put(key, urlConvert(obj.getString(key), baseUrl));
			} catch(Exception e) {
				Log.d(obj);
				// Items before the failing one have already been converted in place.
				throw e;
			}
		}
		return array;
	}

	public static List<Element> findAll(Document doc, TagFilter f) {
		return filterTag(doc.getAllElements(), f);
	}

	public static List<Element> filterTag(Elements tags, TagFilter f) {
		List<Element> result = new ArrayList<>();
		for(int i = 0, size = tags.size(); i < size; i++)
			if(f.accept(tags.get(i)))
				result.add(tags.get(i));
		return result;
	}

	public static class TagFilter {
		/**
		 * Rejects every element; callers subclass TagFilter and override accept.
		 */
		public boolean accept(Element tag) {
			return false;
		}
	}

}
