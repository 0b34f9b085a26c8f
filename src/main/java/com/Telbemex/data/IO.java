package com.Telbemex.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Local files (cache, answers, images), the md5 used for passwords and device ids, picture
 * variants and disk space.
 */
public class IO {
	private static final String ANSWER_PATH = "answer";

	public static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String get_CACHE_FILENAME(Context ctx, String name) {
		return C._CACHE_PATH(ctx) + File.separator + name;
	}

	public static String get_CACHELIST_FILENAME(Context ctx) {
		return get_CACHE_FILENAME(ctx, Constant.LOCAL_CACHELIST_FILENAME);
	}

	public static String get_ANSWER_FILENAME(Context ctx, String name) {
		return C._BASE_PATH(ctx) + File.separator + ANSWER_PATH + File.separator + name;
	}

	public static String getImageFile(Context ctx, String name) {
		return C.getImageFile(ctx, name);
	}

	/** Copies the stream to the end, then closes both. */
	static void copy(InputStream is, OutputStream os) throws IOException {
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
		} finally {
			is.close();
			os.close();
		}
	}

	/** The whole file as text, or null when it is missing or unreadable. */
	public static String readFile(String path) {
		File f = new File(path);
		if (!f.isFile()) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(new FileInputStream(f), out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static JSONArray readJSONArray(String path) {
		String s = readFile(path);
		if (s == null) return null;
		try {
			return new JSONArray(s);
		} catch (JSONException e) {
			return null;
		}
	}

	/** Replaces the file at the full path with the text, making its folders. */
	public static void writeOver(Context ctx, String path, String text) {
		File f = new File(path);
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
			try {
				w.write(text);
			} finally {
				w.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Writes a cache file given by its bare name. */
	public static void write(Context ctx, String name, String text) {
		writeOver(ctx, get_CACHE_FILENAME(ctx, name), text);
	}

	public static Bitmap getImage(String path) throws IOException {
		if (!new File(path).isFile()) throw new IOException("no image " + path);
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * The image at a local path, or at an http address, which is kept under the images folder
	 * by its last segment and read from there afterwards.
	 */
	public static Bitmap returnBitMap(Context ctx, String path) throws IOException {
		if (path == null) return null;
		if (!path.startsWith("http://") && !path.startsWith("https://")) {
			return getImage(path.startsWith("file://") ? path.substring(7) : path);
		}
		String local = C.getImageFile(ctx, WebUtils.getUrl(path));
		if (!new File(local).isFile()) {
			try {
				WebUtils.downFile(path, local);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		return getImage(local);
	}

	/**
	 * Server pictures carry their size digit before the extension (abc3.jpg); these give the
	 * same picture at size n, or the original without the digit.
	 */
	public static String toLargePictureURL(String url, int n) {
		return toOriginPictureURL(url, null).replaceFirst("(\\.[^./]*)?$", n + "$1");
	}

	public static String toLargePictureName(String url, int n) {
		String large = toLargePictureURL(url, n);
		return large.substring(large.lastIndexOf('/') + 1);
	}

	/** The picture without its size digit; ext, when given, replaces the extension. */
	public static String toOriginPictureURL(String url, String ext) {
		String s = url.replaceFirst("\\d(\\.[^./]*)?$", "$1");
		return ext == null ? s : s.replaceFirst("(\\.[^./]*)?$", "." + ext);
	}

	/** Space on the storage that holds the app's files. */
	public static Diskspace readSpace() {
		File dir = AndbookApp.getAppContext().getFilesDir();
		Diskspace d = new Diskspace();
		d.blockSize = 1;
		d.blockCount = d.allsize = dir.getTotalSpace();
		d.availCount = d.spacesize = dir.getUsableSpace();
		return d;
	}

	/** Enough while a fifth of the storage stays free. */
	public static boolean isSpaceEnough() {
		Diskspace d = readSpace();
		return d.spacesize > d.allsize * 0.2;
	}

	/** Throws when the rest of the product would not fit in the free space. */
	public static boolean isFull(Context ctx, Product p) throws FILEException {
		if (p.getFilesize() - p.getDownsize() >= readSpace().spacesize) {
			throw new FILEException("no space for " + p.getProductname());
		}
		return false;
	}
}
