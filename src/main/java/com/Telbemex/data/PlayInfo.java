/*
 * Describes one playable item: its display name, URL or local path, saved play position and
 * chapter indexes. It relays the user's actions on that item. An instance is built from a
 * CacheProduct, looked up by URL through getPlayInfo, or made for local video files by
 * getLocalMovies. Position, flow and favorite changes go to the app's current user when one is
 * logged in. Favorites are also mirrored in ViewerPreferences, which answers isFavorite when no
 * user is present.
 */
package com.Telbemex.data;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayInfo
{
	/**
	 * 播放位置
	 */
	int playpos = 0;

	/**
	 * 与播放内容同类型的内容列表
	 */
	ArrayList<PlayInfo> playlist = null;

	/**
	 * Chapter list. When it is null, getPlayIndexes loads it from the cached product.
	 */
	ArrayList<PlayIndex> playindex = null;

	ViewerPreferences prefs = null;

	public CacheProduct product = null;

	Product p = null;

	Context ctx = null;

	Object tag = null;

	/**
	 * 显示名称
	 */
	String displayName;

	/**
	 * 链接或本地路径
	 */
	String path;

	public PlayInfo(Context context)
	{
		ctx = context;
		prefs = new ViewerPreferences(context);
	}

	/**
	 * The saved position is looked up by the product's resource URL. Any failure here is printed,
	 * and the fields assigned before it keep their values.
	 */
	public PlayInfo(Context context, CacheProduct product) throws PRODUCTException, IOException
	{
		ctx = context;
		this.product = product;
		prefs = new ViewerPreferences(context);

		displayName = product.getProductname();
		path = product.getUrl();
		try
		{
			ViewerPreferences prefs = new ViewerPreferences(context);
			playpos = prefs.getRecent(product.getResourceurl());

			playindex = toIndexes(product.getIndexes());

			playlist = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public PlayInfo(Context context, String mDisplayName, String mPath, int mPlaypos)
	{
		ctx = context;
		this.displayName = mDisplayName;
		this.path = mPath;
		this.playpos = mPlaypos;
		prefs = new ViewerPreferences(context);
	}

	public void setTag(Object tag)
	{
		this.tag = tag;
	}

	public Object getTag()
	{
		return this.tag;
	}

	/**
	 * Each entry needs an int "playpos" and a string "title". One missing key throws and loses the
	 * whole list.
	 */
	private static ArrayList<PlayIndex> toIndexes(JSONArray indexes) throws JSONException
	{
		ArrayList<PlayIndex> indexList = new ArrayList<PlayIndex>();
		for (int i = 0; i < indexes.length(); i++)
		{
			PlayIndex p = new PlayIndex();
			JSONObject index = indexes.getJSONObject(i);
			int playpos = index.getInt("playpos");
			p.setPlaypos(playpos);
			String title = index.getString("title");
			p.setTitle(title);

			indexList.add(p);
		}
		return indexList;
	}

	/**
	 * Returns null when no cached product matches the normalized URL or when any step throws. Here
	 * the position is keyed by that normalized URL.
	 */
	public static PlayInfo getPlayInfo(Context context, String productUrl)
	{
		String url = WebUtils.getUrl(productUrl);
		PlayInfo info = new PlayInfo(context);

		CacheProduct cp;
		try
		{
			cp = CacheProduct.getCacheProduct(context, url);
			if (cp == null)
				info = null;
			else
			{
				info.product = cp;
				ViewerPreferences prefs = new ViewerPreferences(context);
				info.playpos = prefs.getRecent(url);
				info.displayName = cp.getProductname();
				info.path = cp.getNetUrl();
				info.playindex = toIndexes(cp.getIndexes());
				info.playlist = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			info = null;
		}

		return info;
	}

	/**
	 * The filter collects results as a side effect and the array from listFiles is discarded. The
	 * extension starts at the first dot, so "clip.final.mp4" yields ".final.mp4" and is not
	 * matched. Only directories without a dot are searched further, so a folder named "my.videos"
	 * is skipped.
	 */
	public static ArrayList<PlayInfo> getLocalMovies(final Context context, File file)
	{
		final ArrayList<PlayInfo> list = new ArrayList<PlayInfo>();
		final FileFilter filter = new FileFilter()
		{
			public boolean accept(File file)
			{
				String name = file.getName();
				int i = name.indexOf('.');
				if (i != -1)
				{
					name = name.substring(i);
					if (name.equalsIgnoreCase(".mp4") || name.equalsIgnoreCase(".3gp"))
					{
						PlayInfo movie = new PlayInfo(context);
						movie.displayName = file.getName();
						movie.path = file.getAbsolutePath();
						list.add(movie);
						return true;
					}
				}
				else if (file.isDirectory())
				{
					list.addAll(getLocalMovies(context, file));
				}
				return false;
			}
		};
		file.listFiles(filter);
		return list;
	}

	/**
	 * Returns null for an out-of-range position, or while playlist is still null because
	 * getSametypePlayInfos has not filled it.
	 */
	public PlayInfo get(int position)
	{
		if (position >= 0 && playlist != null && position < playlist.size())
		{
			return playlist.get(position);
		}
		else
		{
			return null;
		}
	}

	/**
	 * False without a product. Otherwise true when its Product exists and isDownload() is anything
	 * but -1.
	 */
	public boolean isOnline()
	{
		boolean isonline = false;
		if (product != null)
		{
			Product p = product.getProduct();

			if (p != null && p.isDownload() != -1)
			{
				isonline = true;
			}
			else
			{
				isonline = false;
			}
		}
		return isonline;
	}

	/**
	 * A JSON failure stores an empty list, so later calls return it and do not retry.
	 */
	public ArrayList<PlayIndex> getPlayIndexes()
	{
		if (playindex != null)
			return playindex;

		CacheProduct cp = CacheProduct.getCacheProduct(ctx, path);

		try
		{
			playindex = toIndexes(cp.getIndexes());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			this.playindex = new ArrayList<PlayIndex>();

		}
		return playindex;
	}

	public String getUrl()
	{
		return path;
	}

	public int getPlaypos()
	{
		return playpos;
	}

	public void updatePlaypos(int playpos)
	{
		// The position in memory is updated first, so it changes even when there is no URL or no
		// user.
		this.playpos = playpos;

		String url = WebUtils.getUrl(path);
		if (url == null)
			return;

		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User andUser = app.getUser_2();

		if (andUser == null)
			return;

		try
		{
			andUser.addRecent(ctx, url, playpos);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// product must be non-null at this point.
		Product p = product.getProduct();

		if (p != null)
			p.updatePlaypos(playpos);
	}

	/**
	 * A playpos above 0 saves the position, and a ranges of 0 records no flow. For example, ranges
	 * 0 with playpos 120 saves the position only. Ranges 5 with playpos 0 records flow with
	 * position 0 but saves no position.
	 */
	public void updatePlayFlow(int ranges, int playpos)
	{
		String url = WebUtils.getUrl(path);
		if (url == null)
		{
			return;
		}

		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User andUser = app.getUser_2();

		if (andUser == null)
		{
			return;
		}
		else if (playpos > 0)
		{
			updatePlaypos(playpos);
		}

		if (ranges == 0)
		{
			return;
		}

		try
		{
			andUser.addFlow(ctx, url, ranges, playpos);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public String getTitle()
	{
		return displayName;
	}

	public String getSubtype()
	{
		if (product != null)
		{
			return product.getSubtype();
		}
		else
		// local play
		{
			return "local";
		}
	}

	public ArrayList<PlayInfo> getSametypePlayInfos()
	{
		if (product == null)
			return null;

		playlist = product.getPlayList(ctx);
		if (playlist == null)
		{
			return new ArrayList<PlayInfo>();
		}
		return playlist;
	}

	public void favorite()
	{
		String url = WebUtils.getUrl(path);
		if (url == null)
			return;

		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User andUser = app.getUser_2();
		if (andUser == null)
		{
			return;
		}
		try
		{
			andUser.addFavorite(ctx, url);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Preferences are updated even if the user call threw a JSONException.
		if (prefs != null)
		{
			prefs.addFavorite(url);
		}
	}

	public void unfavorite()
	{
		String url = WebUtils.getUrl(path);
		if (url == null)
			return;

		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User andUser = app.getUser_2();
		if (andUser == null)
			return;
		andUser.removeFavorite(ctx, url);
		if (prefs != null)
		{
			prefs.removeFavorite(url);
		}
	}

	/**
	 * With a user, the user's answer wins and preferences are brought in line with it. If that
	 * call throws, the answer stays false and any preference entry is removed. Without a user,
	 * preferences decide.
	 */
	public boolean isFavorite()
	{
		String url = WebUtils.getUrl(path);
		boolean isFavorite = false;
		if (url == null)
			return isFavorite;

		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User andUser = app.getUser_2();
		if (andUser != null)
		{
			try
			{
				isFavorite = andUser.isFavorite(url);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			if (prefs != null && isFavorite != prefs.isFavorite(url))
			{
				if (isFavorite)
					prefs.addFavorite(url);
				else
					prefs.removeFavorite(url);
			}
		}
		else
		{
			if (prefs != null)
				isFavorite = prefs.isFavorite(url);
		}

		return isFavorite;
	}

	public void download()
	{
		// product must be non-null.
		Product p = product.getProduct();
		if (p != null)
		{
			p.download();
		}
	}

	public boolean isDownload()
	{
		if (product == null)
			return false;
		Product p = product.getProduct();
		// Only the value 1 counts as downloaded, while isOnline accepts any value except -1.
		if (p != null && p.isDownload() == 1)
		{
			return true;
		}

		return false;
	}
}
