/*
 * Shows a document outline, passed in as a JSON string, as a list and returns the page of the
 * tapped entry. onCreate parses the "outlines" extra into mOutlines and wires up the adapter and
 * the click handler. onPostCreate then requests the wanted orientation and starts getData, whose
 * worker thread turns each entry into a ViewHolder and posts the list to mHandler. A tap returns
 * the entry's playpos under "pageno" with result code 1094. Back, or a touch the views leave
 * unhandled, finishes without setting a result.
 */
package com.dralaren.document;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.book.R;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.ViewerPreferences;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class outline_list_activity extends BaseActivity  {
	private ArrayList<ViewHolder> mData = null;

	private ListView   myListView;
	private MyAdatper  mAdapter = null;
	private JSONArray  mOutlines;
	ViewerPreferences vp = null;
	/**
	 * Orientation the caller wants, as a Configuration orientation value. onCreate replaces it
	 * with the "oriention" extra, which defaults to portrait.
	 */
	private int oriention=1;
	
	/**
	 * Message 1102 carries the rebuilt list, which becomes mData. Message 1103 carries the entries
	 * read before one that could not be read.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1102:					
					mData = (ArrayList<ViewHolder>) msg.obj;
					if(mAdapter!=null) mAdapter.notifyDataSetChanged();					
					break;
				case 1103:					
					mData = (ArrayList<ViewHolder>) msg.obj;
					if(mAdapter!=null) mAdapter.notifyDataSetChanged();
					C.showToast(outline_list_activity.this, "目录数据错误");					
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outline_list);

		vp = new ViewerPreferences(this);
		initHead();

		myListView = (ListView) findViewById(R.id.my_listview);

		Intent intent = getIntent();
		String outlines = intent.getExtras().getString("outlines");
		oriention = intent.getExtras().getInt("oriention",Configuration.ORIENTATION_PORTRAIT);
		
		// A missing "outlines" extra only shows a toast; the list is then left without an adapter.
		if (outlines==null) {
			C.showToast(this,"传递类别参数有错误，无法显示课程");
		} else {
			try {
				// An empty string stands for no outline and gives an empty list instead of a parse
				// error.
				if(outlines.equals(""))
					mOutlines= new JSONArray();
				else
					mOutlines = new JSONArray(outlines);
				// top head title config
				tv_head.setText("大纲");
				btn_leftTop.setVisibility(View.VISIBLE);
				btn_leftTop.setText("返回");
				btn_leftTop.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
				// search and Adapter Config
				
				mAdapter = new MyAdatper(this);
				myListView.setAdapter(mAdapter);				
		
				myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int pos, long id) {
						// Positions are used directly as mData indices, with no offset.
						ViewHolder h = mData.get(pos);
						String grade = h.title;
						int courseid = h.playpos;
						Intent intent = new Intent();
						intent.putExtra("pageno",courseid);
						// The entry's playpos goes back as "pageno", and the caller must check for
						// result code 1094.
						setResult(1094,intent);
						finish();
					}
				});
			} catch (JSONException e1) {
				// Reached when the extra is not a JSON array. The header and adapter setup after
				// the parse are then skipped.
				e1.printStackTrace();
			}
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) 
    { 
        // Any touch the views do not consume closes the outline.
        this.finish();   
        return true; 
    } 
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);		
		try {	
			// Runs after onCreate, so mOutlines has already been parsed when the load starts.
			setscreen();
			getData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setscreen() {
		Configuration mConfiguration = getResources().getConfiguration(); //获取设置的配置信息
		int ori = mConfiguration.orientation; //获取屏幕方向
		
		// A request is made only when the current orientation differs. For example, landscape
		// passed while the device is portrait requests SCREEN_ORIENTATION_LANDSCAPE. Any value
		// other than portrait is treated as landscape.
		if (ori != oriention) {
			if (oriention == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
		}
		// Always returns false without calling super, so no key event reaches the views or the
		// default handlers. Back on key-down just finishes.
		return false;
	}
	
	/**
	 * Each element needs a string "title" and an int "playpos". The first bad element stops the
	 * load and sends 1103 instead of 1102, keeping only the entries read before it. Either
	 * message hands the list to mData on the UI thread.
	 */
	private void getData() throws JSONException {
		new Thread() {
			public void run() {	
				ArrayList<ViewHolder> data = new ArrayList<ViewHolder>();
				try {	
					for (int i = 0; i < mOutlines.length(); i++) {
						JSONObject job;
						
						// getJSONObject, getString and getInt throw on a non-object element, a
						// missing key or a non-numeric playpos, which ends the loop.
						job = mOutlines.getJSONObject(i);
						String title = job.getString("title");
						int playpos = job.getInt("playpos");						
						
						ViewHolder holder = new ViewHolder();
						holder.title=title;
						holder.playpos=playpos;
						data.add(holder);				
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.obtainMessage(1103, data).sendToTarget();
					return ;
				}
				
				mHandler.obtainMessage(1102, data).sendToTarget();
			}
		}.start();

	}	

	class MyAdatper extends BaseAdapter {
		private LayoutInflater mInflater;
		ViewHolder holder = null;

		public MyAdatper(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			if (mData != null) {
				return mData.size();
			} else
				return 0;
		}

		public Object getItem(int arg0) {
			if (mData != null) {
				return mData.get(arg0);
			} else
				return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// holder is the data row for this position. Its text views are rebound to the row view
			// being drawn, and the tag is set only on a freshly inflated view.
			holder = mData.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.outline_list_item,null);
				holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
				holder.txtPlaypos = (TextView) convertView.findViewById(R.id.playpos);

				convertView.setTag(holder);
			} else {
				holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
				holder.txtPlaypos = (TextView) convertView.findViewById(R.id.playpos);
			}

			holder.txtTitle.setText(holder.title);
			// The stored playpos is shown with a page suffix; it is also the value returned on
			// tap.
			holder.txtPlaypos.setText(holder.playpos+"页");
			
	 
			return convertView;
		}
	}

	public final class ViewHolder extends ItemHolder implements Serializable {
		
		public ImageView img;
		public TextView  txtTitle;
		public TextView  txtPlaypos;
		String title;
		int    playpos;
	}

}
