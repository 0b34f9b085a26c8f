/*
 * Models one downloadable or streamable resource and keeps it in step with a database row reached
 * through C._DB. Static helpers look rows up by resourceurl or id and create rows when absent.
 * They move a product into download state (downstatus 0) by taking a start offset from
 * getEndFilePos and passing filesize to addResourceFile. The instance update methods each write
 * one column and change the in-memory field only after the database write succeeds. Inserts in the
 * url constructor, getProduct, downloadProduct and save, the status change in updateToDownload,
 * and deleteProduct each run inside a database transaction held under Constant.DELETE_LOCK.
 */
package com.Telbemex.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 每个产品都有一个专线资源文件，通过该方式，来判断是否loading or loaded
 * 
 * 下载的URL一旦下载，将作为文件名出现，用于指示文件是否存在。
 */
public class Product implements Serializable {

	/**
	 * Database row id; 0 means not yet stored, and every update method refuses to write while it
	 * is 0.
	 */
	long id = 0;
	private String picture = null;
	private String localpicture = null;
	private String productname = null;
	private String introduce = null;
	/**
	 * Raw stored path, used as the key for database lookups, cache entries and local file paths;
	 * getResourceurl turns it into a full URL instead.
	 */
	public String resourceurl = null;

	/**
	 * Start offset of this product's bytes, taken from getEndFilePos when a download is scheduled;
	 * getFilepos reads it under DELETE_LOCK.
	 */
	private long filepos = 0;
	private long filesize = 0;

	private long downsize = 0;
	/**
	 * Starts at -1; set to 0 when a download is scheduled or a row is stored without downloading,
	 * and to 1 when complete, which isDownload and getUrl treat as downloaded.
	 */
	private int downstatus = -1;
	private String filename = null;
	private String basefile = null;
	private String supertype = null;
	private String subtype = null;
	private String doctype = null;
	private int playpos = 0;
	private int productno = 0;

	private int favorite = 0;
	private Context context = null;

	private Object tag = null;
	/**
	 * Incremented by the download callback's _setErrorInfo and compared against MAX_ERROR_TIMES.
	 */
	private int downErrortimes = 0;

	/**
	 * Filled once by getIndexes or directly by setIndexes.
	 */
	private ArrayList<PlayIndex> indexes = null;
	public CacheProduct cp = null;

	public Product(Context c) {
		context = c;
	}

	// 注意此处url是文件路径+文件名
	/**
	 * 
	 * supertype, subtype, doctype, productname, resourceurl, introduce,
	 * filename, filesize, downsize, localpicture, basefile, filepos,
	 * downstatus, playpos
	 * */
	public Product(Context c, String url) {
		try {
			context = c;
			// getUrlSize yields an int; setFilesize below ignores values of 0 or less, so a failed
			// size lookup leaves filesize at 0.
			int filesize = WebUtils.getUrlSize(url);
			// The name is the text after the last '/', e.g. ".../docs/a.pdf" gives "a.pdf", which
			// also becomes resourceurl and productname.
			String filename = url;
			if (url.lastIndexOf("/") >= 0)
				filename = url.substring(url.lastIndexOf("/") + 1);
			String suffix = WebUtils.getSuffix(filename);
			String doctype = Constant.getDocType(suffix);
			String myPic = ((AndbookApp) c.getApplicationContext())
					.getDoctypeDefaultImgURL(doctype, 1);
			String supertype = "attach";
			String subtype = "attach";
			String resourceurl = filename;
			String productname = filename;
			String introduce = "";
			this.setPicture(myPic);
			this.setSupertype(supertype);
			this.setSubtype(subtype);
			this.setDoctype(doctype);
			this.setPlaypos(0);

			this.setProductname(productname);
			this.setResourceurl(resourceurl);
			this.setIntroduce(introduce);
			this.setFilename(filename);
			this.setFilesize(filesize);
			this.setDownsize(0);
			this.setLocalpicture(null);
			this.setBasefile(C._BASE_FILE(c));
			this.setFilepos(0);
			// Stored as scheduled (downstatus 0) at file position 0.
			this.setDownstatus(0);
			// If the id is 0 or less, the return skips setTransactionSuccessful, so endTransaction
			// in the finally block rolls the insert back. Each insert takes DELETE_LOCK before the
			// transaction's connection, in the order the readers take them, so neither waits on the other.
			synchronized (Constant.DELETE_LOCK) {
				C._DB(c).getDB().beginTransaction();

				try {
					id = C._DB(c).insertProduct(this);
					if (id <= 0) {
						return;
					}
					C._DB(c).getDB().setTransactionSuccessful();
					// Sent only when the insert returned a positive id; the commit itself happens
					// in endTransaction in the finally block.
					C.BroadCastStartDownload(c);
					return;
				} catch (Exception e) {
					Utils.log("insert Product Error and rollback " + e.getMessage());
					return;
				} finally {
					C._DB(c).getDB().endTransaction();
				}
			}

		} catch (Exception e) {
			// Any failure here, including one from getUrlSize, is only printed, so the object can
			// end up with id still 0.
			e.printStackTrace();
		}
	}

