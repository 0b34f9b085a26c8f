package com.Telbemex.view;

import com.Telbemex.R;
import com.Telbemex.data.Constant;

/**
 * The grading list's top-right popup. Each entry returns 1092 with an int "rtn": 1 待批阅 (back to
 * the answers waiting for grading), 2 筛选 (filter), 3 布置任务 (assign a paper). A touch outside
 * the panel closes it with no result.
 */
public class exam_answer_page_top_menu extends NewsMoreMenuActivity {
	private static final int[] ENTRIES = { R.id.layout_check, R.id.layout_type, R.id.layout_task };

	@Override
	protected void showMenu() {
		showMenu(R.layout.exam_answer_top_right_dialog, ENTRIES, Constant.SUB_MENU_CODE);
	}
}
