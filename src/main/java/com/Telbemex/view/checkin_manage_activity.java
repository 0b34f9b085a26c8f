/*
 * Lists the signed-in user's roll-calls and deletes the ones marked. Network work runs on plain
 * threads: getData loads through User.getCheckins and delete posts to the server. Each thread
 * sends one message to mHandler, which dismisses the progress dialog and changes the lists only on
 * the main thread. A delete waits for the ExitForBack confirmation to come back through
 * onActivityResult, and a successful delete reloads the list, which clears every mark.
 */
package com.Telbemex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Telbemex.R;
import com.Telbemex.data.AndbookApp;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.C;
import com.Telbemex.data.Constant;
import com.Telbemex.data.User;
import com.Telbemex.data.WebUtils;
import com.Telbemex.ui.CustomProgressDialog;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The roll-calls the signed-in user has taken (servlet/ajGetCheckbyChecker: records with id,
 * classname, memo and intime). Tapping a row marks it; "删除" asks for confirmation and then deletes
 * the marked records through servlet/ajDelChecks (appid, checker, ids = comma-separated ids).
 */
public class checkin_manage_activity extends BaseActivity {
	/**
	 * What the worker threads report to mHandler.
	 */
	private static final int MSG_LIST_READY = 13101;
	private static final int MSG_LIST_ERROR = 13102;
	private static final int MSG_DEL_OK = 13103;
	private static final int MSG_DEL_ERROR = 13104;

	/**
	 * mMarked runs parallel to mChecks, one flag per record at the same index; both are replaced
	 * together when a new list arrives.
	 */
	private ArrayList<JSONObject> mChecks = new ArrayList<JSONObject>();
	private ArrayList<Boolean> mMarked = new ArrayList<Boolean>();
	private MyAdapter mAdapter;
	/**
	 * The open progress dialog, or null when none is shown.
	 */
	public CustomProgressDialog pd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin_list);
		initHead();
		tv_head.setText("签到记录");
		btn_leftTop.setVisibility(View.VISIBLE);
		btn_leftTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_rightTop.setVisibility(View.VISIBLE);
		btn_rightTop.setText("删除");
		btn_rightTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Counted now for the question; the ids are collected again when the answer comes
				// back.
				int n = getMarkedIds().size();
				if (n == 0) {
					C.showToast(checkin_manage_activity.this, "请先选择要删除的签到记录");
					return;
				}
				Intent i = new Intent(checkin_manage_activity.this, ExitForBack.class);
				i.putExtra("title", "删除选中的" + n + "条签到记录吗？");
				i.putExtra("rtnCode", Constant.BACK_SAVE_CODE);
				startActivityForResult(i, Constant.BACK_SAVE_CODE);
			}
		});

		ListView list = (ListView) findViewById(R.id.list);
		mAdapter = new MyAdapter(this);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header, so position is the index into both mChecks and mMarked.
				mMarked.set(position, !mMarked.get(position));
				mAdapter.notifyDataSetChanged();
			}
		});
		getData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Deletes only when the dialog answered with the same code and returned data; the marks
		// are read at that moment.
		if (requestCode == Constant.BACK_SAVE_CODE && resultCode == Constant.BACK_SAVE_CODE
				&& data != null)
			delete(getMarkedIds());
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Ids come out in list order, skipping unmarked records.
	 */
	private ArrayList<String> getMarkedIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < mChecks.size(); i++)
			if (mMarked.get(i))
				ids.add(mChecks.get(i).optString("id"));
		return ids;
	}

	private void showProgress() {
		// Only one dialog is shown at a time; mHandler dismisses it on any message.
		if (pd == null) {
			pd = CustomProgressDialog.createDialog(this);
			pd.show();
		}
	}

	private void getData() {
		showProgress();
		new Thread() {
			public void run() {
				// No signed-in user counts as a load error.
				User u = ((AndbookApp) getApplicationContext()).getUser_2();
				JSONArray checks = u == null ? null : u.getCheckins(checkin_manage_activity.this);
				if (checks == null) {
					mHandler.sendEmptyMessage(MSG_LIST_ERROR);
					return;
				}
				ArrayList<JSONObject> list = new ArrayList<JSONObject>();
				for (int i = 0; i < checks.length(); i++) {
					JSONObject j = checks.optJSONObject(i);
					// Entries that are not JSON objects are dropped.
					if (j != null)
						list.add(j);
				}
				// The new list travels inside the message, so mChecks is only swapped on the main
				// thread.
				mHandler.obtainMessage(MSG_LIST_READY, list).sendToTarget();
			}
		}.start();
	}

	private void delete(final ArrayList<String> ids) {
		showProgress();
		new Thread() {
			public void run() {
				AndbookApp app = (AndbookApp) getApplicationContext();
				User u = app.getUser_2();
				try {
					StringBuilder sb = new StringBuilder();
					for (String id : ids)
						sb.append(sb.length() > 0 ? "," : "").append(id);
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("appid", app.getAppid()));
					// With no user, u.getUserid() throws, and the catch reports a delete error.
					params.add(new BasicNameValuePair("checker", u.getUserid()));
					params.add(new BasicNameValuePair("ids", sb.toString()));
					JSONObject rtn = WebUtils.PostJsonFromUrl(app.getURL(Constant.URL_DEL_CHECK),
							params);
					// Only rtn 1 counts as success. A reply without rtn throws and is also
					// reported as an error.
					mHandler.sendEmptyMessage(rtn.getInt("rtn") == 1 ? MSG_DEL_OK : MSG_DEL_ERROR);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_DEL_ERROR);
				}
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Every message ends the current wait, so the dialog is dismissed first.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			switch (msg.what) {
			case MSG_LIST_READY:
				mChecks = (ArrayList<JSONObject>) msg.obj;
				// Marks start cleared for the new list.
				mMarked = new ArrayList<Boolean>();
				for (int i = 0; i < mChecks.size(); i++)
					mMarked.add(false);
				mAdapter.notifyDataSetChanged();
				if (mChecks.size() == 0)
					C.showToast(checkin_manage_activity.this, "没有签到记录");
				break;
			case MSG_LIST_ERROR:
				C.showToast(checkin_manage_activity.this, "获取签到记录错误");
				break;
			case MSG_DEL_OK:
				C.showToast(checkin_manage_activity.this, "删除签到记录成功");
				// Reloads the list so the deleted records disappear.
				getData();
				break;
			case MSG_DEL_ERROR:
				C.showToast(checkin_manage_activity.this, "删除签到记录错误");
				break;
			}
		}
	};

	/**
	 * Reads the activity's lists directly, so notifyDataSetChanged must follow any change to them.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		MyAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return mChecks.size();
		}

		public JSONObject getItem(int position) {
			return mChecks.get(position);
		}

		public long getItemId(int position) {
			// Ids are just positions; the record ids live in the JSON.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A reused row has every field set again, the checkbox included, so no state from its
			// old record shows.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.checkin_list_item2, parent, false);
			JSONObject j = mChecks.get(position);
			((TextView) convertView.findViewById(R.id.title)).setText(j.optString("classname")
					+ "  " + j.optString("intime"));
			((TextView) convertView.findViewById(R.id.info)).setText(j.optString("memo"));
			((ImageView) convertView.findViewById(R.id.imgCheck)).setImageResource(mMarked
					.get(position) ? android.R.drawable.checkbox_on_background
					: android.R.drawable.checkbox_off_background);
			return convertView;
		}
	}
}