	/**
	 * 取得数据库版本
	 * 
	 * @param c
	 * @return
	 */
	public static long getDataversion(Context c) {
		return C._DB(c).getDataversion();
	}

	/**
	 * url为resourceurl,判断是否下载
	 * 
	 * @param c
	 * @param resourceurl
	 * @return
	 */
	public static boolean isDownload(Context c, String resourceurl) {
		// A null or empty url gives false without a query.
		if (resourceurl == null || resourceurl.equals(""))
			return false;
		Product p = C._DB(c).getProduct(resourceurl);
		// Only a stored row with downstatus 1 counts; a missing row or one with status 0 gives
		// false.
		if (p != null && p.downstatus == 1)
			return true;
		else
			return false;
	}

	/**
	 * 判断id是否favorite
	 * 
	 * @param c
	 * @param id
	 * @return
	 */
	public static boolean isFavorite(Context c, long id) {
		// Ids of 0 or less are never looked up.
		if (id > 0) {
			Product p = C._DB(c).getProduct(Long.valueOf(id));
			if (p != null && p.favorite == 1) {
				return true;
			} else
				return false;
		}
		return false;
	}

	/**
	 * 按id更新favorite
	 * 
	 * @param c
	 * @param id
	 * @param favorite
	 * @return
	 */
	public static boolean updateFavorite(Context c, long id, int favorite) {
		// Only 0 and 1 are accepted; any other value, or an id with no row, returns false without
		// writing.
		if (favorite == 0 || favorite == 1) {
			Product p = C._DB(c).getProduct(Long.valueOf(id));
			if (p != null) {
				return p.updateFavorite(favorite);
			}
		}
		return false;
	}

	/**
	 * 按resouceurl更新favorite
	 * 
	 * @param c
	 * @param resourceurl
	 * @param favorite
	 * @return
	 */
	public static boolean updateFavorite(Context c, String resourceurl,
			int favorite) {
		// Same rule as the id variant, with the row found by resourceurl instead.
		if (favorite == 0 || favorite == 1) {
			Product p = C._DB(c).getProduct(resourceurl);
			if (p != null) {
				return p.updateFavorite(favorite);
			}
		}
		return false;
	}

	/**
	 * 按resourceurl获得product,注意：不进行下载，只查询数据库
	 * 
	 * @param c
	 * @param resourceurl
	 * @return Product
	 * @throws Exception
	 */
	public static Product getProduct(Context c, String resourceurl)
			throws Exception {
		// When C._LOCALFILE gives null, null is returned without querying the database.
		if (C._LOCALFILE(c) == null) {
			return null;
		} else
			return C._DB(c).getProduct(resourceurl);
	}

