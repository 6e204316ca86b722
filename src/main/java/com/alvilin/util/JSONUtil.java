/*
 * Helpers that merge, reshape and query org.json arrays and objects. Most of them mutate their
 * argument and return it. reverse, selectKeys, values, getStrings and jsonArrayMergeByKey build
 * new containers instead. jsonMerge recurses through jsonObjectMerge and jsonArrayMerge, and the
 * tail value wins wherever the two values are not both objects or both arrays.
 */
package com.alvilin.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
	/**
	 * Arrays merge position by position, so head [1,2,3] merged with tail [5] gives [5,2,3]: index
	 * 0 takes the tail's 5, and head items beyond the tail's length survive.
	 */
	public static Object jsonMerge(Object head, Object tail) {
		if (head instanceof JSONArray && tail instanceof JSONArray) {
			return jsonArrayMerge((JSONArray) head, (JSONArray) tail);
		} else if (head instanceof JSONObject && tail instanceof JSONObject) {
			return jsonObjectMerge((JSONObject) head, (JSONObject) tail);
		} else {
			return tail;
		}
	}

	public static JSONObject jsonObjectMerge(JSONObject head, JSONObject tail) {
		if (head == null) return tail;
		for (String key : tail.keySet()) {
			Object hit = head.opt(key);
			Object tit = tail.opt(key);
			// opt gives null for an absent key, so keys that only tail has are added as they are.
			if (hit == null) {
				head.put(key, tit);
			} else {
				head.put(key, jsonMerge(hit, tit));
			}
		}
		return head;
	}

	public static JSONArray jsonArrayMerge(JSONArray head, JSONArray tail) {
		if (head == null) return tail;
		int len = tail.length();
		for (int i = 0; i < len; i++) {
			Object hit = head.opt(i);
			Object tit = tail.get(i);
			// Past head's end opt gives null and put appends. Because all earlier positions
			// already exist, the item lands at index i.
			if (hit == null) {
				head.put(tit);
			} else {
				head.put(i, jsonMerge(hit, tit));
			}
		}
		return head;
	}

	public static JSONArray jsonArrayMergeByKey(JSONArray head, JSONArray tail, String key) {
		if (head == null) return tail;
		JSONArray merged = new JSONArray();
		int tlen = tail.length();
		// i only advances when the current head item matches the tail item by key
		for (int i = 0, j = 0; j < tlen; j++) {
			// Head items are consumed in order only. For head [{id:9},{id:1}] and tail [{id:1}],
			// id 9 is compared with id 1, the tail item is emitted unmerged, and head's id 1 is
			// never reached. The result always has tail's length.
			JSONObject hit = head.optJSONObject(i), tit = tail.getJSONObject(j);
			if (hit != null && hit.get(key).equals(tit.get(key))) {
				merged.put(jsonMerge(hit, tit));
				i++;
			} else {
				merged.put(tit);
			}
		}
		return merged;
	}

	public static JSONArray reverse(JSONArray array) {
		JSONArray result = new JSONArray();
		for (int i = array.length() - 1; i >= 0; i--) {
			result.put(array.get(i));
		}
		return result;
	}

	public static JSONArray mapConcat(JSONArray array, String key, String suffix) {
		for (int i = 0, len = array.length(); i < len; i++) {
			JSONObject item = array.getJSONObject(i);
			// Each item must be an object holding key, or the get calls throw JSONException.
			String value = item.getString(key);
			item.put(key, value + suffix);
		}
		return array;
	}

	public static JSONArray mapTac(JSONArray array, String key, String prefix) {
		for (int i = 0, len = array.length(); i < len; i++) {
			JSONObject item = array.getJSONObject(i);
			String value = item.getString(key);
			item.put(key, prefix + value);
		}
		return array;
	}

	public static JSONArray arrayPut(JSONArray array, String key, Object obj) {
		for (int i = 0, len = array.length(); i < len; i++) {
			JSONObject item = array.optJSONObject(i);
			item.put(key, obj);
		}
		return array;
	}

	public static JSONObject remove(JSONObject json, String... keys) {
		for (String key : keys) {
			json.remove(key);
		}
		return json;
	}

	public static JSONObject toInt(JSONObject json, String... keys) {
		for (String key : keys) {
			// "42" becomes the number 42; a non-numeric string makes parseInt throw
			// NumberFormatException.
			json.put(key, Integer.parseInt(json.getString(key)));
		}
		return json;
	}

	public static JSONObject selectKeys(JSONObject json, String... keys) {
		JSONObject selected = new JSONObject();
		for (String key : keys) {
			selected.put(key, json.get(key));
		}
		return selected;
	}

	public static int indexOf(JSONArray array, Object obj) {
		for (int i = 0, len = array.length(); i < len; i++) {
			if (array.get(i).equals(obj)) return i;
		}
		return -1;
	}

	public static JSONArray distinctPut(JSONArray array, Object obj) {
		if (indexOf(array, obj) == -1) {
			array.put(obj);
		}
		return array;
	}

	public static JSONArray distinct(JSONArray array) {
		// Keeps the first occurrence of each value, because indexOf finds the earliest equal item.
		// With [a,b,a], i=2 finds index 0, so the later copy is removed and i steps back to
		// revisit the shifted slot. array.length() is re-read on every pass because removals
		// shrink the array.
		for (int i = 0; i < array.length(); i++) {
			int index = indexOf(array, array.get(i));
			if (index < i) {
				array.remove(i);
				i--;
			}
		}
		return array;
	}

	public static JSONArray values(JSONObject json) {
		JSONArray array = new JSONArray();
		for (String key : json.keySet()) {
			array.put(json.get(key));
		}
		return array;
	}

	public static List<String> getStrings(JSONArray json, String key) {
		int len = json.length();
		List<String> result = new ArrayList<String>(len);
		for (int i = 0; i < len; i++) {
			String value = json.getJSONObject(i).getString(key);
			result.add(value);
		}
		return result;
	}

	public static JSONArray concat(JSONArray lst1, JSONArray lst2) {
		for (int i = 0, len = lst2.length(); i < len; i++) {
			lst1.put(lst2.get(i));
		}
		return lst1;
	}

	public static void arrayRemove(JSONObject json, String key, String value) {
		JSONArray array = json.optJSONArray(key);
		// Walks backward so that a removal never shifts an item still to be checked. optString
		// renders non-string items as text, so 5 matches "5".
		for (int i = array.length() - 1; i >= 0; i--) {
			String value2 = array.optString(i);
			if (value2.equals(value)) {
				array.remove(i);
			}
		}
	}
}
