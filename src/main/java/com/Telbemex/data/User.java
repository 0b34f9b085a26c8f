/*
 * Holds the signed-in user's profile and caches that user's server-side lists as JSON: favorites,
 * recents, "ups", paid items and classes. login posts the credentials, builds a User from the
 * reply and selects the role and class that match the application's appid. Each getX(ctx) loader
 * fetches a list from a servlet only while its field is null, or, for the class list, while it is
 * empty. The add and remove methods edit the cached copy and post the change on a new background
 * thread. getPersonal fills four of these caches from one request, and edits to recents lock on
 * the User instance.
 */
package com.Telbemex.data;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
	/**
	 * Stays 0 unless login copies the reply's "multilogin" value.
	 */
	private int multilogin = 0;
	private int id;
	private String appid;
	private int role;
	private String userid;
	private String password;
	private String usercomment;
	private String email;
	private String truename;
	private int gender;
	private String birthday;
	private String idfile;
	private String companyfile;
	private int score;
	private int isvalidate;
	private String picture;

	private String classid;
	private String classname;

	/**
	 * One AppUser per element of the login reply's "appRoles" array, in reply order.
	 */
	private ArrayList<AppUser> appRoles = null;
	/**
	 * Null means not loaded yet: getFavorite fetches while it is null, and addFavorite only
	 * appends once it is loaded.
	 */
	private JSONArray favorites = null;
	/**
	 * Assigned only by getPersonal and read by nothing here.
	 */
	private JSONArray paids = null;
	private JSONArray recents = null;
	/**
	 * Keyed by the normalized resource url, and each value is a JSONArray of the userids that
	 * upped it.
	 */
	private JSONObject ups = null;
	/**
	 * Cache for getClassList, fetched again whenever it is null or empty.
	 */
	private JSONArray classList = null;
	private JSONObject appinfo = null;
	private String userip;

	/**
	 * teachers, members and progress are filled only through their setters.
	 */
	private JSONArray teachers = null;
	private JSONArray members = null;
	private JSONArray progress = null;

	/**
	 * Passing null makes the next getRecent(ctx) fetch the list from the server again.
	 */
	public void setRecents(JSONArray recents) {
		this.recents = recents;
	}

	/**
	 * Returns the cached list if it is non-empty. Otherwise it fetches every class for the
	 * application's appid and keeps those whose trimmed "id" equals one trimmed entry of the
	 * comma-separated classid. For example, classid "3, 7" splits into "3" and " 7", so a class
	 * with id "7" is kept. The call runs on the caller's thread.
	 */
	public JSONArray getClassList(final Context ctx) {

		if (classList != null && classList.length() > 0)
			return classList;
		// Reset before fetching, so every early return below yields an empty array rather than
		// stale data.
		classList = new JSONArray();
		final AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		final String APPID = app.getAppid();

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appid", APPID));

		try {
			JSONObject rtn = WebUtils.PostJsonFromUrl(app.getURL("servlet/ajGetClasses"), params);
			JSONArray temp = null;
			// A reply whose rtn is not 1 leaves temp null, and an empty list is returned.
			if (rtn.getInt("rtn") == 1) {
				temp = rtn.getJSONArray("info");
			}
			if (temp != null) {
				// If classid is null, the NullPointerException is caught below and the list stays
				// empty.
				String[] ids = this.classid.split(",");
				if (ids == null || ids.length == 0) {
					return classList;
				}
				for (int i = 0; i < temp.length(); i++) {
					JSONObject cla = temp.getJSONObject(i);
					String cla_id = cla.getString("id");
					for (int j = 0; j < ids.length; j++) {
						if (cla_id.trim().equals(ids[j].trim())) {
							classList.put(cla);
							// The break adds each class at most once, even if classid lists its id
							// twice.
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing "id", drops the matches found so far.
			classList = new JSONArray();
		}
		return classList;
	}

	/**
	 * On a background thread, this records the position in ViewerPreferences and puts the entry at
	 * the front of the in-memory recents. No request goes to the server. For example, with recents
	 * [A, B], adding B at pos 40 gives [B(40), A].
	 */
	public void addRecent(final Context ctx, final String url1, final int pos) {
		new Thread() {
			public void run() {
				try {
					ViewerPreferences v = new ViewerPreferences(ctx);
					// ViewerPreferences receives the raw url1, while the cached list stores the
					// WebUtils.getUrl form.
					v.addRecent(url1, pos);
					String url = WebUtils.getUrl(url1);
					CacheProduct cp = CacheProduct.getCacheProduct(ctx, url);
					// Stays empty when the product has no local cache entry.
					String productname = "";
					if (cp != null) {
						productname = cp.getProductname();
					}
					// Locks on the same User monitor as the other addRecent, so two concurrent
					// updates cannot overwrite each other's list.
					synchronized (User.this) {
					if (recents != null) {
						// Builds a new array with the fresh entry first and copies every other
						// entry whose url differs. Any older entry for the same url is dropped.
						JSONArray temp = new JSONArray();
						JSONObject r = new JSONObject();
						r.put("productname", productname);
						r.put("resourceurl", url);
						r.put("pos", pos);
						temp.put(r);
						for (int i = 0; i < recents.length(); i++) {
							JSONObject recent = recents.getJSONObject(i);
							if (!recent.getString("resourceurl").equals(url))
								temp.put(recent);

						}
						recents = temp;
					} else {
						recents = new JSONArray();
						JSONObject r = new JSONObject();
						r.put("productname", productname);
						r.put("resourceurl", url);
						r.put("pos", pos);
						recents.put(r);
					}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Only updates the locally cached product's play flow. It sends nothing to the server and
	 * leaves recents unchanged. Nothing happens when the url has no cached product.
	 */
	public void addFlow(final Context ctx, final String url1, final int percent, final int pos) {

		new Thread() {
			public void run() {
				try {
					String url = WebUtils.getUrl(url1);
					CacheProduct cp = CacheProduct.getCacheProduct(ctx, url);
					if (cp != null) {
						cp.updatePlayFlow(percent, pos);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Posts the playback percent and position to ajSetProductFlow. When pos is positive it also
	 * calls the url-based addRecent, which starts a second thread. Nothing is done when cp is
	 * null.
	 */
	public void addFlow(final Context ctx, final CacheProduct cp, final int percent, final int pos) {
		new Thread() {
			public void run() {
				try {
					String productname = null;
					if (cp != null) {
						AndbookApp app = (AndbookApp) ctx.getApplicationContext();
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("userid", User.this.userid));
						params.add(new BasicNameValuePair("username", User.this.truename));
						params.add(new BasicNameValuePair("productid", String.valueOf(cp.getId())));
						params.add(new BasicNameValuePair("resourceurl", String.valueOf(cp.getResourceurl())));
						params.add(new BasicNameValuePair("productname", String.valueOf(cp.getProductname())));
						params.add(new BasicNameValuePair("url", String.valueOf(cp.getUrl())));
						params.add(new BasicNameValuePair("percent", String.valueOf(percent)));
						params.add(new BasicNameValuePair("pos", String.valueOf(pos)));
						params.add(new BasicNameValuePair("appid", cp.getAppid()));
						JSONObject rtn = WebUtils.PostJsonFromUrl(app.getURL("servlet/ajSetProductFlow"), params);
						if (rtn.getInt("rtn") == 1) {
							Utils.log("flow " + productname + " sussfully");
						} else
							Utils.log("flow " + productname + " failure");
						// A position of 0 or less leaves the recents untouched.
						if (pos > 0) {
							addRecent(ctx, cp.getResourceurl(), pos);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * Runs entirely on a new thread, so failures there are only printed and never reach the
	 * caller. The method first loads recents, then moves cp to the front under the User lock, then
	 * posts userid, productname and resourceurl to ajSetRecentProduct. The position is stored
	 * locally but not sent.
	 */
	public void addRecent(final Context ctx, final CacheProduct cp, final int pos) throws Exception {
		new Thread() {
			public void run() {
				try {
					if (cp != null) {
						// Loading first merges the new entry into the server's list. If loading
						// fails, recents stays null and the else branch starts a one-entry list.
						getRecent(ctx);
						synchronized (User.this) {
						if (recents != null) {
							JSONArray temp = new JSONArray();
							JSONObject r = new JSONObject();
							r.put("productname", cp.getProductname());
							r.put("resourceurl", cp.getResourceurl());
							r.put("pos", pos);
							temp.put(r);
							for (int i = 0; i < recents.length(); i++) {
								JSONObject recent = recents.getJSONObject(i);
								// Compares cp's resource url as given, without WebUtils.getUrl
								// normalization.
								if (!recent.getString("resourceurl").equals(cp.getResourceurl()))
									temp.put(recent);

							}
							recents = temp;
						} else {
							recents = new JSONArray();
							JSONObject r = new JSONObject();
							r.put("productname", cp.getProductname());
							r.put("resourceurl", cp.getResourceurl());
							r.put("pos", pos);
							recents.put(r);
						}
						}
						AndbookApp app = (AndbookApp) ctx.getApplicationContext();
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("userid", User.this.userid));
						params.add(new BasicNameValuePair("productname", cp.getProductname()));
						params.add(new BasicNameValuePair("resourceurl", cp.getResourceurl()));
						JSONObject rtnFavorite = WebUtils.PostJsonFromUrl(
								app.getURL("servlet/ajSetRecentProduct"), params);
						// A null reply skips both log lines.
						if (rtnFavorite != null)
							if (rtnFavorite.getInt("rtn") == 1) {
								Utils.log("recent " + cp.getProductname() + " sussfully");
							} else
								Utils.log("recent " + cp.getProductname() + " failure");

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	/**
	 * Loads recents lazily on the caller's thread. A reply whose rtn is not 1, or any exception,
	 * leaves the field null so the next call tries again.
	 */
	public JSONArray getRecent(Context ctx) {
		if (recents != null)
			return recents;
		else {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid", userid));
			try {
				final AndbookApp app = (AndbookApp) ctx.getApplicationContext();
				JSONObject rtnFavorite = WebUtils.PostJsonFromUrl(app.getURL("servlet/ajGetRecentProducts"),
						params);
				if (rtnFavorite.getInt("rtn") == 1) {
					recents = rtnFavorite.getJSONArray("value");
					return recents;
				} else
					recents = null;
			} catch (Exception e) {
				e.printStackTrace();
				recents = null;
			}
		}
		return recents;
	}

	/**
	 * Cache lookup only, with no fetch. It normalizes url with WebUtils.getUrl and returns the
	 * first entry whose resourceurl matches. It returns null when nothing matches or recents is
	 * not loaded.
	 */
	public JSONObject getRecent(final String url) throws JSONException {
		if (recents != null) {
			String url1 = WebUtils.getUrl(url);
			for (int i = 0; i < recents.length(); i++) {
				JSONObject recent = recents.getJSONObject(i);
				if (url1.equals(recent.getString("resourceurl"))) {
					return recent;
				}
			}
		}
		return null;
	}

	/**
	 * Marks every matching entry with pos -1 instead of removing it, so getRecent(url) still finds
	 * it. ViewerPreferences is cleared as well. When recents is not loaded, neither the cache nor
	 * the preferences change.
	 */
	public void clearRecent(final Context ctx, final String url) throws JSONException {
		if (recents != null) {
			String url1 = WebUtils.getUrl(url);
			for (int i = 0; i < recents.length(); i++) {
				JSONObject recent = recents.getJSONObject(i);
				if (url1.equals(recent.getString("resourceurl"))) {
					recent.put("pos", -1);
				}
			}
			ViewerPreferences v = new ViewerPreferences(ctx);
			v.clearRecent(url1);
		}
	}

	/**
	 * On a background thread, this does nothing if the user already upped the url. Otherwise it
	 * adds userid under the normalized url, but only in a loaded ups cache. It always posts to
	 * ajSetUpProduct, and an exception thrown before the post skips it.
	 */
	public void addUp(final Context ctx, final String url1) throws JSONException {
		new Thread() {
			public void run() {
				try {
					String url = WebUtils.getUrl(url1);
					if (isUp(url)) {
						return;
					}
					JSONArray users;
					try {
						// A missing key throws JSONException and a null ups throws
						// NullPointerException. Both fall back to an empty array.
						users = ups.getJSONArray(url);
					} catch (Exception e) {
						users = new JSONArray();
					}
					if (users == null) {
						users = new JSONArray();
					}
					users.put(userid);
					// When ups is not loaded, the local change is dropped, but the request below
					// is still sent.
					if (ups != null)
						ups.put(url, users);

					AndbookApp app = (AndbookApp) ctx.getApplicationContext();
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userid", User.this.userid));
					params.add(new BasicNameValuePair("resourceurl", url));
					JSONObject rtn = WebUtils.PostJsonFromUrl(app.getURL("servlet/ajSetUpProduct"), params);
					if (rtn.getInt("rtn") == 1) {
						Utils.log("up " + url + " sussfully");
					} else
						Utils.log("up " + url + " failure");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Normalizes url and scans the userid array stored under it. A missing key raises a
	 * JSONException, which is swallowed, so the result is false.
	 */
	public boolean isUp(final String url) {
		boolean isUp = false;
		if (ups != null) {
			try {
				String url1 = WebUtils.getUrl(url);
				JSONArray users = ups.getJSONArray(url1);
				if (users != null) {
					for (int i = 0; i < users.length(); i++) {
						if (users.getString(i).equals(userid)) {
							return true;
						}
					}
				}
			} catch (JSONException e) {
			}

		}
		return isUp;
	}

	/**
	 * Uses url exactly as given, without normalization. Callers must pass the WebUtils.getUrl form
	 * to hit the keys that addUp writes. The result is 0 when ups is not loaded or the key is
	 * absent.
	 */
	public int getUpCount(final String url) {
		int upcount = 0;
		if (ups != null) {
			JSONArray users = null;
			try {
				users = ups.getJSONArray(url);
			} catch (JSONException e) {
			}
			if (users != null) {
				upcount = users.length();
			}
		}
		return upcount;
	}

	/**
	 * Lazy loader like getRecent(ctx). It reads the reply's "value" object and leaves ups null on
	 * failure, so the next call fetches again.
	 */
	public JSONObject getUp(Context ctx) {
		if (ups != null)
			return ups;
		else {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid", userid));
			try {
				final AndbookApp app = (AndbookApp) ctx.getApplicationContext();
				JSONObject rtnUP = WebUtils.PostJsonFromUrl(app.getURL("servlet/ajGetUpProducts"), params);
				if (rtnUP.getInt("rtn") == 1) {
					ups = rtnUP.getJSONObject("value");
					return ups;
				} else
					ups = null;
			} catch (Exception e) {
				e.printStackTrace();
				ups = null;
			}
		}
		return ups;
	}

	/**
	 * Filters the cached favorites when they are loaded. It posts the removal to the server even
	 * when they are not.
	 */
	public void removeFavorite(final Context ctx, final String url1) {
		new Thread() {
			public void run() {
				try {
					String url = WebUtils.getUrl(url1);
				
					// Copies every entry whose url differs, so all duplicates of the url are
					// removed.
					if (favorites != null) {
						JSONArray temp = new JSONArray();
						for (int i = 0; i < favorites.length(); i++) {
							JSONObject f = favorites.getJSONObject(i);
							if (!f.getString("resourceurl").equals(url))
								temp.put(f);
						}
						favorites = temp;
					}
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userid", User.this.userid));
					params.add(new BasicNameValuePair("resourceurl", url));
					AndbookApp app = (AndbookApp) ctx.getApplicationContext();
					JSONObject rtn = WebUtils.PostJsonFromUrl(
							app.getURL("servlet/ajRemoveFavoriteProduct"), params);
					if (rtn.getInt("rtn") == 1) {
						Utils.log("remove favorite " + url + " sussfully");
					} else
						Utils.log("remove favorite " + url + " failure");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Background thread that appends to the cached favorites only when they are loaded. It always
	 * posts userid, productname and the normalized url to ajSetFavoriteProduct.
	 */
	public void addFavorite(final Context ctx, final String url1) throws JSONException {
		new Thread() {
			public void run() {
				try {
					String url = WebUtils.getUrl(url1);
					CacheProduct cp = CacheProduct.getCacheProduct(ctx, url);
					// Sent as an empty name when the product has no local cache entry.
					String productname = "";
					if (cp != null) {
						productname = cp.getProductname();
					}
					if (favorites != null) {
						JSONObject favorite = new JSONObject();
						favorite.put("productname", productname);
						favorite.put("resourceurl", url);
						favorites.put(favorite);
					}

					AndbookApp app = (AndbookApp) ctx.getApplicationContext();
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userid", User.this.userid));
					params.add(new BasicNameValuePair("productname", productname));
					params.add(new BasicNameValuePair("resourceurl", url));
					JSONObject rtn = WebUtils.PostJsonFromUrl(
							app.getURL("servlet/ajSetFavoriteProduct"), params);
					if (rtn.getInt("rtn") == 1) {
						Utils.log("favorite " + productname + " sussfully");
					} else
						Utils.log("favorite " + productname + " failure");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Checks the cache only and returns false when favorites is not loaded.
	 */
	public boolean isFavorite(String url) throws JSONException {
		boolean isFavorite = false;
		if (favorites != null) {
			String url1 = WebUtils.getUrl(url);
			for (int i = 0; i < favorites.length(); i++) {
				JSONObject favorite = favorites.getJSONObject(i);
				if (favorite.getString("resourceurl").equals(url1)) {
					return true;
				}
			}
		}
		return isFavorite;
	}

	/**
	 * Not cached: each call posts appid and userid on the caller's thread. The reply is read as a
	 * bare JSON array, and null is returned when the request fails.
	 */
	public JSONArray getCheckins(Context ctx) {

		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		final String APPID = app.getAppid();
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appid", APPID));
		params.add(new BasicNameValuePair("userid", userid));
		JSONArray netCheckins = null;
		try {
			netCheckins = WebUtils.PostJsonArrayFromUrl(app.getURL("servlet/ajGetCheckbyChecker"),
					params);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return netCheckins;
	}

	/**
	 * Lazy loader for favorites, reading the reply's "value" array. On failure the field stays
	 * null and the next call retries.
	 */
	public JSONArray getFavorite(Context ctx) {

		if (favorites != null) {
			return favorites;
		} else {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid", userid));
			try {
				final AndbookApp app = (AndbookApp) ctx.getApplicationContext();
				JSONObject rtnFavorite = WebUtils.PostJsonFromUrl(
						app.getURL("servlet/ajGetFavoriteProducts"), params);
				if (rtnFavorite.getInt("rtn") == 1) {
					favorites = rtnFavorite.getJSONArray("value");
					return favorites;
				} else
					favorites = null;
			} catch (Exception e) {
				e.printStackTrace();
				favorites = null;
			}
		}
		return favorites;
	}

	/**
	 * Replaces the favorite, up, recent and paid caches from one reply, in that order. If a later
	 * key is missing, the exception stops the assignments, and the fields already set keep their
	 * new values. A reply whose rtn is not 1 leaves all four fields unchanged.
	 */
	public void getPersonal(Context ctx) {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid));
		try {
			final AndbookApp app = (AndbookApp) ctx.getApplicationContext();
			JSONObject rtnFavorite = WebUtils.PostJsonFromUrl(
					app.getURL("servlet/ajGetPersonalData"), params);
			if (rtnFavorite.getInt("rtn") == 1) {
				favorites = rtnFavorite.getJSONArray("favorite");
				ups = rtnFavorite.getJSONObject("up");
				recents = rtnFavorite.getJSONArray("recent");
				paids = rtnFavorite.getJSONArray("paid");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so it uses no user state. It returns the server reply as is, or null when the
	 * request fails.
	 */
	public static JSONObject getProductUrl(Context ctx, String resourceurl, String appid) {
		JSONObject object = null;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("resourceurl", resourceurl));
		params.add(new BasicNameValuePair("appid", appid));
		try {
			final AndbookApp app = (AndbookApp) ctx.getApplicationContext();
			object = WebUtils.PostJsonFromUrl(app.getURL("servlet/getProductUrl"), params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Same servlet as getProductUrl, with the userid sent under the name "sid".
	 */
	public static JSONObject getUserProductUrl(Context ctx, String resourceurl, String appid,
			String userid) {
		JSONObject object = null;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("resourceurl", resourceurl));
		params.add(new BasicNameValuePair("appid", appid));
		params.add(new BasicNameValuePair("sid", userid));

		try {
			final AndbookApp app = (AndbookApp) ctx.getApplicationContext();
			object = WebUtils.PostJsonFromUrl(app.getURL("servlet/getProductUrl"), params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * password is the md5 of the typed password, the form the server checks and the sign-in
	 * record keeps.
	 */
	public static User login(Context ctx, String userid, String password) throws Exception {

		// Sends the device identifier from Config.getuniqueId as "cpu". The result is null when
		// the reply is null or rtn is not 1, and a filled User when rtn is 1. Network exceptions
		// are printed and then rethrown.
		JSONObject rtnUser = null;
		User user = null;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("cpu", Config.getuniqueId(ctx)));

		AndbookApp application = (AndbookApp) ctx.getApplicationContext();
		try {
			rtnUser = WebUtils.PostJsonFromUrl(application.getURL("servlet/LoginMobileMD5"), params);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		if (rtnUser == null) {
			return null;
		} else {
			int rtn = rtnUser.getInt("rtn");
			if (rtn == 1) {
				JSONObject jsonUser = rtnUser.getJSONObject("user");
				user = new User();
				String APPID = null;
				try {
					APPID = jsonUser.getString("appid");
				} catch (Exception e) {
					// A user object without "appid" is reported as a JSONException carrying this
					// message.
					throw new JSONException("该用户不存在,无法登陆");
				}

				// Stored on the application as well, because getClassList and getCheckins read the
				// appid from there.
				application.setAppid(APPID);
				user.setAppid(APPID);
				user.setBirthday(jsonUser.getString("birthday"));
				// The top-level classid and classname are defaults that a matching app role
				// overwrites below.
				user.setClassid(jsonUser.getString("classid"));
				user.setClassname(jsonUser.getString("classname"));
				user.setCompanyfile(jsonUser.getString("companyfile"));
				user.setEmail(jsonUser.getString("email"));
				user.setGender(jsonUser.getInt("gender"));
				user.setId(jsonUser.getInt("id"));
				user.setIdfile(jsonUser.getString("idfile"));
				user.setIsvalidate(jsonUser.getInt("isvalidate"));
				user.setPicture(jsonUser.getString("picture"));
				user.setScore(jsonUser.getInt("score"));
				user.setMultilogin(jsonUser.getInt("multilogin"));
				user.setTruename(jsonUser.getString("truename"));
				user.setUsercomment(jsonUser.getString("usercomment"));
				user.setUserid(jsonUser.getString("userid"));
				user.setUserip(jsonUser.getString("userip"));

				JSONObject jsonAppInfo = jsonUser.getJSONObject("appInfo");
				user.setAppinfo(jsonAppInfo);
				JSONArray jsonAppRoles = jsonUser.getJSONArray("appRoles");
				ArrayList<AppUser> appRoles = new ArrayList<AppUser>();
				// Builds one AppUser per role. Any role whose appid equals the login appid sets
				// the user's role, classid and classname, so with duplicates the last match wins
				// here.
				for (int i = 0; i < jsonAppRoles.length(); i++) {
					AppUser app = new AppUser();
					JSONObject jsonApp = jsonAppRoles.getJSONObject(i);
					String appid = jsonApp.getString("appid");
					app.setAppid(appid);
					app.setClassid(jsonApp.getString("classid"));
					app.setClassname(jsonApp.getString("classname"));
					app.setId(jsonApp.getInt("id"));
					app.setRoleid(jsonApp.getInt("roleid"));
					app.setUserid(jsonApp.getString("userid"));
					if (appid.equals(APPID)) {
						user.setRole(jsonApp.getInt("roleid"));
						user.setClassid(app.getClassid());
						user.setClassname(app.getClassname());
					}
					appRoles.add(app);
				}
				user.setAppRoles(appRoles);
				int i;
				// This second pass stops at the first match, so its values are the ones that
				// remain. For example, with APPID "a" and roles [{b, 2}, {a, 5}], the role becomes
				// 5 and the class comes from the second entry.
				for (i = 0; i < appRoles.size(); i++) {
					if (appRoles.get(i).getAppid().equals(APPID)) {
						user.setRole(appRoles.get(i).getRoleid());
						user.setClassid(appRoles.get(i).getClassid());
						user.setClassname(appRoles.get(i).getClassname());
						break;
					}
				}
				// When no role matches, the role is 0 and the top-level classid and classname stay
				// in place.
				if (i == appRoles.size()) {
					user.setRole(0);
				}
			}
		}
		return user;
	}

	/**
	 * login never fills password, so it stays null unless setPassword is called.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTruename() {
		return truename;
	}

	public void setTruename(String truename) {
		this.truename = truename;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsercomment() {
		return usercomment;
	}

	public void setUsercomment(String usercomment) {
		this.usercomment = usercomment;
	}

	public int getIsvalidate() {
		return isvalidate;
	}

	public void setIsvalidate(int isvalidate) {
		this.isvalidate = isvalidate;
	}

	public String getIdfile() {
		return idfile;
	}

	public void setIdfile(String idfile) {
		this.idfile = idfile;
	}

	public String getCompanyfile() {
		return companyfile;
	}

	public void setCompanyfile(String companyfile) {
		this.companyfile = companyfile;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ArrayList<AppUser> getAppRoles() {
		return appRoles;
	}

	public void setAppRoles(ArrayList<AppUser> appRoles) {
		this.appRoles = appRoles;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public String getClassid() {
		return classid;
	}

	public void setClassid(String classid) {
		this.classid = classid;
	}

	public String getUserip() {
		return userip;
	}

	public void setUserip(String userip) {
		this.userip = userip;
	}

	public JSONObject getAppinfo() {
		return appinfo;
	}

	public void setAppinfo(JSONObject appinfo) {
		this.appinfo = appinfo;
	}

	public JSONArray getMembers() {
		return members;
	}

	public void setMembers(JSONArray members) {
		this.members = members;
	}

	public JSONArray getTeachers() {
		return teachers;
	}

	public void setTeachers(JSONArray teachers) {
		this.teachers = teachers;
	}

	public JSONArray getProgress() {
		return progress;
	}

	public void setProgress(JSONArray progress) {
		this.progress = progress;
	}

	public int getMultilogin() {
		return multilogin;
	}

	public void setMultilogin(int multilogin) {
		this.multilogin = multilogin;
	}
}