	/**
	 * 按productid获得product.注意：不进行下载，只查询数据库
	 * 
	 * @param c
	 * @param productid
	 * @return Product
	 * @throws Exception
	 */
	public static Product getProduct(Context c, Long productid)
			throws Exception {
		if (C._LOCALFILE(c) == null) {
			return null;
		} else
			return C._DB(c).getProduct(productid);
	}

	/**
	 * 如果数据库不存在此产品，那么使用此方法自动添加进数据库，并下载。 1、判断 数据库是否存在，如果存在，直接返回此对象。
	 * 2、如果不存在，那么在数据库中创建此产品，进行下载。
	 * 
	 * @param c
	 * @param isdownload
	 *            是否进行下载
	 * @param resourceurl
	 * @param supertype
	 * @param subtype
	 * @param doctype
	 * @param productname
	 * @param picture
	 * @param introduce
	 * @param filesize
	 * @return Product
	 * @throws Exception
	 */
	public static Product getProduct(Context c, boolean isdownload,
			String resourceurl, String supertype, String subtype,
			String doctype, String productname, String picture,
			String introduce, int filesize) throws Exception {
		String filename;
		// A negative size is always rejected and a zero size only when downloading, e.g. (true, 0)
		// and (false, -1) return null while (false, 0) goes on.
		if (filesize < 0 || (isdownload && filesize == 0)) {
			return null;
		}
		if (C._LOCALFILE(c) == null) {
			return null;
		}
		// An existing row wins: its stored fields are kept and only filesize is overwritten with
		// the argument.
		Product p = C._DB(c).getProduct(resourceurl);
		if (p == null) {
			p = new Product(c);
			filename = resourceurl;
			if (resourceurl.lastIndexOf("/") >= 0)
				filename = resourceurl.substring(resourceurl.lastIndexOf("/") + 1);

			// {supertype,subtype,doctype,productname,resourceurl,introduce,filename,filesize,downsize,localpicture,basefile,filepos,downstatus,playpos};
			p.setPicture(picture);
			p.setSupertype(supertype);
			p.setSubtype(subtype);
			p.setDoctype(doctype);
			p.setPlaypos(0);

			p.setProductname(productname);
			p.setResourceurl(resourceurl);
			p.setIntroduce(introduce);
			p.setFilename(filename);
			p.filesize = filesize;
			p.setDownsize(0);
			p.setLocalpicture(null);
			p.setBasefile(C._BASE_FILE(c));

			if (isdownload) {
				// downloadProduct inserts the row itself; a new Product's downstatus is still -1
				// here, so its early return does not apply.
				downloadProduct(c, p);

			} else {
				// Stored without downloading, at position 0 with downstatus 0.
				p.setFilepos(0);
				p.setDownstatus(0);
				synchronized (Constant.DELETE_LOCK) {
					C._DB(c).getDB().beginTransaction();
					try {
						long id = C._DB(c).insertProduct(p);
						p.setId(id);
						// A non-positive id leaves the transaction unmarked so endTransaction
						// rolls it back, yet p is still returned carrying that id.
						if (p.getId() > 0) {
							C._DB(c).getDB().setTransactionSuccessful();
						}

					} catch (Exception e) {
						Utils.log("insert Product Error and rollback "
								+ e.getMessage());
						throw e;
					} finally {
						C._DB(c).getDB().endTransaction();
					}
				}

			}

		} else {
			p.filesize = filesize;
			if (isdownload && p.downstatus == 0) {
				updateToDownload(c, p);
			}
		}

		return p;
	}

	/**
	 * 下载p到database
	 * 
	 * @param c
	 * @param p
	 * @throws Exception
	 */

