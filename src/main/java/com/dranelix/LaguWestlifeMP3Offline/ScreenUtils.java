package com.dranelix.LaguWestlifeMP3Offline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen measures that ColumnGridLayoutManager sizes its columns by.
 */
public final class ScreenUtils
{
	/**
	 * The width in dp of the phone screen that default span counts are laid out for: the smallest
	 * width of a normal-size screen.
	 */
	private static final int REFERENCE_WIDTH_DP = 320;

	public static boolean isLargeScreen(Context context)
	{
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int getReferenceWidth(Context context)
	{
		return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
	}
}
