/*
 * Robolectric tests for ColumnGridLayoutManager: a RecyclerView is given twice DisplayUtils'
 * reference width in a fresh activity, with a 2-column manager attached before or after layout,
 * and the resulting span count is read. With the "auto_columns" preference unset the count scales
 * with width, and with it false the count stays at 2; detaching and reattaching keeps whatever
 * count was reached. A landscape test checks that the reference width is the display height, the
 * shorter side.
 */
package com.ralvevo.umer0116;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	
	/** Lays out a RecyclerView twice the reference width with a 2-column manager, and attaches it again. */
	private int spanCount(final boolean managerBeforeLayout) {
		final RecyclerView view = new RecyclerView(activity);
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		if (managerBeforeLayout) {
			view.setLayoutManager(manager);
		}
		activity.setContentView(view, new ViewGroup.LayoutParams(
				2 * DisplayUtils.getReferenceWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
		// Idling the main looper runs the pending layout pass.
		shadowOf(getMainLooper()).idle();
		if (!managerBeforeLayout) {
			view.setLayoutManager(manager);
		}
		final int spanCount = manager.getSpanCount();
		// Attached again, the view keeps its columns
		view.setLayoutManager(null);
		view.setLayoutManager(manager);
		assertEquals(spanCount, manager.getSpanCount());
		return spanCount;
	}
	
	@Test
	public void aViewTwiceTheReferenceWidthGetsTwiceTheColumns() {
		// 2 columns at the reference width scale to 4 at twice that width, whether the manager was
		// set before or after layout.
		assertEquals(4, spanCount(false));
		assertEquals(4, spanCount(true));
	}
	
	@Test
	public void withoutAutoColumnsTheCountIsKept() {
		// commit writes synchronously, so the preference holds before any layout.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("auto_columns", false).commit();
		assertEquals(2, spanCount(false));
		assertEquals(2, spanCount(true));
	}
	
	@Test
	@Config(qualifiers = "land")
	public void theReferenceWidthIsThePortraitWidth() {
		final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// In landscape the width exceeds the height, so the portrait width is the height.
		assertTrue(metrics.heightPixels < metrics.widthPixels);
		assertEquals(metrics.heightPixels, DisplayUtils.getReferenceWidth(activity));
	}
}
