/*
 * Checks that Config.downloadConfigs fills the static supertypes, types and products for the
 * user's role, and that the role file it saves in the cache lets a second call rebuild the same
 * catalogue. Each test compares the string from names before and after clearing the three statics.
 */
package com.Telbemex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.Telbemex.StandIn;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Gives every supertype/subtype pair and then every product's resource URL; ArrayList.toString
	 * joins them into one comparable string such as [编程基础/Java入门, ..., java_notes.pdf].
	 */
	private static String names(Context ctx) {
		ArrayList<String> names = new ArrayList<String>();
		for (Supertype s : Config.supertypes) {
			for (Subtype t : s.getSubtypes()) {
				names.add(s.getSupertype() + "/" + t.getSubtype());
			}
		}
		for (CacheProduct p : Config.products) {
			names.add(p.getResourceurl());
		}
		return names.toString();
	}

	@Test
	public void downloadsTheRoleCatalogueAndReadsItBackFromTheRoleFile() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		User user = User.login(ctx, "student1", IO.md5("stu123"));
		Config.downloadConfigs(ctx, user);

		String first = names(ctx);
		assertTrue(first, first.contains("编程基础/Java入门") && first.contains("英语学习/英语口语"));
		assertTrue(first, !first.contains("Python入门") && !first.contains("英语阅读"));
		assertTrue(first, first.contains("java_notes.pdf") && first.contains("greetings.mp4"));
		// The size of types must equal the subtype counts of the first two supertypes added
		// together.
		assertEquals(Config.types.size(), Config.supertypes.get(0).getSubtypes().size()
				+ Config.supertypes.get(1).getSubtypes().size());
		File role = new File(IO.get_CACHE_FILENAME(ctx, "student1_role.js"));
		assertTrue(role.isFile());

		// With the server stopped and the statics cleared, the second call can only rebuild from
		// student1_role.js, so an equal string shows nothing was lost or added.
		standIn.server.stop();
		Config.products = null;
		Config.types = null;
		Config.supertypes = null;
		Config.downloadConfigs(ctx, user);
		assertEquals(first, names(ctx));
	}

	@Test
	public void aModeThreeUserKeepsTheCatalogueWhenTheServerHasNoNewVersion() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		User user = User.login(ctx, "student2", IO.md5("stu456"));
		Config.downloadConfigs(ctx, user);
		String first = names(ctx);
		assertTrue(first, first.contains("英语阅读"));

		// The role file is there now: the server, sent its version, answers without a catalogue.
		Config.products = null;
		Config.types = null;
		Config.supertypes = null;
		Config.downloadConfigs(ctx, user);
		assertEquals(first, names(ctx));
	}
}
