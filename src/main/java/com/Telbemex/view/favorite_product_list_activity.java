/*
 * Lists the user's favorite items and opens each one in a viewer that fits its document type.
 * getData shows a progress dialog, builds rows from the favorites on a worker thread and posts
 * them to mHandler as message 1102. The handler installs them as mData, hands them to the adapter,
 * closes the dialog and ends the pull-to-refresh header. Pull to refresh runs the same load from
 * an AsyncTask, and getPicture loads a row picture on another thread and reports through message
 * 12 or -11. The dialog field pd is shared: each handler branch dismisses and clears it, so the
 * next load creates a new one.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.Telbemex.data.Constant;
import com.Telbemex.data.IO;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.User;
import com.Telbemex.data.WebUtils;
import com.Telbemex.ui.CustomProgressDialog;
import com.Telbemex.video.VideoPlayerActivity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class favorite_product_list_activity extends BaseActivity{

	private MyListView myListView;
	private ArrayList<ViewHolder> mData = null;
	private MyAdatper myAdapter;
	/**
	 * Progress dialog shared by onRefresh, getData and the handler; null whenever no load is
	 * showing one.
	 */
	public CustomProgressDialog pd = null;
	/**
	 * Sent as the filter extra to the html, text and video viewers, or as an empty string while
	 * null.
	 */
	private JSONArray mFilters;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_list);
		initHead();
		myListView = (MyListView) findViewById(R.id.my_listview);
		tv_head.setText("收藏资料");
		btn_leftTop.setVisibility(View.VISIBLE);
		btn_leftTop.setText("返回");
		btn_leftTop.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		myAdapter = new MyAdatper(this);
		myListView.setAdapter(myAdapter);
		myListView.setOnRefreshListener(new MyListView.OnRefreshListener(){
			@Override
			public void onRefresh() {
				// The dialog is shown here on the main thread, so getData finds it and does not
				// build one on the task's thread.
				if(pd == null){
					pd = CustomProgressDialog.createDialog(favorite_product_list_activity.this);
					pd.show();
				}
				new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params){
						try{
							refreshData();
						}catch(JSONException e){
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
		});
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapter, View v, int pos, long id){
				try{
				
					// Position is shifted by one, so list position 1 maps to mData[0]. mData and the
					// adapter's copy are both set when 1102 is handled.
					CacheProduct cp = mData.get(pos-1).cp;
						// The raw type is trimmed and lower-cased before Constant.getDocType maps
						// it; a null mapping becomes "common", which matches no branch below and
						// ends in the unsupported-format toast.
						String doctype = cp.getDOCTYPE().trim().toLowerCase();
						doctype = Constant.getDocType(doctype);
                        if (doctype==null){
                        	doctype = "common";
                        }
						// doc, ppt, pdf and excel all share the pdf page viewer.
						if (doctype.equals("doc")||doctype.equals("ppt")
									||doctype.equals("pdf")||doctype.equals("excel")){
								openPdf(cp);
						}else if(doctype.equals("exam")){
								openExam(cp);
						}else if (doctype.equals("html")){
							// html and movies open the URL given by getResourceUrl, while text
							// opens the path from getOgUrl.
							AndbookApp app = (AndbookApp) getApplicationContext();
							String docPath = app.getResourceUrl(cp);
							String type = "html/*";
							Intent intent = new Intent(favorite_product_list_activity.this, FlipBook.class);
							Uri uri = Uri.parse(docPath);
							intent.setDataAndType(uri, type);
							if(mFilters!=null){
								intent.putExtra("filter", mFilters.toString());
							} else {
								intent.putExtra("filter", "");
							}
							startActivity(intent);
							return;
						}else if (doctype.equals("text")){
							String docPath = cp.getOgUrl(favorite_product_list_activity.this);
							String type = "txt/*";
							Intent intent = new Intent(favorite_product_list_activity.this, TurnBook.class);
							Uri uri = Uri.parse(docPath);
							intent.setDataAndType(uri, type);
							if(mFilters!=null){
								intent.putExtra("filter", mFilters.toString());
							} else {
								intent.putExtra("filter", "");
							}
							startActivity(intent);
							return;
						}else if(doctype.equals("movies")){
							AndbookApp app = (AndbookApp) getApplicationContext();
							String docPath = app.getResourceUrl(cp);
							String  type = "video/*";
							Intent intent = new Intent(favorite_product_list_activity.this, VideoPlayerActivity.class);
							Uri uri = Uri.parse(docPath);
							intent.setDataAndType(uri, type);
							if(mFilters!=null){
								intent.putExtra("filter", mFilters.toString());
							} else {
								intent.putExtra("filter", "");
							}
							startActivity(intent);
							return;
						} else{
							Toast.makeText(favorite_product_list_activity.this, "文档格式不支持在手机设备上打开", Toast.LENGTH_SHORT).show();
							return;
						}
				}catch(Exception e) {
					Toast.makeText(favorite_product_list_activity.this, "Access file error "+e.getMessage(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
		
		myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id){
				Toast.makeText(favorite_product_list_activity.this.getApplicationContext(), 
						position+" click",
						Toast.LENGTH_SHORT).show();
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the list directly and is reported as handled.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		try {
			// The first load starts after creation, once the list and the adapter exist.
			getData();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	void openimg(CacheProduct cp){
		String  type = "video/*";
		Intent intent = new Intent(favorite_product_list_activity.this, VideoPlayerActivity.class);
		String docPath  = "";
		cp.getCDN();
		Uri uri = Uri.parse(docPath);
		intent.setDataAndType(uri, type);
		if(mFilters!=null){
			intent.putExtra("filter", mFilters.toString());
		} else {
			intent.putExtra("filter", "");
		}
		startActivity(intent);
	}
	/**
	 * From this screen t is always 1 and pp_type always 0; the product name goes out as the
	 * subtype extra.
	 */
	void openExam(CacheProduct answer){
		if (answer==null){
			C.showToast(this, "点击数据错误");
			return;
		}
		int id = answer.getId();
		int pp_type = 0;
		Intent intent = new Intent(favorite_product_list_activity.this, answer_page_activity.class);
		intent.putExtra("productid", id);
		intent.putExtra("t", 1);
		intent.putExtra("pp_type", pp_type);
		intent.putExtra("subtype", answer.getProductname());
		startActivity(intent);
	}
	/**
	 * The viewer receives the product id, its resource URL and its name.
	 */
	void openPdf(CacheProduct answer){
		if (answer==null){
			C.showToast(this, "点击数据错误");
			return;
		}
		int id = answer.getId();
		Intent intent = new Intent(favorite_product_list_activity.this, pdf_page_activity.class);
		intent.putExtra("id", id);
		intent.putExtra("resourceurl",answer.getResourceurl());
		intent.putExtra("productname",answer.getProductname());
		startActivity(intent);
	}
	private void getData() throws JSONException{
		// A dialog is created here only when none exists, so a refresh that already showed one
		// reuses it.
		if(pd ==null){
			pd = CustomProgressDialog.createDialog(this);
			pd.show();
		}
		new Thread() {
			public void run(){
				AndbookApp app = (AndbookApp) getApplicationContext();
				User andUser = app.getUser_2();
				JSONArray fs = andUser.getFavorite(favorite_product_list_activity.this);
				// A fresh list is built on the worker thread; mData and the adapter only see it
				// after message 1102.
				final ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
				// fs is null when the favorites could not be fetched, e.g. offline: no rows then.
				for(int i=0; fs != null && i<fs.length(); i++){
					try{
						// A bad entry is skipped on its own; entries whose URL has no cached
						// product are also left out.
						String url = fs.getJSONObject(i).getString("resourceurl");
						CacheProduct cp = CacheProduct.getCacheProduct(favorite_product_list_activity.this,url);
						if(cp != null){
							ViewHolder holder = new ViewHolder();
							holder.doctype = cp.getDOCTYPE();
							holder.productname = cp.getProductname();
							holder.userid = cp.getUserid();
							// The row summary joins supertype, subtype and attribute info with ">"
							// between them.
							holder.introduce = cp.getSupertype()+">"+cp.getSubtype()+">"+cp.getAttrInfo();
							holder.cp = cp;
							list.add(holder);
						}
					}catch (JSONException e){
						e.printStackTrace();
					}
				}
				// The list is posted even when empty, so an empty result still closes the dialog
				// and the refresh header.
				mHandler.obtainMessage(1102, list).sendToTarget();
			}
		}.start();

		
	}
	/**
	 * Runs inside the refresh AsyncTask; getData returns once its thread starts, and message 1102
	 * closes the refresh header when loading ends.
	 */
	private void refreshData() throws JSONException{
		getData();
		
	}
	@SuppressLint("HandlerLeak")
	public  Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {
			} else {
				switch(msg.what){
					// -11 comes from a failed picture load in getPicture and is shown as the
					// offline toast.
					case -11:
						C.showToast(favorite_product_list_activity.this, "没有联网,您处于离线模式");
						if (pd!=null){
							pd.dismiss();
							pd=null;
						}
						break;
					// 12 means getPicture stored a bitmap in a holder; the rows are only redrawn.
					case 12:
						myAdapter.notifyDataSetChanged();
						if (pd!=null){
							pd.dismiss();
							pd=null;
						}
						break;
					// 1102 carries the list built by getData; it is installed here on the main
					// thread, so mData and the adapter change together.
					case 1102:
						mData = (ArrayList<ViewHolder>) msg.obj;
						myAdapter.setData(mData);
						myAdapter.notifyDataSetChanged();
						if (pd!=null){
							pd.dismiss();
							pd=null;
						}
						myListView.onRefreshComplete();
						break;
					default:
						break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Loads the picture for the row at position on a worker thread and stores it in that row's
	 * holder.
	 */
	private void getPicture(final int position){
		new Thread() {
			public void run(){
				Bitmap bm = null;
				try{
					ViewHolder holder = mData.get(position);
					CacheProduct t_cp = holder.cp;
					AndbookApp app = (AndbookApp) getApplicationContext();
					String imageUrl = app.getProductImageURL(t_cp.getSupertype(), t_cp.getSubtype(), WebUtils.getUrl(t_cp.getPicture2()), 1);
					// A null image URL skips the download and goes straight to the fallback icon.
					if (imageUrl!=null) bm = IO.returnBitMap(favorite_product_list_activity.this, imageUrl);
					if (bm==null){
						String docType = Constant.getDocType(t_cp.getDOCTYPE());
						// The fallback icon name is the mapped doc type followed by 3, e.g. type
						// pdf gives the drawable pdf3; getIdentifier returns 0 when no such
						// drawable exists, hence the check above zero.
						String iconname = docType+3;
						Resources resources = getResources();
						
						 int indentify = resources.getIdentifier(
								 getPackageName()+":drawable/"+iconname, null, null);
						 if(indentify>0){
							 bm = BitmapFactory.decodeResource(getResources(), indentify);
						 }
						
					}
					// Only a found picture triggers a redraw; with none the row stays as it is.
					if (bm!=null) {
						holder.picture = bm;
						mHandler.sendEmptyMessage(12);
					}
				}catch (Exception e) {
					Message msg = mHandler.obtainMessage();
					msg.what = -11;
					mHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();	
	}
	
	class MyAdatper extends BaseAdapter{

		/**
		 * The adapter's own list, replaced on each setData; rows are read only from it, not from
		 * mData.
		 */
		private ArrayList<ViewHolder> mInData;
		private LayoutInflater mInflater;
		/**
		 * Scratch reference reused by getView for the row being bound.
		 */
		ViewHolder holder = null;
		CacheProduct cp = null;

		public MyAdatper(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Zero until the first setData, so the list can be attached before any data arrives.
			return mInData!=null ? mInData.size() : 0;
		}

		public void setData(ArrayList<ViewHolder> data){
			// A new list is made on every call, so null or empty input leaves the adapter with
			// zero rows rather than the previous ones.
			mInData = new ArrayList<ViewHolder>();
			if(data == null || data.size() == 0){
				return;
			}
			Constant.arraycopy(data, 0, mInData, 0, data.size());
		}



		public Object getItem(int position) {
			return (mInData!=null) ? mInData.get(position) : null;
		}

		public long getItemId(int id) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Both branches look up the row's views again and store them in the data holder on
			// every call, because a recycled row may last have been bound to another holder; show
			// then writes this holder's texts into it.
			holder = mInData.get(position);
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.download_list_item_no_picture, null);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.info = (TextView)convertView.findViewById(R.id.info);
				holder.origin = (TextView)convertView.findViewById(R.id.txtPercent);
				
			} else {
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.info = (TextView)convertView.findViewById(R.id.info);
				holder.origin = (TextView)convertView.findViewById(R.id.txtPercent);
				
			}
			
			holder.show();

			return convertView;
		}

	}

	
	public final class ViewHolder extends ItemHolder implements Serializable {
		public ImageView img;
		public TextView title;
		public TextView info;
		public RatingBar rb;
		public TextView origin;
		public String doctype;
		public String productname ;
		public String userid ;
		public String introduce ;
		public Bitmap picture;
		public CacheProduct cp ;

		
		/**
		 * Recomputes the summary from cp when present and writes the type name into origin;
		 * without cp the stored introduce is shown and origin is left unchanged.
		 */
		public void show(){
			title.setText(productname);
			if (cp!=null){
				introduce = cp.getSupertype()+">"+cp.getSubtype()+">"+cp.getAttrInfo();
				origin.setText(Constant.getTypeName(cp.getDOCTYPE()));
			}
			info.setText(introduce);

		}
		

	}
}
