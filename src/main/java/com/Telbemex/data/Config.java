/*
 * Keeps app-wide state in static fields and fills it from three sources: a per-user role file,
 * server posts and a key-value config store. Role data is read from the <userid>_role.js cache
 * file when that file exists. Otherwise it is fetched in one of two ways. When the user's appinfo
 * cachemode is 3, it arrives as compressed maps, products and simple_types that createRoleData
 * merges with the user's roles and paid subtypes; in any other mode it comes as one block from
 * getCacheData. getSuperTypes, getTypes, getForms and getProducts parse that role data into static
 * lists and keep them until a refresh or download call replaces them. The study loaders need
 * supertypes and products filled first, because createProgress walks them to build per-subtype
 * progress, unlock flags and product read states.
 */
package com.Telbemex.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.squareup.okhttp.internal.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
	/**
	 * Subtype unlock list from the study summary; isAllowed matches its entries by "subtypeid",
	 * and a null list counts as nothing allowed.
	 */
	public static JSONArray allows;
	/**
	 * Per-subtype progress objects rebuilt by createProgress; getProductProgress and getInter
	 * search the "details" arrays inside it.
	 */
	public static JSONArray progress;
	/**
	 * Study records from the study summary; checkStudyProgress and setProductsReadState match them
	 * against details and products by productid or interid.
	 */
	public static JSONArray studys;
	/**
	 * In-memory copy of the config store; null means it has not been loaded yet, and both getValue
	 * and setValue load it on first use.
	 */
	public static HashMap<String, String> CONFIGS = null;
	/**
	 * Flat list of every subtype across all supertypes; null means not parsed yet, and getTypes,
	 * createProgress and downloadConfigs each replace it wholesale.
	 */
	public static ArrayList<Subtype> types = null;
	public static ArrayList<Form> forms = null;
	public static ArrayList<Supertype> supertypes = null;
	public static ArrayList<CacheProduct> products = null;
	/**
	 * Last user read from the application; most loaders overwrite it. getRecentPos, createRoleData
	 * and the study methods use it without a null check, so a loader must have set it first.
	 */
	public static User andUser = null;
	/**
	 * Last successful live list; getLiveList returns it until a forced call or a null value makes
	 * it post again.
	 */
	public static JSONObject Live = null;
	/**
	 * When true, role requests carry encode=1 and each compressed field is Base64-decoded before
	 * it is gunzipped.
	 */
	public static boolean encode = false;
	/**
	 * Home-page lists filled by getIndex, each set to an empty array when its key is missing from
	 * the response.
	 */
	public static JSONArray recommends = null;
	public static JSONArray recommendNews = null;
	public static JSONArray favorites = null;
	public static JSONObject recentProduct = null;
	/**
	 * Filled by getIndex; falls back to 0 when the response lacks the key.
	 */
	public static int answercount = 0;
	public static String version = "1.4.1";

	/**
	 * Loads the whole store into CONFIGS on the first call; later calls read only the map, so
	 * values changed in the store by other code are not seen. An unknown key returns null.
	 */
	public static String getValue(Context ctx, String configkey) {
		if (CONFIGS == null) {
			CONFIGS = C._DB(ctx).getAllConfigs();
		}
		return CONFIGS.get(configkey);
	}

	/**
	 * Clearing the cache first makes getTypes parse the role data again instead of returning the
	 * old list.
	 */
	public static ArrayList<Subtype> refreshTypes(Context ctx) {
		types = null;
		return getTypes(ctx);
	}

	/**
	 * True only when an active network exists and reports itself available; no active network
	 * gives null info and therefore false.
	 */
	public static boolean isNetwork(Context cxt) {
		ConnectivityManager connectivity = (ConnectivityManager) cxt
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/**
	 * The result depends only on Build.SERIAL passed through IO.md5, so the context is not used
	 * and the value is the same on every call on one device.
	 */
	public static String getuniqueId(Context mContext) {
		String device_id = Build.SERIAL;
		String uniqueId = IO.md5(device_id);
		return uniqueId;
	}

	/**
	 * Compares dot-separated numeric versions and returns 1, -1 or 0. Every part must parse as an
	 * int, otherwise Integer.parseInt throws NumberFormatException to the caller.
	 */
	public static int compareVersion(String verTag1, String verTag2) {
		// Identical strings return 0 without splitting, which also spares them from the number
		// parsing.
		if (!verTag1.equals(verTag2)) {
			String[] verTag1Array = verTag1.split("\\.");// 因为要把sdk版本的"."去掉，因为String的split方法是一个正则表达式，"."在正则表达式中有意义，故要转意
			String[] verTag2Array = verTag2.split("\\.");
			int temp1 = verTag1Array.length;
			int temp2 = verTag2Array.length;
			Log.d("HomePageActivity", "version1Array==" + temp1);
			Log.d("HomePageActivity", "version2Array==" + temp2);
			int index = 0;
			int min = Math.min(temp1, temp2);
			int resTag = 0;
			Log.d("HomePageActivity", "verTag2=2222=" + verTag1Array[index]);
			// Walks the shared prefix and stops at the first differing part; for "1.10" against
			// "1.9" the second parts give 10 - 9 = 1, so the method returns 1.
			while (index < min) {
				resTag = Integer.parseInt(verTag1Array[index])
						- Integer.parseInt(verTag2Array[index]);
				if (resTag != 0) {
					break;
				}
				index++;
			}
			// With an equal prefix, any non-zero extra part decides the result: "1.2.0" against
			// "1.2" returns 0, while "1.2.1" against "1.2" returns 1.
			if (resTag == 0) {
				// 公共部分相同，剩余部分中有大于0的数者版本更高
				for (int i = index; i < temp1; i++) {
					if ((Integer.parseInt(verTag1Array[i])) > 0) {
						return 1;
					}
				}
				for (int i = index; i < temp2; i++) {
					if ((Integer.parseInt(verTag2Array[i])) > 0) {
						return -1;
					}
				}
				return 0;
			} else {
				// 跳出for循环则直接按最后比较数结束
				return (resTag > 0) ? 1 : -1;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Reads the offline flag from the current user's appinfo; a missing user, a missing appinfo or
	 * a non-int "phone_offline" all give false, and only the value 1 gives true.
	 */
	public static boolean isDownload(Context ctx) {
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		boolean off = false;
		User u = (User) app.getUser_2();
		if (u == null || u.getAppinfo() == null) {
			off = false;
		} else {
			JSONObject j = u.getAppinfo();
			int isoff = 0;
			try {
				isoff = j.getInt("phone_offline");
			} catch (JSONException e) {
				isoff = 0;
				e.printStackTrace();
			}
			off = (isoff == 1) ? true : false;
		}
		return off;
	}

	/**
	 * Builds the supertype list with its nested subtypes from getRoleData and caches it. A missing
	 * user returns a fresh empty list without caching, so the next call tries again.
	 */
	public static ArrayList<Supertype> getSuperTypes(Context ctx) {
		if (supertypes != null) {
			return supertypes;
		} else {
			AndbookApp app = (AndbookApp) ctx.getApplicationContext();
			andUser = app.getUser_2();
			if (andUser == null) {
				return new ArrayList<Supertype>();
			} else {
				JSONObject roledata = getRoleData(ctx);
				try {
					// A null role data is thrown into the catch below. That stores an empty,
					// non-null list, so later calls return it without retrying until supertypes is
					// reset.
					if (roledata == null)
						throw new Exception("角色数据不存在");
					JSONArray jsons = roledata.getJSONArray("types");
					supertypes = new ArrayList<Supertype>();
					for (int t = 0; t < jsons.length(); t++) {
						JSONObject jsonType = jsons.getJSONObject(t);
						Supertype sp = new Supertype();
						String supertype = jsonType.getString("typename");
						sp.setSupertype(supertype);
						// "readtype" and "passgrade" are optional and default to 0. In
						// createProgress that means no gating and a pass grade of zero.
						int ispublic = 0;
						try {
							ispublic = jsonType.getInt("readtype");
						} catch (Exception e) {
						}
						sp.setReadtype(ispublic);

						int passgrade = 0;
						try {
							passgrade = jsonType.getInt("passgrade");
						} catch (Exception e) {
						}
						sp.setPassgrade(passgrade);
						ArrayList<Subtype> types = new ArrayList<Subtype>();
						JSONArray jsonSubtypes = jsonType
								.getJSONArray("subtype");
						for (int j = 0; j < jsonSubtypes.length(); j++) {
							Subtype subtype = new Subtype();
							JSONObject jsonSubtype = jsonSubtypes
									.getJSONObject(j);
							subtype.setId(jsonSubtype.getInt("subTypeId"));
							subtype.setSupertype(jsonSubtype
									.getString("superType"));
							subtype.setSubtype(jsonSubtype.getString("subType"));
							// Here "attrid" is optional and defaults to "". getTypes instead
							// requires it, and there a missing attrid empties the whole list.
							try {
								subtype.setAttrid(jsonSubtype
										.getString("attrid"));
							} catch (Exception e) {
								subtype.setAttrid("");
							}
							String picture = jsonSubtype.getString("picture");
							// Keeps only the part after the last slash, so "img/a/b.png" is stored
							// as "b.png"; a name without a slash is kept whole.
							if (picture.lastIndexOf("/") >= 0) {
								picture = picture.substring(picture
										.lastIndexOf("/") + 1);
							}
							subtype.setPicture(picture);
							JSONArray jsonAttrs = jsonSubtype
									.getJSONArray("attrs");
							subtype.setAttrs(jsonAttrs);
							types.add(subtype);
						}
						sp.setSubtypes(types);
						supertypes.add(sp);
					}
				} catch (Exception e) {
					e.printStackTrace();
					supertypes = new ArrayList<Supertype>();
				}
				return supertypes;
			}
		}
	}

	/**
	 * Flattens the subtypes of every role type into one list in file order and caches it. The
	 * failure rules match getSuperTypes: no user gives an uncached empty list, and a parse error
	 * caches an empty list.
	 */
	public static ArrayList<Subtype> getTypes(Context ctx) {
		if (types != null) {
			Log.d("config", "###types length is " + Config.types.size());
			return types;
		} else {
			AndbookApp app = (AndbookApp) ctx.getApplicationContext();
			andUser = app.getUser_2();
			if (andUser == null) {
				return new ArrayList<Subtype>();
			} else {
				JSONObject roledata = getRoleData(ctx);
				try {
					if (roledata == null)
						throw new Exception("角色数据不存在");
					JSONArray jsons = roledata.getJSONArray("types");
					types = new ArrayList<Subtype>();
					for (int t = 0; t < jsons.length(); t++) {
						JSONArray jsonSubtypes = jsons.getJSONObject(t)
								.getJSONArray("subtype");
						for (int j = 0; j < jsonSubtypes.length(); j++) {
							Subtype subtype = new Subtype();
							JSONObject jsonSubtype = jsonSubtypes
									.getJSONObject(j);
							subtype.setId(jsonSubtype.getInt("subTypeId"));
							subtype.setSupertype(jsonSubtype
									.getString("superType"));
							subtype.setSubtype(jsonSubtype.getString("subType"));
							// A subtype without "attrid" throws here, which aborts the loop and
							// replaces every subtype parsed so far with an empty list.
							subtype.setAttrid(jsonSubtype.getString("attrid"));
							String picture = jsonSubtype.getString("picture");
							if (picture.lastIndexOf("/") >= 0) {
								picture = picture.substring(picture
										.lastIndexOf("/") + 1);
							}
							subtype.setPicture(picture);
							JSONArray jsonAttrs = jsonSubtype
									.getJSONArray("attrs");
							subtype.setAttrs(jsonAttrs);
							types.add(subtype);
						}
					}
					// Only logs; a short list is not treated as an error.
					if (types.size() < 7) {
						Log.d("config", "###types length is " + Config.types.size());
					}
				} catch (Exception e) {
					e.printStackTrace();
					types = new ArrayList<Subtype>();
				}
				return types;
			}
		}

	}

	/**
	 * Reads the "forms" string array straight from the role cache file, without getRoleData, so a
	 * missing file returns an uncached empty list instead of fetching from the server.
	 */
	public static ArrayList<Form> getForms(Context ctx) {
		if (forms != null) {
			return forms;
		} else {
			AndbookApp app = (AndbookApp) ctx.getApplicationContext();
			andUser = app.getUser_2();
			if (andUser == null) {
				return new ArrayList<Form>();
			} else {
				String cacheName = andUser.getUserid() + "_role.js";
				String filename = IO.get_CACHE_FILENAME(ctx,
						cacheName);
				String content = null;
				content = IO.readFile(filename);
				if (content == null) {
					return new ArrayList<Form>();
				} else {
					forms = new ArrayList<Form>();
					try {
						// optJSONArray yields null for a missing key, which the loop condition
						// turns into an empty list. A JSON parse error keeps whatever was added
						// before it, and that partial list is still cached.
						JSONArray ids = new JSONObject(content).optJSONArray("forms");
						for (int i = 0; ids != null && i < ids.length(); i++)
							forms.add(new Form(ids.getString(i)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return forms;
				}
			}
		}

	}

	/**
	 * Forces getProducts to rebuild the product list from the role data on the next line.
	 */
	public static ArrayList<CacheProduct> refreshProducts(Context ctx) {
		products = null;
		return getProducts(ctx);
	}

	/**
	 * Linear scan by id, so the callers' duplicate checks cost O(n^2) over a product array; a null
	 * or empty list returns false.
	 */
	public static boolean isExist(ArrayList<CacheProduct> cps, int id) {
		boolean found = false;

		if (cps == null || cps.size() == 0) {
			return found;
		}

		for (int i = 0; i < cps.size(); i++) {
			CacheProduct cpp = cps.get(i);
			if (cpp.getId() == id) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Returns role data for the current user, or null when there is no user. An existing cache
	 * file always wins; otherwise the data is fetched by cache mode, and the file is written so
	 * later calls read it locally.
	 */
	public static JSONObject getRoleData(Context ctx) {
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		andUser = (User) app.getUser_2();
		JSONObject roledata = null;
		if (andUser == null) {
			roledata = null;
		} else {
			// Defaults to mode 1 when appinfo or "cachemode" is missing; only the value 3 selects
			// the mode-3 fetch.
			int mode = 1;
			try {
				mode = andUser.getAppinfo()
						.getInt("cachemode");
			} catch (Exception e) {
			}

			String cacheName = andUser.getUserid() + "_role.js";
			String filename = IO.get_CACHE_FILENAME(ctx,
                    cacheName);
			File file = new File(filename);
			// An unparsable cache file yields null rather than a refetch; clearCache is the only
			// method shown that removes the file so that fresh data is fetched.
			if (file.exists()) {
				String str = IO.readFile(filename);
				try {
					roledata = new JSONObject(str);
				} catch (JSONException e) {
					roledata = null;
					e.printStackTrace();
				}
			} else {
				// The mode-3 path writes the file itself inside createRoleData. The other path
				// writes only the raw server reply, and only when it is not null.
				if (mode == 3) {
					roledata = refreshRoleDataMode3(ctx, andUser);
				} else {
					roledata = getCacheData(ctx, andUser);
					if (roledata != null)
						IO.writeOver(ctx, filename, roledata.toString());
				}
			}
		}
		return roledata;
	}

	/**
	 * Fetches the compressed role material, then the user's roles and paid subtypes without a
	 * version, and merges them through createRoleData. It returns null if either request fails or
	 * the role reply has "rtn" other than 1.
	 */
	public static JSONObject refreshRoleDataMode3(Context ctx, User andUser) {
		JSONObject rtn = null;
		JSONObject roledata = null;
		try {
			rtn = getCacheDataMode3(ctx, andUser);
			if (rtn != null) {
				JSONObject urtn = getUserRole(ctx, andUser, null);
				if (urtn != null && urtn.getInt("rtn") == 1) {
					JSONArray roles = urtn.getJSONArray("roles");
					JSONArray paids = urtn.getJSONArray("paids");
					roledata = createRoleData(ctx, roles, paids, rtn);
					String cacheName = andUser.getUserid() + "_role.js";
					String filename = IO.get_CACHE_FILENAME(ctx,
							cacheName);
					// createRoleData has already written this same file, so this second write
					// stores identical content.
					IO.writeOver(ctx, filename, roledata.toString());

				} else {
					roledata = null;
				}
			} else {
				roledata = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return roledata;
	}

	/**
	 * Merges the supertypes granted by each role plus a group of purchased subtypes into a role
	 * data object, and saves it to the user's cache file. It reads the keys "map", "ps" and
	 * "simple_types" that getCacheDataMode3 or getRoleDataMode3 add to rtn. If one of those is
	 * missing, the exception is thrown before the try and reaches the caller.
	 */
	public static JSONObject createRoleData(Context ctx, JSONArray roles,
			JSONArray paids, JSONObject rtn) throws JSONException {
		JSONObject roledata = null;
		JSONObject maps = rtn.getJSONObject("map");
		JSONArray ps = rtn.getJSONArray("ps");
		JSONObject simple_types = rtn.getJSONObject("simple_types");
		JSONArray create_types = new JSONArray();
		JSONObject create_types_maps = new JSONObject();

		try {

			// Paid subtypes go into a synthetic first type with id "0" and readtype "0", so they
			// come before every role type and are never gated.
			if (paids != null && paids.length() > 0) {
				JSONObject select = new JSONObject();
				select.put("typename", "我的购买");
				select.put("readtype", "0");
				select.put("passgrade", "0");
				select.put("graph", "");
				select.put("id", "0");
				select.put("showmode", "0");
				JSONArray selects = new JSONArray();
				for (int p = 0; p < paids.length(); p++) {
					String subTypeid = paids.getString(p);

					// Each paid subtype id is searched in every supertype's "submap" and the first
					// match wins; an id found in no supertype is dropped silently.
					for (Iterator<String> it = maps.keys(); it.hasNext();) {
						String supid = it.next();
						JSONObject sp = (JSONObject) maps.getJSONObject(supid);
						JSONObject submap = sp.getJSONObject("submap");
						JSONObject subtype = null;
						try {
							subtype = (JSONObject) submap
									.getJSONObject(subTypeid);
						} catch (Exception e) {

						}
						if (subtype != null) {
							selects.put(subtype);
							break;
						}
					}
				}

				select.put("subtype", selects);
				create_types.put(select);
			}
			// Blank role ids and roles absent from simple_types are skipped. Each remaining role
			// lists supertype ids with the subtype ids it grants.
			for (int i = 0; i < roles.length(); i++) {
				String roleid = roles.getString(i);
				if (roleid == null || roleid.trim().equals("")) {

				} else {
					JSONArray simples = null;
					try {
						simples = (JSONArray) simple_types
								.getJSONArray(roleid);
					} catch (Exception e) {

					}
					if (simples != null) {
						for (int k = 0; k < simples.length(); k++) {
							JSONObject s = simples.getJSONObject(k);
							String supid = s.getString("id");
							JSONObject sp = (JSONObject) maps
									.getJSONObject(supid);
							JSONObject create_select = null;
							try {
								create_select = (JSONObject) create_types_maps
										.getJSONObject(supid);
							} catch (Exception e) {

							}
							// The first role to mention a supertype creates its merged entry.
							// Later roles add their subtypes to the same submap keyed by subtype
							// id, so duplicates collapse. For example, role A granting subtypes 11
							// and 12 of supertype 5 and role B granting 12 and 13 give submap {11,
							// 12, 13}.
							if (create_select == null) {
								JSONArray subs = s.getJSONArray("subtype");
								JSONObject select = new JSONObject();
								select.put("typename",
										sp.getString("typename"));
								select.put("readtype", sp.getString("readtype"));
								select.put("passgrade",
										sp.getString("passgrade"));
								select.put("graph", "");
								select.put("id", supid);
								int showmode = 0;
								try {
									showmode = sp.getInt("showmode");
								} catch (Exception e) {

								}
								select.put("showmode", showmode);

								JSONObject submap = sp.getJSONObject("submap");
								JSONObject select_maps = new JSONObject();
								for (int j = 0; j < subs.length(); j++) {
									String subTypeId = subs.getString(j);
									// An id missing from the supertype's submap throws here. That
									// ends the whole build in the catch below, and the method
									// returns null.
									JSONObject subtype = submap
											.getJSONObject(subTypeId);
									select_maps.put(subTypeId, subtype);
								}
								select.put("submap", select_maps);
								create_types_maps.put(supid, select);
							} else {
								JSONObject select = null;
								select = (JSONObject) create_select;
								JSONObject select_maps = select
										.getJSONObject("submap");
								JSONObject submap = sp.getJSONObject("submap");
								JSONArray subs = s.getJSONArray("subtype");
								for (int j = 0; j < subs.length(); j++) {
									String subTypeId = subs.getString(j);
									JSONObject subtype = submap
											.getJSONObject(subTypeId);
									select_maps.put(subTypeId, subtype);
								}
								select.put("submap", select_maps);
								create_types_maps.put(supid, select);
							}
						}
					}
				}
			}
			// Turns each merged submap into a "subtype" array in the order keys() yields the ids,
			// and appends it after the purchased group.
			if (create_types_maps != null) {
				for (Iterator<String> it = create_types_maps.keys(); it
						.hasNext();) {
					String supid = it.next();
					JSONObject sp = (JSONObject) create_types_maps
							.getJSONObject(supid);
					JSONObject submap = sp.getJSONObject("submap");
					if (submap != null) {
						JSONObject select = new JSONObject();
						select.put("typename", sp.getString("typename"));
						select.put("readtype", sp.getString("readtype"));
						select.put("passgrade", sp.getString("passgrade"));
						select.put("graph", "");
						select.put("id", supid);
						int showmode = 0;
						try {
							showmode = sp.getInt("showmode");
						} catch (Exception e) {

						}
						select.put("showmode", showmode);

						JSONArray subs = new JSONArray();
						for (Iterator<String> itsub = submap.keys(); itsub
								.hasNext();) {
							String subid = itsub.next();
							JSONObject subtype = submap.getJSONObject(subid);
							subs.put(subtype);
						}
						select.put("subtype", subs);
						create_types.put(select);
					}
				}
			}
			// The resulting object is what getSuperTypes, getTypes and getProducts parse: "types",
			// "products" and the raw "maps", "simple_types" and "version" used on later mode-3
			// checks.
			roledata = new JSONObject();
			roledata.put("types", create_types);
			roledata.put("products", ps);
			roledata.put("maps", maps);
			roledata.put("simple_types", simple_types);
			roledata.put("version", rtn.getString("version"));
			// The file name comes from the static andUser, not from a parameter, so andUser must
			// already be the user this data belongs to.
			String cacheName = andUser.getUserid() + "_role.js";
			String filename = IO.get_CACHE_FILENAME(ctx,
                    cacheName);
			IO.writeOver(ctx, filename, roledata.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return roledata;
	}

	/**
	 * Revalidates cached mode-3 role data against the server. Null input returns null, and cached
	 * data without "maps" triggers a full refresh.
	 */
	public static JSONObject getRoleDataMode3(Context ctx, User andUser,
			JSONObject rtn) {
		JSONObject roledata = null;
		if (rtn == null)
			return roledata;
		JSONObject maps = null;
		try {
			maps = rtn.getJSONObject("maps");
		} catch (Exception e) {

		}
		try {
			if (maps == null) {
				roledata = refreshRoleDataMode3(ctx, andUser);
			} else {
				// the cached role data must also hold products and simple_types
				rtn.getJSONArray("products");
				rtn.getJSONObject("simple_types");
				String version = null;
				try {
					version = rtn.getString("version");
				} catch (Exception e) {

				}

				// The cached version goes with the role request. A reply carrying its own version
				// is unpacked as new maps, products and simple_types; a reply without one reuses
				// the cached material.
				JSONObject urtn = getUserRole(ctx, andUser, version);
				if (urtn != null && urtn.getInt("rtn") == 1) {
					JSONArray roles = urtn.getJSONArray("roles");
					JSONArray paids = urtn.getJSONArray("paids");
					String dv = null;
					try {
						dv = urtn.getString("version");
					} catch (Exception e) {

					}
					if (dv != null) {
						version = urtn.getString("version");
						String filename = "version.js";
						IO.write(ctx, filename, version);

						// Same unpacking as getCacheDataMode3. The parsed values go under "map",
						// "ps" and "simple_types", the keys createRoleData reads.
						if (encode) {
							filename = "maps.js";
							String m = urtn.getString("maps");
							String maps1 = uncompress(decode(m));
							JSONObject map = new JSONObject(maps1);
							IO.write(ctx, filename, maps1);
							rtn.put("map", map);

							filename = "products.js";
							String p = urtn.getString("products");
							String products = uncompress(decode(p));
							IO.write(ctx, filename, products);
							JSONArray ps1 = new JSONArray(products);
							rtn.put("ps", ps1);

							filename = "simple_types.js";
							String s = urtn.getString("simple_types");
							String simples = uncompress(decode(s));
							IO.write(ctx, filename, simples);
							JSONObject simple_types1 = new JSONObject(simples);
							rtn.put("simple_types", simple_types1);
						} else {
							filename = "maps.js";
							String m = urtn.getString("maps");
							String maps1 = uncompress(m);
							JSONObject map = new JSONObject(maps1);
							IO.write(ctx, filename, maps1);
							rtn.put("map", map);

							filename = "products.js";
							String p = urtn.getString("products");
							String products = uncompress(p);
							IO.write(ctx, filename, products);
							JSONArray ps1 = new JSONArray(products);
							rtn.put("ps", ps1);

							filename = "simple_types.js";
							String s = urtn.getString("simple_types");
							String simples = uncompress(s);
							IO.write(ctx, filename, simples);
							JSONObject simple_types1 = new JSONObject(simples);
							rtn.put("simple_types", simple_types1);
						}
						roledata = createRoleData(ctx, roles, paids, rtn);

					} else {
						// The cached file keeps maps and products under "maps" and "products",
						// while createRoleData reads "map" and "ps", so both are copied across
						// before merging with the new roles.
						rtn.put("map", rtn.getJSONObject("maps"));
						rtn.put("ps", rtn.getJSONArray("products"));
						roledata = createRoleData(ctx, roles, paids, rtn);
						String cacheName = andUser.getUserid() + "_role.js";
						String filename = IO.get_CACHE_FILENAME(ctx,
                                cacheName);
						IO.writeOver(ctx, filename,
								roledata.toString());
					}
				} else {
					roledata = null;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return roledata;
	}

	/**
	 * Always returns null whatever product is passed.
	 */
	public static JSONObject getProductPaper(CacheProduct cp) {
		return null;
	}

	/**
	 * Only deletes the role cache file; the static lists already parsed from it stay in memory
	 * until a refresh or download call replaces them.
	 */
	public static void clearCache(Context ctx) {
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		andUser = app.getUser_2();

		if (andUser != null) {
			String cacheName = andUser.getUserid() + "_role.js";
			String filename = IO
					.get_CACHE_FILENAME(ctx, cacheName);
			File f = new File(filename);
			if (f.exists()) {
				f.delete();
			}
		}
	}

	/**
	 * Parses the product list from the role data and caches it. A missing user returns null here,
	 * while other failures return an empty list.
	 */
	public static ArrayList<CacheProduct> getProducts(final Context ctx) {
		// String literals are interned, so every call locks the same object and only one thread
		// builds the list at a time.
		synchronized ("getproducts") {
			if (products != null) {
				return products;
			} else {
				// An andUser that is already set is kept as is; the application is asked only when
				// it is null.
				if (andUser == null) {
					AndbookApp app = (AndbookApp) ctx.getApplicationContext();
					andUser = app.getUser_2();
					if (andUser == null)
						return null;
				}
				JSONObject roledata = getRoleData(ctx);
				JSONArray jsonProducts = null;
				if (roledata != null) {
					try {
						jsonProducts = roledata.getJSONArray("products");
					} catch (Exception e) {

					}
					// Without a "products" array the list is read from the role-specific file,
					// whose name addNameRole builds; with role 301 that is "products301.js". A
					// null name or an unreadable file gives an empty list that is not cached.
					if (jsonProducts == null) {
						String cacheName = addNameRole("products.js",
								String.valueOf(andUser.getRole()));

						String filename = IO.get_CACHE_FILENAME(ctx,
								cacheName);
						jsonProducts = IO.readJSONArray(filename);
						if (jsonProducts == null) {
							return new ArrayList<CacheProduct>();
						}
					}
				} else {
					String cacheName = addNameRole("products.js",
							String.valueOf(andUser.getRole()));
					String filename = IO.get_CACHE_FILENAME(ctx,
							cacheName);
					jsonProducts = IO.readJSONArray(filename);
					if (jsonProducts == null) {
						return new ArrayList<CacheProduct>();
					}
				}

				products = new ArrayList<CacheProduct>();
				for (int i = 0; i < jsonProducts.length(); i++) {
					try {
						JSONObject p = jsonProducts.getJSONObject(i);
						int id = p.getInt("id");
						if (id == 1333906) {
							System.out.println("");
						}
						// Duplicate ids keep their first occurrence.
						if (isExist(products, id)) {
							continue;
						}
						String doctype = null;
						try {
							doctype = p.getString("DOCTYPE").toLowerCase();
						} catch (Exception e) {
							doctype = null;
						}
						if (doctype == null) {
							continue;
						}
						// Constant.getDocType normalizes the lowercased type, and only the eight
						// listed kinds become products; anything else, or a null result, is
						// dropped.
						doctype = Constant.getDocType(doctype);
						if (doctype != null
								&& (doctype.equals("doc")
										|| doctype.equals("ppt")
										|| doctype.equals("pdf")
										|| doctype.equals("excel")
										|| doctype.equals("exam")
										|| doctype.equals("text")
										|| doctype.equals("txt") || doctype
											.equals("movies"))) {
							// A missing required field such as appid, attrs, price, resourceurl or
							// viewnumber throws a JSONException. That skips this product only,
							// while absent optional fields fall back to empty arrays, "" or 0.
							CacheProduct product = new CacheProduct(ctx);
							product.setAppid(p.getString("appid"));
							product.setAttrs(p.getJSONObject("attrs"));
							product.setDOCTYPE(p.getString("DOCTYPE"));
							product.setGrade(p.getDouble("grade"));
							product.setId(p.getInt("id"));
							JSONArray ds = new JSONArray();
							try {
								ds = p.getJSONArray("indexes");
							} catch (Exception e) {

							}
							product.setIndexes(ds);
							ds = new JSONArray();
							try {
								ds = p.getJSONArray("interes");
							} catch (Exception e) {

							}
							product.setInters(ds);
							ds = new JSONArray();
							try {
								ds = p.getJSONArray("syns");
							} catch (Exception e) {

							}
							product.setSyns(ds);
							product.setIntime(p.getString("intime"));
							String str = "";
							try {
								str = p.getString("picture2");
							} catch (Exception e) {

							}
							product.setPicture2(str);
							product.setPicture(p.getString("picture"));
							product.setPrice(p.getDouble("price"));
							product.setProductname(p.getString("productname"));

							try {
								product.setChecknum(p.getLong("checknum"));
							} catch (Exception e) {

							}
							product.setResourceurl(p.getString("resourceurl"));
							product.setOriginalurl(p.optString("originalurl", null));
							product.setSubtype(p.getString("subtype"));
							product.setSupertype(p.getString("supertype"));

							product.setViewnumber(p.getInt("viewnumber"));

							try {
								product.setAw_type(p.getInt("aw_type"));
							} catch (Exception e) {

							}

							try {
								product.setUrltype(p.getInt("url_type"));
							} catch (Exception e) {

							}
							try {
								product.setImgmode(p.getInt("imgmode"));
							} catch (Exception e) {

							}

							int cdn = 0;
							try {
								cdn = p.getInt("CDN");
								if (cdn == 1) {
									Log.d("cdn", product.getProductname());
								}
							} catch (Exception e) {

							}
							product.setCDN(cdn);

							products.add(product);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return products;
		}
	}

	/**
	 * Posts a product id and the value t. It returns the "value" array, or null when there is no
	 * user, the reply has "rtn" 0, or the request fails.
	 */
	public static JSONArray getProductViews(Context ctx, int productid, int t) {
		JSONArray views = null;
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User u = app.getUser_2();
		if (u == null) {
			return views;
		}

		nvps.add(new BasicNameValuePair("id", String.valueOf(productid)));
		nvps.add(new BasicNameValuePair("t", String.valueOf(t)));

		try {
			JSONObject rtn = WebUtils.PostJsonFromUrl(
					app.getURL("servlet/ajGetProdctViewById"), nvps);
			int r = rtn.getInt("rtn");
			if (r == 0)
				return views;
			views = rtn.getJSONArray("value");
			return views;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return views;
	}

	/**
	 * Returns the cached Live list unless force is set. A reply with "rtn" 0 clears the cache to
	 * null, so the next call posts again.
	 */
	public static JSONObject getLiveList(Context ctx, boolean force) {
		if (!force && Live != null)
			return Live;
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User u = app.getUser_2();
		if (u == null) {
			return null;
		} else {
			nvps.add(new BasicNameValuePair("appid", app.getAppid()));
			nvps.add(new BasicNameValuePair("userid", u.getUserid()));
			nvps.add(new BasicNameValuePair("device", "android"));

			try {
				Live = WebUtils.PostJsonFromUrl(
						app.getURL("servlet/ajGetRoomActives"), nvps);

				int r = Live.getInt("rtn");
				if (r == 0) {
					Live = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return Live;
		}
	}

	/**
	 * Returns the paid-products reply whole, or null when there is no user, "rtn" is 0 or the
	 * request throws.
	 */
	public static JSONObject getMyPaids(Context ctx) {
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		JSONObject rtn = null;
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User u = (User) app.getUser_2();
		if (u == null) {
			return null;
		} else {
			nvps.add(new BasicNameValuePair("appid", app.getAppid()));
			nvps.add(new BasicNameValuePair("userid", u.getUserid()));

			try {
				rtn = WebUtils.PostJsonFromUrl(
						app.getURL("servlet/ajGetPaidProducts"), nvps);

				int r = rtn.getInt("rtn");
				if (r == 0) {
					rtn = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rtn;
		}
	}

	/**
	 * Sends the subtype id and the batchversion under the parameter "type". It returns the reply,
	 * or null on no user, "rtn" 0 or an exception.
	 */
	public static JSONObject getPaidProduct(Context ctx, String subTypeId,
			String batchversion) {
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		JSONObject rtn = null;
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User u = (User) app.getUser_2();
		if (u == null) {
			return null;
		} else {
			nvps.add(new BasicNameValuePair("appid", app.getAppid()));
			nvps.add(new BasicNameValuePair("id", subTypeId));
			nvps.add(new BasicNameValuePair("type", batchversion));

			try {
				rtn = WebUtils.PostJsonFromUrl(
						app.getURL("servlet/ajGetProductPrice"), nvps);

				int r = rtn.getInt("rtn");
				if (r == 0) {
					rtn = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rtn;
		}

	}

	/**
	 * Starts from true once a user exists, so only an explicit "rtn" of 0 makes it false; a
	 * request that throws still returns true.
	 */
	public static boolean checkoff(Context ctx, int roomid, String liveip) {
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		boolean isok = false;
		User u = app.getUser_2();
		if (u == null) {
			return isok;
		} else {
			isok = true;
			nvps.add(new BasicNameValuePair("appid", app.getAppid()));
			nvps.add(new BasicNameValuePair("userid", u.getUserid()));
			nvps.add(new BasicNameValuePair("roomid", String.valueOf(roomid)));
			nvps.add(new BasicNameValuePair("liveip", liveip));
			nvps.add(new BasicNameValuePair("t", "1"));
			try {
				JSONObject rtn = WebUtils.PostJsonFromUrl(
						app.getURL("servlet/ajCheckoffReal"), nvps);

				int r = rtn.getInt("rtn");
				if (r == 0) {
					isok = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isok;
		}
	}

	/**
	 * Finds the stored position for a resource in the static andUser's recent list and returns the
	 * "pos" of the first matching entry, or -1 if none matches.
	 */
	public static int getRecentPos(Context ctx, String resourceurl)
			throws JSONException {
		JSONArray recents = andUser.getRecent(ctx);
		int pos = -1;
		for (int i = 0; i < recents.length(); i++) {
			JSONObject recent = recents.getJSONObject(i);
			String resource = recent.getString("resourceurl");
			if (resource.equals(resourceurl)) {
				pos = recent.getInt("pos");
				break;
			}
		}
		return pos;
	}

	/**
	 * Returns the reply's "value" as the order number whenever "rtn" is non-zero, and null on no
	 * user, "rtn" 0 or an exception.
	 */
	public static String makeOrder(Context ctx, int aw_producttype,
			int aw_productid) {
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User u = (User) app.getUser_2();
		String outorderno = null;
		if (u == null) {
			return outorderno;
		} else {
			nvps.add(new BasicNameValuePair("appid", app.getAppid()));
			nvps.add(new BasicNameValuePair("userid", u.getUserid()));
			nvps.add(new BasicNameValuePair("productid", String
					.valueOf(aw_productid)));
			nvps.add(new BasicNameValuePair("producttype", String
					.valueOf(aw_producttype)));
			try {
				JSONObject rtn = WebUtils.PostJsonFromUrl(
						app.getURL("servlet/ajGetPaidProducts"), nvps);

				int r = rtn.getInt("rtn");
				if (r != 0) {
					outorderno = rtn.getString("value");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return outorderno;
		}
	}

	/**
	 * True only when the reply's "rtn" is non-zero; no user, "rtn" 0 or any exception gives false.
	 */
	public static boolean payOrder(Context ctx, String ordernumber) {
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User u = (User) app.getUser_2();
		boolean ok = false;
		if (u == null) {
			return ok;
		} else {
			nvps.add(new BasicNameValuePair("appid", app.getAppid()));
			nvps.add(new BasicNameValuePair("out_trade_no", (ordernumber)));
			try {
				JSONObject rtn = WebUtils.PostJsonFromUrl(
						app.getURL("servlet/wxorder"), nvps);

				int r = rtn.getInt("rtn");
				if (r != 0) {
					ok = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ok = false;
			}
			return ok;
		}

	}

	/**
	 * Returns the "value" URL only when "rtn" is exactly 1; force adds t=1 to the request, and a
	 * null liveuid or a missing user returns null without a request.
	 */
	public static String getLiveUrl(Context ctx, String liveuid, boolean force)
			throws JSONException {
		if (liveuid == null)
			return null;
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		User u = app.getUser_2();
		if (u == null) {
			return null;
		} else {
			nvps.add(new BasicNameValuePair("appid", app.getAppid()));
			nvps.add(new BasicNameValuePair("liveip", liveuid));
			nvps.add(new BasicNameValuePair("userid", u.getUserid()));
			nvps.add(new BasicNameValuePair("device", "android"));
			if (force) {
				nvps.add(new BasicNameValuePair("t", "1"));
			}
			String liveurl = null;
			try {
				// The response is kept locally, so the Live cache of getLiveList is left as it is.
				JSONObject rtn = WebUtils.PostJsonFromUrl(
						app.getURL(Constant.URL_GET_LIVE_URL), nvps);

				int r = rtn.getInt("rtn");
				if (r == 1)
				{
					liveurl = rtn.getString("value");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return liveurl;
		}
	}

	/**
	 * Needs no logged-in user; it returns the raw reply, whatever its "rtn", or null if the
	 * request throws.
	 */
	public static JSONObject getRecords(Context ctx, String liveuid) {
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		JSONObject rtn = null;
		nvps.add(new BasicNameValuePair("roomid", liveuid));
		nvps.add(new BasicNameValuePair("appid", app.getAppid()));

		try {
			rtn = WebUtils.PostJsonFromUrl(
					app.getURL("servlet/ajGetLiveRecords"), nvps);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	/**
	 * The appid comes from the user here rather than from the application. The reply is returned
	 * only when "rtn" is non-zero.
	 */
	public static JSONObject checkInReal(Context ctx, String roomid,
			String channel) {
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();

		User u = app.getUser_2();
		if (u == null) {
			return null;
		} else {
			nvps.add(new BasicNameValuePair("roomid", roomid));
			nvps.add(new BasicNameValuePair("userid", u.getUserid()));
			nvps.add(new BasicNameValuePair("liveip", channel));
			nvps.add(new BasicNameValuePair("device", "android"));
			nvps.add(new BasicNameValuePair("appid", u.getAppid()));
			JSONObject response = null;
			try {
				response = WebUtils.PostJsonFromUrl(
						app.getURL("servlet/ajCheckinReal"), nvps);
				int r = response.getInt("rtn");
				if (r == 0)
					response = null;
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}
			return response;
		}
	}

	/**
	 * Returns videoid unchanged.
	 */
	public static String checkInVideo(Context ctx, String videoid) {
		return videoid;
	}

	/**
	 * Returns the reply's "url" when "rtn" is non-zero; no user, "rtn" 0 or an exception gives
	 * null.
	 */
	public static String doneVideo(Context ctx) {
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		String url = null;
		User u = app.getUser_2();
		if (u != null) {
			nvps.add(new BasicNameValuePair("userid", u.getUserid()));
			JSONObject rtn = null;
			try {
				rtn = WebUtils.PostJsonFromUrl(
						app.getURL("servlet/doneURL"), nvps);

				int r = rtn.getInt("rtn");
				if (r != 0) {
					url = rtn.getString("url");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * Loads the store before the put so CONFIGS does not end up holding only this key; the value
	 * is then written both to the store and to the map.
	 */
	public static void setValue(Context ctx, String configkey,
			String configvalue) {
		if (CONFIGS == null) {
			CONFIGS = C._DB(ctx).getAllConfigs();
		}
		C._DB(ctx).addConfig(configkey, configvalue);
		CONFIGS.put(configkey, configvalue);
	}

	/**
	 * Fetches the server list of downloadable cache items whose names and versions checkCache
	 * compares with the local list; it returns null if the request fails.
	 */
	private static JSONArray getNetCacheList(Context ctx) {
		JSONArray netCacheList = null;
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		String APPID = app.getAppid();
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("type", "1"));
		nvps.add(new BasicNameValuePair("appid", APPID));
		nvps.add(new BasicNameValuePair("m", "iphone"));

		try {
			netCacheList = WebUtils
					.PostJsonArrayFromUrl(app.getURL("servlet/getDownList"),
							nvps);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return netCacheList;
	}

	/**
	 * Fetches the whole role block in one request and also writes it to a bare "<userid>_role.js"
	 * through IO.write. getRoleData then writes it again under the cache path from
	 * IO.get_CACHE_FILENAME.
	 */
	private static JSONObject getCacheData(Context ctx, User u) {
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("userid", u.getUserid()));
		nvps.add(new BasicNameValuePair("appid", u.getAppid()));
		JSONObject rtn = null;

		nvps.add(new BasicNameValuePair("roleid", String.valueOf(u.getRole())));
		try {
			rtn = WebUtils.PostJsonFromUrl(
					app.getURL("servlet/ajGetCacheData"), nvps);
			if (rtn != null) {
				String filename = u.getUserid() + "_role.js";

				IO.write(ctx, filename, rtn.toString());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	/**
	 * Base64-decodes the UTF-8 bytes of str and builds a String from the decoded bytes with the
	 * platform's default charset.
	 */
	private static String decode(String str) throws UnsupportedEncodingException {
		String destr = new String(Base64.decode(str.getBytes("UTF-8")));
		return destr;
	}

	/**
	 * Fetches mode-3 role material; "rtn" 1 means the version, maps, products and simple_types
	 * fields are present. Each compressed field is written to its own file and parsed into "map",
	 * "ps" and "simple_types" for createRoleData. Any failure returns null.
	 */
	private static JSONObject getCacheDataMode3(Context ctx, User u) {
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("userid", u.getUserid()));
		nvps.add(new BasicNameValuePair("appid", u.getAppid()));
		nvps.add(new BasicNameValuePair("t", "1"));

		if (encode) {
			nvps.add(new BasicNameValuePair("encode", "1"));
		}

		JSONObject rtn = null;
		try {
			rtn = WebUtils.PostJsonFromUrl(
					app.getURL("servlet/ajGetCacheDataMode3"), nvps);

			if (rtn != null) {
				int r = rtn.getInt("rtn");
				if (r == 1) {
					String version = rtn.getString("version");
					String filename = "version.js";

					IO.write(ctx, filename, version);
					if (encode) {
						filename = "maps.js";
						String m = rtn.getString("maps");
						String maps = uncompress(decode(m));
						JSONObject map = new JSONObject(maps);
						IO.write(ctx, filename, maps);
						rtn.put("map", map);

						filename = "products.js";
						String p = rtn.getString("products");
						String products = uncompress(decode(p));
						IO.write(ctx, filename, products);
						JSONArray ps = new JSONArray(products);
						rtn.put("ps", ps);

						filename = "simple_types.js";
						String s = rtn.getString("simple_types");
						String simples = uncompress(decode(s));
						IO.write(ctx, filename, simples);
						JSONObject simple_types = new JSONObject(simples);
						rtn.put("simple_types", simple_types);
					} else {
						filename = "maps.js";
						String maps = uncompress(rtn.getString("maps"));
						JSONObject map = new JSONObject(maps);
						IO.write(ctx, filename, maps);
						rtn.put("map", map);

						filename = "products.js";
						String products = uncompress(rtn.getString("products"));
						IO.write(ctx, filename, products);
						JSONArray ps = new JSONArray(products);
						rtn.put("ps", ps);

						filename = "simple_types.js";
						String simples = uncompress(rtn.getString("simple_types"));
						IO.write(ctx, filename, simples);
						JSONObject simple_types = new JSONObject(simples);
						rtn.put("simple_types", simple_types);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			rtn = null;
		}
		return rtn;
	}

	/**
	 * Loads home-page data into the static recommends, recommendNews, favorites, recentProduct and
	 * answercount. It does this only when "rtn" is 1 and leaves them unchanged otherwise; the
	 * reply is returned whole, or null if the request throws.
	 */
	public static JSONObject getIndex(Context ctx, User u) {
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("userid", u.getUserid()));
		nvps.add(new BasicNameValuePair("appid", u.getAppid()));
		JSONObject rtn = null;
		try {
			rtn = WebUtils.PostJsonFromUrl(
					app.getURL("servlet/ajGetIndex"), nvps);

			if (rtn != null) {
				int r = rtn.getInt("rtn");
				if (r == 1) {
					try {
						recommends = rtn.getJSONArray("index");
					} catch (Exception e) {
						recommends = new JSONArray();
					}
					try {
						recommendNews = rtn.getJSONArray("recommends");
					} catch (Exception e) {
						recommendNews = new JSONArray();
					}
					try {
						favorites = rtn.getJSONArray("favorite");
					} catch (Exception e) {
						favorites = new JSONArray();
					}
					try {
						recentProduct = rtn.getJSONObject("recentProduct");
					} catch (Exception e) {
						recentProduct = null;
					}
					try {
						answercount = rtn.getInt("answercount");
					} catch (Exception e) {
						answercount = 0;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			rtn = null;
		}
		return rtn;
	}

	/**
	 * Gzips the string's default-charset bytes and returns them as ISO-8859-1, which maps each
	 * byte to exactly one char, so uncompress can recover the bytes one-to-one.
	 */
	public static String compress(String str) throws IOException {
		if (str == null || str.length() == 0) {
			return str;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(str.getBytes());
		gzip.close();
		return out.toString("ISO-8859-1");
	}

	/**
	 * Reverses compress: the ISO-8859-1 chars become the original gzip bytes, are inflated 256
	 * bytes at a time, and are read as UTF-8. A null or empty input comes back unchanged, and
	 * input that is not gzip throws IOException.
	 */
	public static String uncompress(String str) throws IOException {
		if (str == null || str.length() == 0) {
			return str;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(
				str.getBytes("ISO-8859-1"));
		GZIPInputStream gunzip = new GZIPInputStream(in);
		byte[] buffer = new byte[256];
		int n;
		while ((n = gunzip.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		return out.toString("utf-8");
	}

	/**
	 * Asks for the user's roles and paid subtypes; a non-null version lets the reply omit new maps
	 * when the cached ones are current. It returns null if the request fails.
	 */
	private static JSONObject getUserRole(Context ctx, User u, String version) {
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("userid", u.getUserid()));
		nvps.add(new BasicNameValuePair("appid", u.getAppid()));
		if (version != null) {
			nvps.add(new BasicNameValuePair("version", version));
		}
		if (encode) {
			nvps.add(new BasicNameValuePair("encode", "1"));
		}

		JSONObject rtn = null;
		try {
			rtn = WebUtils.PostJsonFromUrl(
					app.getURL("servlet/ajGetOnlyRoleByUser"), nvps);
		} catch (Exception e) {
			e.printStackTrace();
			rtn = null;
		}
		return rtn;
	}

	/**
	 * Fills studys and allows from the server summary and rebuilds progress. The three getters run
	 * first because createProgress iterates supertypes and products and throws on null lists.
	 */
	private static JSONArray getStudys(Context ctx, User u) {
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();

		getSuperTypes(ctx);
		getTypes(ctx);
		getProducts(ctx);

		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("userid", u.getUserid()));
		nvps.add(new BasicNameValuePair("appid", u.getAppid()));

		try {
			JSONObject rtn = WebUtils.PostJsonFromUrl(
					app.getURL("servlet/ajGetCacheStudyByUser"), nvps);

			JSONObject summary = rtn.getJSONObject("summary");
			try {
				studys = summary.getJSONArray("progress");
			} catch (Exception e) {
				studys = new JSONArray();
			}
			// Cleared first so that a summary without "allows" stores an empty array rather than
			// the previous user's entries.
			allows = null;
			try {
				allows = summary.getJSONArray("allows");
			} catch (Exception e) {
				allows = new JSONArray();
			}
			createProgress(ctx);

			andUser.setProgress(progress);
		} catch (Exception e) {
			e.printStackTrace();
			studys = new JSONArray();
			allows = new JSONArray();
			try {
				createProgress(ctx);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			JSONArray members = new JSONArray();
			andUser.setTeachers(members);
			andUser.setMembers(members);
			andUser.setProgress(progress);
		}
		return studys;
	}

	/**
	 * Same as getStudys with t=1 added; it also splits the summary's members into teachers and
	 * classmates. On any failure it returns null and leaves progress as it was.
	 */
	public static JSONArray refreshStudys(Context ctx, User u) {
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();

		getSuperTypes(ctx);
		getTypes(ctx);
		getProducts(ctx);

		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("userid", u.getUserid()));
		nvps.add(new BasicNameValuePair("appid", u.getAppid()));
		nvps.add(new BasicNameValuePair("t", "1"));

		try {
			JSONObject rtn = WebUtils.PostJsonFromUrl(
					app.getURL("servlet/ajGetCacheStudyByUser"), nvps);

			JSONObject summary = rtn.getJSONObject("summary");
			try {
				studys = summary.getJSONArray("progress");
			} catch (Exception e) {
				studys = new JSONArray();
			}
			allows = null;
			try {
				allows = summary.getJSONArray("allows");
			} catch (Exception e) {
				allows = new JSONArray();
			}
			createProgress(ctx);
			JSONArray members = null;
			try {
				members = summary.getJSONArray("members");
			} catch (Exception e) {
				members = new JSONArray();
			}
			andUser.setTeachers(getTeachers(members));
			andUser.setMembers(getClassmates(members));
			andUser.setProgress(progress);
		} catch (Exception e) {
			e.printStackTrace();
			studys = null;
		}
		return studys;
	}

	/**
	 * Only refreshes the user's teacher and classmate lists from the class summary. It returns the
	 * static studys untouched on success, and sets it to null when the request fails.
	 */
	public static JSONArray getMemberSummary(Context ctx, User u) {
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();

		getSuperTypes(ctx);
		getTypes(ctx);
		getProducts(ctx);

		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("userid", u.getUserid()));
		nvps.add(new BasicNameValuePair("appid", u.getAppid()));
		nvps.add(new BasicNameValuePair("classid", u.getClassid()));

		try {
			JSONObject rtn = WebUtils.PostJsonFromUrl(
					app.getURL("servlet/ajGetMemberSummary"), nvps);
			JSONArray members = null;
			try {
				members = rtn.getJSONArray("members");
			} catch (Exception e) {
				members = new JSONArray();
			}
			andUser.setTeachers(getTeachers(members));
			andUser.setMembers(getClassmates(members));
		} catch (Exception e) {
			e.printStackTrace();
			studys = null;
		}
		return studys;
	}

	/**
	 * Keeps members whose "role" is in the range 200 to 299, in input order.
	 */
	static JSONArray getTeachers(JSONArray members) throws JSONException {
		JSONArray teachers = new JSONArray();
		for (int i = 0; i < members.length(); i++) {
			JSONObject m = members.getJSONObject(i);
			if (m.getInt("role") >= 200 && m.getInt("role") < 300) {
				teachers.put(m);
			}
		}
		return teachers;
	}

	/**
	 * Keeps members whose "role" is in the range 100 to 199, in input order.
	 */
	static JSONArray getClassmates(JSONArray members) throws JSONException {
		JSONArray mates = new JSONArray();
		for (int i = 0; i < members.length(); i++) {
			JSONObject m = members.getJSONObject(i);
			if (m.getInt("role") >= 100 && m.getInt("role") < 200) {
				mates.put(m);
			}
		}
		return mates;
	}

	/**
	 * Gathers every detail with this productid across all progress entries. Progress is the
	 * percentage in state 1, and grade is the summed score over summed grade of completed details
	 * with a positive grade. For example, 4 details with 3 done, two of them scoring 8/10 and
	 * 5/10, give progress 75 and grade 13*100/20 = 65. No matching details, or a null progress,
	 * give progress -1.
	 */
	static JSONObject getProductProgress(int id) throws JSONException {
		JSONObject p = new JSONObject();
		if (progress != null) {
			JSONArray paths = new JSONArray();
			for (int i = 0; i < progress.length(); i++) {
				JSONArray details = progress.getJSONObject(i).getJSONArray(
						"details");
				for (int j = 0; j < details.length(); j++) {
					JSONObject d = details.getJSONObject(j);
					if (d.getInt("productid") == id) {
						paths.put(d);
					}
				}
			}

			p.put("progress", 0);
			p.put("grade", 0);
			int total = 0;
			int done = 0;
			int score = 0;
			int grade = 0;
			for (int i = 0; i < paths.length(); i++) {
				JSONObject path = paths.getJSONObject(i);
				if (path.getInt("state") == 1) {
					done++;
					if (path.getInt("grade") > 0) {
						score = score + path.getInt("score");
						grade = grade + path.getInt("grade");
					}
				}
				total++;
			}
			if (total > 0) {
				p.put("progress", done * 100 / total);
			} else {
				p.put("progress", -1);
			}
			if (grade > 0) {
				p.put("grade", score * 100 / grade);
			} else {
				p.put("grade", 0);
			}
			return p;
		} else {
			p.put("progress", -1);
			p.put("grade", 0);
			return p;
		}
	}

	/**
	 * Resets every product to 0 and sets 1 when the first study record matching its id with type
	 * 0, -1, -2 or 5 has state 1. Only that first matching record counts.
	 */
	static void setProductsReadState() throws JSONException {
		for (int i = 0; i < products.size(); i++) {
			CacheProduct product = products.get(i);
			product.setReadState(0);
			for (int j = 0; j < studys.length(); j++) {
				JSONObject s = studys.getJSONObject(j);
				if (s.getInt("productid") == product.getId()
						&& (s.getInt("type") == 0 || s.getInt("type") == -1
								|| s.getInt("type") == -2 || s.getInt("type") == 5)) {
					if (s.getInt("state") == 1) {
						product.setReadState(1);
					}
					break;
				}
			}
		}
	}

	/**
	 * Maps getProductProgress to a read state: -1 when the product has no details, 0 for 0 to 99
	 * percent, and 1 for exactly 100.
	 */
	static void setProductsReadState1() throws JSONException {
		for (int i = 0; i < products.size(); i++) {
			CacheProduct product = products.get(i);
			product.setReadState(-1);
			JSONObject p = getProductProgress(product.getId());
			if (p.getInt("progress") >= 0 && p.getInt("progress") < 100) {
				product.setReadState(0);
			} else if (p.getInt("progress") == 100) {
				product.setReadState(1);
			}
		}
	}

	/**
	 * True only when some allows entry names this subtype's id; a null allows list means nothing
	 * is unlocked by exception.
	 */
	private static boolean isAllowed(Subtype sub) throws JSONException {
		if (allows != null) {
			int subtypeid = sub.getId();
			boolean isfound = false;
			for (int i = 0; i < allows.length(); i++) {
				JSONObject a = allows.getJSONObject(i);
				if (a.getInt("subtypeid") == subtypeid) {
					isfound = true;
					break;
				}
			}
			return isfound;
		} else {
			return false;
		}

	}

	/**
	 * Builds a progress object for each subtype in each supertype, then copies its progress and
	 * score onto the Subtype and decides the allow flags. It also rebuilds the flat types list and
	 * finally the product read states, so supertypes, products and studys must all be set first.
	 */
	private static JSONArray createProgress(Context ctx) throws JSONException {
		progress = new JSONArray();
		types = new ArrayList<Subtype>();
		for (int i = 0; i < supertypes.size(); i++) {

			Supertype sp = supertypes.get(i);

			ArrayList<Subtype> subs = supertypes.get(i).getSubtypes();
			for (int j = 0; j < subs.size(); j++) {
				Subtype sub = subs.get(j);

				JSONObject p = new JSONObject();
				p.put("supertype", subs.get(j).getSupertype());
				p.put("subtype", subs.get(j).getSubtype());
				p.put("chapter", "");
				p.put("id",
						subs.get(j).getSupertype() + "-"
								+ subs.get(j).getSubtype());
				p.put("progress", 0);
				p.put("score", 0);
				p.put("details", new JSONArray());
				p.put("op", "查看细目");
				// The order matters: getinteres and getExamAndVideo fill "details", and only then
				// can checkStudyProgress match them against studys and compute progress and score.
				getinteres(p);
				getExamAndVideo(p);
				checkStudyProgress(p);
				JSONArray details = p.getJSONArray("details");
				// Subtypes without details are left out of the progress array but still get
				// progress 100, score 100 and allow 1 from the defaults in checkStudyProgress.
				if (details.length() > 0) {
					progress.put(p);
				}
				sub.setProgress(p.getInt("progress"));
				sub.score = p.getInt("score");
				sub.allow = 1;

			}
			// Readtype 1 unlocks subtypes in order. Each one at 100 percent or listed in allows
			// stays open; the first one that is neither stays open and every later subtype is
			// closed. For example, with progress 100, 40 and 0 and nothing allowed, the flags are
			// 1, 1, 0.
			if (sp.getReadtype() == 1) {
				for (int k = 0; k < subs.size(); k++) {
					Subtype sub = subs.get(k);
					if (sub.getProgress() == 100) {
						sub.allow = 1;

					} else {
						boolean isfound = isAllowed(sub);
						if (isfound) {
							sub.allow = 1;
						} else {
							sub.allow = 1;
							for (int j = k + 1; j < subs.size(); j++) {
								Subtype sub1 = subs.get(j);
								sub1.allow = 0;
							}
							break;
						}
					}
				}
			} else if (sp.getReadtype() == 2) {
				// Readtype 2 applies the same sequence but also needs the subtype's score to reach
				// the supertype's passgrade before it counts as done.
				for (int k = 0; k < subs.size(); k++) {
					Subtype sub = subs.get(k);
					if (sub.getProgress() == 100 && sub.score >= sp.getPassgrade()) {
						sub.allow = 1;

					} else {
						boolean isfound = isAllowed(sub);
						if (isfound) {
							sub.allow = 1;
						} else {
							sub.allow = 1;
							for (int j = k + 1; j < subs.size(); j++) {
								Subtype sub1 = subs.get(j);
								sub1.allow = 0;
							}
							break;
						}
					}
				}
			}
			// types ends up as the same Subtype objects the supertypes hold, so their new flags
			// are visible through either list.
			types.addAll(subs);
		}
		setProductsReadState();
		return progress;
	}

	/**
	 * Returns the attrs value under the key "章节", or "" when attrs is null or lacks that key.
	 */
	private static String getChapter(CacheProduct product) {
		JSONObject ps = product.getAttrs();
		String chp = "";
		if (ps == null) {
			return chp;
		}
		try {
			chp = ps.getString("章节");
		} catch (Exception e) {

		}
		return chp;
	}

	/**
	 * Returns the first detail in any progress entry whose "interid" matches, or null when
	 * progress is null or nothing matches.
	 */
	public static JSONObject getInter(int interid) throws JSONException {
		if (progress != null) {
			for (int i = 0; i < progress.length(); i++) {
				JSONArray details = progress.getJSONObject(i).getJSONArray(
						"details");
				for (int j = 0; j < details.length(); j++) {
					JSONObject d = details.getJSONObject(j);
					if (d.getInt("interid") == interid) {
						return d;
					}
				}
			}
		}
		return null;
	}

	/**
	 * For each product whose supertype and subtype match p (trimmed, case ignored), each entry of
	 * its interaction list becomes a detail. Such a detail has productid 0, grade 1 and state 0,
	 * and takes its type, id, playpos and content from the interaction; a malformed entry is
	 * skipped alone.
	 */
	private static void getinteres(JSONObject p) throws JSONException {
		JSONArray details = null;
		try {
			details = p.getJSONArray("details");
		} catch (JSONException e1) {
			details = null;
			e1.printStackTrace();
		}
		if (details == null) {
			details = new JSONArray();
		}
		for (int i = 0; i < products.size(); i++) {
			CacheProduct product = products.get(i);
			product.setChapter(getChapter(product));
			JSONArray interes = product.getInters();
			if (interes == null || interes.length() == 0) {

			} else {
				String sp1 = product.getSupertype().trim();
				String sp2;

				sp2 = p.getString("supertype");

				String sb1 = product.getSubtype().trim();
				String sb2;

				sb2 = p.getString("subtype").trim();

				if (sp1.equalsIgnoreCase(sp2) && sb1.equalsIgnoreCase(sb2)) {
					for (int j = 0; j < interes.length(); j++) {
						JSONObject d = new JSONObject();
						try {
							JSONObject inter = interes.getJSONObject(j);
							d.put("supertype", p.getString("supertype"));
							d.put("subtype", p.getString("subtype"));
							d.put("chapter", p.getString("chapter"));
							d.put("type", inter.getInt("type"));
							d.put("productid", 0);
							d.put("aw_type", 0);
							d.put("interid", inter.getInt("id"));
							d.put("playpos", inter.getInt("playpos"));
							d.put("content", inter.getString("content"));
							d.put("doctype", product.getDOCTYPE());
							d.put("productname", product.getProductname());
							d.put("score", 0);
							d.put("grade", 1);
							d.put("state", 0);
							details.put(d);
							p.put("details", details);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}

	}

	/**
	 * Adds one detail for each product in p's supertype and subtype: type 0 when its normalized
	 * doc type is "paper", otherwise -1, carrying its productid and aw_type. checkStudyProgress
	 * counts these for progress.
	 */
	private static void getExamAndVideo(JSONObject p) throws JSONException {
		JSONArray details = null;
		try {
			details = p.getJSONArray("details");
		} catch (JSONException e1) {
			details = null;
			e1.printStackTrace();
		}
		if (details == null) {
			p.put("details", new JSONArray());
		}
		for (int i = 0; i < products.size(); i++) {
			CacheProduct product = products.get(i);
			String doctype = Constant.getDocType(product.getDOCTYPE().trim()
					.toLowerCase());
			CacheProduct exam = product;
			exam.setChapter(getChapter(exam));
			if (exam.getSupertype().trim().equalsIgnoreCase(p.getString("supertype").trim())
					&& exam.getSubtype().trim()
							.equalsIgnoreCase(p.getString("subtype").trim())) {
				JSONObject d = new JSONObject();
				d.put("supertype", p.getString("supertype"));
				d.put("subtype", p.getString("subtype"));
				d.put("chapter", p.getString("chapter"));
				if (doctype.equalsIgnoreCase("paper")) {
					d.put("type", 0);
				} else {
					d.put("type", -1);
				}
				d.put("aw_type", exam.getAw_type());
				d.put("productid", exam.getId());
				d.put("productname", exam.getProductname());
				d.put("doctype", product.getDOCTYPE());
				d.put("playpos", 0);
				d.put("score", 0);
				d.put("state", 0);
				d.put("grade", 0);
				details.put(d);
				p.put("details", details);
			}

		}

	}

	/**
	 * Marks details that have a study record as done and copies the record's score and grade.
	 * Progress is the share of product details (type 0 or -1) that have a study record, and score
	 * is the best percentage among done details with aw_type 1.
	 */
	private static void checkStudyProgress(JSONObject p) throws JSONException {
		JSONArray details = null;
		try {
			details = p.getJSONArray("details");
		} catch (JSONException e) {
			details = null;
			e.printStackTrace();
		}
		// No details count as fully complete, which keeps such subtypes from blocking the unlock
		// chain in createProgress.
		if (details == null || details.length() == 0) {
			p.put("progress", 100);
			p.put("score", 100);
			return;
		}
		int score = 0;
		int progress = 0;
		int num = 0;
		for (int i = 0; i < details.length(); i++) {
			JSONObject inter = details.getJSONObject(i);
			if (inter.getInt("productid") == 1323190) {
				int t = inter.getInt("type");
				System.out.println(t + "");
			}
			// Product details match studies by productid and all other details by interid; each
			// detail stops at its first matching study.
			for (int j = 0; j < studys.length(); j++) {
				JSONObject study = studys.getJSONObject(j);
				if (inter.getInt("type") == -1 || inter.getInt("type") == 0) {
					if (inter.getInt("productid") == study.getInt("productid")) {
						inter.put("score", study.getInt("score"));
						inter.put("grade", study.getInt("grade"));
						inter.put("state", 1);
						inter.put("content", "");
						if (inter.getInt("aw_type") == 1) {
							int stTemp = study.getInt("score") * 100
									/ study.getInt("grade");
							if (stTemp > score) {
								score = stTemp;
							}
						}
						num++;
						break;
					}
				} else {
					if (inter.getInt("interid") == study.getInt("interid")) {
						inter.put("score", study.getInt("score"));
						inter.put("grade", study.getInt("grade"));
						inter.put("state", 1);
						inter.put("content", "");
						break;
					}
				}
			}
		}
		// Interaction details count in the denominator but never in num. So 2 product details and
		// 3 interactions with one product studied give 1*100/5 = 20.
		progress = num * 100 / p.getJSONArray("details").length();
		p.put("progress", progress);
		p.put("score", score);
	}

	/**
	 * Replaces fileName with the body of urlStr, copied in 4 KiB chunks. It returns 1 on success
	 * and -1 on any exception, and both streams are closed in the finally block either way.
	 */
	private static int downFile(Context ctx, String urlStr, String fileName) {
		InputStream input = null;
		OutputStream output = null;

		try {
			File f = new File(fileName);
			if (f.exists()) {
				f.delete();
			}
			FILEAdapter LOCALFILE = C._LOCALFILE(ctx);

			URL myURL = new URL(urlStr);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			input = conn.getInputStream();
			File resourceFile = LOCALFILE.createResourceFile(fileName);
			output = new FileOutputStream(resourceFile);
			byte[] buffer = new byte[4 * 1024];
			int length = 0;

			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			output.flush();

			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the members of the trimmed class id as a JSON array, or null if the request fails.
	 */
	public static JSONArray getClassMembers(Context ctx, String classid) {
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		String APPID = app.getAppid();
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("appid", APPID));
		nvps.add(new BasicNameValuePair("classid", classid.trim()));
		JSONArray netClassMembers = null;
		try {
			netClassMembers = WebUtils.PostJsonArrayFromUrl(
					app.getURL("servlet/ajGetMemberbyClass"), nvps);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return netClassMembers;
	}

	/**
	 * Reads the cache list saved by saveCacheList; checkCache treats a null result as having
	 * nothing cached.
	 */
	private static JSONArray getLocalCacheList(Context ctx) {
		String filename = IO.get_CACHELIST_FILENAME(ctx);
		JSONArray netCacheList = IO.readJSONArray(filename);
		return netCacheList;
	}

	private static void saveCacheList(Context ctx, JSONArray netCacheList) {
		String fileName = IO.get_CACHELIST_FILENAME(ctx);
		IO.writeOver(ctx, fileName, netCacheList.toString());
	}

	/**
	 * Inserts role before a ".js" suffix, so ("products.js", "301") becomes "products301.js". Any
	 * other suffix, a null argument, or a name whose last dot is at index 0 or missing gives null.
	 */
	private static String addNameRole(String name, String role) {
		String newName = null;
		if (name == null || role == null
				|| name.lastIndexOf(".") <= 0) {
			return newName;
		}

		String suffix = name.substring(name.lastIndexOf("."), name.length());
		String strName = name.substring(0, name.lastIndexOf("."));

		if (suffix.equals(".js")) {

			newName = strName + role + suffix;
		}
		return newName;
	}

	/**
	 * Downloads each listed cache item that is missing from the local list, has a newer version,
	 * or whose file is absent. The first failed download returns at once, so the local list is
	 * saved only after every item succeeded.
	 */
	private static void checkCache(Context ctx, JSONArray netCacheList,
			JSONArray localCacheList) throws JSONException {
		boolean isFound = false;
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		for (int i = 0; i < netCacheList.length(); i++) {
			JSONObject netCache = netCacheList.getJSONObject(i);
			String itemName = netCache.getString("name");
			int netVersion = netCache.getInt("version");
			boolean isUpdate = false;
			isFound = false;
			if (localCacheList != null) {
				for (int j = 0; j < localCacheList.length(); j++) {
					JSONObject localCache = localCacheList.getJSONObject(j);
					int localVersion = localCache.getInt("version");
					String localItemName = localCache.getString("name");

					if (itemName.equals(localItemName)) {
						// The inner loop continues past an equal-version match, so a later entry
						// with the same name and an older version can still mark the item for
						// update.
						isFound = true;
						if (netVersion > localVersion) {
							isUpdate = true;
							break;
						}
					}
				}
			}

			String cacheName = null;
			String url = null;

			// "appinfo.js" is always fetched and stored under role 301; every other item uses the
			// current user's role in both its URL and its file name.
			if (itemName.trim().equalsIgnoreCase("appinfo.js")) {
				cacheName = "appinfo301.js";
				url = addNameRole(netCache.getString("url"), "301");
			} else {
				cacheName = addNameRole(itemName,
						String.valueOf(andUser.getRole()));
				url = addNameRole(netCache.getString("url"),
						String.valueOf(andUser.getRole()));
			}
			url = app.getCacheURL(url);
			String fileName = IO.get_CACHE_FILENAME(ctx,
					cacheName);
			File file = new File(fileName);
			if (!isFound || isUpdate || !file.exists()) {

				int r = downFile(ctx, url, fileName);
				if (r < 0) {
					Log.v("my", "下载缓存错误");
					return;
				}
			}
		}
		// 缓存下载成功
		saveCacheList(ctx, netCacheList);
		// The role file is fetched only when absent, so an existing one is never refreshed here;
		// the _dc timestamp makes each request URL unique.
		User u = app.getUser_2();
		String cacheName = u.getUserid() + "_role.js";
		String fileName = IO.get_CACHE_FILENAME(ctx,
				cacheName);
		File file = new File(fileName);
		String url = "cache/" + u.getUserid() + "_role.js" + "?_dc="
				+ new Date().getTime();

		url = app.getCacheURL(url);
		if (!file.exists()) {
			int r = downFile(ctx, url, fileName);
			if (r < 0) {
				Log.v("my", "下载缓存错误");
				return;
			}
		}
	}

	/**
	 * Only hands off to the application's getCache.
	 */
	public static void cacheProducts(Context ctx) {
		AndbookApp app = (AndbookApp) ctx.getApplicationContext();
		app.getCache();
	}

	/**
	 * Loads a user's role data and parses both the product list and the supertype and subtype
	 * lists into the static fields in one pass. It throws for a null user, and a bad cache file
	 * throws to the caller from the JSON constructor.
	 */
	public static void downloadConfigs(Context ctx, User u) throws Exception {
		if (u == null) {
			throw new Exception("no user not allow download configs");
		} else {
			andUser = u;

			JSONObject appinfo = u.getAppinfo();
			// Defaults to 0 when "cachemode" is missing; only 3 selects the mode-3 paths, which
			// unlike other modes revalidate an existing file against the server.
			int mode = 0;
			try {
				mode = appinfo.getInt("cachemode");
			} catch (Exception e) {

			}

			JSONObject roledata = null;

			String cacheName = andUser.getUserid() + "_role.js";
			String filename = IO.get_CACHE_FILENAME(ctx,
					cacheName);
			File file = new File(filename);
			if (file.exists()) {
				if (mode == 3) {
					String str = IO.readFile(filename);
					JSONObject cachedata = new JSONObject(str);
					roledata = getRoleDataMode3(ctx, u, cachedata);
				} else {
					String str = IO.readFile(filename);

					roledata = new JSONObject(str);
				}
			} else {
				if (mode == 3) {
					roledata = refreshRoleDataMode3(ctx, u);
				} else {
					roledata = Config.getCacheData(ctx, u);
					if (roledata != null)
						IO.writeOver(ctx, filename, roledata.toString());
				}
			}

			JSONArray jsonProducts = new JSONArray();
			// When roledata is null no list is touched, so the products, supertypes and types from
			// any earlier load stay in place.
			if (roledata != null) {
				try {
					jsonProducts = roledata.getJSONArray("products");
				} catch (Exception e) {

				}
				// Same filtering as getProducts: duplicate ids keep their first occurrence, and
				// only the eight accepted doc types become products.
				products = new ArrayList<CacheProduct>();
				if (jsonProducts != null)
					for (int i = 0; i < jsonProducts.length(); i++) {
						try {
							JSONObject p = jsonProducts.getJSONObject(i);
							int id = p.getInt("id");

							if (isExist(products, id)) {
								continue;
							}
							String doctype = null;
							try {
								doctype = p.getString("DOCTYPE").toLowerCase();
							} catch (Exception e) {
								doctype = null;
							}
							if (doctype == null) {
								continue;
							}
							doctype = Constant.getDocType(doctype);
							if (doctype != null
									&& (doctype.equals("doc")
											|| doctype.equals("ppt")
											|| doctype.equals("pdf")
											|| doctype.equals("excel")
											|| doctype.equals("exam")
											|| doctype.equals("text")
											|| doctype.equals("txt") || doctype
												.equals("movies"))) {
								CacheProduct product = new CacheProduct(ctx);
								product.setAppid(p.getString("appid"));
								product.setAttrs(p.getJSONObject("attrs"));
								product.setDOCTYPE(p.getString("DOCTYPE"));
								product.setGrade(p.getDouble("grade"));
								product.setId(p.getInt("id"));
								JSONArray ds = new JSONArray();
								try {
									ds = p.getJSONArray("indexes");
								} catch (Exception e) {

								}
								product.setIndexes(ds);
								ds = new JSONArray();
								try {
									ds = p.getJSONArray("interes");
								} catch (Exception e) {

								}
								product.setInters(ds);
								ds = new JSONArray();
								try {
									ds = p.getJSONArray("syns");
								} catch (Exception e) {

								}
								product.setSyns(ds);
								product.setIntime(p.getString("intime"));
								String str = "";
								try {
									str = p.getString("picture2");
								} catch (Exception e) {

								}
								product.setPicture2(str);
								product.setPicture(p.getString("picture"));
								product.setPrice(p.getDouble("price"));
								product.setProductname(p
										.getString("productname"));

								try {
									product.setChecknum(p.getLong("checknum"));
								} catch (Exception e) {

								}
								product.setResourceurl(p
										.getString("resourceurl"));
								product.setOriginalurl(p.optString("originalurl", null));
								product.setSubtype(p.getString("subtype"));
								product.setSupertype(p.getString("supertype"));

								product.setViewnumber(p.getInt("viewnumber"));

								try {
									product.setAw_type(p.getInt("aw_type"));
								} catch (Exception e) {

								}

								try {
									product.setUrltype(p.getInt("url_type"));
								} catch (Exception e) {

								}
								try {
									product.setImgmode(p.getInt("imgmode"));
								} catch (Exception e) {

								}

								int cdn = 0;
								try {
									cdn = p.getInt("CDN");
									if (cdn == 1) {
										Log.d("cdn", product.getProductname());
									}
								} catch (Exception e) {

								}
								product.setCDN(cdn);

								products.add(product);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				JSONArray jsons = new JSONArray();
				try {
					jsons = roledata.getJSONArray("types");
				} catch (Exception e) {

				}
				// Both lists are rebuilt together, so types holds exactly the subtypes of
				// supertypes in order; unlike getSuperTypes, every type here must carry an int
				// "id".
				supertypes = new ArrayList<Supertype>();
				types = new ArrayList<Subtype>();
				if (jsons != null)
					for (int t = 0; t < jsons.length(); t++) {
						JSONObject jsonType = jsons.getJSONObject(t);
						Supertype sp = new Supertype();
						String supertype = jsonType.getString("typename");
						sp.setSupertype(supertype);
						sp.setId(jsonType.getInt("id"));

						try {
							sp.setPassgrade(jsonType.getInt("passgrade"));
						} catch (Exception e) {
						}
						try {
							sp.setReadtype(jsonType.getInt("readtype"));
						} catch (Exception e) {
						}
						try {
							sp.setCatalog(jsonType.getString("catalog"));
						} catch (Exception e) {
						}

						ArrayList<Subtype> types1 = new ArrayList<Subtype>();
						JSONArray jsonSubtypes = jsonType
								.getJSONArray("subtype");
						for (int j = 0; j < jsonSubtypes.length(); j++) {
							Subtype subtype = new Subtype();
							JSONObject jsonSubtype = jsonSubtypes
									.getJSONObject(j);
							subtype.setId(jsonSubtype.getInt("subTypeId"));
							subtype.setSupertype(jsonSubtype
									.getString("superType"));
							subtype.setSubtype(jsonSubtype.getString("subType"));
							try {
								subtype.setAttrid(jsonSubtype
										.getString("attrid"));
							} catch (Exception e) {
								subtype.setAttrid("");
							}
							String picture = jsonSubtype.getString("picture");
							if (picture.lastIndexOf("/") >= 0) {
								picture = picture.substring(picture
										.lastIndexOf("/") + 1);
							}
							subtype.setPicture(picture);
							JSONArray jsonAttrs = jsonSubtype
									.getJSONArray("attrs");
							subtype.setAttrs(jsonAttrs);
							types1.add(subtype);
						}

						sp.setSubtypes(types1);

						types.addAll(types1);
						supertypes.add(sp);
					}
				if (types.size() < 7) {
					Log.d("config", "###types length is " + types.size());
				}
			}
		}
	}

	/**
	 * Sets andUser first because getStudys and createProgress read it, then loads the study
	 * summary; a null user throws.
	 */
	public static void downloadStudys(Context ctx, User u) throws Exception {
		if (u == null) {
			throw new Exception("no user not allow download studys");
		} else {
			andUser = u;
			getStudys(ctx, u);
		}

	}

}
