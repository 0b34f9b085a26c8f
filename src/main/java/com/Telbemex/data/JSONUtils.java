/*
 * Sorts a JSONArray of objects by one field of each object. Each sort copies the array into a
 * list, sorts the list with a comparator on that field, and builds a new JSONArray from the
 * result, so the array passed in keeps its order.
 */
package com.Telbemex.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sorting of JSON lists by one field of their objects.
 */
public class JSONUtils {

	private static List<JSONObject> toList(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			// getJSONObject throws a JSONException for any element that is not an object, so one
			// such element makes the whole sort fail.
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static JSONArray toArray(List<JSONObject> list) {
		JSONArray array = new JSONArray();
		for (JSONObject o : list) {
			array.put(o);
		}
		return array;
	}

	/** Newest first by a "yyyy-MM-dd HH:mm:ss" field; objects without it go last. */
	public static JSONArray sortJsonArrayByDate(JSONArray array, final String key) throws JSONException {
		if (array == null) return null;
		List<JSONObject> list = toList(array);
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				// Comparing b to a reverses the order. Comparing the text works because a
				// fixed-width date-time orders the same way as its time.
				return b.optString(key).compareTo(a.optString(key));
			}
		});
		return toArray(list);
	}

	/** Ascending by an int field. */
	public static JSONArray sortJsonArrayByInt(JSONArray array, final String key) throws JSONException {
		if (array == null) return null;
		List<JSONObject> list = toList(array);
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				// optInt gives 0 for a missing or non-numeric field, so such objects sort as if
				// they held 0.
				return Integer.compare(a.optInt(key), b.optInt(key));
			}
		});
		return toArray(list);
	}
}
