/*
 * Hosts child activities inside one LinearLayout and swaps them through static methods, animating
 * the switch for product and filter screens. onCreate fills the static context, manager and
 * container, so the static switches work only after it has run. Each switch clears the container,
 * starts the target activity through the LocalActivityManager with its extras, adds its decor
 * view, and records the screen in title. onKeyDown reads title to route the back key: subtype
 * opens Exit, product returns to subtypes, filter returns to the product list.
 * filterProductsbyAttr keeps only the products whose JSON attributes match every requested
 * attribute.
 */
package com.Telbemex.view;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.Telbemex.R;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.ui.Exit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class subtype_main_activity extends ActivityGroup {
	
	/**
	 * Static so the static switch methods can reach the hosting group. They are valid only once
	 * onCreate has set them.
	 */
	private static LinearLayout container;
	private static LocalActivityManager manager;
	public static Context context;
	/**
	 * Holds "subtype", "product" or "filter". Each switch sets it, and onKeyDown uses it to pick
	 * the back action.
	 */
	public static String title = null;
	/**
	 * Read by onKeyDown to return from a filter screen. This class does not assign these fields,
	 * so back from a filter screen is left unhandled while mSubtype is null.
	 */
	public static  String mSubtype = null;
	public static String mFilters = null;
	public static Activity appView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subtype_main);
		context = this;
		manager = getLocalActivityManager();
		container = (LinearLayout) findViewById(R.id.container);
		container.removeAllViews();
		container.addView(manager.startActivity("subtype",
				new Intent(context, subtype_shelf_activity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
		title = "subtype";
	}
	
	public static void changeToProductList(final String subtype,final String filters) {
		changeToProductList2(subtype, filters);
	}
	
	/**
	 * Replaces the hosted view with product_shelf_activity under the id "product", passing subtype
	 * and filters as extras. The slide-in animation runs on the container after the new view is
	 * added.
	 */
	public static void changeToProductList2(final String subtype,final String filters) {
		Animation slideLeftIn = AnimationUtils.loadAnimation(context,
				R.anim.slide_left_in);
		container.removeAllViews();
		Intent intent = new Intent(context, product_shelf_activity.class)
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("subtype", subtype);
		intent.putExtra("filters", filters);
        container.addView(manager.startActivity("product", intent).getDecorView());
		container.startAnimation(slideLeftIn);
		title = "product";
	}
	
	public static void changeToFilter(final String subtype,final String attrs,final String filters) {
		Animation slideLeftIn = AnimationUtils.loadAnimation(context,
				R.anim.slide_left_in);
		container.removeAllViews();
		Intent intent = new Intent(context, directory_product_list_activity.class)
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("subtype", subtype);
		intent.putExtra("attrs", attrs);
		intent.putExtra("filters", filters);
        container.addView(manager.startActivity("filter", intent).getDecorView());
		container.startAnimation(slideLeftIn);
		title = "filter";
	}
	
	/**
	 * Same as changeToFilter but hosts filter_product_list_activity. It shares the "filter" id and
	 * title, so back handling treats both screens alike.
	 */
	public static void changeToFilter2(final String subtype,final String attrs,final String filters) {
		Animation slideLeftIn = AnimationUtils.loadAnimation(context,
				R.anim.slide_left_in);
		container.removeAllViews();
		Intent intent = new Intent(context, filter_product_list_activity.class)
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("subtype", subtype);
		intent.putExtra("attrs", attrs);
		intent.putExtra("filters", filters);
        container.addView(manager.startActivity("filter", intent).getDecorView());
		container.startAnimation(slideLeftIn);
		title = "filter";
	}
	
	public static void changeToSubtype() {
		container.removeAllViews();
		container.addView(manager.startActivity("subtype",
				new Intent(context, subtype_shelf_activity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
		title = "subtype";
	}
	
	/**
	 * Back on the subtype screen opens Exit and consumes the key. From product it returns to
	 * subtypes, and from filter it returns to the product list. Returning false when mSubtype is
	 * null lets the key go to default handling; other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnvalue = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (title.equals("subtype")) {
				Intent intent = new Intent();
				intent.setClass(subtype_main_activity.this, Exit.class);
				subtype_main_activity.this.startActivity(intent);
				returnvalue = true;
			} else if (title.equals("product")) {
				changeToSubtype();
			} else if (title.equals("filter")) {
				if(mSubtype != null){
					changeToProductList(mSubtype,mFilters);
				}else{
					returnvalue = false;
				}
			}
		} else {
			returnvalue = super.onKeyDown(keyCode, event);
		}
		return returnvalue;
	}
	
	/**
	 * A product is kept only if each entry in attrs matches; an attrvalue of "全部" matches
	 * anything. With attrs [{color:red},{size:全部}], a product with color red is kept and one with
	 * color blue is dropped at the first entry. A null product list or an empty attrs array gives
	 * an empty result, because attrequal never becomes true.
	 */
	public static ArrayList<CacheProduct> filterProductsbyAttr(
			ArrayList<CacheProduct> selected_products, JSONArray attrs)
			throws JSONException {
		ArrayList<CacheProduct> fproducts;
		if (("").equals(selected_products)|| selected_products == null) {
			fproducts = new ArrayList<CacheProduct>();
		} else {
			fproducts = new ArrayList<CacheProduct>();
			boolean attrequal;
			attrequal = false;
			for (int i = 0; i < selected_products.size(); i++) {
				JSONObject productAttrs = selected_products.get(i).getAttrs();
				for (int k = 0; k < attrs.length(); k++) {
					attrequal = false;
					JSONObject attr = attrs.getJSONObject(k);
					String attrname = attr.getString("attrname");
					String attrvalue = attr.getString("attrvalue");
					String productValue = null;
					try{
						// org.json getString throws when the key is missing. Catching it turns a
						// missing attribute into a mismatch instead of aborting the whole filter.
						productValue = productAttrs != null ? productAttrs.getString(attrname) : null;
					}catch(JSONException ex){
						productValue = null;
					}
					if (attrvalue.equals("全部") || (productAttrs != null && productValue != null && attrvalue.equals(productValue))) {
						attrequal = true;
					} else {
						// Stops at the first mismatch with attrequal false, so later attributes of
						// this product are not checked.
						break;
					}
				}
				if (attrequal) {
					fproducts.add(selected_products.get(i));
				}
			}
		}
		return fproducts;
	}
}
