package com.ralvevo.umer0116;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

public class DisplayUtils {
	
	/**
	 * The width of the display held in portrait, in pixels.
	 */
	public static int getReferenceWidth(final Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
	
	/**
	 * The "auto_columns" setting in the default preferences; true when it was never set.
	 */
	@SuppressWarnings("deprecation")
	public static boolean useAutoColumns(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("auto_columns", true);
	}
}
