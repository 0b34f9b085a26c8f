/*
 * Fetches the paper list for a subtype from the server and keeps it in memory. The supertype sent
 * with the request is looked up from the subtypes that Config provides, and the answer's "paper"
 * array is stored per subtype.
 */
package com.Telbemex.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PaperList
{
	private static String filename = "paper_list.js";

	private static JSONArray mPaperList = null;

	// <subtype,paperlist>
	private static HashMap<String, JSONArray> mPapers = null;

	public static JSONArray getNetPaperList(Context ctx, String subtype)
	{
		// A fetch runs only when this subtype has no stored list. Any other call returns the
		// stored array without a request.
		if (mPapers == null || mPapers.get(subtype) == null)
		{
			// Stays empty when no configured subtype matches after trimming, and the request is
			// sent with an empty supertype.
			String supertype = "";
			ArrayList<Subtype> m = Config.getTypes(ctx);
			for (int i = 0; i < m.size(); i++)
			{
				Subtype sb = m.get(i);
				if (sb.getSubtype().trim().equals(subtype))
				{
					supertype = sb.getSupertype();
					break;
				}
			}

			AndbookApp app = (AndbookApp) ctx.getApplicationContext();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appid", app.getAppid()));
			params.add(new BasicNameValuePair("supertype", supertype));
			params.add(new BasicNameValuePair("subtype", subtype));

			JSONArray aws;
			try
			{
				JSONArray temp = WebUtils.PostJsonArrayFromUrl(app.getURL("servlet/ajGetPapers"), params);
				JSONObject obj = temp.getJSONObject(0);
				aws = obj.getJSONArray("paper");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A failed request or an unexpected reply stores an empty array, so later calls
				// return it and do not retry.
				aws = new JSONArray();
			}
			// A new map replaces the old one on each fetch, so only the most recently fetched
			// subtype is kept. Switching subtypes and back fetches again.
			mPapers = new HashMap<String, JSONArray>();
			mPapers.put(subtype, aws);
		}
		else
		{
			return mPapers.get(subtype);
		}
		return mPapers.get(subtype);
	}
}
