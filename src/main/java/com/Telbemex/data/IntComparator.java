/*
 * Orders JSON objects in ascending order of one integer field, whose name is passed to the
 * constructor.
 */
package com.Telbemex.data;

import java.util.Comparator;

import org.json.JSONObject;

public class IntComparator implements Comparator<JSONObject> {

	String dateName = "";

	IntComparator(String dateName) {
		this.dateName = dateName;
	}

	@Override
	public int compare(JSONObject json1, JSONObject json2) {
		// optInt yields 0 for a missing or non-numeric field, so such objects sort as if they held
		// 0.
		int d0 = json1.optInt(dateName);
		int d1 = json2.optInt(dateName);
		if (d0 > d1)
			return 1;
		else if (d0 < d1)
			return -1;
		else
			return 0;
	}

}
