package com.Telbemex;

import java.security.Permission;

/** Runs app code that may end the process (System.exit) and tells whether it tried to. */
public class Exits {
	private static class Exit extends SecurityException {
	}

	@SuppressWarnings("removal")
	public static boolean trap(Runnable code) {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new Exit();
			}
		});
		try {
			code.run();
			return false;
		} catch (Exit e) {
			return true;
		} finally {
			System.setSecurityManager(before);
		}
	}
}
