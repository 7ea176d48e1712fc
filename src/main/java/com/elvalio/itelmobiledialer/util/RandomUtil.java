package com.elvalio.itelmobiledialer.util;

import android.app.Activity;

import java.security.SecureRandom;

public final class RandomUtil {
	private static final SecureRandom random = new SecureRandom();

	/** A random int that is never negative, since callers use it as an index. */
	public static int nextInt() {
		return random.nextInt(Integer.MAX_VALUE);
	}

	/**
	 * Set-up before setContentView: screens show their own toolbar as the action bar, so the
	 * window gets a theme without one.
	 */
	public static void setupActivity(Activity activity) {
		activity.setTheme(android.R.style.Theme_Material_Light_NoActionBar);
	}
}
