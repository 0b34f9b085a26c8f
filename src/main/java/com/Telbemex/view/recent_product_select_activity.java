/*
 * Shows the user's recently visited products as a pull-to-refresh list. Tapping a row returns that
 * product's name, supertype and subtype to the caller as the activity result. getData builds
 * ViewHolder rows on a background thread, stores them in mData and posts message 1102. The
 * main-thread handler then copies them into the adapter, dismisses the shared pd dialog and
 * collapses the refresh header. The null/non-null state of pd tells each load whether a dialog is
 * already showing. download and open form a second path: they fetch a product file and start a
 * viewer chosen by its document type.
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
import com.Telbemex.data.Config;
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
import org.json.JSONObject;

public class recent_product_select_activity extends BaseActivity {

	private MyListView myListView;
	// 数据
	private ArrayList<ViewHolder> mData = null;
	private MyAdatper myAdapter;
	private ViewerPreferences viewerPreferences;

	/**
	 * Message codes posted by the download thread and handled in mHandler.
	 */
	private final int PRODUCT_DOWNLOAD_OK = 9005;
	private final int PRODUCT_DOWNLOAD_ERROR = 9006;

	private AndbookApp app = null;

	/**
	 * Null means no dialog is showing. Each creator checks for null first, and each handler branch
	 * dismisses and nulls it.
	 */
	public CustomProgressDialog pd = null;

	/**
	 * Sent to the viewer as the "filter" extra in open, or as an empty string when null.
	 */
	private JSONArray mFilters;

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case -11:
					C.showToast(recent_product_select_activity.this, "没有联网,您处于离线模式");
					break;
				case 12:
					if (myAdapter != null) {
						myAdapter.notifyDataSetChanged();
					}
					break;
				// Load finished. setData gives the adapter its own list, so the adapter only
				// changes when this message arrives.
				case 1102:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					if (myAdapter != null) {
						myAdapter.setData(mData);
						myAdapter.notifyDataSetChanged();
					}
					// Runs after every load, including loads started by onResume rather than by a
					// pull, so the header always resets.
					myListView.onRefreshComplete();
					break;
				case PRODUCT_DOWNLOAD_OK:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					Bundle b = msg.getData();
					String url = b.getString("url");
					String type = b.getString("type");
					open(url, type);

					break;
				case PRODUCT_DOWNLOAD_ERROR:
					if (pd != null) {
						pd.dismiss();
						pd = null;
					}
					C.showToast(recent_product_select_activity.this, "下载产品数据错误,请检查磁盘空间是否足够！");
					break;
				}
			}
			super.handleMessage(msg);
		};

	};
	
	/**
	 * Result code handed to setResult when a row is picked. It comes from the "rtnCode" extra and
	 * defaults to 0.
	 */
	private int rtnCode = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(com.Telbemex.R.layout.product_list);
		initHead();
		
		myListView = (MyListView) findViewById(com.Telbemex.R.id.my_listview);
		viewerPreferences = new ViewerPreferences(this);
		Intent intent = getIntent();
		this.rtnCode = intent.getIntExtra("rtnCode", 0);

		tv_head.setText("最近访问");

		btn_leftTop.setVisibility(View.VISIBLE);
		btn_leftTop.setText("返回");
		btn_leftTop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		myAdapter = new MyAdatper(this);
		myListView.setAdapter(myAdapter);
		myListView.setOnRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				if (pd == null) {
					pd = CustomProgressDialog.createDialog(recent_product_select_activity.this);
					pd.show();
				}
				new AsyncTask<Void, Void, Void>() {
					// 后台处理部分
					@Override
					protected Void doInBackground(Void... params) {
						try {
							// refreshData only starts another thread, so this background task
							// finishes almost at once. The dialog is closed later by message 1102.
							refreshData();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return null;
					}

					// 列表头在数据加载完成(消息1102)后收起
					@Override
					protected void onPostExecute(Void result) {
					}

				}.execute((Void) null);
			}
		});

		// 为ListView设置监听事件，这里是OnItemClickListener
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {

				// 在ListView中，通过view.getTag()获取ItemView的时候，获得的是headerView
				// 解决方案为:
				// 通过pos来获得ViewHolder
				try {
					// Position 0 is the refresh header, so row pos maps to adapter entry pos - 1; a
					// tap on the header gives index -1, which lands in the catch below and shows a
					// toast.
					ViewHolder holder = (ViewHolder) myAdapter.getItem(pos - 1);
					CacheProduct cp = holder.cp;
					Intent intent = new Intent();
					intent.putExtra("productname", cp.getProductname());
					intent.putExtra("supertype", cp.getSupertype());
					intent.putExtra("subtype",cp.getSubtype());
					// The caller receives rtnCode as the result code, with the product's names in
					// the extras.
					setResult(rtnCode, intent);
					finish();
				} catch (Exception e) {
					Toast.makeText(recent_product_select_activity.this, "Access file error "+e.getMessage(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}

			}
		});

		// 为ListView设置监听事件，这里是OnItemLongClickListener
		myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Returning true consumes the long press, so no item click follows it.
				Toast.makeText(getApplicationContext(), position + " click", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// On first start both onPostCreate and onResume call getData, so two loads run. The second
		// sees pd already set and adds no dialog, and the first 1102 dismisses it.
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(recent_product_select_activity.this);
			pd.show();
		}
		try {
			this.getData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(recent_product_select_activity.this);
			pd.show();
		}
		try {
			this.getData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the product's net URL to its local path on a new thread. Any exception, including
	 * a null doc type during normalisation, posts PRODUCT_DOWNLOAD_ERROR instead of OK.
	 */
	void download(final CacheProduct cp) {
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(this);
			pd.show();
		}
		new Thread() {
			public void run() {
				String url = cp.getNetUrl();
				String local = cp.getLocalPath();
				try {
					WebUtils.downFile(url, local);
					Message msgObj = mHandler.obtainMessage();
					msgObj.what = PRODUCT_DOWNLOAD_OK;
					Bundle b = new Bundle();
					b.putString("url", "file://" + local);
					// The type is trimmed and lowercased before mapping, so " PDF " and "pdf" give
					// the same viewer.
					String doctype = cp.getDOCTYPE().trim().toLowerCase();
					doctype = Constant.getDocType(doctype);
					b.putString("type", doctype);
					msgObj.setData(b);
					mHandler.sendMessage(msgObj);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(PRODUCT_DOWNLOAD_ERROR);
				}
			}
		}.start();

	}

	void open(String docPath, String doctype) {
		if (doctype == null)
			doctype = "common";
		Intent i;
		String type = "";
		if (doctype.equals("doc")) {
			type = "pdf/*";
			i = new Intent(this, FlipBook.class);
		} else if (doctype.equals("ppt")) {
			type = "pdf/*";
			i = new Intent(this, FlipBook.class);
		} else if (doctype.equals("pdf")) {
			type = "pdf/*";
			i = new Intent(this, FlipBook.class);
		} else if (doctype.equals("excel")) {
			type = "pdf/*";
			i = new Intent(this, FlipBook.class);
		} else if (doctype.equals("html")) {
			type = "html/*";
			i = new Intent(this, FlipBook.class);
		} else if (doctype.equals("text") || doctype.equals("txt")) {
			type = "txt/*";
			i = new Intent(this, TurnBook.class);
		}
		else if (doctype.equals("movies")) {
			type = "video/*";
			i = new Intent(this, VideoPlayerActivity.class);
		} else {
			Toast.makeText(this, "文档格式不支持在手机设备上打开", Toast.LENGTH_SHORT).show();
			return;
		 
		}
		Uri uri = Uri.parse(docPath);

		i.setDataAndType(uri, type);
		if(mFilters != null)
			i.putExtra("filter", mFilters.toString());
		else
			i.putExtra("filter","");
		startActivity(i);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	// 在后台线程读取最近访问的产品列表
	private void getData() throws JSONException {

		new Thread(){

			@Override
			public void run()
			{
				AndbookApp app = (AndbookApp) getApplicationContext();
				User andUser = app.getUser_2();
				// Each entry must carry a "resourceurl". An entry without it throws JSONException,
				// which skips only that entry.
				JSONArray recents = andUser.getRecent(recent_product_select_activity.this);
				ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();

				ViewHolder item;
				// recents is null when the list could not be fetched, e.g. offline: no rows then.
				for (int i = 0; recents != null && i < recents.length(); i++) {
					try
					{
						JSONObject obj = recents.getJSONObject(i);
						String url = obj.getString("resourceurl");
						// Rows are built only for URLs that resolve to a cached product; a null
						// result is skipped silently.
						CacheProduct cp = CacheProduct.getCacheProduct(recent_product_select_activity.this, url);
						if (cp != null) {
							String doctype = cp.getDOCTYPE();
							doctype = Constant.getDocType(doctype);
							item = new ViewHolder();
							int pos;
							if ("movies".equals(doctype)) {
								// For movies the stored position is divided by 1000 and shown as
								// seconds, so 90500 becomes "最近到90秒". Other types show the stored
								// value as a page number.
								pos = viewerPreferences.getRecent(url);
								item.introduce = "最近到" + (pos / 1000) + "秒";
							} else {
								pos = viewerPreferences.getRecent(url);
								item.introduce = "最近到" + (pos) + "页";
							}
							item.doctype = cp.getDOCTYPE();
							item.productname = cp.getProductname();
							item.userid = cp.getUserid();
							item.pos = pos;
							item.cp = cp;
							data.add(item);
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				// The whole list reference is replaced rather than mutated, so the handler never
				// reads a half-built list.
				mData = data;
				mHandler.sendEmptyMessage(1102);
			}
		}.start();
	}


	private void refreshData() throws JSONException {
		// Clears the recents held on Config.andUser, then runs the same load as onResume.
		Config.andUser.setRecents(null);
		getData();
	}

	// Holder
	public final class ViewHolder extends ItemHolder implements Serializable{

		public CacheProduct cp;

		public TextView title;
		public TextView info;

		public TextView origin;

		public String productname;
		public String doctype;
		public String introduce;
		public int pos;
		public String userid;

		/**
		 * getData always sets introduce. The supertype>subtype>attribute fallback therefore
		 * applies only to holders whose introduce is still null.
		 */
		public void show() {
			title.setText(productname);
			if (cp != null && introduce == null){
				introduce = cp.getSupertype()+">"+cp.getSubtype()+">"+cp.getAttrInfo();
			}
			info.setText(introduce);
			origin.setText(Constant.getTypeName(cp.getDOCTYPE()));
		}
	}

	/**
	 * Keeps its own list, mInData, which is separate from the activity's mData. The holder and cp
	 * fields are scratch values that each getView call overwrites.
	 */
	class MyAdatper extends BaseAdapter {

		ViewHolder holder = null;
		CacheProduct cp = null;
		// 视图构造器
		private LayoutInflater mInflater;
		// 填充数据的list
		private ArrayList<ViewHolder> mInData;

		public MyAdatper(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		// 获取列表项的个数
		@Override
		public int getCount() {
			return mInData != null ? mInData.size() : 0;
		}

		public void setData(ArrayList<ViewHolder> data) {
			// A new list is made even for null or empty input, so getCount then returns 0 rather
			// than reading stale rows.
			mInData = new ArrayList<ViewHolder>();
			if (data == null || data.size() == 0)
				return;
			Constant.arraycopy(data, 0, mInData, 0, data.size());
		}

		@Override
		public Object getItem(int position) {
			return mInData != null ? mInData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0. The click listener uses the position to find the row, so ids
			// are not relied on.
			return 0;
		}
		

		// 每个convert view都会调用此方法，获得当前所需要的view样式
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Both branches look up the same three views, so a recycled convertView is rebound to
			// this position's holder before show fills it.
			holder = mInData.get(position);

			if (convertView == null) {
				convertView = mInflater.inflate(com.Telbemex.R.layout.download_list_item_no_picture, null);
				holder.title = (TextView) convertView.findViewById(com.Telbemex.R.id.title);
				holder.info = (TextView) convertView.findViewById(com.Telbemex.R.id.info);
				holder.origin = (TextView) convertView.findViewById(com.Telbemex.R.id.txtPercent);
				
				
			}else
			{
				holder.title = (TextView) convertView.findViewById(com.Telbemex.R.id.title);
				holder.info = (TextView) convertView.findViewById(com.Telbemex.R.id.info);
				holder.origin = (TextView) convertView.findViewById(com.Telbemex.R.id.txtPercent);
			}
			
			holder.show();
			return convertView;
		}
	}

}