	public static void downloadProduct(Context c, Product p) throws Exception {
		// Products already scheduled (0) or complete (1) are left untouched; only another status,
		// such as the initial -1, proceeds.
		if (p.getDownstatus() == 0 || p.getDownstatus() == 1)
			return;
		try {
			p.setDownstatus(0);
			// The start offset is read before DELETE_LOCK is taken; the size reservation through
			// addResourceFile happens later, inside the transaction.
			long fpos = C._DB(c).getEndFilePos();
			p.filepos = fpos;
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		}

		synchronized (Constant.DELETE_LOCK) {
			C._DB(c).getDB().beginTransaction();
			try {
				long id = C._DB(c).insertProduct(p);
				p.setId(id);
				// A non-positive id becomes an exception, so the catch logs it and endTransaction
				// rolls the insert back.
				if (p.getId() <= 0) {
					throw new Exception("insert Product error " + p.getProductname());
				}
				C._LOCALFILE(c).addResourceFile(p.filesize);
				// The check runs before setTransactionSuccessful, so a failed check throws and the
				// insert is rolled back.
				if (!FILEAdapter.checkConsistency(c)) {
					throw new PRODUCTException(
							" no consistency in db for " + p.getProductname());
				}

				C._DB(c).getDB().setTransactionSuccessful();
				C.BroadCastStartDownload(c);

			} catch (Exception e) {
				Utils.log("insert Product Error and rollback " + e.getMessage());
				throw e;
			} finally {
				C._DB(c).getDB().endTransaction();
			}
		}
	}

	/**
	 * 下载p到database
	 * 
	 * @param c
	 * @param p
	 * @throws Exception
	 */

	public static void updateToDownload(Context c, Product p) throws Exception {
		if (p.getDownstatus() == 0 || p.getDownstatus() == 1)
			return;
		try {
			p.setDownstatus(0);
			long fpos = C._DB(c).getEndFilePos();
			p.filepos = fpos;
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		}

		synchronized (Constant.DELETE_LOCK) {
			C._DB(c).getDB().beginTransaction();
			try {
				// This updates an existing row instead of inserting, so p needs a non-zero id;
				// otherwise updateDownstatus returns false and the exception rolls back.
				if (!p.updateDownstatus(0)) {
					throw new Exception("insert Product error " + p.getProductname());
				}
				C._LOCALFILE(c).addResourceFile(p.filesize);
				if (!FILEAdapter.checkConsistency(c)) {
					throw new PRODUCTException(
							" no consistency in db for " + p.getProductname());
				}

				C._DB(c).getDB().setTransactionSuccessful();
				C.BroadCastStartDownload(c);

			} catch (Exception e) {
				Utils.log("insert Product Error and rollback " + e.getMessage());
				throw e;
			} finally {
				C._DB(c).getDB().endTransaction();
			}
		}
	}

	/**
	 * 查询并返回所有的产品
	 * 
	 * @param c
	 * @return
	 */
	public static ArrayList<Product> getAllProducts(Context c) {
		if (C._LOCALFILE(c) == null)
			return null;

		return C._DB(c).getAllProducts(0);
	}

	/**
	 * 查询并返回所有正在下载的产品
	 * 
	 * @param c
	 * @return
	 */

	public static ArrayList<Product> getDownloadingProducts(Context c) {
		if (C._LOCALFILE(c) == null)
			return null;
		// A failed consistency check gives null rather than an empty list.
		if (!FILEAdapter.checkConsistency(c)) {
			return null;
		}
		return C._DB(c).getDownloadingProducts();
	}

	/**
	 * 查询并返回所有已经完成下载的产品
	 * 
	 * @param c
	 * @return
	 */

	public static ArrayList<Product> getDownloadedProducts(Context c) {
		if (C._LOCALFILE(c) == null)
			return null;
		if (!FILEAdapter.checkConsistency(c)) {
			return null;
		}
		return C._DB(c).getDownloadedProducts();
	}

	/**
	 * 按照类型查询并返回产品
	 * 
	 * @param c
	 * @param subtype
	 * @return
	 */

