package com.Telbemex.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
