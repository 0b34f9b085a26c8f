/*
 * Builds a filter screen for one subtype's product attributes and sends the user back to the
 * product list with the selection. onCreate takes the subtype, the attribute definitions and any
 * earlier filters as JSON strings from the Intent extras. It mirrors the subtype and raw filter
 * string into static fields of subtype_main_activity, then parses both before createAttrView draws
 * one radio group per attribute. Any selection change rebuilds the whole filter array from every
 * group through getAttrs, stores it in those static fields and via addFilter, and calls
 * changeToProductList. The header buttons call changeToProductList too, with the current filters
 * or with null.
 */
package com.Telbemex.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Telbemex.R;
import com.Telbemex.data.BaseActivity;
import com.Telbemex.data.ViewerPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class filter_product_list_activity extends BaseActivity {

	private String mSubtype;
	private JSONArray mAttrs = null;
	/**
	 * Holds {attrname, attrvalue} objects. It is null when the incoming string was missing or
	 * blank, and is replaced on each selection change.
	 */
	private JSONArray mFilters = null;

	ViewerPreferences vp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_product_list);
		subtype_main_activity.appView = this;
		vp = new ViewerPreferences(this);
		

		Intent intent = getIntent();
		mSubtype = intent.getExtras().getString("subtype");
		subtype_main_activity.mSubtype = mSubtype;
		String strAttrs = intent.getExtras().getString("attrs");
		String strFilters = intent.getExtras().getString("filters");
		subtype_main_activity.mFilters = strFilters;
		try {
			// Blank or whitespace-only filters become null, so createAttrView preselects nothing
			// and every group starts on its all button.
			if (strFilters != null && !strFilters.trim().equals(""))
				mFilters = new JSONArray(strFilters);
			else
				mFilters = null;
			mAttrs = new JSONArray(strAttrs);

			createAttrView(mAttrs, mFilters);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private void addListenEvent(RadioGroup rg) {
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkid) {

				try {

					int btnid = group.getCheckedRadioButtonId();
					String attr = "";
					if (btnid > 0) {
						RadioButton rb = (RadioButton) findViewById(btnid);
						attr = (String) rb.getTag();
						attr = (String) rb.getText();
					}

					// Reads every group, not only the one that changed, so one change re-derives
					// the complete filter set.
					mFilters = getAttrs(filter_product_list_activity.this,mAttrs);
					subtype_main_activity.mFilters = mFilters.toString();
					
					vp.addFilter(mSubtype, mFilters.toString());
					
					if (mFilters == null)
						subtype_main_activity.changeToProductList(mSubtype,null);
					else
						subtype_main_activity.changeToProductList(mSubtype,mFilters.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
		});
	}

	private void createAttrView(JSONArray subtype_attrs, JSONArray select_attrs)
			throws JSONException {

		LinearLayout layout = (LinearLayout) findViewById(R.id.filter_product_layout);
		initHead();
		tv_head.setText(mSubtype + "课程筛选");
		btn_leftTop.setVisibility(View.VISIBLE);
		btn_leftTop.setText("返回");
		btn_leftTop.setBackgroundResource(R.drawable.bg_redbtn_back);
		btn_leftTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// Back returns with whatever mFilters holds: the parsed incoming filters until a
				// selection replaces them.
				if (mFilters == null)
					subtype_main_activity.changeToProductList(mSubtype,null);
				else
					subtype_main_activity.changeToProductList(mSubtype,mFilters.toString());
				
				return;
			}
		});
		
		btn_rightTop.setVisibility(View.VISIBLE);
		btn_rightTop.setText("清除");
		btn_rightTop.setBackgroundResource(R.drawable.bg_redbtn_back);
		btn_rightTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Clear passes null and does not touch mFilters, the static mFilters string or
				// addFilter.
				subtype_main_activity.changeToProductList(mSubtype,null);

				return;
			}
		});
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Each attribute object needs "attrname" and a newline-separated "attrvalue". A missing
		// key throws JSONException, which onCreate catches, leaving the screen partly built.
		// Example: {"attrname":"Grade","attrvalue":"A\nB"} yields a Grade label and a group of 全部,
		// A, B.
		for (int i = 0; i < subtype_attrs.length(); i++) {

			TextView txt = new TextView(this);
			JSONObject attr = subtype_attrs.getJSONObject(i);
			String attrname = attr.getString("attrname");
			String attrvalue = attr.getString("attrvalue");
			txt.setText(attrname);
			layout.addView(txt, params);
			String attrs[] = attrvalue.split("\n");
			RadioGroup rg = new RadioGroup(this);
			// Group tag equals the attribute index. getAttrs finds each group with findViewWithTag(i),
			// so the tags and the attribute order must stay aligned.
			rg.setTag(Integer.valueOf(i));
			RadioButton radioAll = new RadioButton(this);
			rg.addView(radioAll, params);
			radioAll.setText("全部");
			radioAll.setButtonDrawable(R.layout.radiobutton);
			radioAll.setTag(attrname);
			// The all button is checked first so each group starts with a selection; a matching
			// filter below replaces it.
			radioAll.setChecked(true);
			radioAll.setSelected(true);
			for (int j = 0; j < attrs.length; j++) {
				RadioButton rb = new RadioButton(this);
				rg.addView(rb, params);
				rb.setText(attrs[j]);
				rb.setButtonDrawable(R.layout.radiobutton);
              
				// Preselection runs before addListenEvent at the end of the loop, so restoring
				// earlier filters does not trigger navigation. If several values of one attribute
				// match, the last wins, because each match clears the group first.
				if (select_attrs != null && isSelect(attrname, attrs[j], select_attrs)) {
					rg.clearCheck();
					radioAll.setChecked(false);
					rb.setChecked(true);
					rb.setSelected(true);
				}
				// Buttons are tagged with the attribute name, but getAttrs takes the name from
				// subtype_attrs by index and the value from the button text.
				rb.setTag(attrname);
			}
			addListenEvent(rg);
			layout.addView(rg, params);
		}

		return;

	}

	private boolean isSelect(String attrname, String attrvalue,
			JSONArray select_attrs) throws JSONException {
		// Linear scan that needs an exact match on both name and value. A stored value equal to
		// the all button's text matches no value button, so that group stays on all.
		for (int i = 0; i < select_attrs.length(); i++) {
			JSONObject attr = select_attrs.getJSONObject(i);
			String selectName = attr.getString("attrname");
			String selectValue = attr.getString("attrvalue");

			if (selectName.equals(attrname) && selectValue.equals(attrvalue)) {

				return true;
			}
		}
		return false;
	}

	private JSONArray getAttrs(Activity activity, JSONArray subtype_attrs)
			throws JSONException {
		
		JSONArray attrs = new JSONArray();
		
		for (int i = 0; i < subtype_attrs.length(); i++) {
			JSONObject attr = subtype_attrs.getJSONObject(i);

			// Finds group i by the Integer tag set in createAttrView; searching from the decor
			// view covers the whole window.
			RadioGroup rg = (RadioGroup) activity.getWindow().getDecorView()
					.findViewWithTag(Integer.valueOf(i));

			int btnid = rg.getCheckedRadioButtonId();
			// The all button counts as checked too, so an untouched group adds an entry whose
			// attrvalue is the all button's text. Only a group with nothing checked (-1) is left
			// out. Example: Grade set to B plus an untouched Size gives
			// [{"attrname":"Grade","attrvalue":"B"},{"attrname":"Size","attrvalue":"全部"}].
			if (btnid >= 0) {
				RadioButton rb = (RadioButton) activity.findViewById(btnid);
				String attr_value = (String) rb.getText();
				JSONObject select_attr = new JSONObject();
				select_attr.put("attrname", attr.getString("attrname"));
				select_attr.put("attrvalue", attr_value);
				attrs.put(select_attr);
			}

		}

		return attrs;
	}

}
