/*
 * Shows supertypes from Config.getSuperTypes as a list with one row per supertype. Each row holds
 * a title and a nested MyNestGridView listing that supertype's subtypes. SuperAdatper binds the
 * rows and gives every grid a fresh SubAdapter over the bound supertype's subtype list. SubAdapter
 * tags each cell with its subtype name, and the grid's click listener shows that tag with the
 * position in a toast.
 */
package com.Telbemex.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.R;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.Config;
import com.Telbemex.data.ItemHolder;
import com.Telbemex.data.Subtype;
import com.Telbemex.data.Supertype;

import java.util.ArrayList;

public class subtype_list_grid_activity extends BaseActivity {
	private ArrayList<Supertype> mData = null;

	private ListView myListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.subtype_list_grid);
		// mData must be filled before the adapter is attached, because the adapter reads it for
		// its count and rows.
		this.getData();
		this.initHead();
		btn_leftTop.setVisibility(View.INVISIBLE);
		tv_head.setText("课程");
		myListView = (ListView)this.findViewById(R.id.my_listview);
		myListView.setAdapter(new SuperAdatper(this));
	}


	// 获取数据
	private void getData() {
		mData = Config.getSuperTypes(this);
	}

	class SuperAdatper extends BaseAdapter {
		private LayoutInflater mInflater;
		ViewHolder holder = null;
		Supertype sup = null;

		public SuperAdatper(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (mData != null) ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mData != null) ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			sup = mData.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.subtype_list_grid_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.gvTypes = (MyNestGridView)convertView.findViewById(R.id.gvTypes);
				// Attached once when the row is inflated, so recycled rows reuse it. The toast
				// reads the cell tag that SubAdapter.getView sets.
				holder.gvTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View v, int pos,
							long id) {
						Toast.makeText(
								getApplicationContext(),
								pos + " has no data to show:"+ v.getTag().toString(),
								Toast.LENGTH_SHORT).show();
					}
				});
				// Assigned only when the row is first inflated. A recycled row keeps the supertype
				// it was created for, though title and grid are rebound below.
				holder.sup = sup;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(sup.getSupertype());
			// A new SubAdapter is built on every bind. A recycled row therefore always shows the
			// subtypes of the supertype now at this position.
			SubAdapter sa = new SubAdapter(subtype_list_grid_activity.this, sup.getSubtypes());
			holder.gvTypes.setAdapter(sa);
			return convertView;
		}
	}
	
	class SubAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Subtype> mSubs = null;
		Subtype sub = null;

		public SubAdapter(Context context,ArrayList<Subtype> sub) {
			this.mInflater = LayoutInflater.from(context);
			mSubs = sub;
		}

		@Override
		public int getCount() {
			return (mSubs != null) ? mSubs.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mSubs != null) ? mSubs.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			sub = mSubs.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.subtype_list_grid_subtype_item, null);
			}
			// The tag is the subtype name as a String. The grid click listener reads it back with
			// getTag().toString().
			convertView.setTag(sub.getSubtype());
			TextView title;
			title = (TextView) convertView.findViewById(R.id.title);
			title.setText(sub.getSubtype());
			
			return convertView;
		}
	}

	/**
	 * Row cache created once per inflated row and stored as the view's tag.
	 */
	public final class ViewHolder extends ItemHolder implements
			java.io.Serializable {
		private static final long serialVersionUID = 7665294931469276023L;
		public TextView title;
		public MyNestGridView gvTypes;
		Supertype sup = null;
	}
}
