/*
 * Shows the user's recently opened products as a pull-to-refresh list and opens the chosen one in
 * a viewer screen picked by its document type. On every resume and refresh, a worker thread reads
 * the recent list from the app user and looks up each entry's cached product. It builds rows that
 * carry a reading position, then posts message 1102 so the main-thread handler swaps the rows into
 * the adapter and closes the progress dialog. A tap either opens a local file straight away or
 * sends a remote product through openProduct, while download runs on its own thread and reports
 * back through the handler with the OK or ERROR codes. The dialog field pd is shared: every path
 * creates it only when it is null, and the handler dismisses and clears it.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.User;
import com.Telbemex.data.ViewerPreferences;
import com.Telbemex.data.WebUtils;
import com.Telbemex.ui.CustomProgressDialog;
import com.Telbemex.video.VideoPlayerActivity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class recent_product_list_activity extends BaseActivity {

	/**
	 * Rows the item-click listener reads by position. Only message 1102 replaces them, on the main
	 * thread, and they stay null until the first load arrives, so a tap before then throws inside
	 * the listener's catch and shows the error toast.
	 */
	private ArrayList<ViewHolder> mData = null;
	private MyAdatper myAdapter;
	/**
	 * Codes the download thread sends to mHandler; the other message codes are literals inside the
	 * handler.
	 */
	private final int PRODUCT_DOWNLOAD_OK = 9005;
	private final int PRODUCT_DOWNLOAD_ERROR = 9006;
	private MyListView myListView;
	private ViewerPreferences viewerPreferences;
	private JSONArray mFilters;
	private AndbookApp app = null;
	public CustomProgressDialog pd = null;
	
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case -11:
					// 没有联网情况下
					C.showToast(recent_product_list_activity.this
							, "没有联网,您处于离线模式");
					break;
				case 12:
					if (myAdapter != null) {
						myAdapter.notifyDataSetChanged();
					}
					break;
				case 1102:
					if (pd != null){
						pd.dismiss();
						pd = null;
					}
					// A null obj keeps the previous rows, and the adapter still refills its own
					// list from them through setData.
					if (msg.obj != null) {
						mData = (ArrayList<ViewHolder>) msg.obj;
					}
					if (myAdapter != null) {
						myAdapter.setData(mData);
						myAdapter.notifyDataSetChanged();
					}
					// Closes the refresh header for loads started by onResume as well as by a
					// pull.
					myListView.onRefreshComplete();
					break;
				case PRODUCT_DOWNLOAD_OK:
					if (pd != null){
						pd.dismiss();
						pd = null;
					}
					// Get file info
					Bundle data = msg.getData();
					String url = data.getString("url");
					String type = data.getString("type");
					open(url,type);
					break;
				case PRODUCT_DOWNLOAD_ERROR:
					if (pd != null){
						pd.dismiss();
						pd = null;
					}
					C.showToast(recent_product_list_activity.this, "下载产品数据错误,请检查磁盘空间是否足够！");
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_list);
		initHead();
		myListView = (MyListView) findViewById(R.id.my_listview);
		viewerPreferences = new ViewerPreferences(recent_product_list_activity.this);
		tv_head.setText("最近访问");
		btn_leftTop.setVisibility(View.VISIBLE);
		btn_leftTop.setText("返回");
		btn_leftTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		myAdapter = new MyAdatper(recent_product_list_activity.this);
		// 添加并且显示
		myListView.setAdapter(myAdapter);
		myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
        		// Reuses a dialog that is already showing instead of stacking a second one.
        		if(pd == null){
        			pd = CustomProgressDialog.createDialog(recent_product_list_activity.this);  
        			pd.show();
        		}
				// refreshData only starts another thread and returns at once. The list is updated
				// and the refresh header closed later through message 1102.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							refreshData();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
            }
		});
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				try {
					// Positions are shifted by one against mData: list position 1 reads mData
					// index 0.
					CacheProduct cp = mData.get(pos-1).cp;
					if (!cp.isLocalProduct()){
						openProduct(cp);
					}else{
						// 打开一个本地文档
						String docPath = "file://" + cp.getLocalPath();
						String doctype = cp.getDOCTYPE().trim().toLowerCase();
						doctype = Constant.getDocType(doctype);
						open(docPath,doctype);
					}
				} catch (Exception e) {
					Toast.makeText(recent_product_list_activity.this, "Access file error "+e.getMessage(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
		// Returning true consumes the long press, so no normal click follows it.
		myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  
			@Override  
			public boolean onItemLongClick(AdapterView<?> parent, View view,  
					int position, long id) {
				Toast.makeText(getApplicationContext(), position + " click", Toast.LENGTH_SHORT).show();  
				return true;  
			}  
		});

	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The dialog shows before onResume starts the first load, and the null check there then
		// keeps it as the only one.
		if(pd == null){
			pd = CustomProgressDialog.createDialog(recent_product_list_activity.this);  
			pd.show();
		}
	}    
  
  	@Override  
	protected void onResume() {
		super.onResume();
		// Loads on every return to the list, the first launch included; the null check keeps a
		// single dialog.
		if(pd == null){
			pd = CustomProgressDialog.createDialog(recent_product_list_activity.this);  
			pd.show();
		}
		try{
			getData();
		}catch(JSONException je){
			je.printStackTrace();
		}
	}
  
  	void openimg(CacheProduct cp) {
		String content = "video/*";
		Context context = this;
		Intent myIntent = new Intent(context, VideoPlayerActivity.class);
		String docPath = "";
		cp.getCDN();
		Uri uri = Uri.parse(docPath);
		myIntent.setDataAndType(uri, content);
		if (mFilters != null) {
			myIntent.putExtra("filter", mFilters.toString());
		}else {
			myIntent.putExtra("filter", "");
		}
		startActivity(myIntent);
	}
  	
	/**
	 * Opens the answer page with the product id, t fixed at 1, pp_type 0 and the product name as
	 * subtype; a null product only shows a toast.
	 */
	void openExam(CacheProduct answer) {
		if (answer == null) {
			C.showToast(recent_product_list_activity.this, "点击数据错误");
			return;
		}
		int id = answer.getId();
		int pp_type = 0;

		Intent intent = new Intent(recent_product_list_activity.this,
				answer_page_activity.class);
		intent.putExtra("productid", id);
		intent.putExtra("t", 1);
		intent.putExtra("pp_type", pp_type);
		intent.putExtra("subtype", answer.getProductname());
		startActivity(intent);
	}
	/**
	 * Passes the id, remote resource url and name to the pdf page rather than a file path.
	 */
	void openPdf(CacheProduct answer) {
		if (answer == null) {
			C.showToast(recent_product_list_activity.this, "点击数据错误");
			return;
		}

		int id = answer.getId();
		Intent intent = new Intent(recent_product_list_activity.this, pdf_page_activity.class);

		intent.putExtra("id", id);
		intent.putExtra("resourceurl", answer.getResourceurl());
		intent.putExtra("productname", answer.getProductname());
		startActivity(intent);
	}
  
	/**
	 * Downloads the remote file from getNetUrl to getLocalPath off the main thread, then hands the
	 * result to the handler: OK carries the local path and type for open, and any exception posts
	 * ERROR.
	 */
	void download(final CacheProduct cp) {
		if(pd == null){
			pd = CustomProgressDialog.createDialog(recent_product_list_activity.this);  
			pd.show();
		}
		Thread downLoadThread = new Thread() {
			public void run() {
				final String url = cp.getNetUrl();
				final String local = cp.getLocalPath();
				try {
					WebUtils.downFile(url, local);
					Message msg = mHandler.obtainMessage();
					msg.what = PRODUCT_DOWNLOAD_OK;
					Bundle data = new Bundle();
					data.putString("url", "file://" + local);
					// The type is mapped only after the download succeeds, so an exception here is
					// also reported as a download error.
					String doctype = cp.getDOCTYPE().trim().toLowerCase();
					doctype = Constant.getDocType(doctype);
					data.putString("type", doctype);
					msg.setData(data);
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(PRODUCT_DOWNLOAD_ERROR);
				}
			}
		};
		downLoadThread.start();
	}
  
	void open(String docPath, String doctype) {
		String content = "";
		Context context = this;
		Intent myIntent = null;
		if(null==doctype){
			doctype = "common";
		}
		if (doctype.equals("doc") || doctype.equals("ppt")
				|| doctype.equals("pdf") || doctype.equals("excel")) {
			content = "pdf/*";
			myIntent = new Intent(context,FlipBook.class);
		} else if (doctype.equals("html")) {
			content = "html/*";
			myIntent = new Intent(context,FlipBook.class);
		} else if (doctype.equals("text")|| doctype.equals("txt")) {
			content = "txt/*";
			myIntent = new Intent(context,TurnBook.class);
		} else if (doctype.equals("movies")) {
			content = "video/*";
			myIntent = new Intent(context, VideoPlayerActivity.class);
		} else {
			Toast.makeText(context, "文档格式不支持在手机设备上打开", Toast.LENGTH_SHORT).show();
			return;
		}
		Uri uri = Uri.parse(docPath);
		myIntent.setDataAndType(uri, content);
		if (mFilters != null) {
			myIntent.putExtra("filter", mFilters.toString());
		}else {
			myIntent.putExtra("filter", "");
		}
		startActivity(myIntent);
	}
	/**
	 * Unlike open, this uses the remote net url and sends office types and exams to their own
	 * screens with product data, and png to openimg.
	 */
	void openProduct(CacheProduct cp) {
		// Trimmed and lowercased before mapping, as in the item click and download paths; getData
		// maps the raw value instead.
		String doctype = cp.getDOCTYPE().trim().toLowerCase();
		doctype = Constant.getDocType(doctype);
		String docPath;
		docPath = cp.getNetUrl();
		String content = "";
		Intent myIntent = null;
		if(null==doctype){
			doctype = "common";
		}
		if (doctype.equals("doc") || doctype.equals("ppt")
				|| doctype.equals("pdf") || doctype.equals("excel")) {
			openPdf(cp);
			return;
		} else if (doctype.equals("exam")) {
			openExam(cp);
			return;
		} else if (doctype.equals("html")) {
			content = "html/*";
			myIntent = new Intent(this,FlipBook.class);
		} else if (doctype.equals("text")|| doctype.equals("txt")) {
			content = "txt/*";
			myIntent = new Intent(this,TurnBook.class);
		} else if (doctype.equals("movies")) {
			content = "video/*";
			myIntent = new Intent(this, VideoPlayerActivity.class);
		} else if (doctype.equals("png")) {
			openimg(cp);
			return;
		} else{
			Toast.makeText(this, "文档格式不支持在手机设备上打开", Toast.LENGTH_SHORT).show();
			return;
		}
		Uri uri = Uri.parse(docPath);
		myIntent.setDataAndType(uri, content);
		if (mFilters != null) {
			myIntent.putExtra("filter", mFilters.toString());
		}else {
			myIntent.putExtra("filter", "");
		}
		startActivity(myIntent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}	

	private void getData() throws JSONException {
		new Thread(){
			public void run(){
				// Shadows the app field; the field itself is not read here.
				final AndbookApp app = (AndbookApp)getApplicationContext();
				User andUser = app.getUser_2();
				JSONArray fs = andUser.getRecent(recent_product_list_activity.this);
				// The list is built on this worker thread. mData and the adapter only see it once
				// message 1102 reaches the handler, which copies it on the main thread.
				final ArrayList<ViewHolder> list = new  ArrayList<ViewHolder>();
				{
					// fs is null when the recent list could not be fetched, e.g. offline: no rows then.
					for (int i = 0; fs != null && i < fs.length(); i++) {
						try {
							// An entry without resourceurl throws here, and the catch skips only
							// that entry, so the rest still load.
							String url = fs.getJSONObject(i).getString("resourceurl");
							CacheProduct cp = CacheProduct.getCacheProduct(recent_product_list_activity.this, url);
							// Entries whose url has no cached product are left out of the list.
							if (cp != null){
								String doctype = cp.getDOCTYPE();
								doctype = Constant.getDocType(doctype);
								ViewHolder holder = new ViewHolder();
								int pos;
								// For movies the stored position is integer-divided by 1000 for
								// the seconds label, e.g. 95500 shows 95; other types show it as a
								// page number.
								if("movies".equals(doctype)){
									pos = viewerPreferences.getRecent( url);
									holder.introduce = "最近到"+pos/1000+"秒";
								}else{
									pos = viewerPreferences.getRecent( url);
									holder.introduce = "最近到"+pos+"页";
								}
								// Keeps the raw type, not the mapped one, for the row's type
								// label.
								holder.doctype = cp.getDOCTYPE();
								holder.productname = cp.getProductname();
								holder.userid = cp.getUserid();
								
								holder.pos = pos;
								holder.cp = cp;
								list.add(holder);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Posts one message carrying the whole list, even when it is empty, so the dialog
				// and refresh header always close.
				mHandler.obtainMessage(1102, list).sendToTarget();
			}
		}.start();
	}

	private void refreshData() throws JSONException {
		getData();
	}
	/**
	 * Holds its own row list, filled only by setData; getCount returns 0 until then.
	 */
	class MyAdatper extends BaseAdapter {
		private ArrayList<ViewHolder> mInData;
		ViewHolder holder = null;
		CacheProduct cp = null;
		private LayoutInflater mInflater;
		public MyAdatper(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
 
		@Override
		public int getCount() {
			return mInData!=null?mInData.size():0;
		}
		/**
		 * Always starts a fresh list, so null or empty data leaves the adapter empty; otherwise
		 * Constant.arraycopy fills it from index 0 for data.size() items.
		 */
		public void setData(ArrayList<ViewHolder> data){
			mInData = new ArrayList<ViewHolder>();
			if(null==data||data.size()==0);
			else
				Constant.arraycopy(data, 0, mInData, 0, data.size());
		}
		@Override
		public Object getItem(int index) {
			return mInData!=null?mInData.get(index):null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		/**
		 * Rebinds the position's holder to the row's TextViews on every call, since a recycled
		 * convertView may come from another row. The shared holder field is only used within one
		 * call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holder = mInData.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(com.Telbemex.R.layout.download_list_item_no_picture, null);

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
                holder.origin = (TextView) convertView.findViewById(R.id.txtPercent);
			} else {
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
                holder.origin = (TextView) convertView.findViewById(R.id.txtPercent);
			}
			holder.show();
			return convertView;
		}

	}

	/**
	 * One row's data together with the TextViews it was last bound to; getView sets those views
	 * before calling show.
	 */
	public final class ViewHolder extends ItemHolder implements Serializable{
		public CacheProduct cp;
		public String doctype;
		public String productname;
		public int pos;
		public String userid;
		public TextView title;
        public TextView info;
        public TextView origin;
        public String introduce;
		
		/**
		 * Rows built by getData already carry introduce, so the supertype>subtype>attr fallback is
		 * built and cached only for rows without one.
		 */
		public void show() {
            title.setText(productname);
            if (cp != null && introduce == null)
				this.introduce = cp.getSupertype()+">"+cp.getSubtype()+">"+cp.getAttrInfo();
			info.setText(introduce);
            // The label comes from the raw DOCTYPE through Constant.getTypeName.
            origin.setText(Constant.getTypeName(cp.getDOCTYPE()));
		}
	}
}
