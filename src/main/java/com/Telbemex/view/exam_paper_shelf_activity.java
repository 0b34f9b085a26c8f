/*
 * Shows a grid of exam papers for the subtype saved in ViewerPreferences, optionally narrowed to
 * chosen chapters. onPostCreate checks the saved state first. With no saved subtype it opens
 * exam_subtype_shelf_activity, and with no saved filter it opens directory_paper_list_activity;
 * otherwise it parses the filter and calls getData. getData fetches on a worker thread through
 * PaperList.getNetPaperList and narrows the result with filterPapersbyAttr. It then posts the rows
 * to mHandler, which replaces mData and refreshes MyAdapter. onActivityResult saves a newly chosen
 * subtype and filter and reloads. A paper tap opens exam_paper_page_activity, and a successful
 * result from it closes this screen.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.Config;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.PaperList;
import com.Telbemex.data.Subtype;
import com.Telbemex.data.ViewerPreferences;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class exam_paper_shelf_activity extends BaseActivity {
	/**
	 * Replaced only on the UI thread by PRODUCT_DATA_READY; MyAdapter reads it for every count and
	 * row.
	 */
	private ArrayList<ViewHolder> mData = null;

	private MyAdapter mAdapter = null;

	/**
	 * Attribute list of the current subtype from Config, or null when the subtype is not found;
	 * getData tests it.
	 */
	private JSONArray mAttrs = null;

	private String mSubtype = null;
	/**
	 * Parsed chapter filter; null or empty means all fetched papers are shown.
	 */
	private JSONArray mFilters = null;

	private GridView gv = null;

	private final int PRODUCT_IMAGE_DOWN = 9001;
	private final int PRODUCT_IMAGE_ERROR = 9000;
	private final int PRODUCT_DATA_EMPTY = 9002;
	private final int PRODUCT_DATA_READY = 9003;
	private final int PRODUCT_DATA_ERROR = 9004;
	private final int RESULT_TYPE = 9005;// 代表目录
	private final int RESULT_SENDTO = 11010;// 代表发送
	ViewerPreferences vp = null;
	private AndbookApp app = null;
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Thread curThread = Thread.currentThread();
			if (!curThread.isInterrupted()) {
				switch (msg.what) {
				// No filter is saved for a subtype that has attributes, so the directory screen is
				// opened with empty filters and its answer comes back under RESULT_TYPE.
				case PRODUCT_DATA_EMPTY: {
					Intent i = new Intent();
					i.setClass(exam_paper_shelf_activity.this,directory_paper_list_activity.class);
					i.putExtra("subtype", mSubtype);
					i.putExtra("filters", "");
					exam_paper_shelf_activity.this.startActivityForResult(i,
							RESULT_TYPE);
				}
					break;
				case PRODUCT_DATA_READY:
					// The list is built off the UI thread in getData and swapped in here before
					// the adapter is told to refresh.
					mData = (ArrayList<ViewHolder>) msg.obj;
					if (mSubtype != null) {
						tv_head.setText(mSubtype + "试卷资料");
					}
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					break;
				case PRODUCT_DATA_ERROR:
					C.showToast(exam_paper_shelf_activity.this,
							"获取产品数据错误");
					break;
				case PRODUCT_IMAGE_ERROR:
					C.showToast(exam_paper_shelf_activity.this,
							"获取图片错误");
					break;
				case PRODUCT_IMAGE_DOWN:
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AndbookApp) getApplicationContext();
		setContentView(R.layout.product_shelf);
		initHead();
		gv = (GridView) findViewById(R.id.gridview01);
		vp = new ViewerPreferences(this);
		tv_head.setText("试卷资料");
		btn_leftTop.setVisibility(View.VISIBLE);

		btn_leftTop.setText("返回");
		btn_leftTop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				exam_paper_shelf_activity.this.finish();
			}
		});

		btn_rightTop.setVisibility(View.VISIBLE);
		btn_rightTop.setText("目录");
		// The right button reopens the subtype picker under the same request code that
		// onActivityResult handles.
		btn_rightTop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(exam_paper_shelf_activity.this,
						exam_subtype_shelf_activity.class);
				i.putExtra("rtnCode", RESULT_TYPE);
				exam_paper_shelf_activity.this.startActivityForResult(i,
						RESULT_TYPE);
			}
		});

		mAdapter = new MyAdapter(this); // 新建MyAdapter
		gv.setAdapter(mAdapter); // 绑定Adapter

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// 设定GridView中每个Item被点击后的事件
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {// 设定GridView组件各项被点击后所触发的事件
				Intent intent = new Intent(exam_paper_shelf_activity.this,
						exam_paper_page_activity.class);
				try {
					// The paper JSON travels as a string. A null mData or a stale position throws,
					// which is caught and shown as a toast.
					intent.putExtra("paper",
							mData.get(arg2).paper.toString());
					startActivityForResult(intent, RESULT_SENDTO);
				} catch (Exception e) {
					Toast.makeText(exam_paper_shelf_activity.this,
							"Access file error " + e.getMessage(),
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});

		gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// 注册GridView组件各项被长按时的监听事件
				Toast.makeText(getApplicationContext(), "显示" + arg2 + "条记录",
						Toast.LENGTH_SHORT).show();
				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});

		AndbookApp app = (AndbookApp) getApplication();
		app.activities.add(this);
	}

	protected void onDestroy() {
		super.onDestroy();
		AndbookApp app = (AndbookApp) getApplication();
		app.activities.remove(this);
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		// Runs after onCreate, so vp and the header views already exist when the saved state is
		// read.
		super.onPostCreate(savedInstanceState);
		mSubtype = vp.getSubtype();
		if (mSubtype == null) {
			Intent i = new Intent();
			i.setClass(this, exam_subtype_shelf_activity.class);
			i.putExtra("rtnCode", RESULT_TYPE);
			startActivityForResult(i, RESULT_TYPE);
		} else {
			try {
				String filters = vp.getFilter(mSubtype);
				mAttrs = getAttrs(this, mSubtype);
				// A null filter means none was ever saved for this subtype, so the directory
				// screen is opened and loading waits for its result. A blank filter means one was
				// saved as "none", and all papers load.
				if (filters == null) {
					mFilters = null;
					subtype_main_activity.mFilters = null;

					Intent i = new Intent();
					i.setClass(this, directory_paper_list_activity.class);
					i.putExtra("subtype", mSubtype);
					i.putExtra("filters", "");
					startActivityForResult(i, RESULT_TYPE);
					return;
				} else if (filters.trim().equals("")) {
					mFilters = null;
				} else {
					mFilters = new JSONArray(filters);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				mAttrs = null;
				mFilters = null;
			}
			getData();
		}
	}

	/**
	 * Linear search for the first Subtype whose name equals subtype; returns null if none matches.
	 */
	private JSONArray getAttrs(Context ctx, String subtype) {
		ArrayList<Subtype> types = Config.getTypes(ctx);
		JSONArray attrs = null;
		for (int i = 0; i < types.size(); i++) {
			Subtype type = types.get(i);
			if (type.getSubtype().equals(subtype)) {
				attrs = type.getAttrs();
				break;
			}
		}
		return attrs;
	}

	private void getData() {
		Thread thd = new Thread() {
			@Override
			public void run() {
				// The saved filter is read again here. With attributes present and nothing saved,
				// the directory screen is opened instead of fetching.
				String ff = vp.getFilter(mSubtype);
				if (mAttrs != null && ff == null) {
					mHandler.sendEmptyMessage(PRODUCT_DATA_EMPTY);
				} else {
					JSONArray papers = PaperList.getNetPaperList(
							exam_paper_shelf_activity.this, mSubtype);
					JSONArray filterPapers = null;
					// Filtering happens only for a non-empty filter. A JSONException there leaves
					// filterPapers null, and a null fetch with no filter does too; both lead to
					// PRODUCT_DATA_ERROR.
					if (mFilters != null && mFilters.length() > 0) {
						try {
							filterPapers = filterPapersbyAttr(papers, mFilters);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						filterPapers = papers;
					}
					// The rows are built aside on this worker thread; PRODUCT_DATA_READY brings them
					// to mData on the UI thread and calls notifyDataSetChanged.
					ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
					if (filterPapers == null) {
						mHandler.sendEmptyMessage(PRODUCT_DATA_ERROR);
					} else {
						try {
							for (int i = 0; i < filterPapers.length(); i++) {
								JSONObject pp = filterPapers.getJSONObject(i);
								ViewHolder holder = new ViewHolder();
								holder.paper = pp;
								data.add(holder);
							}
							mHandler.obtainMessage(PRODUCT_DATA_READY, data).sendToTarget();
						} catch (JSONException e) {
							mHandler.sendEmptyMessage(PRODUCT_DATA_ERROR);
						}
					}
				}
			}
		};
		thd.start();
	}

	/**
	 * Keeps a paper if any filter entry's attrname contains "章节" and its attrvalue is "全部" or
	 * equals the paper's pp_attr. For example, entries [{attrname "章节", attrvalue "A"}] and papers
	 * with pp_attr "A" and "B" keep only the first. A null papers array gives an empty result, and
	 * a paper without pp_attr throws.
	 */
	public static JSONArray filterPapersbyAttr(JSONArray papers,
			JSONArray attrdata) throws JSONException {
		JSONArray fproducts = null;
		if ("".equals(papers) || papers == null) {
			fproducts = new JSONArray();
		} else {
			fproducts = new JSONArray();
			for (int i = 0; i < papers.length(); i++) {
				String chapter = papers.getJSONObject(i).getString("pp_attr");
				boolean attrequal = false;
				for (int k = 0; k < attrdata.length(); k++) {
					JSONObject attr = attrdata.getJSONObject(k);
					String attrname = attr.getString("attrname");
					String attrvalue = attr.getString("attrvalue");
					if (attrname.contains("章节")
							&& (attrvalue.equals("全部") || (chapter != null && chapter
									.equals(attrvalue)))) {
						attrequal = true;
						break;
					}
				}
				if (attrequal) {
					fproducts.put(papers.getJSONObject(i));
				}
			}
		}
		return fproducts;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code is accepted for RESULT_TYPE. A null intent changes nothing. A null or
		// blank "filters" extra clears the filter.
		if (RESULT_TYPE == requestCode) {
			if (data != null) {
				mSubtype = data.getStringExtra("subtype");
				String ff = data.getStringExtra("filters");
				if (ff == null || (ff != null && ff.trim().equals(""))) {
					mFilters = null;
				} else {
					try {
						mFilters = new JSONArray(ff);
					} catch (JSONException e) {
						e.printStackTrace();
						mFilters = null;
					}
				}
				// Subtype and raw filter string are saved so the next onPostCreate restores this
				// choice.
				vp.setSubtype(mSubtype);
				vp.addFilter(mSubtype, ff);
				getData();
			}
		}
		if (RESULT_SENDTO == requestCode) {
			if (data != null) {
				// The paper screen reports success through the "rtn" extra; on true this shelf
				// closes as well.
				boolean rtn = data.getBooleanExtra("rtn", false);
				if (rtn) {
					C.showToast(getApplicationContext(), "发送作业成功");
					finish();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Row model that pairs one paper JSON object with the text views getView binds to it.
	 */
	public final class ViewHolder extends ItemHolder implements Serializable {
		private static final long serialVersionUID = 1L;
		public MyImageView img;
		public TextView info;

		JSONObject paper = null;
		public Bitmap picture;
		public TextView title;
	}

	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		ViewHolder holder = null;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount() {

			return mData != null ? mData.size() : 0;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		public ViewHolder getItem(int position) {
			return mData != null ? mData.get(position) : null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(int position) {

			// Every position reports id 0.
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The holder comes from mData, not from the recycled view's tag, and its views are
			// looked up again each time. That keeps each holder pointing at the view it is
			// currently drawn into.
			holder = mData.get(position);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_paper_bookself,
						null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);

				convertView.setTag(holder);
			} else {
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.info = (TextView) convertView.findViewById(R.id.info);
			}

			JSONObject paper = holder.paper;
			// A missing pp_title or pp_score is caught and logged, leaving whatever text the views
			// already held.
			try {

				holder.title.setText(paper.getString("pp_title"));
				holder.info.setText("总分:" + paper.getString("pp_score"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}
}
