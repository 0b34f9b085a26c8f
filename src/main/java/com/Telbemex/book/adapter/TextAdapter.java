/*
 * Shows a plain-text book as a list with one row per page, backed by a shared TxtPageFactory.
 * Pages are requested with position + 1, and the same shifted number serves as the item id and as
 * the page label. getView concatenates a page's string lines, with nothing inserted between them,
 * into one TextView sized from the factory's height and line count. It applies the factory's
 * background bitmap or colour, then moves the factory to the page and shows "current/total". note
 * keeps one Toast and reuses it for every message.
 */
package com.Telbemex.book.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.Telbemex.book.R;
import com.Telbemex.book.pagefactory.PageFactory;
import com.Telbemex.book.pagefactory.TxtPageFactory;

import java.util.Vector;

public class TextAdapter extends BaseAdapter {

  private LayoutInflater mInflater;
  private TxtPageFactory pagefactory;
  private Context mContext;
  private Toast pageNumberToast;


  public void note(String msg) {
    if (pageNumberToast != null) {
      pageNumberToast.setText(msg);
    } else {
      pageNumberToast = Toast.makeText(mContext, msg, 150);
    }
    pageNumberToast.setGravity(Gravity.BOTTOM, 0, 0);
    pageNumberToast.show();
  }

  public TextAdapter(Context context, PageFactory fac) {
    mContext = context;
    mInflater = LayoutInflater.from(context);
    // Any PageFactory other than a TxtPageFactory fails this cast, while a null factory passes and
    // is handled by the null checks.
    pagefactory = (TxtPageFactory) fac;
  }

  @Override
  public int getCount() {
    // Returning 0 without a factory means the list asks for no rows, and getView depends on that
    // because it uses the factory unchecked.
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
    // Only a freshly inflated row looks up its TextViews; recycled rows reuse the ones cached in
    // their Holder tag.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.view_textview, null);
      // 获得该listItem的TextView控件
      holder = new Holder();
      tv = (TextView) convertView.findViewById(R.id.textView);
      page = (TextView) convertView.findViewById(R.id.pageNo);
      holder.tv = tv;
      holder.page = page;
      convertView.setTag(holder);
    } else {
      holder = (Holder) convertView.getTag();
      tv = holder.tv;
      page = holder.page;
    }
    if (pagefactory.getBgBitmap() != null) {
      BitmapDrawable bd = new BitmapDrawable(pagefactory.getBgBitmap());
      convertView.setBackground(bd);// setBackground需要api 16;
    } else {
      convertView.setBackgroundColor(pagefactory.getBgColor());
    }
    StringBuilder sp = new StringBuilder();
    Vector<String> lines = (Vector<String>) getItem(position);
    // For a null page, the recycled row keeps its previous text and page label.
    if (lines != null) {
      for (String strLine : lines) {
        sp.append(strLine);
      }
      // 设置TextView的高度(像素)
      tv.setMaxHeight(pagefactory.mHeight);
      tv.setLines(pagefactory.mLineCount);

      // 设置该textivew的内容
      tv.setText(sp);

      // Moving the factory before reading getCurrPageNo makes the label match this row; for
      // example, position 4 of 20 pages shows "5/20".
      pagefactory.toPage(position + 1);
      String pageno = pagefactory.getCurrPageNo() + "/" + getCount();
      page.setText(pageno);
    }
    return convertView;
  }

}
