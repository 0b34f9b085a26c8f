package com.Telbemex.view;

import android.app.Activity;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the legacy catalogue group (subtype_main_activity): lets its
 * LocalActivityManager launch the pages inside it, and gives each page its group as parent.
 */
public class Group {
	/** Activity.getParent as a device answers it: the activity that hosts this one. */
	@Implements(Activity.class)
	public static class Hosted extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	/** Starts the group as the host would; it shows its first page. */
	public static subtype_main_activity open() {
		// No SDK sandbox here: ActivityThread would ask the package manager about one.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", new CustomFeatureFlags((name, flag) -> false));
		return Robolectric.buildActivity(subtype_main_activity.class).setup().get();
	}
}
