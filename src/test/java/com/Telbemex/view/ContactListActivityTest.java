/*
 * Opens the teacher's contact list, waits for the load to finish and checks the rows: each class
 * header is followed by its members. It then checks that tapping a member opens the compose screen
 * addressed to that member. Each row is read back through the ViewHolder that the list returns as
 * its item.
 */
package com.Telbemex.view;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.Telbemex.Host;
import com.Telbemex.MainFrame;
import com.Telbemex.R;
import com.Telbemex.StandIn;
import com.Telbemex.Waits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void listsEachOfTheTeachersClassesWithItsMembers() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		contact_list_activity contacts = Host.start(new Intent(main, contact_list_activity.class), contact_list_activity.class);
		ListView list = (ListView) contacts.findViewById(R.id.contactList);
		// A null pd together with six rows means the load has finished: two classes, each a header
		// row plus two members.
		Waits.until(() -> contacts.pd == null && list.getCount() == 6);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			contact_list_activity.ViewHolder h = (contact_list_activity.ViewHolder) list.getItemAtPosition(i);
			rows.add(h.strTitle + " " + h.strInfo);
		}
		assertEquals(Arrays.asList("一班 班级群发", "张小明 男", "李老师 女", "二班 班级群发", "李老师 女", "王小红 女"), rows);
		// Each row is drawn with its picture: the class icon, or the member's from the server.
		for (int i = 0; i < list.getCount(); i++)
			list.getAdapter().getView(i, null, list);
		// Index 5 is a member row whose picture is set after getView returns, so the test waits
		// for it before checking the 48 width.
		Waits.until(() -> ((contact_list_activity.ViewHolder) list.getItemAtPosition(5)).picture != null);
		assertEquals(48, ((contact_list_activity.ViewHolder) list.getItemAtPosition(5)).picture.getWidth());
	}

	@Test
	public void tappingAMemberWritesToThatMember() throws Exception {
		MainFrame main = Host.startAs("teacher1", "tea123");
		contact_list_activity contacts = Host.start(new Intent(main, contact_list_activity.class), contact_list_activity.class);
		ListView list = (ListView) contacts.findViewById(R.id.contactList);
		Waits.until(() -> contacts.pd == null && list.getCount() == 6);
		// Position 1 is the first class's first member, so compose carries that member's id as a
		// one-element JSON array in the ids extra.
		list.performItemClick(null, 1, 0);
		Intent compose = Host.nextStarted(contacts);
		assertEquals(send_notice_activity.class.getName(), compose.getComponent().getClassName());
		assertEquals("[\"student1\"]", compose.getStringExtra("ids"));
	}
}
