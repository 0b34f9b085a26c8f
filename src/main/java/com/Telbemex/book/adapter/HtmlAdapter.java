/*
 * Shows an HTML book as a list with one row per page, reading everything from a shared
 * HtmlPageFactory. Pages are requested from the factory with position + 1, and that same shifted
 * number is used as the item id. getView joins a page's styled lines into one TextView whose
 * maximum height and line count come from the factory. It paints the row with the factory's
 * background bitmap or colour, then moves the factory to that page before reading the page label.
 * note reuses one Toast for bottom-anchored messages.
 */
package com.Telbemex.book.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.book.R;
import com.Telbemex.book.pagefactory.HtmlPageFactory;
import com.Telbemex.book.pagefactory.PageFactory;

import java.util.Vector;

public class HtmlAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private HtmlPageFactory pagefactory;
	private Context mContext;
	private Toast pageNumberToast;


	/**
	 * The toast is created only on first use; later calls just replace its text, so rapid messages
	 * update one toast instead of queueing new ones.
	 */
	public void note(String msg) {
		if (pageNumberToast != null) {
			pageNumberToast.setText(msg);
		} else {
			pageNumberToast = Toast.makeText(mContext, msg, 150);
		}
		pageNumberToast.setGravity(Gravity.BOTTOM, 0, 0);
		pageNumberToast.show();
	}

	public HtmlAdapter(Context context, PageFactory fac) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// A factory of any other PageFactory subtype fails this cast, while a null factory passes
		// through and is covered by the null checks in getCount and getItem.
		pagefactory = (HtmlPageFactory) fac;
	}

	@Override
	public int getCount() {
		return pagefactory == null ? 0 : pagefactory.getPageCount();
	}

	@Override
	public Object getItem(int position) {
		return pagefactory == null ? null : pagefactory.getPage(position + 1);
	}

	@Override
	public long getItemId(int position) {
		return position + 1;
	}

	class Holder {
		TextView tv;
		TextView page;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		TextView page;
		Holder holder;
		// Inflation and view lookups happen only for a new row; a recycled row gets its two
		// TextViews back from the Holder stored as its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.view_textview, null);
			// 获得该listItem的TextView控件
			tv = (TextView) convertView.findViewById(R.id.textView);
			page = (TextView) convertView.findViewById(R.id.pageNo);
			holder = new Holder();
			holder.tv = tv;
			holder.page = page;
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
			tv = holder.tv;
			page = holder.page;
		}
		// If the factory has a background bitmap, it takes precedence over the background colour.
		if(pagefactory.getBgBitmap() != null)
		{
			BitmapDrawable bd=new BitmapDrawable(pagefactory.getBgBitmap());
			convertView.setBackground(bd);
		}
		else {
			convertView.setBackgroundColor(pagefactory.getBgColor());
		}
		SpannableStringBuilder sp =new SpannableStringBuilder();

		//  获取当前页的lines
		Vector<SpannableString> lines = (Vector<SpannableString>) getItem(position);
		//当前页不为空，显示出来
		if (lines != null) {
			for (SpannableString strLine : lines){
				sp.append(strLine);}
			//设置TextView的高度(像素)
			tv.setMaxHeight(pagefactory.mHeight);
			tv.setLines(pagefactory.mLineCount);
			//设置该textivew的内容
			tv.setText(sp);

			// The factory is moved first so that getCurrPageNo reports this row's page; for
			// example, position 0 in a 12-page book shows "1/12".
			pagefactory.toPage(position+1);
			String pageno = pagefactory.getCurrPageNo() + "/" + getCount();
			page.setText(pageno);
		}
		return convertView;
	}
}
