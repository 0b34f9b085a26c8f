package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;
import com.Telbemex.data.C;
import com.Telbemex.data.CacheProduct;
import com.Telbemex.data.Constant;
import com.Telbemex.data.DBAdapter;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The offline list's twin, which nothing starts: started as the host would. */
@RunWith(RobolectricTestRunner.class)
public class DownLoadMultiActivityTest {
	@Rule
	public StandIn standIn = new StandIn();
	private MainFrame main;

	@Before
	public void freshInstall() throws Exception {
		// Process-wide: the database (opened on the first test's files), the lists and the throttle.
		Field db = DBAdapter.class.getDeclaredField("dba");
		db.setAccessible(true);
		db.set(null, null);
		CacheProduct.mCacheProducts = null;
		C.timestick = 0;
		main = Host.startAs("student1", "stu123");
	}

	private DownLoadMultiActivity openList() {
		return Host.start(new Intent(main, DownLoadMultiActivity.class), DownLoadMultiActivity.class);
	}

	/** Follows the picker the caller opened, taps the rows given (1 is the first, under the list's header). */
	private static <T extends Activity> T pick(Activity caller, Class<T> type, int... rows) throws Exception {
		T picker = Host.follow(caller, type);
		ListView list = (ListView) picker.findViewById(R.id.my_listview);
		Waits.until(() -> list.getAdapter().getCount() - list.getFooterViewsCount() > rows[rows.length - 1]);
		for (int row : rows)
			list.performItemClick(null, row, 0);
		return picker;
	}

	private static void result(Activity caller, Activity picker) throws Exception {
		Waits.until(() -> picker.isFinishing());
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** 添加: 编程基础, Java入门, then Java简介 and Java第一章测验; the list shows both. */
	private static ListView queue(DownLoadMultiActivity list) throws Exception {
		list.findViewById(R.id.btn_rightTop).performClick();
		result(list, pick(list, filter_supertype_select_activity.class, 1));
		result(list, pick(list, filter_subtype_select_activity.class, 1));
		Activity products = pick(list, filter_product_select_activity.class, 1, 3);
		products.findViewById(R.id.btn_rightTop).performClick();
		result(list, products);
		ListView lv = (ListView) list.findViewById(R.id.listview);
		Waits.until(() -> lv.getAdapter().getCount() == 2);
		return lv;
	}

	@Test
	public void aDeletedRowLeavesTheList() throws Exception {
		DownLoadMultiActivity list = openList();
		ListView lv = queue(list);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Waits.loaded(DownLoadMultiActivity.class);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Java简介", ((DownLoadMultiActivity.ViewHolder) lv.getAdapter().getItem(0)).product.getProductname());
	}

	/** Products added within 3 seconds of the first load: the reload's loading dialog still closes. */
	@Test
	public void aReloadSoonAfterTheFirstClosesItsLoadingDialog() throws Exception {
		DownLoadMultiActivity list = openList();
		queue(list);
		Waits.loaded(DownLoadMultiActivity.class);
		assertNull(list.pd);
	}

	@Test
	public void progressThatComesBeforeTheFirstLoadIsTaken() throws Exception {
		DownLoadMultiActivity list;
		// The load reads the products under DELETE_LOCK: held here, the rows are not built yet.
		synchronized (Constant.DELETE_LOCK) {
			list = openList();
			list.sendBroadcast(new Intent("android.intent.action.ANDBOOK_DOWNLOADING").putExtra("rtn", 1).putExtra("id", 1L).putExtra("rate", 10));
			shadowOf(Looper.getMainLooper()).idle();
		}
		Waits.loaded(DownLoadMultiActivity.class);
		assertEquals(0, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
	}
}
