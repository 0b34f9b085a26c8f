/*
 * Shows the products of one subtype as a pull-to-refresh list and opens the tapped product in a
 * viewer chosen by its document type. onCreate reads the supertype, subtype and optional filter
 * JSON from the intent and wires the header buttons to subtype_main_activity. Products are read on
 * a worker thread, optionally filtered by attribute, and handed to mHandler as message 12, which
 * swaps in mData and redraws. Each row's icon is loaded on its own thread into the row's holder,
 * and the holder then posts another 12 so the row is drawn again with the bitmap.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.book.FlipBook;
import com.Telbemex.book.TurnBook;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Config;
import com.Telbemex.data.Constant;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.Subtype;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;
import com.Telbemex.video.VideoPlayerActivity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class product_list_activity extends BaseActivity{
	private ArrayList<ViewHolder> mData=null;
	private MyAdatper mAdapter=null; 
	private MyListView myListView;
	private AndbookApp app=null;
	ViewerPreferences vp=null;
	
	private String mSupertype;
	private String mSubtype;
	/**
	 * Attribute definitions of the current subtype, as found by getAttrs; null or empty hides the
	 * filter button.
	 */
	private JSONArray mAttrs;
	/**
	 * Filters parsed from the "filters" extra; null means every product is listed.
	 */
	private JSONArray mFilters;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_list);
		app=(AndbookApp)getApplicationContext();
		vp=new ViewerPreferences(this);
		
		initHead();
		
		myListView= (MyListView) findViewById(R.id.my_listview);
		
		//get parameters: supertype, subtype
		Intent intent=this.getIntent();
		mSupertype=intent.getExtras().getString("supertype");
		mSubtype=intent.getExtras().getString("subtype");
		// Without a subtype nothing else is set up: no adapter, no listeners, no data load.
		if (mSubtype==null){
			C.showToast(this, "传递类别参数有错误，无法显示课程");
		}else{
			try{
				String filters=intent.getExtras().getString("filters");
				if (filters==null){
					mFilters=null;
				}else{
					// A malformed filter string throws here, and the catch at the end of onCreate
					// skips all of the remaining setup.
					mFilters=new JSONArray(filters);
				}
				
				//set title text
				tv_head.setText(mSubtype+"课程资料");
				
				//btn_leftTop
				btn_leftTop.setVisibility(View.VISIBLE);
				btn_leftTop.setText("返回");
				btn_leftTop.setBackgroundResource(R.drawable.bg_btn_back);
				btn_leftTop.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v) {
						subtype_main_activity.changeToSubtype();
					}
					
				});
				
				//btn_rightTop
				mAttrs=getAttrs(this,mSubtype);
				// The filter button is shown only when the subtype defines attributes; null and an
				// empty array are treated alike.
				if(mAttrs!=null&&mAttrs.length()>0){
					btn_rightTop.setVisibility(View.VISIBLE);
					btn_rightTop.setText("筛选");
					btn_rightTop.setBackgroundResource(R.drawable.bg_btn_back);
					btn_rightTop.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							if (mAttrs==null||mAttrs.length()==0){
								C.showToast(product_list_activity.this, "此课程未设置属性，不需筛选");
							}else{
								String sfilters=null;
								if(mFilters==null){
									sfilters=null;
								}else{
									sfilters=mFilters.toString();
								}
								// The current filters go along (or null when none are set) so the
								// filter screen can start from them.
								subtype_main_activity.changeToFilter(mSubtype, mAttrs.toString(),sfilters);
							}
						}
						
					});
					
				}
				
				// getData returns at once and its rows arrive later via message 12, so the adapter
				// below starts with a count of zero until then.
				getData();
				mAdapter=new MyAdatper(this);
				myListView.setAdapter(mAdapter);
				myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								try {
									// refreshData only starts another thread, so onRefreshComplete
									// can run before the reloaded rows reach the handler.
									refreshData();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								return null;
							}
							@Override
							protected void onPostExecute(Void result) {
								myListView.onRefreshComplete();
							}
						}.execute();
					}
				});
				myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						try {
							String str=null;
							//OnItemClick first line is zero
							CacheProduct cp=mData.get(pos-1).cp;
							if (cp==null){
								return;
							}
							String doctype=cp.getDOCTYPE().trim().toLowerCase();
							// The trimmed, lower-cased type is mapped by Constant.getDocType; a
							// null result falls back to "common", which no branch below handles,
							// so the unsupported-format toast is shown.
							doctype =Constant.getDocType(doctype);
							if (doctype==null) {doctype="common";}
							
							Class<?> c=null;
							if(doctype.equals("doc")||doctype.equals("ppt")||doctype.equals("pdf")||doctype.equals("excel"))
							{
								str=cp.getUrl();
								doctype="pdf/*";
								c=FlipBook.class;
							}else if (doctype.equals("html")){
								str=cp.getUrl();
								doctype="html/*";
								c=FlipBook.class;
							}else if (doctype.equals("text")){
								// Text products are opened from getOgUrl instead of getUrl, and
								// are shown by TurnBook.
								str=cp.getOgUrl(product_list_activity.this);
								doctype="txt/*";
								c=TurnBook.class;
							}else if (doctype.equals("movies")){
								str=cp.getUrl();
								doctype="video/*";
								c=VideoPlayerActivity.class;
							}else{
								Toast.makeText(product_list_activity.this,"文档格式不支持在手机设备上打开",Toast.LENGTH_SHORT).show();
								return;
							} 
							
							Uri uri=Uri.parse(str);
							Intent intent = new Intent(product_list_activity.this,c);
							intent.setDataAndType(uri, doctype);
							// The "filter" extra is always present, so the viewer gets an empty
							// string instead of a missing key when no filter is set.
							if (mFilters!=null){
								intent.putExtra("filter", mFilters.toString());
							}else{
								intent.putExtra("filter", "");
							}
							
							startActivity(intent);
						} catch (Exception e) {
							Toast.makeText(product_list_activity.this,"Access file error "+e.getMessage(),Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}});
				myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int position, long arg3) {
						Toast.makeText(getApplicationContext(), ""+position, Toast.LENGTH_SHORT).show();				
						// Returning true consumes the long press, so the item click does not fire
						// after it.
						return true;
					}
				});
				
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
		
	/**
	 * Holds both a row's views and its data. picture caches the loaded bitmap so the image thread
	 * runs only while it is null.
	 */
	final public class ViewHolder extends ItemHolder implements Serializable{
		public ImageView img;
		public TextView title;
		public TextView info;
		public RatingBar rb;
		public TextView origin;
		public Bitmap picture;
		
		public float grade;
		public String productname;
		public String userid;
		public String introduce;
		
		CacheProduct cp=null;
	}
	
	class MyAdatper extends BaseAdapter{
		
		private LayoutInflater mInflater;
		/**
		 * holder and cp are overwritten on every getView call and refer to the row that was bound
		 * last.
		 */
		ViewHolder holder=null;
		CacheProduct cp=null;
		
		public MyAdatper(Context context){
			mInflater=LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mData!=null?mData.size():0;
		}
		@Override
		public Object getItem(int index) {
			return mData!=null?mData.get(index):null;
		}
		@Override
		public long getItemId(int index) {
			// Every row reports id 0, so item ids cannot tell rows apart.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder always comes from mData for this position and not from the recycled
			// view's tag. Its view fields are set from convertView each time, so they refer to
			// whichever view last showed this row.
			holder=mData.get(position);
			cp=holder.cp;
			
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.product_list_item,null);
				holder.img=(ImageView) convertView.findViewById(R.id.img);
				holder.img.setBackgroundColor(Color.TRANSPARENT);
				holder.title=(TextView) convertView.findViewById(R.id.title);
				holder.info=(TextView) convertView.findViewById(R.id.info);
				holder.origin=(TextView) convertView.findViewById(R.id.txtOrigin);
				convertView.setTag(holder);
				holder.picture=null;
			}else{
				holder.img=(ImageView) convertView.findViewById(R.id.img);
				holder.img.setBackgroundColor(Color.TRANSPARENT);
				holder.title=(TextView) convertView.findViewById(R.id.title);
				holder.info=(TextView) convertView.findViewById(R.id.info);
				holder.origin=(TextView) convertView.findViewById(R.id.txtOrigin);
			}
			
			holder.title.setText(cp.getProductname());
			holder.origin.setText(cp.getUserid());
			holder.info.setText(cp.getAttrInfo());
			//set color
			TextPaint tp=holder.info.getPaint();
			// Products that are not stored locally get grey attribute text, and cached ones get
			// black.
			if (!cp.isLocal) {
				//cp is not cached
				tp.setColor(Color.GRAY);
			}else{
				tp.setColor(Color.BLACK);
			}
			
			if (holder.picture==null){
				// getPicture eventually posts a 12 with no list attached, which triggers
				// notifyDataSetChanged; this row is then bound again and takes the else branch.
				getPicture(position);
			}else{
				holder.img.setImageBitmap(holder.picture);
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * On back key-down the subtype list is shown and false is returned without calling
	 * super.dispatchKeyEvent; every other key event goes to it.
	 */
	public boolean dispatchKeyEvent(KeyEvent event){
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
		    if(event.getAction()==KeyEvent.ACTION_DOWN){
		    	subtype_main_activity.changeToSubtype();
		       return false;
		    }
		}
		return super.dispatchKeyEvent(event);
	}

	
	/**
	 * Loads the cached products off the UI thread, applies mFilters when set, and posts one holder
	 * per product with 12, which puts them in mData. A filter JSON error leaves the list empty.
	 */
	private void getData() throws JSONException{
		//Load products in a new thread
		new Thread(){
			@Override
			public void run(){
				ArrayList<CacheProduct> products=null;
				products=CacheProduct.getCacheProducts(product_list_activity.this, mSupertype, mSubtype);
				
				//filter products here
				ArrayList<CacheProduct> mFiltedproducts=new ArrayList<CacheProduct>();
				if (mFilters!=null){
					try{
						mFiltedproducts=subtype_main_activity.filterProductsbyAttr(products,mFilters);
					}catch(JSONException e){
						e.printStackTrace();
					}
				}else{
					mFiltedproducts=products;
				}
				
				
				// A null product list gives zero rows. They are set on the UI thread with 12.
				ArrayList<ViewHolder> data=new ArrayList<ViewHolder>();
				
				if (mFiltedproducts!=null){
				for (int i=0;i<mFiltedproducts.size();i++){
					CacheProduct cp=mFiltedproducts.get(i);
					ViewHolder holder=new ViewHolder();
					holder.cp=cp;
					data.add(holder);
				}
			}
				mHandler.obtainMessage(12, data).sendToTarget();
			}
		}.start();
	}
	
	/**
	 * Reloads from the same cache source as the first load; it returns before the worker thread
	 * ends.
	 */
	private void refreshData() throws JSONException {
		getData();
	}
	
	private void getPicture(final int position){
		//Start a new thread to load image
		final Handler mHandler2=this.mHandler;
		new Thread(){
			@Override
			public void run(){
				Bitmap bm=null;
				try{
				// The row is looked up when the thread runs, so the position refers to whichever
				// list is in mData at that moment.
				ViewHolder holder=mData.get(position);
				CacheProduct t_cp=holder.cp;
				// When iconType is 0 only the local type icons are used. Otherwise the product's
				// remote picture is tried first and the type icon is the fallback.
				if (vp.iconType()==0){
					String docType=Constant.getDocType(t_cp.getDOCTYPE());
					//get local resources
					String iconname=docType+3;
					Resources resources=getResources();
					int indentify=resources.getIdentifier(getPackageName()+":drawable/"+iconname,null,null);
					if (indentify>0){
	            		bm = app.getBitmapFromResid(indentify);
	            	}
					if (bm==null){
						bm = app.getBitmapFromResid(R.drawable.common3);
		        	}
					// When even the common3 fallback fails, the thread ends quietly, so this row's
					// picture stays null and is requested again on its next bind.
					if (bm==null){return;}
				}else{
	            	//for picture list
	            	String p=app.getProductImageURL(t_cp.getSupertype(), t_cp.getSubtype(), WebUtils.getUrl(t_cp.getPicture2()), 3);
	            	if (p!=null) {
	            		bm = app.getBitmapFromPath(p);
	            	}
	            	if (bm==null){
	            		String docType=Constant.getDocType(t_cp.getDOCTYPE());
						//get local resources
						String iconname=docType+3;
						Resources resources=getResources();
						int indentify=resources.getIdentifier(getPackageName()+":drawable/"+iconname,null,null);
						if (indentify>0){
		            		bm = app.getBitmapFromResid(indentify);
		            	}
	            	}
					if (bm==null){
						bm = app.getBitmapFromResid(R.drawable.common3);
		        	}
					if (bm==null){return;}
				}
				holder.picture=bm;
				Message msg=mHandler2.obtainMessage();
				msg.what=12;
				// No list is attached, so the handler keeps mData and only redraws.
				mHandler2.sendMessage(msg);
				}
				catch (Exception e){
					Message msg=mHandler2.obtainMessage();
					// Any failure while loading, including a stale position, reports -11, and the
					// handler shows a toast for it.
					msg.what=-11;
					mHandler2.sendMessage(msg);
					e.printStackTrace();
				}
				
			}
		}.start();
	}
	
	@SuppressLint("HandlerLeak")
	public Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            if (!Thread.currentThread().isInterrupted()){
                switch(msg.what){
                	case 12:
                		// getData's rows come with it; a picture's 12 comes without.
                		if(msg.obj!=null){
                			mData=(ArrayList<ViewHolder>)msg.obj;
                		}
                		if(mAdapter!=null){
                    		mAdapter.notifyDataSetChanged();
                    	}
                    	break;
                	case -11:
                		C.showToast(product_list_activity.this, "没有联网,您处于离线模式");
                    	break;
                default:
                	break;
                }
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Linear search of the configured types for an exact subtype match. The first match wins, and
     * null is returned when there is none.
     */
    private JSONArray getAttrs(Context ctx,String subtype){
		ArrayList<Subtype> types=Config.getTypes(ctx);
		Subtype type;
		JSONArray attrs = null;
		for (int i=0;i<types.size();i++){
			type=types.get(i);
			if (type.getSubtype().equals(subtype)){
				attrs=type.getAttrs();
				break;
			}
		}
		return attrs;
	}

		
}
