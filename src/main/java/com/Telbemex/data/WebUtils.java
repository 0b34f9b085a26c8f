package com.Telbemex.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;

/**
 * HTTP and URL helpers: every servlet call posts its form parameters here and reads JSON back.
 */
public class WebUtils {
	private static final int TIMEOUT = 15000;
	private static final String CHARSET = "UTF-8";
	// Characters a URL may carry as they are; anything else is percent-encoded.
	private static final String URL_SAFE = "-_.~:/?#[]@!$&'()*+,;=";

	private static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod(method);
		return conn;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IO.copy(is, out);
		return out.toByteArray();
	}

	private static byte[] response(HttpURLConnection conn) throws IOException {
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + conn.getURL());
			}
			return readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/** Posts the parameters form-encoded and returns the body as text, or null when it is empty. */
	private static String post(String url, List<NameValuePair> params) throws IOException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (NameValuePair p : params) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(p.getName(), CHARSET)).append('=');
				if (p.getValue() != null) form.append(URLEncoder.encode(p.getValue(), CHARSET));
			}
		}
		HttpURLConnection conn = open(url, "POST");
		try {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			try {
				os.write(form.toString().getBytes(CHARSET));
			} finally {
				os.close();
			}
			String body = new String(response(conn), CHARSET).trim();
			return body.length() == 0 ? null : body;
		} finally {
			conn.disconnect();
		}
	}

	public static JSONObject PostJsonFromUrl(String url, List<NameValuePair> params) throws Exception {
		String body = post(url, params);
		return body == null ? null : new JSONObject(body);
	}

	public static JSONArray PostJsonArrayFromUrl(String url, List<NameValuePair> params) throws Exception {
		String body = post(url, params);
		return body == null ? null : new JSONArray(body);
	}

	public static JSONObject GetJsonFromUrl(String url) throws Exception {
		String body = getWebContent(url);
		return body == null ? null : new JSONObject(body);
	}

	/** The body of a GET as text, or null when the request fails. */
	public static String getWebContent(String url) {
		try {
			return new String(getContent(new URL(url), "GET", CHARSET), CHARSET);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] getContent(URL url, String method, String charset) throws IOException {
		HttpURLConnection conn = open(url.toString(), method);
		conn.setRequestProperty("Accept-Charset", charset);
		return response(conn);
	}

	/** Downloads the whole file to localPath; a failed download throws and leaves no part of it. */
	public static boolean downFile(String url, String localPath) throws Exception {
		File file = new File(localPath);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		HttpURLConnection conn = open(url, "GET");
		// Written aside and renamed when whole, so a reader never sees half a file.
		File part = new File(localPath + ".part" + Thread.currentThread().getId());
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			IO.copy(conn.getInputStream(), new FileOutputStream(part));
			if (!part.renameTo(file)) throw new IOException("can't keep " + localPath);
		} catch (IOException e) {
			part.delete();
			throw e;
		} finally {
			conn.disconnect();
		}
		return true;
	}

	/**
	 * Posts the file's bytes to url, whose query string carries the metadata, and returns the
	 * reply text; "0" when the upload fails.
	 */
	public static String uploadFile(String localPath, String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = open(url, "POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			in = new FileInputStream(localPath);
			IO.copy(in, conn.getOutputStream());
			return new String(response(conn), CHARSET);
		} catch (IOException e) {
			e.printStackTrace();
			return "0";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) conn.disconnect();
		}
	}

	/** The remote Content-Length; -1 when the server does not tell. */
	public static int getUrlSize(String url) throws IOException {
		HttpURLConnection conn = open(url, "HEAD");
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return -1;
			return conn.getContentLength();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Percent-encodes what a URL may not carry (spaces, non-ASCII names) and leaves the rest,
	 * existing %xx escapes included, so encoding twice gives the same URL.
	 */
	public static String encode(String url) {
		if (url == null) return null;
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < url.length(); i++) {
				char c = url.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
						|| URL_SAFE.indexOf(c) >= 0 || (c == '%' && isEscape(url, i))) {
					sb.append(c);
				} else {
					int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
					for (byte b : url.substring(i, end).getBytes(CHARSET)) {
						sb.append('%').append(String.format("%02X", b & 0xff));
					}
					i = end - 1;
				}
			}
		} catch (IOException e) {
			return url;
		}
		return sb.toString();
	}

	private static boolean isEscape(String s, int i) {
		return i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
				&& Character.digit(s.charAt(i + 2), 16) >= 0;
	}

	/**
	 * The product key of any form of a resource's address (the key itself, an http URL, a file
	 * path): its last path segment, decoded. Null for null or for an address with no name.
	 */
	public static String getUrl(String url) {
		if (url == null) return null;
		String path = url;
		int q = path.indexOf('?');
		if (q >= 0) path = path.substring(0, q);
		String name = path.substring(path.lastIndexOf('/') + 1).trim();
		if (name.length() == 0) return null;
		try {
			return URLDecoder.decode(name.replace("+", "%2B"), CHARSET);
		} catch (Exception e) {
			return name;
		}
	}

	public static String getUrl(Uri uri) {
		return uri == null ? null : getUrl(uri.toString());
	}

	public static String getStrPath(Uri uri) {
		return uri == null ? null : uri.toString();
	}

	/** The extension without its dot, lower case; null when the name has none. */
	public static String getSuffix(String name) {
		String file = getUrl(name);
		if (file == null || file.lastIndexOf('.') < 0) return null;
		return file.substring(file.lastIndexOf('.') + 1).toLowerCase();
	}

	public static boolean networkStatusOK(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The first element with that tag in the html, or null. */
	public static Element findNode(String html, String tag) {
		if (html == null) return null;
		return Jsoup.parse(html).getElementsByTag(tag).first();
	}

	/**
	 * The file:// address of the local image file a picture is kept under, fetched the first
	 * time from its address on the app's server.
	 */
	public static String toLocalUrl(Context ctx, String pictureUrl) {
		String local = C.getImageFile(ctx, getUrl(pictureUrl));
		try {
			if (!new File(local).isFile()) downFile(((AndbookApp) ctx.getApplicationContext()).getURL(pictureUrl), local);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "file://" + local;
	}

	/** toHTMLChar under the name News and Note call. */
	public static String htmlDecode(String s) {
		return toHTMLChar(s);
	}

	public static String htmlEncode(String s) {
		return s == null ? null : Entities.escape(s);
	}

	/** Text with HTML character references (&amp;amp;, &amp;#20013; …) turned into characters. */
	public static String toHTMLChar(String s) {
		return s == null ? "" : Parser.unescapeEntities(s, false);
	}
}