	public static ArrayList<Product> getSubtypeProducts(Context c,
			String subtype) {
		// null and the subtype "local" both give null before any storage check.
		if (subtype == null)
			return null;

		if (subtype.equals("local"))
			return null;

		if (C._LOCALFILE(c) == null)
			return null;

		if (!FILEAdapter.checkConsistency(c)) {
			return null;
		}
		return C._DB(c).getSubtypeProducts(subtype);
	}

	/**
	 * 删除产品
	 * 
	 * @param c
	 * @param p
	 * @return
	 * @throws Exception
	 */
	public static boolean deleteProduct(Context c, Product p) throws Exception {
		Product temp = null;
		// A product without an id is looked up again by resourceurl; if that finds no stored row,
		// only its local file is deleted and false is returned.
		if (p == null || p.getId() == 0) {
			temp = Product.getProduct(c, p.resourceurl);
			if (temp == null || temp.getId() == 0)
			{
				String resourceurl=p.resourceurl;
				String productfile = C.getProductFile(c,resourceurl);
				File file=new File(productfile);  
				 if (file.delete()) {  
                     Log.v("my", "删除成功" + productfile);  
                 } else {  
                     Log.v("my", "删除失败" + productfile);  
                 } 
				
				return false;
			}
			else
				p=temp;
		}
		
		// Row and file deletion share one transaction under DELETE_LOCK; a failed file delete is
		// only logged, and the row removal still commits and returns true.
		synchronized (Constant.DELETE_LOCK) {
			SQLiteDatabase db = C._DB(c).getDB();
			db.beginTransaction();
			try {
				C._DB(c).deleteProduct(p.getId());
				String resourceurl=p.resourceurl;
				String productfile = C.getProductFile(c,resourceurl);
				File file=new File(productfile);  
				 if (file.delete()) {  
                     Log.v("my", "删除成功" + productfile);  
                 } else {  
                     Log.v("my", "删除失败" + productfile);  
                 } 
				db.setTransactionSuccessful();
				return true;
			} catch (Exception e) {
				Utils.log("product remove error " + e.getMessage());
				e.printStackTrace();
				throw e;
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * 取indexes
	 * 
	 * @return
	 */
	public ArrayList<PlayIndex> getIndexes() {
		try {
			// A cached list, including one given to setIndexes, is returned without a query.
			if (indexes != null)
				return indexes;
			// Each JSON entry needs "title" and "playpos"; any parse or query error returns null
			// and leaves the cache unset, so the next call queries again.
			JSONArray piArray = C._DB(context)
					.getProductIndexes(this.resourceurl);
			ArrayList<PlayIndex> list = new ArrayList<PlayIndex>();
			for (int i = 0; i < piArray.length(); i++) {
				PlayIndex pi = new PlayIndex(piArray.getJSONObject(i)
						.getString("title"), piArray.getJSONObject(i)
						.getInt("playpos"));
				list.add(pi);
			}
			indexes = list;
			return indexes;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 对于在线播放的文件，保存本文件到数据库。
	 * 
	 * @return
	 */
	public void save() {
		Product p = null;
		if (resourceurl == null || resourceurl.trim().length() == 0)
			return;
		if (p == null) {
			p = C._DB(context).getProduct(resourceurl);
		}
		// A new row is stored as if complete: downsize equals filesize, downstatus is 1 and
		// filepos is 0. Nothing is written when a row for resourceurl already exists.
		if (p == null) {
			try {
				// The size is fetched from the full URL built by getResourceurl, not from the raw
				// field.
				int filesize = WebUtils.getUrlSize(this.getResourceurl());
				this.setPlaypos(0);
				this.setFilesize(filesize);
				this.setDownsize(filesize);
				this.setLocalpicture(null);
				this.setBasefile(C._BASE_FILE(context));
				this.setFilepos(0);
				this.setDownstatus(1);

				synchronized (Constant.DELETE_LOCK) {
					C._DB(context).getDB().beginTransaction();

					try {
						this.id = C._DB(context).insertProduct(
								this);
						// A non-positive id returns early; the finally block then ends the
						// unmarked transaction, rolling it back.
						if (this.id <= 0)
							return;
						C._DB(context).getDB()
								.setTransactionSuccessful();
					} catch (Exception e) {
						Utils.log("insert Product Error and rollback "
								+ e.getMessage());
					} finally {
						C._DB(context).getDB().endTransaction();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 对于在线播放的文件，指定文件的播放列表
	 * 
	 * @param inds
	 */
	public void setIndexes(ArrayList<PlayIndex> inds) {
		indexes = inds;
	}

	/**
	 * 对于在线播放的文件，下载本文件的功能。
	 */
	public boolean download() {
		try {
			// Exceptions are printed and reported as false; updateToDownload needs this product to
			// have a stored id.
			Product.updateToDownload(context, this);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 如果内存中的filesize没有值，那么从缓存中获取
	 * 
	 * @return
	 */
	public int isDownload() {
		// Returns 1 when marked complete; otherwise -1 when no CacheProduct exists for
		// resourceurl, else 1 or 0 depending on whether the local product file exists.
		if (downstatus == 1)
			return 1;
		String productfile;
		productfile = C.getProductFile(context, resourceurl);
		CacheProduct cp = CacheProduct.getCacheProduct(context, resourceurl);
		if (cp == null)
			return -1;
		else {
			File file = new File(productfile);
			long filelength = file.length();
			// Side effect: a zero filesize is filled from the cache's checknum when that is
			// positive.
			if (this.filesize == 0 && cp.getChecknum() > 0)
				this.filesize = cp.getChecknum();
			if (!file.exists()) {
				return 0;
			} else {
				return 1;
			}
		}
	}

	public void setTag(Object t) {
		tag = t;
	}

	public Object getTag() {
		return tag;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getProductname() {
		return productname;
	}

	public void setProductname(String productname) {
		this.productname = productname;
	}

	public String getIntroduce() {
		// A null introduce is replaced by "" and kept.
		if (introduce == null)
			this.introduce = "";
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public String getResourceurl() {
		AndbookApp app = ((AndbookApp) context.getApplicationContext());
		// The stored path gets a "res/" prefix, e.g. resourceurl "a.pdf" becomes
		// getAppURL("res/a.pdf"); callers needing the raw key read the public field.
		String url = app.getAppURL("res/" + resourceurl);
		return url;
	}

	public void setResourceurl(String resourceurl) {
		this.resourceurl = resourceurl;
	}

	public long getFilepos() {
		// Taking DELETE_LOCK makes this read wait while any insert, delete or status transaction
		// above holds the lock.
		synchronized (Constant.DELETE_LOCK) {
			return this.filepos;
		}
	}

	public void setFilepos(int filepos) {
		this.filepos = filepos;
	}

	public long getFilesize() {
		// A non-positive size is refilled from the cache's checknum when a cache entry exists, and
		// the result is kept.
		if (this.filesize <= 0) {
			CacheProduct cp = CacheProduct.getCacheProduct(context,
					this.resourceurl);
			if (cp != null)
				this.filesize = cp.getChecknum();

		}
		return this.filesize;
	}

	public void setFilesize(long filesize) {
		// Values of 0 or less are ignored, so a known size cannot be cleared through this setter.
		if (filesize > 0)
			this.filesize = filesize;
	}

	public long getDownsize() {
		return downsize;
	}

	public void setDownsize(long downsize) {
		this.downsize = downsize;
	}

	public int getDownstatus() {
		return downstatus;
	}

	public void setDownstatus(int downstatus) {
		this.downstatus = downstatus;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getBasefile() {
		return basefile;
	}

	public void setBasefile(String basefile) {
		this.basefile = basefile;
	}

	public String getUrl() throws PRODUCTException, IOException {
		if (downstatus == 1) {

			if (C._LOCALFILE(context) == null)
				throw new PRODUCTException("base file error");

			String filename;
			filename = C.getProductFile(context, resourceurl);
			if (new File(filename).exists()) {
				return "file://" + filename;
			} else
				return getResourceurl();
		}
		return getResourceurl();

	}

	public String getLocalUrl() throws PRODUCTException, IOException {

		if (C._LOCALFILE(context) == null)
			throw new PRODUCTException("base file error");

		String filename;
		filename = C.getProductFile(context, resourceurl);
		if (new File(filename).exists()) {
			return "file://" + filename;
		}
		return getResourceurl();

	}

	public String getLocalPath() {
		String filename;
		filename = C.getProductFile(context, resourceurl);
		return filename;
	}

	public String getLocalpicture() {
		return localpicture;
	}

	public void setLocalpicture(String localpicture) {
		this.localpicture = localpicture;
	}

	public boolean remove() throws Exception {
		return Product.deleteProduct(context, this);
	}

	public boolean updateLocalpicture(String localpicture) {
		// Written only for a non-null value on a stored product; the field changes only after the
		// database update succeeds.
		if (localpicture != null && id != 0) {
			if (C._DB(context).updateLocalImage(id, localpicture)) {
				this.localpicture = localpicture;
				return true;
			}
		}
		return false;
	}

	public boolean updateDownsize(long s) {
		// Same pattern as the update methods below: no write without an id, and the in-memory
		// field follows the database only on success.
		if (getId() != 0) {
			if (C._DB(context).updateDownSize(getId(), s)) {
				setDownsize(s);
				return true;
			}
		}
		return false;
	}

	public boolean updateFilesize(long s) {
		if (getId() != 0) {
			if (C._DB(context).updateFileSize(getId(), s)) {
				// updateFilesize(0) writes 0 to the database but leaves the in-memory size as it
				// was, since setFilesize ignores it.
				setFilesize(s);
				return true;
			}
		}
		return false;
	}

	public boolean updatePlaypos(int s) {
		if (getId() != 0) {
			if (C._DB(context).updatePlayPos(getId(), s)) {
				setPlaypos(s);
				return true;
			}
		}
		return false;
	}

	public boolean favorite() {
		return updateFavorite(1);
	}

	public boolean unfavorite() {
		return updateFavorite(0);
	}

	public boolean updateFavorite(int s) {
		if (getId() != 0) {
			if (C._DB(context).updateFavorite(getId(), s)) {
				setFavorite(s);
				return true;
			}
		}
		return false;
	}

	public boolean updateDownstatus(int s) {
		if (getId() != 0) {
			if (C._DB(context).updateFileStatus(getId(), s)) {
				setDownstatus(s);
				return true;
			}
		}
		return false;
	}

	/**
	 * isReachMaxErrorTimes turns true at the 20th counted error, e.g. 19 gives false and 20 gives
	 * true.
	 */
	private static final int MAX_ERROR_TIMES = 20;

	public int getDownErrortimes() {
		return downErrortimes;
	}

	public void setDownErrortimes(int downErrortimes) {
		this.downErrortimes = downErrortimes;
	}

	public boolean isReachMaxErrorTimes() {
		if (downErrortimes >= MAX_ERROR_TIMES)
			return true;
		else
			return false;
	}

	public int getPlaypos() {
		return playpos;
	}

	public void setPlaypos(int playpos) {
		this.playpos = playpos;
	}

	public String getSupertype() {
		return supertype;
	}

	public void setSupertype(String supertype) {
		this.supertype = supertype;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getDoctype() {
		return doctype;
	}

	public void setDoctype(String doctype) {
		this.doctype = doctype;
	}

	public int getProductno() {
		return productno;
	}

	public void setProductno(int productno) {
		this.productno = productno;
	}

	public int getFavorite() {
		return favorite;
	}

	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}
}
