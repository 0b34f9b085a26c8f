package com.Telbemex.data;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server addresses (NETWORK, SECURE, WRITE, DATA, CDN, CACHE) from assets/andbook.properties.
 * A system property andbook.<KEY> overrides a key, so a run can point the app at another server.
 */
public class PropertiesUtil {
	private static final String FILENAME = "andbook.properties";

	public static Properties getProperties(Context ctx) {
		Properties props = new Properties();
		try {
			InputStream is = ctx.getAssets().open(FILENAME);
			try {
				props.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (String key : props.stringPropertyNames()) {
			props.setProperty(key, System.getProperty("andbook." + key, props.getProperty(key)));
		}
		return props;
	}
}
