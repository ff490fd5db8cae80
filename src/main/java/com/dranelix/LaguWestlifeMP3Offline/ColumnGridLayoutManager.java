package com.dranelix.LaguWestlifeMP3Offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens, this layout manager widens the grid's span count so each column stays close to
 * the reference width divided by the default span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * A weak reference, so the layout manager does not keep a detached RecyclerView alive. It is
	 * cleared again in onDetachedFromWindow().
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	protected final int calculateSpanCount(final int defaultSpanCount)
	{
		int spanCount = defaultSpanCount;

		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView != null)
		{
			// On large screens, adjust the span count so that the column width stays close to
			// the reference width divided into the default number of columns.
			if (recyclerView.getWidth() == 0)
			{
				// Width not known, wait for this screen to finish being laid out
				ColumnWidthListener columnWidthListener = new ColumnWidthListener(recyclerView);
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(columnWidthListener);
			}
			else
			{
				int originalColumnWidth;
				final Context context = recyclerView.getContext();
				if (ScreenUtils.isLargeScreen(context))
				{
					// Example: a reference width of 1200 with 3 spans gives a target of 400. At a
					// width of 1800, the diffs are 200, 50, 40, then 100, so the loop stops and
					// picks 5.
					originalColumnWidth = ScreenUtils.getReferenceWidth(context) / defaultSpanCount;
					// Try increasing span counts and keep the one whose column width is closest to
					// the reference column width, stopping as soon as the difference starts growing again
					int minColumnWidthDiff = Integer.MAX_VALUE;
					int tmpSpanCount;
					int tmpColumnWidthDiff;
					int prevColumnWidthDiff = Integer.MAX_VALUE;
					// At most 9 candidates are tried, from defaultSpanCount to defaultSpanCount +
					// 8. The result is never below the default.
					for (int i = 0; i < 9; i++)
					{
						tmpSpanCount = defaultSpanCount + i;
						tmpColumnWidthDiff = Math.abs((recyclerView.getWidth() / tmpSpanCount) - originalColumnWidth);
						if (tmpColumnWidthDiff < minColumnWidthDiff)
						{
							spanCount = tmpSpanCount;
							minColumnWidthDiff = tmpColumnWidthDiff;
						}
						else
						{
							if (tmpColumnWidthDiff > prevColumnWidthDiff)
								break;
						}
						prevColumnWidthDiff = tmpColumnWidthDiff;
					}
				}
				else
				{
					originalColumnWidth = recyclerView.getWidth();
				}
			}
		}

		return spanCount;
	}

	protected final class ColumnWidthListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public ColumnWidthListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			// We no longer need to receive global layout messages after this point
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(spanCount));
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);
		// The reference must be stored before calculateSpanCount(), because that method reads it.
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		// Adjust the span count that was passed into this class when constructed
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// A count set from outside becomes the default that later recalculations start from. The
		// widened counts are set on the superclass alone, so they never replace it.
		this.spanCount = spanCount;
	}
}
