/*
 * Holds one catalogue product, as read from the server list that Config.getProducts returns, and
 * links it to its download row in the local database through resourceurl. The static helpers
 * filter that catalogue by type, attributes or download state, mostly under Constant.DELETE_LOCK,
 * and keep the filtered lists in the shared mCacheProducts map. Instance methods load the matching
 * Product row from C._DB into mProduct on first use, build network, original and local file URLs,
 * create a new download row, and report playback progress to the logged-in User. Every instance
 * method that touches the database, files or the application reads ctx, so an instance must be
 * built with a Context.
 */
package com.Telbemex.data;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheProduct {
	private String appid; //数字出版应用id
	private String userid;// 用户id (用name)
	private String brand;
	private String supertype;// 产品父类型 text
	private String subtype;// 产品子类型 text
	private String productname;// 产品名称 text
	private String originalurl; // 压缩包的名字
	private String resourceurl; // 压缩包的名字
	/**
	 * Defaults to "doc" until setDOCTYPE runs. The contains("htm") checks and the playlist
	 * matching both read this raw string.
	 */
	private String DOCTYPE = "doc"; // 资源类型 img\rar\rars\doc\exam\mp3 text
	private String intime;
	private String introduce; // 产品介绍 txt
	private double price; // 产品价格
	private String picture; // 图片
	private String picture2;
	private String contentURL;
	private int id; // 产品id
	private int aw_type; //--视听产品分类  1 视频 0 音频 普通文档为0
	/**
	 * Copied into the new Product row as its file size when a download row is created, so it acts
	 * as the expected download size.
	 */
	private long checknum;
	private Object tag;

	private int productNum = 0; // 产品数量
	private int isPublish = 1; // 是否发布 1-发布 0-没发布
	/**
	 * Starts at -1, meaning setState has not been called. Within this class only getState reads
	 * it.
	 */
	private int state = -1; // 1-下载完成资源不完整 2-资源完整 0-没有下载文件已下载部分

	private int producttype = 0; // 是否发布到首页 1-发布 0-没发布
	private int viewnumber = 0; // 点击量
	private double grade; // 得分
	/**
	 * Name/value attributes. filterProductsbyAttr, getChapter, getAttrInfo and both getPlayList
	 * methods read them. Only filterProductsbyAttr and getAttrInfo cope with a null value.
	 */
	private JSONObject attrs; // 属性
	private JSONArray indexes;
	private JSONArray syns;
	private JSONArray inters;
	private String chapter;
	private int readState;
	
	private int CDN; //在CDN上前1：是，0：不是
	private int imgmode; //横版还是竖版 0为竖版 1为横版
	private int urltype;
	
	/**
	 * Volatile because the worker thread in changeToLocalProduct assigns it while other threads
	 * read it. It stays null when no row exists, so each call repeats the database lookup until a
	 * row appears.
	 */
	private volatile Product mProduct = null;
	private Context ctx;
	
	/**
	 * Passes the played duration and size to the current user's flow record. It does nothing when
	 * no user is logged in, and any exception is printed and swallowed.
	 */
	public void updatePlayFlow(int iDur, int iSize) {
		AndbookApp app = (AndbookApp)ctx.getApplicationContext();
		User mUser = app.getUser_2();
		if (mUser != null) {
			try {
				mUser.addFlow(ctx,this,iDur,iSize);
			}catch(Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * The position is stored in playpos even when no user is logged in. The recent-play record is
	 * keyed by the raw resourceurl.
	 */
	public void updatePlaypos(int iPlaypos) {
		this.playpos = iPlaypos;
		AndbookApp app = (AndbookApp)ctx.getApplicationContext();
		User mUser = app.getUser_2();
		if (mUser != null) {
			try {
				mUser.addRecent(ctx,resourceurl,iPlaypos);
			}catch(Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Scans every database row from getAllProducts(0) and skips rows with a null doc type or an
	 * html type. A row counts as downloading when its catalogue entry exists but the file is not
	 * on disk, or when isDownload() is 0 or below. A row with no catalogue entry and isDownload()
	 * above 0 lands in neither this list nor getDownloadedProducts.
	 */
	public static ArrayList<Product> getDownloadingProducts(Context ctx) {
		synchronized (Constant.DELETE_LOCK) {
			ArrayList<Product> temp = new ArrayList<Product>();
			ArrayList<Product> ps = C._DB(ctx).getAllProducts(0);
			if (ps != null) {
				for (int i = 0;i < ps.size();i++) {
					Product p = ps.get(i);
					if (p.getDoctype() == null) continue;
					if (p.getDoctype().contains("html")) continue;
					// Uses the entry already attached to the Product first, and falls back to a
					// linear search of the catalogue by resourceurl.
					CacheProduct cp = p.cp;
					if (cp == null) {
						cp = CacheProduct.getCacheProduct(ctx, p.resourceurl);
					}
					if ((cp != null && cp.isLocalProduct() == false) || (p.isDownload() <= 0))
						temp.add(p);
				}
			}
			return temp;
		}
		
	}
	
	/**
	 * A row is counted only when all three hold: it has a catalogue entry, its file exists at
	 * getLocalPath, and isDownload() is above 0.
	 */
	public static ArrayList<Product> getDownloadedProducts(Context ctx) {
		synchronized (Constant.DELETE_LOCK) {
			ArrayList<Product> temp = new ArrayList<Product>();
			ArrayList<Product> ps = C._DB(ctx).getAllProducts(0);
			if (ps != null) {
				for (int i = 0;i < ps.size();i++) {
					Product p = ps.get(i);
					if (p.getDoctype() == null) continue;
					if (p.getDoctype().contains("html")) continue;
					CacheProduct cp = p.cp;
					if (cp == null) {
						cp = CacheProduct.getCacheProduct(ctx, p.resourceurl);
					}
					if ((cp != null && cp.isLocalProduct() == true) && p.isDownload() > 0)
						temp.add(p);
				}
			}
			
			return temp;
		}
		
	}

	/**
	 * Adds up the file size recorded on the database row of each catalogue entry whose file exists
	 * on disk.
	 */
	public static long getDownloadedSize(Context ctx) {
		synchronized (Constant.DELETE_LOCK) {
			long filesize = 0;
			ArrayList<CacheProduct> cps = Config.getProducts(ctx);
			for (int i = 0;i < cps.size();i++) {
				CacheProduct cp = cps.get(i);
				if (cp.isLocalProduct()) {
					filesize += cp.getProduct().getFilesize();
				}
			}
			return filesize;
		}
	}
	
	/**
	 * Shared cache of filtered lists. getCacheProducts uses keys of the form "super_sub",
	 * getAvaDownloadProducts uses "super_sub_down", and refreshCacheProducts uses the bare
	 * subtype. Callers get the cached list object itself, so changing a returned list changes the
	 * cache.
	 */
	public static HashMap<String, ArrayList<CacheProduct>> mCacheProducts = null;
	public static ArrayList<CacheProduct> getCacheProducts(Context context, String suptype, String subtype) {
		synchronized (Constant.DELETE_LOCK) {
			if (mCacheProducts == null) mCacheProducts = new HashMap<String, ArrayList<CacheProduct>>();
			// A null supertype becomes the text "null". For example, null and "math" give the key
			// "null_math", and such a key disables the supertype test at the filter below.
			String key = suptype + "_" + subtype;
			ArrayList<CacheProduct> ps = mCacheProducts.get(key);
			// An empty cached list counts as a miss, so a type with no products is rescanned on
			// every call.
			if (ps == null || ps.size() <= 0) {
				ps = new ArrayList<CacheProduct>();
				ArrayList<CacheProduct> pd = Config.getProducts(context);
				for (int i = 0; i < pd.size(); i++) {
					CacheProduct c = pd.get(i);
					// Both types are compared ignoring case. Every catalogue entry must have a
					// non-null subtype.
					if (c.getSubtype().equalsIgnoreCase(subtype)&&(suptype == null || c.getSupertype().equalsIgnoreCase(suptype))) {
						ps.add(c);
					}
				}
				mCacheProducts.put(key, ps);
				return ps;
			} else
				return ps;
		}
	}
	
	/**
	 * Keeps only entries whose doc type Constant.getDocType maps to "movies" or "exam". A null
	 * suptype matches nothing here, because equalsIgnoreCase(null) returns false.
	 */
	public static ArrayList<CacheProduct> getAvaDownloadProducts(Context context, String suptype, String subtype) {
		synchronized (Constant.DELETE_LOCK) {
			if (mCacheProducts == null) mCacheProducts = new HashMap<String, ArrayList<CacheProduct>>();
			String key = suptype + "_" + subtype + "_down";
			ArrayList<CacheProduct> ps = mCacheProducts.get(key);
			if (ps == null || ps.size() <= 0) {
				ps = new ArrayList<CacheProduct>();
				ArrayList<CacheProduct> pd = Config.getProducts(context);
				for (int i = 0; i < pd.size(); i++) {
					CacheProduct c = pd.get(i);
					String type = c.getDOCTYPE();
					type = Constant.getDocType(type);
					if (type.equals("movies") || type.equals("exam")) {
						if (c.getSubtype().equalsIgnoreCase(subtype)&&c.getSupertype().equalsIgnoreCase(suptype)) {
							ps.add(c);
						}
					}
				}
				mCacheProducts.put(key, ps);
				return ps;
			} else
				return ps;
		}
	}
	/**
	 * Normalises the URL with WebUtils.getUrl and returns the first entry whose resourceurl equals
	 * it exactly, with case counting. Returns null if nothing matches or the catalogue is null.
	 * This lookup does not take DELETE_LOCK.
	 */
	public static CacheProduct getCacheProduct(Context context, String productURL) {
		String purl = WebUtils.getUrl(productURL);
		ArrayList<CacheProduct> pp = Config.getProducts(context);
		if (pp != null) {
			for (int i = 0;i < pp.size(); i++) {
				CacheProduct cp = pp.get(i);
				if (cp.getResourceurl().equals(purl)) return cp;
			}
			return null;
		} else 
			return null;
	}

	/**
	 * Returns the first catalogue entry with this id, or null.
	 */
	public static CacheProduct getCacheProduct(Context context, int id) {
		ArrayList<CacheProduct> pp = Config.getProducts(context);
		if (pp != null) {
			for (int i = 0;i < pp.size(); i++) {
				CacheProduct cp = pp.get(i);
				if (cp.getId() == id) return cp;
			}
			return null;
		} else 
			return null;
	}
	
	/**
	 * Reloads the catalogue and compares the subtype with case counting, unlike getCacheProducts.
	 * It then clears the whole map, so every cached "super_sub" list is rebuilt on its next
	 * lookup, and stores the result under the bare subtype key.
	 */
	public static ArrayList<CacheProduct> refreshCacheProducts(Context context, String subtype) {
		ArrayList<CacheProduct> ps = new ArrayList<CacheProduct>();
		ArrayList<CacheProduct> pd = Config.refreshProducts(context);
		for (int i = 0; i < pd.size(); i++) {
			CacheProduct c = pd.get(i);
			if (c.getSubtype().equals(subtype)) {
				ps.add(c);
			}
		}
		if (mCacheProducts == null) mCacheProducts = new HashMap<String, ArrayList<CacheProduct>>();
		else mCacheProducts.clear();
		mCacheProducts.put(subtype, ps);
		return ps;
	}
	
	/**
	 * A product is kept only if it matches every filter in attrdata. A filter value of "全部"
	 * matches any product; otherwise the product's attribute of that name must equal the value.
	 * For example, filters {grade:"全部"} and {unit:"3"} keep a product with unit "3" and drop one
	 * with unit "4". An empty attrdata keeps nothing, because attrequal never becomes true. A
	 * filter object without attrname or attrvalue throws JSONException to the caller.
	 */
	public static ArrayList<CacheProduct> filterProductsbyAttr(ArrayList<CacheProduct> selected_products,JSONArray attrdata) throws JSONException {
		if(!"".equals(selected_products)&&selected_products!=null){
			ArrayList<CacheProduct> fproducts = new ArrayList<CacheProduct>();
			for(int i = 0; i < selected_products.size();i++){
			    JSONObject productAttrs = selected_products.get(i).getAttrs();
			    boolean attrequal=false;
			    for(int k = 0;k<attrdata.length();k++){
			    	attrequal = false;
			       JSONObject attr = attrdata.getJSONObject(k);
			       String attrname = attr.getString("attrname");
			       String attrvalue = attr.getString("attrvalue");
			       String productValue = null;
			       try {
			    	   // A missing attribute key throws JSONException, which is turned into null
			    	   // and so counts as a mismatch.
			    	   if (productAttrs != null) productValue = productAttrs.getString(attrname);
			       }catch (JSONException e) {
			    	   productValue = null;
			       }
			       if(attrvalue.equals("全部")){
			         attrequal = true;
			         continue;
			       }else if(productAttrs!=null&&productValue!=null){
				      if(attrvalue.equals(productValue)){
				           attrequal = true;
				           continue;
				      }
			       }
				   // Reached only on a mismatch. It stops testing this product and leaves
				   // attrequal false.
				   break;
			    }if(attrequal){
					fproducts.add(selected_products.get(i));
				}
			}
			return fproducts;
		}else{
			return new ArrayList<CacheProduct>();
		}
	}
	
	/**
	 * Looks up the entry for the URL, then collects a PlayInfo for each entry of the same super
	 * and sub type with an identical DOCTYPE, in catalogue order and including the entry itself.
	 * Returns null when the URL is unknown, the type list is empty or a JSON error occurs.
	 */
	public static ArrayList<PlayInfo> getPlayList(Context context, String url) {
		ArrayList<PlayInfo> pinfo = new ArrayList();
		CacheProduct cp = CacheProduct.getCacheProduct(context, url);
		if (cp == null) return null;
		try {
			JSONObject attrs = cp.getAttrs();
			String supertype =  cp.getSupertype();
			String subtype = cp.getSubtype();
			ArrayList<CacheProduct> pp = CacheProduct.getCacheProducts(context, supertype,
					subtype);
			
			if (pp == null || pp.size() == 0) return null;
			
			JSONArray data = new JSONArray();
			Iterator<String> iter1 = attrs.keys();
			while (iter1.hasNext()) {
				JSONObject temp = new JSONObject();
				String attrname = iter1.next();
				temp.put("attrname", attrname);
				temp.put("attrvalue", attrs.getString(attrname));
				data.put(temp);
			}
			for (int i = 0; i < pp.size(); i++) {
				CacheProduct pd = pp.get(i);
				// Compares the subtype again with case counting. This narrows the case-insensitive
				// match that getCacheProducts made.
				if (pd.getSubtype().equals(subtype)
						&& pd.getDOCTYPE().equals(cp.getDOCTYPE())) {
					PlayInfo pi = PlayInfo.getPlayInfo(context, pd.getResourceurl());
					if (pi != null)
						pinfo.add(pi);
				}
			}
		} catch (JSONException e) {
			pinfo = null;
		}
		
		return pinfo;
	}
	
	/**
	 * Returns true only when Product.getProduct finds a record and the file at getLocalPath
	 * exists. An exception during the lookup is treated as no record.
	 */
	public boolean isLocalProduct() {
		Product p = null;
		try {
			p = Product.getProduct(ctx, resourceurl);
		}catch(Exception e){};
		if (p != null) {
			String path = this.getLocalPath();
			File file = new File(path);
			if (file.exists()) return true;
		}
		return false;
	}
	/**
	 * Posts appid, userid, this product's id and lastNoteId "0" to servlet/ajGetNote. It uses the
	 * ctx argument, not the field.
	 */
	public JSONArray getNote(Context ctx) {
		JSONArray  res = null;
		JSONArray tmpObj = null;
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		AndbookApp andApp = (AndbookApp)ctx.getApplicationContext();
		
		if (andApp != null) {
			User mUser = andApp.getUser_2();
			if (mUser != null) {
				nameValuePairs.add(new BasicNameValuePair("appid", andApp.getAppid()));
				nameValuePairs.add(new BasicNameValuePair("userid", mUser.getUserid()));
				nameValuePairs.add(new BasicNameValuePair("productid", String.valueOf(id)));
				nameValuePairs.add(new BasicNameValuePair("lastNoteId", "0"));
				try {
					tmpObj = WebUtils.PostJsonArrayFromUrl(andApp.getURL("servlet/ajGetNote"), nameValuePairs);
					// The first array element must carry rtn equal to 1 and a "note" array. An
					// empty reply throws inside the try, so null is returned. Null is also
					// returned when there is no app or user.
					if (tmpObj != null && tmpObj.getJSONObject(0).getInt("rtn") == 1) {
						res = tmpObj.getJSONObject(0).getJSONArray("note");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}
	
	/**
	 * Works like the static getPlayList, but starts from this entry and skips the URL lookup.
	 */
	public ArrayList<PlayInfo> getPlayList(Context context) {
		ArrayList<PlayInfo> pinfo = new ArrayList();
		
			try {
				JSONObject attrs = getAttrs();
				String supertype =  getSupertype();
				String subtype = getSubtype();
				ArrayList<CacheProduct> pp = CacheProduct.getCacheProducts(context, supertype,
						subtype);
				if (pp == null || pp.size() == 0) return null;
				
				JSONArray data = new JSONArray();
				Iterator<String> iter1 = attrs.keys();
				while (iter1.hasNext()) {
					JSONObject temp = new JSONObject();
					String attrname = iter1.next();
					temp.put("attrname", attrname);
					temp.put("attrvalue", attrs.getString(attrname));
					data.put(temp);
				}
				for (int i = 0; i < pp.size(); i++) {
					CacheProduct pd = pp.get(i);
					if (pd.getSubtype().equals(subtype)
							&& pd.getDOCTYPE().equals(getDOCTYPE())) {
						PlayInfo pi = PlayInfo.getPlayInfo(context, pd.getResourceurl());
						if (pi != null)
							pinfo.add(pi);
					}
				}
			} catch (JSONException e) {
				pinfo = null;
			}
		return pinfo;
	}
	
	/**
	 * Returns the value of the first attribute whose key contains "章节", or "" if there is none. As
	 * a side effect it updates isLocal from the database row. If attrs is null, the exception is
	 * caught before isLocal is touched, so isLocal keeps its earlier value.
	 */
	public String getAttrInfo() {
		String rtn = "";
		Iterator<String> iter = null;
		try {
			iter = attrs.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String val = attrs.getString(key);
				if (key.contains("章节")) {
					rtn += val;
					break;
				}
			}
			
			// Reset first so that a missing row leaves false. Only an isDownload() value of
			// exactly 1 counts as local.
			isLocal = false;
			if (mProduct == null) mProduct = C._DB(ctx).getProduct(resourceurl);
			if (mProduct == null) {
				isLocal = false;
			}else {
				if (mProduct.isDownload() == 1) {
					isLocal = true;
				}else {
					isLocal = false;
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return rtn;
	}
	
	/**
	 * Loads the row on first use. It may return null when no row exists for resourceurl.
	 */
	public Product getProduct() {
		if (mProduct == null) mProduct = C._DB(ctx).getProduct(resourceurl);
		return mProduct;
	}
	
	/**
	 * Has no effect when nothing is on disk at getLocalPath.
	 */
	public void delteLocalFile() {
		String fileName = getLocalPath();
		File tpFile = new File(fileName);
		if (tpFile.exists()) {
			 tpFile.delete();
		}
	}
	
	/**
	 * For each entry with a non-blank resourceurl, a non-htm doc type and no existing row, inserts
	 * a fresh not-started row in its own transaction: downsize 0, filepos 0, downstatus 0. Unlike
	 * changeToLocalProduct, it runs on the caller's thread, does not set mProduct and sends no
	 * broadcast.
	 */
	public static void changeToLocalProductIds(Context ctx,ArrayList<CacheProduct> filters) throws Exception {
		if (filters == null) return;
		for (int i = 0;i < filters.size();i++) {
			CacheProduct cProduct = filters.get(i);
			final String resourceurl = cProduct.getResourceurl();
			if ((resourceurl == null) || (resourceurl.trim().length() == 0)) continue;
			if (cProduct.DOCTYPE.contains("htm")) continue;
			
			Product mProduct = null;
			if (mProduct == null) mProduct = C._DB(ctx).getProduct(resourceurl);
			if (mProduct != null) continue;
			
			AndbookApp app = (AndbookApp)ctx.getApplicationContext();
			// A null application context ends the whole loop, so the remaining entries are
			// skipped.
			if (app == null) return;
			
			try {
				long filesize = cProduct.checknum;
				Product p = new Product(ctx);
				String filename = resourceurl;
				// Keeps only the last path segment, for example "a/b/c.zip" becomes "c.zip". That
				// segment is stored as both the resourceurl and the filename of the row.
				if (resourceurl.lastIndexOf("/") >= 0) {
					filename = resourceurl.substring(resourceurl.lastIndexOf("/") + 1);
				}
				p.setPicture(cProduct.picture);
				p.setSupertype(cProduct.supertype);
				p.setSubtype(cProduct.subtype);
				p.setDoctype(cProduct.DOCTYPE);
				p.setPlaypos(0);
				p.setProductname(cProduct.productname);
				p.setResourceurl(filename);
				p.setIntroduce(cProduct.introduce);
				p.setFilename(filename);
				p.setFilesize(filesize);
				p.setDownsize(0L);
				p.setLocalpicture(null);
				p.setBasefile(C._BASE_FILE(ctx));
				p.setFilepos(0);
				p.setDownstatus(0);
				
				C._DB(ctx).getDB().beginTransaction();
				try {
					p.id = C._DB(ctx).insertProduct(p);
					// The transaction is marked successful only when the insert returns a positive
					// id. Otherwise endTransaction rolls the insert back.
					if (p.id > 0) {
						C._DB(ctx).getDB().setTransactionSuccessful();
					}else {
						// The finally block still runs endTransaction before the loop moves to the
						// next entry.
						continue;
					}
				}catch(Exception e) {
					Utils.log("insert Product Error and rollback " + e.getMessage());
					// The finally block still runs endTransaction before the loop moves to the
					// next entry.
					continue;
				}finally {
					C._DB(ctx).getDB().endTransaction();
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Builds the same kind of row as changeToLocalProductIds, but on a new thread, and returns at
	 * once. Callers must not expect mProduct to be set when this method returns.
	 */
	public 	void changeToLocalProduct() throws Exception {
		new Thread() {
			
			@Override
			public void run() {
				if ((resourceurl == null) || (resourceurl.trim().length() == 0)) return;
				if (DOCTYPE.contains("htm")) return;
				// Returns early when a row already exists for this resourceurl, so no second row
				// is inserted for it.
				if (mProduct == null) mProduct = C._DB(ctx).getProduct(resourceurl);
				if (mProduct != null) {
					return;
				}
				AndbookApp app = (AndbookApp)ctx.getApplicationContext();
				if (app == null) return;
				
				try {
					// The catalogue's checknum is used as the file size of the new row.
					long filesize = checknum;
					Product product = new Product(ctx);
					String filename = resourceurl;
					if (resourceurl.lastIndexOf("/") >= 0) {
						filename = resourceurl.substring(resourceurl.lastIndexOf("/") + 1);
					}
					product.setPicture(picture);
					product.setSupertype(supertype);
					product.setSubtype(subtype);
					product.setDoctype(DOCTYPE);
					product.setPlaypos(0);
					product.setProductname(productname);
					product.setResourceurl(filename);
					product.setIntroduce(introduce);
					product.setFilename(filename);
					product.setFilesize(filesize);
					product.setDownsize(0L);
					product.setLocalpicture(null);
					product.setBasefile(C._BASE_FILE(ctx));
					product.setFilepos(0);
					product.setDownstatus(0);
					
					C._DB(ctx).getDB().beginTransaction();
					try {
						product.id = C._DB(ctx).insertProduct(product);
						if (product.id > 0) {
							C._DB(ctx).getDB().setTransactionSuccessful();
							mProduct = product;
							// Reached only after a successful insert. The new row is cached in
							// mProduct and the broadcast carries the full resourceurl, not the
							// trimmed filename.
							C.BroadCastStartDownload(ctx, resourceurl);
						}else {
							return;
						}
					}catch(Exception e) {
						Utils.log("insert Product Error and rollback " + e.getMessage());
						return;
					}finally {
						C._DB(ctx).getDB().endTransaction();
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	/**
	 * Public flag written by getAttrInfo: true when the database row reports isDownload() equal to
	 * 1.
	 */
	public boolean isLocal = false;
	/**
	 * Last position passed to updatePlaypos.
	 */
	public int playpos = 0;
	
	/**
	 * Resolves the last path segment of resourceurl through C.getProductFile, for example
	 * "res/x/book.zip" resolves "book.zip". resourceurl must be non-null.
	 */
	public String getLocalPath() {
		String filename = resourceurl;
		if (resourceurl.lastIndexOf("/") >= 0) {
			filename = resourceurl.substring(resourceurl.lastIndexOf("/") + 1);
		}		
		return C.getProductFile(ctx, filename);
	}
	
	/**
	 * Prefers the row's own URL. On PRODUCTException or IOException, or when there is no row, it
	 * falls back to "res/" plus resourceurl with spaces removed and lowercased, so "My Book.ZIP"
	 * becomes "res/mybook.zip". The result is encoded by WebUtils.encode.
	 */
	public String getUrl() {
		String url = null;
		if (mProduct == null) mProduct = C._DB(ctx).getProduct(resourceurl);
		AndbookApp app = (AndbookApp)ctx.getApplicationContext();
		if (mProduct != null) {
			try {
				url = mProduct.getUrl();
			} catch (PRODUCTException e) {
				e.printStackTrace();
				url = app.getAppURL("res/" + getResourceurl().replace(" ", "").toLowerCase());
			} catch (IOException e) {
				e.printStackTrace();
				url = app.getAppURL("res/" + getResourceurl().replace(" ", "").toLowerCase());
			}
		}else {
			url = app.getAppURL("res/" + getResourceurl().replace(" ", "").toLowerCase());
		}
		return WebUtils.encode(url);
	}
	
	/**
	 * For names whose extension is html, htm or scorm, ignoring case and surrounding spaces,
	 * returns the name without its extension, so "course.html" gives "course". Other names give
	 * null. infile must contain a ".", or the substring call throws.
	 */
	static String getDir(String infile) {
		String dir = null;
		String extName = infile.substring(infile.lastIndexOf(".") + 1);
		String resource = infile.substring(0,infile.lastIndexOf("."));
		if (extName != null && (extName.trim().equalsIgnoreCase("html") || 
				extName.trim().equalsIgnoreCase("htm") || 
				extName.trim().equalsIgnoreCase("scorm"))) {
			dir =  resource;
		}else 
			dir = null;
		return dir;
	}
	
	/**
	 * Builds "res", then the page directory for html or scorm names, then "/" and the trimmed
	 * resourceurl. For example, "course.html" gives "res/course/course.html" when File.separator
	 * is "/". The download base URL comes from getDownURL.
	 */
	public String getNetUrl() {
		String url = "res";
		AndbookApp app = (AndbookApp)ctx.getApplicationContext();
		String subdir = getDir(getResourceurl());
		if (subdir != null) url += (File.separator + subdir);
		url += ("/" + getResourceurl().trim());
		return WebUtils.encode(app.getDownURL(url));
	}
	
	/**
	 * Builds "original/<supertype>/<subtype>/<originalurl>". The two type parts have spaces
	 * removed and are lowercased; originalurl is used as it is. Returns null without an
	 * application.
	 */
	public String getOgUrl(Context ctx) {
		AndbookApp app = (AndbookApp)ctx.getApplicationContext();
		if (app == null) return null;
		String url = app.getAppURL("original" + "/" + getSupertype().replace(" ", "").toLowerCase() + 
				"/" + getSubtype().replace(" ", "").toLowerCase() + "/" + getOriginalurl());
		return WebUtils.encode(url);
	}

	/**
	 * @return the attrs
	 */
	public JSONObject getAttrs() {
		return attrs;
	}

	/**
	 * @param attrs
	 *            the attrs to set
	 */
	public void setAttrs(JSONObject attrs) {
		this.attrs = attrs;
	}
	
	public JSONArray getIndexes() {
		return indexes;
	}
	
	public void setIndexes(JSONArray inds) {
		indexes = inds;
	}

	/**
	 * @return the resourceurl
	 */
	public String getResourceurl() {
		return resourceurl;
	}

	/**
	 * @param resourceurl the resourceurl to set
	 */
	public void setResourceurl(String resourceurl) {
		this.resourceurl = resourceurl;
	}
	
	public String getOriginalurl() {
		return originalurl;
	}

	/**
	 * @param originalurl the originalurl to set
	 */
	public void setOriginalurl(String originalurl) {
		this.originalurl = originalurl;
	}

	/**
	 * @return the dOCTYPE
	 */
	public String getDOCTYPE() {
		return DOCTYPE;
	}

	/**
	 * @param dOCTYPE
	 *            the dOCTYPE to set
	 */
	public void setDOCTYPE(String dOCTYPE) {
		DOCTYPE = dOCTYPE;
	}

	/**
	 * @return the producttype
	 */
	public int getProducttype() {
		return producttype;
	}

	/**
	 * @param producttype
	 *            the producttype to set
	 */
	public void setProducttype(int producttype) {
		this.producttype = producttype;
	}

	/**
	 * @return the viewnumber
	 */
	public int getViewnumber() {
		return viewnumber;
	}

	/**
	 * @param viewnumber
	 *            the viewnumber to set
	 */
	public void setViewnumber(int viewnumber) {
		this.viewnumber = viewnumber;
	}

	/**
	 * @return the grade
	 */
	public double getGrade() {
		return grade;
	}

	/**
	 * @param grade
	 *            the grade to set
	 */
	public void setGrade(double grade) {
		this.grade = grade;
	}

	/**
	 * @return the isPublish
	 */
	public int getIsPublish() {
		return isPublish;
	}

	/**
	 * @param isPublish
	 *            the isPublish to set
	 */
	public void setIsPublish(int isPublish) {
		this.isPublish = isPublish;
	}

	public void setState(int isDown) {
		this.state = isDown;
	}

	public int getState() {
		return this.state;
	}

	/**
	 * @return the superType
	 */
	public String getSupertype() {
		return supertype;
	}

	/**
	 * @param superType
	 *            the superType to set
	 */
	public void setSupertype(String superType) {
		this.supertype = superType;
	}

	/**
	 * @return the subType
	 */
	public String getSubtype() {
		return subtype;
	}

	/**
	 * @param subType
	 *            the subType to set
	 */
	public void setSubtype(String subType) {
		this.subtype = subType;
	}

	/**
	 * @return the productid
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param productid
	 *            the productid to set
	 */
	public void setId(int productid) {
		this.id = productid;
	}
	
	public String getBrand() {
		return brand;
	}
	
	public void setBrand(String brand) {
		this.brand = brand;
	}

	/**
	 * @return the productName
	 */
	public String getProductname() {
		return productname;
	}

	/**
	 * @param productName
	 *            the productName to set
	 */
	public void setProductname(String productName) {
		// Stores the form converted by WebUtils.toHTMLChar, so the getter returns the converted
		// text, not the input.
		productname = WebUtils.toHTMLChar(productName).toString();
	}

	/**
	 * @return the introduce
	 */
	public String getIntroduce() {
		return introduce;
	}

	/**
	 * @param introduce
	 *            the introduce to set
	 */
	public void setIntroduce(String introduce) {
		// Stores the form converted by WebUtils.toHTMLChar, the same as setProductname.
		this.introduce = WebUtils.toHTMLChar(introduce).toString();
	}

	/**
	 * @return the price
	 */
	public double getPrice() {
		return price;
	}

	/**
	 * @param price
	 *            the price to set
	 */
	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * @return the picture
	 */
	public String getPicture() {
		return picture;
	}

	/**
	 * @param picture
	 *            the picture to set
	 */
	public void setPicture(String picture) {
		this.picture = picture;
	}

	/**
	 * @return the intime
	 */
	public String getIntime() {
		return intime;
	}

	/**
	 * @param intime
	 *            the intime to set
	 */
	public void setIntime(String intime) {
		this.intime = intime;
	}

	/**
	 * @return the productNum
	 */
	public int getProductNum() {
		return productNum;
	}

	/**
	 * @param productNum
	 *            the productNum to set
	 */
	public void setProductNum(int productNum) {
		this.productNum = productNum;
	}
	
	public String getContentURL() {
		return contentURL;
	}
	
	public void setContentURL(String contentURL) {
		this.contentURL = contentURL;
	}


	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * @return the userid
	 */
	public String getUserid() {
		return userid;
	}

	/**
	 * @param userid
	 *            the userid to set
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * @return the appid
	 */
	public String getAppid() {
		return appid;
	}

	/**
	 * @param appid
	 *            the appid to set
	 */
	public void setAppid(String appid) {
		this.appid = appid;
	}
	
	public String getPicture2() {
		return picture2;
	}
	
	public void setPicture2(String picture2) {
		this.picture2 = picture2;
	}
	
	public long getChecknum() {
		return checknum;
	}
	
	public void setChecknum(long checknum) {
		this.checknum = checknum;
	}
	
	public JSONArray getSyns() {
		return syns;
	}

	public void setSyns(JSONArray syns) {
		this.syns = syns;
	}
	
	public JSONArray getInters() {
		return inters;
	}

	public void setInters(JSONArray inters) {
		this.inters = inters;
	}
	
	/**
	 * Reads the key "章节" exactly, unlike the contains test in getAttrInfo. A missing key yields
	 * "全部". Each call overwrites the field, so a value given to setChapter is replaced.
	 */
	public String getChapter() {
		try {
			chapter = attrs.getString("章节");
		} catch (JSONException e) {
			e.printStackTrace();
			chapter = "全部";
		}
		return chapter;
	}

	public void setChapter(String chapter) {
		this.chapter = chapter;
	}
	
	public int getReadState() {
		return readState;
	}
	
	public void setReadState(int readState) {
		this.readState = readState;
	}
	
	public int getCDN() {
		return CDN;
	}

	public void setCDN(int cDN) {
		CDN = cDN;
	}
	
	public int getImgmode() {
		return imgmode;
	}

	public void setImgmode(int imgmode) {
		this.imgmode = imgmode;
	}
	
	public int getAw_type() {
		return aw_type;
	}

	public void setAw_type(int aw_type) {
		this.aw_type = aw_type;
	}
	
	public int getUrltype() {
		return urltype;
	}

	public void setUrltype(int urltype) {
		this.urltype = urltype;
	}

	/**
	 * The context given here is the one that every later database, file, URL and user call goes
	 * through.
	 */
	public CacheProduct(Context ctx) {
		this.ctx = ctx;
	}

}
