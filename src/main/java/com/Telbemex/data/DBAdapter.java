/*
 * Keeps the app's SQLite store of products, config pairs, cached product lists and per-url index
 * arrays, along with in-memory mirrors of them. One instance is created and opened by getDBAdapter
 * and then reused. getAllProducts rebuilds the products list from the Products table, and the
 * downloaded and downloading lists are derived from it by download status. Inserts and deletes
 * reload these lists and bump DATA_VERSION so callers can notice changes. The
 * getDownloadingProducts overloads plan a download queue by walking the configured subtypes in
 * order against free disk space, first deleting local files of earlier subtypes when space is
 * short.
 */
package com.Telbemex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DBAdapter {
    private static final String DATABASE_NAME = "books";
    
    /**
     * Column names of the Products table.
     */
    private static final String KEY_ROWID = "id";
    private static final String KEY_IMAGE = "picture";
    private static final String KEY_PRODUCTNAME = "productname";
    private static final String KEY_INTRODUCE = "introduce";
    private static final String KEY_URL = "resourceurl";
    private static final String KEY_DOWNSIZE = "downsize";
    private static final String KEY_FILEPOS = "filepos";
    private static final String KEY_FILESIZE = "filesize";
    private static final String KEY_DOWNSTATUS = "downstatus";
    private static final String KEY_FILENAME = "filename";
    private static final String KEY_BASEFILE = "basefile";
    private static final String KEY_LOCAL_IMAGE = "localpicture";
    private static final String KEY_PLAYPOS = "playpos";
    private static final String KEY_SUPERTYPE = "supertype";
    private static final String KEY_SUBTYPE = "subtype";
    private static final String KEY_DOCTYPE = "doctype";
    private static final String KEY_PRODUCTNO = "productno";
    private static final String KEY_FAVORITE = "favorite";
    
    private static final String KEY_CONFIG_KEY = "key";
    private static final String KEY_CONFIG_VALUE = "value";
    
    private static final String DATABASE_TABLE = "Products";
    private static final String CONFIG_TABLE = "config";
    /**
     * resourceurl is UNIQUE, so inserting a second row with the same url fails. db.insert then
     * returns -1, and insertProduct treats that as no change.
     */
    private static final String PRODUCTS_CREATE =
        "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
        KEY_IMAGE + " VARCHAR not null, " +
        KEY_PRODUCTNAME + " VARCHAR not null," +
        KEY_INTRODUCE + " text null," +  
        KEY_URL + " VARCHAR not null UNIQUE, " +
        KEY_FILEPOS + " INTEGER DEFAULT (0)," + 
        KEY_FILESIZE + " INTEGER  not null DEFAULT (0)," + 
        KEY_DOWNSIZE + " INTEGER DEFAULT (0)," + 
        KEY_FILENAME + " VARCHAR  null," + 
        KEY_DOWNSTATUS + " INTEGER DEFAULT (0)," +
        KEY_BASEFILE + " VARCHAR DEFAULT ('/Andbook/RESIMG')," +
        KEY_LOCAL_IMAGE + " VARCHAR," +
        KEY_PLAYPOS + " INTEGER DEFAULT(0)," +
        KEY_SUPERTYPE + " VARCHAR NOT NULL," +
        KEY_SUBTYPE + " VARCHAR NOT NULL," +
        KEY_DOCTYPE + " VARCHAR DEFAULT('MP4')," +
        KEY_PRODUCTNO + " INTEGER DEFAULT(0)," +
        KEY_FAVORITE +  " INTEGER DEFAULT(0) )";
    
    /**
     * key is the primary key, so addConfig tries an update first and inserts only when no row has
     * that key.
     */
    private static final String CONFIG_CREATE =
        "CREATE TABLE IF NOT EXISTS " + CONFIG_TABLE + " (" + 
        KEY_CONFIG_KEY + " VARCHAR PRIMARY KEY ,  " +
        KEY_CONFIG_VALUE + " VARCHAR not null)";
//---<product cache table>----------------------------------------------------------------	
    private static final String CACHE_PRODUCTS_TABLE = "cache_products";
    private static final String KEY_PRODUCTS_SUBTYPE = "subtype";
    private static final String KEY_PRODUCTS_PRODUCTS = "products";
    /**
     * Holds one row per subtype, with the product list stored as JSON array text.
     */
    private static final String CACHE_PRODUCTS_CREATE =
            "CREATE TABLE IF NOT EXISTS " + CACHE_PRODUCTS_TABLE + " (" + 
            KEY_PRODUCTS_SUBTYPE + " VARCHAR PRIMARY KEY ,  " +
            KEY_PRODUCTS_PRODUCTS + " VARCHAR not null)";
    
//---<product-index table >------------------------------------------------------------------  
    private static final String INDEX_TABLE = "product_indexes";
    private static final String KEY_INDEX_KEY = "url";
    private static final String KEY_INDEX_VALUE = "indexes";
    /**
     * Holds one JSON array, stored as text, per url; the url is the primary key, so there is at
     * most one row for each.
     */
    private static final String INDEX_CREATE =
        "CREATE TABLE IF NOT EXISTS " + INDEX_TABLE + " (" + 
               KEY_INDEX_KEY   + " VARCHAR PRIMARY KEY ,  " +
               KEY_INDEX_VALUE + " VARCHAR not null)";
    
    private static final String TAG = "DBAdapter";
    private static final int DATABASE_VERSION = 1;
 
    /**
     * Change counter for the product data. It is raised by insertProduct, deleteProduct and
     * deleteProducts(), starts at 0 in each process and is never stored.
     */
    private long DATA_VERSION = 0;
    /**
     * Cached result of getAllProducts. It stays null until the first load, and most readers load
     * it lazily when it is null.
     */
    private ArrayList<Product> products = null;
    /**
     * Derived lists that are cleared and refilled in place, so a caller holding a returned list
     * sees later refills.
     */
    private ArrayList<Product> downloadedProducts = null; 
    private ArrayList<Product> downloadingProducts = null;
    /**
     * In-memory maps. CONFIG is filled from the table on first getAllConfigs, and CACHE_NEWS
     * exists only in memory.
     */
    HashMap<String,String> CONFIG = null;
    HashMap<String,JSONArray> CACHE_PRODUCTS = null;
    HashMap<String,JSONArray> CACHE_NEWS = null;
    /**
     * Single shared instance, created by getDBAdapter.
     */
    private static DBAdapter dba =null;
    
    private final Context context; 
    
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;
    
    private DBAdapter(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(this.context);
    }
    
    protected long getDataversion()
    {
    	return DATA_VERSION;
    }
    
    /**
     * onCreate drops and recreates all four tables. onUpgrade only writes a log line and changes
     * no table.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        	db.execSQL("DROP TABLE IF EXISTS " + CONFIG_TABLE);
        	db.execSQL("DROP TABLE IF EXISTS " + CACHE_PRODUCTS_TABLE);
        	db.execSQL("DROP TABLE IF EXISTS " + INDEX_TABLE);
        	
        	db.execSQL(PRODUCTS_CREATE);
        	db.execSQL(CONFIG_CREATE);
        	db.execSQL(CACHE_PRODUCTS_CREATE);
        	db.execSQL(INDEX_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        }
    }    
    
    /**
     * Only the first call creates and opens the instance, so the Context passed then is the one
     * kept; ctx on later calls is ignored.
     */
    protected static DBAdapter getDBAdapter(Context ctx)
    {
    	if(dba == null)
    	{
    		dba = new DBAdapter(ctx);
    		dba.open();
    	}
    	return dba;
    }
    protected SQLiteDatabase getDB()
    {
    	return db;
    }
    /**
     * getWritableDatabase runs DatabaseHelper.onCreate the first time the database file is made.
     */
    protected DBAdapter open() throws SQLException 
    {
        db = DBHelper.getWritableDatabase();
        return this;
    }
    
    protected void close() 
    {
        DBHelper.close();
    }
    /**
     * The table is read once; later calls return the same map, which addConfig keeps current.
     */
    protected HashMap<String,String> getAllConfigs()
    {
    	if(CONFIG == null)
    	{
    		CONFIG = new HashMap<String,String>();
    		Cursor cursor = db.rawQuery("select key ,value from config ",null);
    		while(cursor.moveToNext())
    		{
    			CONFIG.put(cursor.getString(0), cursor.getString(1));
    		}
    		cursor.close();
    		return CONFIG;
    	}
    	else
    		return CONFIG;
    }    
    /**
     * Upsert: the map is updated first whatever the database result. updateConfig returns false
     * when no row has the key, and only then is insertConfig tried. Example: the first call with
     * "subtype" updates 0 rows, so insert returns a row id above 0 and the result is true.
     */
    protected boolean addConfig(String key,String value){
    	if(CONFIG == null)
    		CONFIG = new HashMap<String, String>();

    	CONFIG.put(key, value);
    	boolean x = true;
    	if(updateConfig(key,value) ||  insertConfig(key,value) > 0)
    	{
    		x = true;
    	}else
    	{
    		Utils.log("insert config " + key + "-" +value + " failure");
    		x = false;
    	}
    	return x;
    }
    private long insertConfig(String key,String value){
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_CONFIG_KEY, key);
    	initialValues.put(KEY_CONFIG_VALUE, value);
    	return db.insert(CONFIG_TABLE, null, initialValues);
    }
    
    private boolean updateConfig(String key,String value){
    	ContentValues args = new ContentValues();
    	args.put(KEY_CONFIG_VALUE, value);
    	return db.update(CONFIG_TABLE, args, KEY_CONFIG_KEY + "=?", new String[]{String.valueOf(key)}) > 0;
    }
    
    /**
     * Same upsert as addConfig, on cache_products, keyed by subtype, with the array stored via
     * toString.
     */
    protected boolean addCacheProduct(String key,JSONArray value){
    	if(CACHE_PRODUCTS == null)
    		CACHE_PRODUCTS = new HashMap<String, JSONArray>();

    	CACHE_PRODUCTS.put(key, value);
    	boolean x = true;
    	if(updateCacheProduct(key,value) ||  insertCacheProduct(key,value) > 0)
    	{
    		x = true;
    	}else
    	{
    		Utils.log("insert config " + key + "-" +value + " failure");
    		x = false;
    	}
    	return x;
    }
    
    /**
     * Stored only in the in-memory map and always returns true, so cached news does not outlive
     * the process.
     */
    protected boolean addCacheNews(String key,JSONArray value){
    	if(CACHE_NEWS == null)
    		CACHE_NEWS = new HashMap<String, JSONArray>();

    	
    	CACHE_NEWS.put(key, value);
    	return true;
    }    
    
    private long insertCacheProduct(String key,JSONArray value){
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_PRODUCTS_SUBTYPE, key);
    	initialValues.put(KEY_PRODUCTS_PRODUCTS, value.toString());
    	return db.insert(CACHE_PRODUCTS_TABLE, null, initialValues);
    }
    
    private boolean updateCacheProduct(String key,JSONArray value){
    	ContentValues args = new ContentValues();
    	args.put(KEY_PRODUCTS_PRODUCTS, value.toString());
    	return db.update(CACHE_PRODUCTS_TABLE, args, KEY_PRODUCTS_SUBTYPE + "=?", new String[]{String.valueOf(key)}) > 0;
    }
    
    /**
     * Always posts to the server and never reads the cache. An empty or null reply returns null
     * and stores nothing; otherwise the array is stored through addCacheProduct. Network and parse
     * exceptions propagate to the caller.
     */
    protected JSONArray getCacheProducts(String subtype) throws Exception{
				ArrayList<NameValuePair> a = new ArrayList<NameValuePair>();
				a.add(new BasicNameValuePair("subtype", subtype));
				a.add(new BasicNameValuePair("m", "iphone"));
				JSONArray products = WebUtils.PostJsonArrayFromUrl(((AndbookApp)context.getApplicationContext()).getURL("servlet/ajGetProductsbySubtype") , a);
    			if(products == null || products.length() == 0)
    				products = null;
    			else 
    				this.addCacheProduct(subtype, products);
    			return products;
    }
    /**
     * Returns the in-memory entry when present, otherwise fetches by type. An empty reply is
     * returned as null and not cached, so the next call fetches again.
     */
    protected JSONArray getCacheNews(String subtype) throws Exception{
    	if(CACHE_NEWS != null && CACHE_NEWS.containsKey(subtype))
    	{
    		return CACHE_NEWS.get(subtype);
    	}
    	if(CACHE_NEWS == null)
    		CACHE_NEWS = new HashMap<String, JSONArray>();
    	
    	if(!CACHE_NEWS.containsKey(subtype))
    	{
    		JSONArray news = null;
		
			ArrayList<NameValuePair> a = new ArrayList<NameValuePair>();
			a.add(new BasicNameValuePair("type", subtype));
			a.add(new BasicNameValuePair("m", "iphone"));
			news = WebUtils.PostJsonArrayFromUrl(((AndbookApp)context.getApplicationContext()).getURL("servlet/ajGetNewsbyType") , a);
			if(news == null || news.length() == 0)
				news = null;
			else 
				this.addCacheNews(subtype, news);
			return news;
		}else
			return CACHE_NEWS.get(subtype);
    }    
    
    
    /**
     * Returns an empty array, never null, when no row exists or the stored text fails to parse.
     */
    protected JSONArray getProductIndexes(String url)
    {
    	JSONArray JSONA = null;
    	try
    	{
    		Cursor cursor = db.rawQuery("select indexes from product_indexes where url=?",new String[]{url});
			try
			{
				while(cursor.moveToNext())
				{
					JSONA = new JSONArray(cursor.getString(0));
				}
			}finally
			{
				cursor.close();
			}
			if(JSONA == null)
				JSONA = new JSONArray();
			return JSONA;
    	}catch(Exception e)
    	{
    		return new JSONArray();
    	}
    }
    /**
     * Plain insert: for a url that already has a row, the primary key makes db.insert return -1,
     * the result is ignored and the stored array is kept.
     */
    protected void insertProductIndexes(String url,JSONArray indexJSONArray)
    {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_INDEX_KEY, url);
    	initialValues.put(KEY_INDEX_VALUE, indexJSONArray.toString());
    	db.insert(INDEX_TABLE, null, initialValues);
    }
    /**
     * All four getString calls run before any addConfig, so a missing key throws before the config
     * table changes. Any failure is logged and rethrown.
     */
    protected void syncNetwork(Context ctx) throws Exception
    {
    	try
    	{
    		AndbookApp app = (AndbookApp)ctx.getApplicationContext();
    		JSONObject configs = WebUtils.GetJsonFromUrl( app.getURL("servlet/ajGetConfigsByAPPID") + "?appid=1");
    		String supertype = configs.getString("supertype");
    		String subtype = configs.getString("subtype");
    		String attr = configs.getString("attr");
    		String newstype = configs.getString("newstype");
    		
    		if(supertype != null )
    			addConfig("supertype", supertype);
    		if(subtype != null)
    			addConfig("subtype", subtype);
    		if(attr != null)
    			addConfig("attr",attr);
    		if(newstype != null)
    			addConfig("newstype", newstype);
    	}catch(Exception e)
    	{
    		Log.v("url response", "false");
    		e.printStackTrace();
    		throw e;
    	}

    	
    }
    /**
     * On success, products is reloaded first because the two derived lists are built from it; then
     * DATA_VERSION is raised. A failed insert (for example a duplicate resourceurl, x = -1)
     * refreshes nothing.
     */
    protected long insertProduct(Product product) 
    {
    	Utils.log("download","insert product with url:" + product.resourceurl);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_IMAGE, product.getPicture());
        initialValues.put(KEY_LOCAL_IMAGE, product.getLocalpicture());
        initialValues.put(KEY_PRODUCTNAME, product.getProductname());
        initialValues.put(KEY_INTRODUCE, product.getIntroduce());
        initialValues.put(KEY_URL, product.getResourceurl());
        initialValues.put(KEY_FILEPOS,product.getFilepos());
        initialValues.put(KEY_FILESIZE, product.getFilesize());
        initialValues.put(KEY_DOWNSIZE, product.getDownsize());
        initialValues.put(KEY_DOWNSTATUS, product.getDownstatus());
        initialValues.put(KEY_FILENAME, product.getFilename());
        initialValues.put(KEY_BASEFILE, product.getBasefile());
        initialValues.put(KEY_PLAYPOS,product.getPlaypos());
        initialValues.put(KEY_SUPERTYPE, product.getSupertype());
        initialValues.put(KEY_SUBTYPE, product.getSubtype());
        initialValues.put(KEY_DOCTYPE, product.getDoctype());
        initialValues.put(KEY_PRODUCTNO,product.getProductno());
        initialValues.put(KEY_FAVORITE,product.getFavorite());
        		
        long x = db.insert(DATABASE_TABLE, null, initialValues);
        if( x > 0)
        {
        	getAllProducts(1);
        	refreshDownloadingProducts();
        	refreshDownloadedProducts();
        	DATA_VERSION += 1;
        }
        Utils.log("Insert product id " + x + " name is " + product.getProductname());
        return x;
    }
    
    /**
     * On success, reloads products, rebuilds the derived lists and raises DATA_VERSION, all under
     * DELETE_LOCK.
     */
    protected boolean deleteProduct(long rowId) {
    	synchronized(Constant.DELETE_LOCK)
    	{
	        if(db.delete(DATABASE_TABLE, KEY_ROWID + "="  + rowId, null) > 0)
	        {
	        	getAllProducts(1);
	        	refreshDownloadingProducts();
	        	refreshDownloadedProducts();
	        	DATA_VERSION += 1;
	        	return true;
	        }
	        else
	        	return false;
    	}
    }
    
    /**
     * Empties the cached products list in place but does not reload it and leaves DATA_VERSION
     * unchanged.
     */
    protected boolean deleteProducts(String Basefile) {
    	synchronized(Constant.DELETE_LOCK)
    	{
    		if(this.products != null)
    			this.products.clear();
    		return db.delete(DATABASE_TABLE, KEY_BASEFILE + "=?", new String[]{String.valueOf(Basefile)}) > 0;
    	}
    }    

    /**
     * Deletes every row whose basefile equals C._BASE_FILE(context) and empties the cached list.
     */
    protected boolean deleteProducts() {
    	synchronized(Constant.DELETE_LOCK)
    	{
    		if(this.products != null)
    			this.products.clear();
    		DATA_VERSION += 1;
    		return db.delete(DATABASE_TABLE, KEY_BASEFILE + "=?", new String[]{String.valueOf(C._BASE_FILE(context))}) > 0;
    	}
    }    
    /**
     * Sums filesize over the cached products and compares the total with the base file's length.
     * Example: sizes 100 and 250 with a file length of 350 returns 350; a length of 300 returns
     * -1.
     */
    protected int getEndFilePos() throws Exception {
    	FILEAdapter LocalFile = C._LOCALFILE(context);
    	if(LocalFile == null)
    		throw new Exception("Base file not created");
    	
    	int filePos = 0;
    	if(products == null)
    		products = getAllProducts(1);
    	for(int i =0;i < products.size();i++)
    	{
    		Product buf = products.get(i);
    		filePos += buf.getFilesize();
    	}
    	long fs = LocalFile.getLength();
    	if(filePos == fs)
    		return filePos;
    	else
    	{
    		return -1;
    	}
    }
    
    /**
     * Case-sensitive exact match on subtype; a new list is built on each call.
     */
    protected ArrayList<Product> getSubtypeProducts(String subtype)
    {
    	synchronized(Constant.DELETE_LOCK)
    	{
	    	if(products == null)
	    		getAllProducts(1);
	    	
	    	ArrayList<Product> Products = new ArrayList<Product>();
	    	for(Product p :products)
	    	{
	    		if(p.getSubtype().equals(subtype))
	    			Products.add(p);
	    	}
	    	return Products;
    	}
    }
    
    /**
     * Refills the shared downloadedProducts with rows whose status is 1 and returns that same
     * instance.
     */
    protected ArrayList<Product> getDownloadedProducts() 
    {
    	synchronized(Constant.DELETE_LOCK)
    	{
	    	if(products == null)
	    		getAllProducts(1);
	    	
	    	if(downloadedProducts == null)
	    		downloadedProducts = new ArrayList<Product>();
	    	
	    	downloadedProducts.clear();
	    	
	    	for(Product p :products)
	    	{
	    		if(p.getDownstatus() == 1)
	    			downloadedProducts.add(p);
	    	}
	    	return downloadedProducts;
    	}
    }    
    
    /**
     * When space is short, downloadingProducts is replaced by a new empty list. Otherwise products
     * whose isDownload() is 0 get status 0 set in memory only, not in the table, and are
     * collected.
     */
    protected ArrayList<Product> getDownloadingProducts()
    {
    	synchronized(Constant.DELETE_LOCK)
    	{
    		if(this.isSpaceAvaliable())
    		{
		    	if(products == null)
		    		getAllProducts(1);
		    	
		    	if(downloadingProducts == null)
		    		downloadingProducts = new ArrayList<Product>();
		    	
		    	downloadingProducts.clear();
		    	
		    	for(Product p :products)
		    	{
		    		int rtn = p.isDownload();
		    		if(rtn == 0)
		    		{
		    			p.setDownstatus(0);
		    			downloadingProducts.add(p);
		    		}			
		    	}
	    	
		    	return downloadingProducts;
	    	}
    		else
    		{
    			downloadingProducts = new ArrayList<Product>();
    			return downloadingProducts;
    		}
    	}
    }    
    
    /**
     * When space is short, local files of subtypes ordered before cp's are deleted first. The
     * queue is planned against the free size measured afterwards, and a non-positive free size
     * gives an empty list.
     */
    protected ArrayList<Product> getDownloadingProducts(CacheProduct cp)
    {
    	synchronized(Constant.DELETE_LOCK)
    	{

    		if(!isSpaceAvaliable())
    		{
    			deleteAvailableProducts(cp);
    		}
    		long freesize = getFreeSize();
    		
    		if(freesize > 0)
    			return getDownloadingProducts(cp, freesize);
    		else
    			return new ArrayList<Product>();
    	}
    }
    
    /**
     * Free space minus a fifth of allsize. Example: spacesize 500 and allsize 2000 give 500 - 400
     * = 100; the result can be negative.
     */
    long getFreeSize()
    {
    	Diskspace d = IO.readSpace();
    	return (long)(d.spacesize - d.allsize * 0.2);
    }
    
    /**
     * Walks the configured subtypes in order and returns the first cached product that is not
     * local, or null when there is none.
     */
    CacheProduct getLastDownloadProduct()
    {
    	ArrayList<Subtype> types = Config.getTypes(this.context);
		for(int i =0;i < types.size();i++)
		{
			Subtype type = types.get(i);
			String supertype = type.getSupertype();
			String subtype = type.getSubtype();
			
			ArrayList<CacheProduct> cps = CacheProduct.getCacheProducts(this.context, supertype, subtype);
			for(int j =0;j < cps.size() ;j++)
			{
				CacheProduct cp = cps.get(j);
				if(!cp.isLocalProduct())
				{
					return cp;
				}
			}
		}
		return null;
    }
    boolean isSpaceAvaliable()
    {
    	return IO.isSpaceEnough();
    	
    }
    
    /**
     * Finds cp's subtype by a trimmed, case-insensitive match, then walks only the subtypes before
     * it, deleting local files from a budget of deletesize. The walk ends at the first item whose
     * checknum exceeds the remaining budget, local or not. Example: local files of 300 and 200
     * leave freesize at deletesize - 500, so 500 is returned. Returns 0 when cp's subtype is not
     * configured.
     */
    protected long deleteAvailableProducts(CacheProduct cp)
    {
    	long deletesize = 1048576000L;
    	long freesize = deletesize;
    	
    	ArrayList<Subtype> types = Config.getTypes(this.context);
    	
    	String subtype = cp.getSubtype().trim();
    	String supertype = cp.getSupertype().trim();
    	
    	int start = -1;
    	for(int i =0;i < types.size();i++)
    	{
    		Subtype type = types.get(i);
			 if(type.getSubtype().trim().equalsIgnoreCase(subtype) && type.getSupertype().trim().equalsIgnoreCase(supertype))
			 {
				 start = i;
				 break;
			 } 		
    	}
    	if(start != -1)

		{
    		for(int i =0;i < start ;i++ )
    		{
    			Subtype type = types.get(i);
    			String sp = type.getSupertype();
    			String sub = type.getSubtype();
	    		ArrayList<CacheProduct> cps = CacheProduct.getCacheProducts(this.context, sp, sub);
				
				for(int j =0;j < cps.size();j++)
				{
					CacheProduct cp1 = cps.get(j);
					if(cp1.getChecknum() > freesize)
					{
						return deletesize - freesize;
					}
						
					if(cp1.isLocalProduct())
					{
						cp1.delteLocalFile();
						freesize = freesize - cp1.getChecknum();
					}
				}
    		}
			return deletesize - freesize;
		}
    	else
    		return 0;
    }
    
    /**
     * The file name is the part after the last '/'; for example, a url ending in "dir/a.mp4" gives
     * "a.mp4". A file already on disk with exactly checknum bytes adds nothing and returns 0.
     * Otherwise a Product is taken from cp or built from it, appended to downloadingProducts,
     * which must be non-null, and checknum is returned.
     */
    long addDownloading(CacheProduct cp)
    {
    	String resourceurl = cp.getResourceurl();
    	
		String fileName = cp.getResourceurl();
    	if(resourceurl.lastIndexOf("/") >= 0)
    	{
    		fileName = resourceurl.substring(resourceurl.lastIndexOf("/") + 1);
    	}
		File file = new File(C.getProductFile(AndbookApp.getAppContext(),fileName));
		
    	
    	
    	if(!(file.exists() && file.length() == cp.getChecknum()))
    	{
			Product p = cp.getProduct();
			
			
			if(p == null)
			{
				// Failures here are only printed, and the new Product is still built.
				try {
					cp.changeToLocalProduct();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				p = new Product(context);
				p.setPicture(cp.getPicture());
				p.setSupertype(cp.getSupertype());
				p.setSubtype(cp.getSubtype());
				p.setDoctype(cp.getDOCTYPE());
				p.setPlaypos(0);
				p.setProductname(cp.getProductname());
				// The resourceurl is set to the bare file name, and the Product is not written to
				// the table here.
				p.setResourceurl(fileName);
				p.setIntroduce(cp.getIntroduce());
				p.setFilename(fileName);
				p.setFilesize(cp.getChecknum());
				p.setDownsize(0);
				p.setLocalpicture(null);
				p.setBasefile(C._BASE_FILE(context));
				p.setFilepos(0);
				p.setDownstatus(0);
				
			}
			downloadingProducts.add(p);
			return cp.getChecknum();
    	}
    	else
    		return 0;
    }
    
    
    /**
     * Clears the shared list, then adds cp if its checknum fits disksize. It then walks from cp's
     * subtype to the end of the configured list, skipping cp itself, and stops at the first item
     * whose checknum is at least the remaining space. Example: disksize 1000 and cp of 400 leave
     * 600; a 200 item is added, leaving 400; a 500 item stops the walk. Files already complete on
     * disk cost 0 but can still stop the walk by size.
     */
    protected ArrayList<Product> getDownloadingProducts(CacheProduct cp,long disksize)
    {
    	synchronized(Constant.DELETE_LOCK)
    	{
    		if(downloadingProducts==null)
    		{
    			downloadingProducts = new ArrayList<Product>();
    		}
        	downloadingProducts.clear();
        	long freesize = disksize;

        	if(cp.getChecknum() <= freesize)
    		{
    			long filesize = addDownloading(cp);
    			freesize = freesize - filesize;


    			String subtype = cp.getSubtype().trim();
    	    	String supertype = cp.getSupertype().trim();
    	    	
    	    	int start = -1;
    	    	ArrayList<Subtype> types = Config.getTypes(this.context);
    	    	for(int i =0;i < types.size();i++)
    	    	{
    	    		Subtype type = types.get(i);
        			 if(type.getSubtype().trim().equalsIgnoreCase(subtype) && type.getSupertype().trim().equalsIgnoreCase(supertype))
        			 {
        				 start = i;
        				 break;
        			 } 		
        	    }
    	    	
    	    	if(start != -1)
    			{
    	    		for(int i =start;i < types.size();i++ )
    	    		{
    	    			Subtype type = types.get(i);
    	    			String sp = type.getSupertype();
    	    			String sub = type.getSubtype();
    		    		ArrayList<CacheProduct> cps = CacheProduct.getCacheProducts(this.context, sp, sub);
    	    			
    	    			for(int j =0;j < cps.size();j++)
    	    			{
    	    				CacheProduct cp1 = cps.get(j);
    	    				if(cp1.getResourceurl().equals(cp.getResourceurl()))
    	    					continue;
    	    				if(cp1.getChecknum() >= freesize)
    	    					return downloadingProducts;
    	    				
    	    				filesize = addDownloading(cps.get(j));
    	    				freesize = freesize - filesize;
    	    			}
    	    		}
        			return downloadingProducts;
    			}    			    			
    		}
        	return downloadingProducts;
    	}
    }
    
    
    
    /**
     * Collects every product whose status is not 1; unlike getDownloadingProducts, status is not
     * reset and no space check is made.
     */
    protected void refreshDownloadingProducts()
    {
    	if(products==null)
    		getAllProducts(1);
		
		if(downloadingProducts==null)
		{
			downloadingProducts = new ArrayList<Product>();
		}
		downloadingProducts.clear();
		for(Product p :products)
		{
			if(p.getDownstatus() != 1)
			{
				downloadingProducts.add(p);
			}					
		}
    }
    
    /**
     * Collects products with status 1, the same rule getDownloadedProducts uses, without taking
     * DELETE_LOCK.
     */
    protected void refreshDownloadedProducts()
    {
    	if(products==null)
    		getAllProducts(1);
		
		if(downloadedProducts==null)
		{
			downloadedProducts = new ArrayList<Product>();
		}
		downloadedProducts.clear();
		for(Product p :products)
		{
			if(p.getDownstatus() == 1)
			{
				downloadedProducts.add(p);
			}					
		}
    }    
    
    /**
     * Any force other than 1 returns the cached list when one exists. Rows are ordered by subtype,
     * productno and id, and rows whose url has no CacheProduct are left out of the list but stay
     * in the table. Each product's error count starts at 0.
     */
    protected ArrayList<Product> getAllProducts(int force) 
    {
		if(force != 1 && products != null)
			return products;
		// Filled aside and put in place whole, so a reader on another thread never gets it half read.
		ArrayList<Product> loaded = new ArrayList<Product>();
		
    	synchronized(Constant.DELETE_LOCK)
    	{
			Product product = null;
			
			if(db == null)
				db = DBHelper.getWritableDatabase();
			
			if(db == null)
				return new ArrayList<Product>();
			
			Cursor mCursor = db.rawQuery("select id,picture,productname,introduce,resourceurl,filesize,downsize,filepos,downstatus,filename,basefile,localpicture,playpos,supertype,subtype,doctype,productno,favorite from products order by subtype,productno,id",null);
			String resourceurl = "";
        while(mCursor.moveToNext()){
        	resourceurl = mCursor.getString(4);
        	CacheProduct cp = CacheProduct.getCacheProduct(this.context, resourceurl);
        	
        	if(cp == null)
        		continue;
        	product = new Product(context);
        	product.setId(mCursor.getLong(0));
        	product.setPicture(mCursor.getString(1));
        	product.setProductname(mCursor.getString(2));
        	product.setIntroduce(mCursor.getString(3));
        	product.setResourceurl(mCursor.getString(4));
        	product.setFilesize(mCursor.getInt(5));
        	product.setDownsize(mCursor.getInt(6));
        	product.setFilepos(mCursor.getInt(7));
        	product.setDownstatus(mCursor.getInt(8));
        	product.setFilename(mCursor.getString(9));
        	product.setBasefile(mCursor.getString(10));
        	product.setLocalpicture(mCursor.getString(11));
        	product.setPlaypos(mCursor.getInt(12));
        	product.setSupertype(mCursor.getString(13));
        	product.setSubtype(mCursor.getString(14));
        	product.setDoctype(mCursor.getString(15));
        	product.setProductno(mCursor.getInt(16));
        	product.setFavorite(mCursor.getInt(17));
        	product.cp = cp;
        	product.setDownErrortimes(0);
        	
        	loaded.add(product);
        }

    	mCursor.close();
    	products = loaded;
        return products;
    	}
    }

	/**
	 * Queries one row by id and builds a new object, so changes to it do not reach the cached
	 * list. Returns null for id 0, for no row, or when the url has no CacheProduct.
	 */
	protected Product getProduct(Long id) 
    {
    	Product product = null;
		if(id == 0)
			return null;
		synchronized(Constant.DELETE_LOCK)
		{
		
		if(db == null)
			db = DBHelper.getWritableDatabase();
		if(db == null)
			return null;

		
		Cursor mCursor = db.rawQuery("select id,picture,productname,introduce,resourceurl,filesize,downsize,filepos,downstatus,filename,basefile,localpicture,playpos,supertype,subtype,doctype,productno,favorite from products where id="+id,null);
		String resourceurl = "";
    while(mCursor.moveToNext()){
    	resourceurl = mCursor.getString(4);
		CacheProduct cp = CacheProduct.getCacheProduct(this.context, resourceurl);
		
		if(cp == null)
			continue;
    	product = new Product(context);
    	product.setId(mCursor.getLong(0));
    	product.setPicture(mCursor.getString(1));
    	product.setProductname(mCursor.getString(2));
    	product.setIntroduce(mCursor.getString(3));
    	product.setResourceurl(mCursor.getString(4));
    	product.setFilesize(mCursor.getInt(5));
    	product.setDownsize(mCursor.getInt(6));
    	product.setFilepos(mCursor.getInt(7));
    	product.setDownstatus(mCursor.getInt(8));
    	product.setFilename(mCursor.getString(9));
    	product.setBasefile(mCursor.getString(10));
    	product.setLocalpicture(mCursor.getString(11));
    	product.setPlaypos(mCursor.getInt(12));
    	product.setSupertype(mCursor.getString(13));
    	product.setSubtype(mCursor.getString(14));
    	product.setDoctype(mCursor.getString(15));
    	product.setProductno(mCursor.getInt(16));
    	product.setFavorite(mCursor.getInt(17));
    	product.cp = cp;
    	product.setDownErrortimes(0);
    }

	mCursor.close();
    
		return product;
		}
    }
    
    
    /**
     * Reloads all products from the table on every call, then compares the last path segment of
     * url with that of each resourceurl. Example: "dir/a.mp4" matches a stored "a.mp4".
     */
    protected Product getProduct(String url) 
    {
    	Product product = null;
    	if(url == null)
    		return null;
    	
        Iterator<Product> i = getAllProducts(1).iterator();

        String proUrl = "";
        while(i.hasNext())
        {
        	product = i.next();
        	
        	if(url.lastIndexOf("/") >= 0)
        		url = url.substring(url.lastIndexOf("/") + 1);
        	
        	if(product.resourceurl.lastIndexOf("/") >= 0)
        		proUrl = product.resourceurl.substring(product.resourceurl.lastIndexOf("/") + 1);
        	else
        		proUrl = product.resourceurl;
        	
        	if(proUrl.equals(url))
        		return product;
        }
        
        return null;
    }
    
    /**
     * Rewrites every column for product.getId() and returns false when the id is not above 0. It
     * does not refresh the cached lists or DATA_VERSION.
     */
    protected boolean updateProduct(Product product)
    {	
    	boolean  flag = false;
    	if(product.getId() > 0)
    	{
	    	ContentValues args = new ContentValues();
	    	args.put(KEY_IMAGE, product.getPicture());
	    	args.put(KEY_LOCAL_IMAGE, product.getLocalpicture());
	    	args.put(KEY_PRODUCTNAME, product.getProductname());
	    	args.put(KEY_INTRODUCE, product.getIntroduce());
	    	args.put(KEY_URL, product.getResourceurl());
	    	args.put(KEY_FILESIZE, product.getFilesize());
	    	args.put(KEY_DOWNSIZE, product.getDownsize());
	    	args.put(KEY_FILEPOS, product.getFilepos());
	    	args.put(KEY_DOWNSTATUS, product.getDownstatus());
	    	args.put(KEY_FILENAME, product.getFilename());
	    	args.put(KEY_BASEFILE, product.getBasefile());
	    	args.put(KEY_PLAYPOS,product.getPlaypos());
	    	args.put(KEY_SUPERTYPE, product.getSupertype());
	    	args.put(KEY_SUBTYPE, product.getSubtype());
	    	args.put(KEY_DOCTYPE, product.getDoctype());
	    	args.put(KEY_PRODUCTNO, product.getProductno());
	    	args.put(KEY_FAVORITE,product.getFavorite());
	    	
	    	if(db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + product.getId(), null) > 0)
	    		flag = true;
	    }
    	
    	return flag;
    }
    
    /**
     * Each single-column update below changes only the table row, not any in-memory Product, and
     * returns true when a row with that id matched.
     */
    protected boolean updateFileSize(long rowId,long filesize)
    {
    	ContentValues args = new ContentValues();
    	args.put(KEY_FILESIZE, filesize);
    	return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    	
    }
    protected boolean updateFavorite(long rowId,int favorite)
    {
    	ContentValues args = new ContentValues();
    	args.put(KEY_FAVORITE, favorite);
    	
    	return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    	
    }
    protected boolean updatePlayPos(long rowId,int playpos)
    {
    	ContentValues args = new ContentValues();
    	args.put(KEY_PLAYPOS, playpos);
    	
    	return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    	
    }
    protected boolean updateDownSize(long rowId,long downsize)
    {
    	ContentValues args = new ContentValues();
    	args.put(KEY_DOWNSIZE, downsize);
    	
    	return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    	
    }
    
    protected boolean updateLocalImage(long rowId,String localimg)
    {
    	ContentValues args = new ContentValues();
    	args.put(KEY_LOCAL_IMAGE, localimg);
    	
    	return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    	
    }
    
    
    protected boolean updateFilePos(long rowId,int filepos)
    {
    	ContentValues args = new ContentValues();
    	args.put(KEY_FILEPOS, filepos);
    	
    	return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    	
    }    
    
    /**
     * Status 1 is what the refresh and getDownloadedProducts methods treat as downloaded.
     */
    protected boolean updateFileStatus(long rowId,int status)
    {
    	ContentValues args = new ContentValues();
    	args.put(KEY_DOWNSTATUS, status);
    	
    	return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    	
    }
    
}
