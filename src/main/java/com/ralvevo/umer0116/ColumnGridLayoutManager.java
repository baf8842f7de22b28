package com.ralvevo.umer0116;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Chooses a span count whose column width is closest to the reference width divided by the
 * requested column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * A weak reference, so the manager does not keep a detached RecyclerView alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef
			= new WeakReference<RecyclerView>(null);
	
	protected int columnCount;
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
	
	protected final int computeSpanCount(int columnCount) {
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) return columnCount;
		
		// The width is 0 before the first layout, so the count is recomputed once layout has
		// happened.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanUpdater(recyclerView));
			return columnCount;
		}
		final Context context = recyclerView.getContext();
		if (!DisplayUtils.useAutoColumns(context)) {
			return columnCount;
		}
		
		final int recyclerViewWidth = recyclerView.getWidth();
		final int optimumColumnWidth =
				DisplayUtils.getReferenceWidth(context) / columnCount;
		// Example: a reference width of 1080 with 3 columns gives 360. With a view width of 1600,
		// span 3→533 (off by 173), 4→400 (40), 5→320 (40, a tie that keeps 4), 6→266 (94, worse,
		// so the loop stops). The result is 4.
		int optimumSpanCount = columnCount;
		int optimumDelta = Integer.MAX_VALUE;
		                 
		// Try up to 9 span counts and stop once the column width moves away from the optimum
		int lastColumnWidthDelta = Integer.MAX_VALUE;
		for (int i = 0; i < 9; i++) {
			int currentSpanCount = columnCount + i;
			int columnWidth = recyclerViewWidth / currentSpanCount;
			int widthDelta = Math.abs(columnWidth - optimumColumnWidth);

			if (widthDelta < optimumDelta) {
				optimumDelta = widthDelta;
				optimumSpanCount = currentSpanCount;
				
			} else if (widthDelta > lastColumnWidthDelta) {
				break;
			}
			lastColumnWidthDelta = widthDelta;
		}
		
		return optimumSpanCount;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		
		super.setSpanCount(computeSpanCount(columnCount));
	}
	
	@Override
	public void onDetachedFromWindow(final RecyclerView recyclerView,
			final RecyclerView.Recycler recycler) {
		
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		// A count set from outside becomes the base for the next computeSpanCount. The computed
		// counts are applied through super.setSpanCount, so they never become the base.
		columnCount = spanCount;
	}
	
	/**
	 * A one-shot listener that removes itself on the first layout pass.
	 */
	protected final class SpanUpdater
			implements ViewTreeObserver.OnGlobalLayoutListener {
		
		private RecyclerView recyclerView;
		
		public SpanUpdater(final RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public final void onGlobalLayout() {
	        // Before API 16 only removeGlobalOnLayoutListener exists.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        	recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        } else {
	            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        }
	        
	        // The count goes to the manager that added this listener, through super so that it
	        // doesn't become the base. If the view was detached in the meantime,
	        // computeSpanCount returns columnCount unchanged.
	        ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
		}
		
	}
}
