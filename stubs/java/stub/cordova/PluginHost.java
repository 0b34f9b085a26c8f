// Example host of the app's Cordova plug-in. The Cordova 2 host (a web view whose page calls
// cordova.exec) can't be had, so this does its part and no more: it creates the plug-in that
// res/xml/config.xml registers and calls execute with each action, as the page would send it.
package stub.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.Telbemex.R;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Product;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class PluginHost {
	private final CordovaPlugin plugin;

	/** The plug-in registered under that name in res/xml/config.xml. */
	public PluginHost(Context ctx, String name) throws Exception {
		XmlResourceParser xml = ctx.getResources().getXml(R.xml.config);
		String cls = null;
		for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
			if (e == XmlPullParser.START_TAG && xml.getName().equals("plugin") && name.equals(xml.getAttributeValue(null, "name"))) {
				cls = xml.getAttributeValue(null, "value");
			}
		}
		if (cls == null) {
			throw new ClassNotFoundException("no plugin " + name + " in config.xml");
		}
		plugin = (CordovaPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
	}

	/** One call of cordova.exec(success, error, name, action, args): what the plug-in sent back. */
	public CallbackContext exec(String action, Object... args) throws JSONException {
		CallbackContext result = new CallbackContext();
		plugin.execute(action, new JSONArray(Arrays.asList(args)), result);
		return result;
	}

	/**
	 * The example: a page listing two products of the catalogue greets, shows a message, records
	 * a visit to the first, marks that row a favourite and asks whether it is one, asks whether the
	 * second is downloaded, downloads it and plays the first, a video. What each action sent back,
	 * by action.
	 */
	public static Map<String, CallbackContext> example(Context ctx, CacheProduct first, CacheProduct second) throws Exception {
		PluginHost host = new PluginHost(ctx, "AndbookPlugin");
		Map<String, CallbackContext> out = new LinkedHashMap<String, CallbackContext>();
		out.put("hello", host.exec("hello", "Telbemex"));
		out.put("show_message", host.exec("show_message", first.getProductname()));
		out.put("visit", host.exec("visit", fields(first)));
		long rowid = Product.getProduct(ctx, first.getNetUrl()).getId();
		out.put("favorite", host.exec("favorite", rowid, 1));
		out.put("is_favorite", host.exec("is_favorite", rowid));
		out.put("is_download", host.exec("is_download", second.getNetUrl()));
		out.put("download", host.exec("download", fields(second)));
		out.put("playvideo", host.exec("playvideo", first.getNetUrl()));
		return out;
	}

	/** The arguments of download and visit: url, supertype, subtype, doctype, name, picture. */
	private static Object[] fields(CacheProduct cp) {
		return new Object[] { cp.getNetUrl(), cp.getSupertype(), cp.getSubtype(), cp.getDOCTYPE(), cp.getProductname(), cp.getPicture() };
	}
}
