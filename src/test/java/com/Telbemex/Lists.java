package com.Telbemex;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.WebUtils;

import java.util.ArrayList;
import java.util.Arrays;

/** The main screen's tabs and the app's list screens, as a user reaches and taps them. */
public class Lists {
	/** The view of the main screen's tab at index (of that fragment type), once it is shown. */
	public static View tab(MainFrame main, int index, Class<?> type) throws Exception {
		main.setTabItem(index);
		Waits.until(() -> true);
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return f.getView();
		}
		throw new AssertionError("no tab " + type.getSimpleName());
	}

	/** Data rows shown: headers (the pull-to-refresh one) and footers left out. */
	public static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps data row i and returns the intent of the activity that the tap started. */
	public static Intent tap(Activity screen, ListView list, int i) throws Exception {
		int pos = i + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		return Host.nextStarted(screen);
	}

	/** Keeps a product on the device as the offline list does: its queue row, then its file. */
	public static CacheProduct keepLocally(Activity screen, String resourceurl) throws Exception {
		CacheProduct cp = CacheProduct.getCacheProduct(screen, resourceurl);
		CacheProduct.changeToLocalProductIds(screen, new ArrayList<CacheProduct>(Arrays.asList(cp)));
		WebUtils.downFile(cp.getNetUrl(), cp.getLocalPath());
		return cp;
	}
}
