/*
 * Shows a PDF book as a list of page images taken from a shared PdfPageFactory. Unlike the text
 * adapters, it passes positions to the factory unchanged, so the page index and item id both equal
 * the list position. getView reuses one RecycleImageView per row through the view tag and moves
 * the factory to the requested page. It then shows that page's bitmap.
 */
package com.Telbemex.book.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.Telbemex.book.R;
import com.Telbemex.book.pagefactory.PageFactory;
import com.Telbemex.book.pagefactory.PdfPageFactory;
import com.Telbemex.book.view.RecycleImageView;

public class PdfAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private PdfPageFactory pagefactory;
	private Context mContext;
	private Toast pageNumberToast;

	public void note(String msg) {

		if (pageNumberToast != null) {
			pageNumberToast.setText(msg);
		} else {
			// The toast is built once; after that only its text changes, so repeated notes reuse
			// the same toast.
			pageNumberToast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
		}
		pageNumberToast.setGravity(Gravity.BOTTOM, 0, 0);
		pageNumberToast.show();
	}

	public PdfAdapter(Context context, PageFactory fac) {

		mContext = context;
		mInflater = LayoutInflater.from(context);
		// Any factory that is not a PdfPageFactory fails this cast, while null passes and leaves
		// getCount at 0.
		pagefactory = (PdfPageFactory) fac;
	}

	@Override
	public int getCount() {
		return pagefactory == null ? 0 : pagefactory.getPageCount();
	}

	@Override
	public Object getItem(int position) {
		return pagefactory == null ? null:pagefactory.getPage(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		RecycleImageView imageView = null;

		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.view_imageview, null);
			imageView = (RecycleImageView) convertView.findViewById(R.id.imageView1);
			convertView.setTag(imageView);
		} else {
		   imageView =(RecycleImageView)convertView.getTag();
		}
		
		// PDF rows get only the factory's background colour, with no bitmap background.
		convertView.setBackgroundColor(pagefactory.getBgColor());

		final Integer MYPOSI = position;
		pagefactory.toPage(MYPOSI);

		synchronized (MYPOSI) {
				Bitmap b = pagefactory.getPage(MYPOSI);
			// If the bitmap is null, the image view keeps whatever image the recycled row last
			// showed.
			if (b != null) {
				imageView.setImageBitmap(b);
			}
		}


		return convertView;
	}

}
