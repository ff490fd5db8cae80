/*
 * Checks that ColumnGridLayoutManager raises its span count above the constructor's value on a
 * wider screen and keeps it on a phone, with Host.idle running layout. The count is read after
 * layout, after the view is detached and attached again, and before and after the first layout
 * pass.
 */
package com.dranelix.LaguWestlifeMP3Offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Set up through resume so its window can lay out content views; JUnit makes a new test
     * instance per method, so each test gets its own activity and RecyclerView.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView recyclerView = new RecyclerView(activity);

    /** README's example: a grid of two columns by default, set on a RecyclerView already laid out. */
    private int spanCountOnLaidOutView() {
        // The view is placed and laid out before the manager exists, so it already has a width
        // when the manager is attached.
        activity.setContentView(recyclerView);
        Host.idle();
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "large-mdpi")
    public void largeScreenWidensSpanCountToReferenceColumnWidth() {
        // 480 px wide, reference column 320 / 2 = 160 px: three columns
        assertEquals(3, spanCountOnLaidOutView());
        // Detached and attached again, as when its screen comes back from the back stack
        activity.setContentView(new View(activity));
        // Reattaching must not reset the count to the constructor's 2.
        activity.setContentView(recyclerView);
        Host.idle();
        assertEquals(3, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "normal-mdpi")
    public void phoneKeepsDefaultSpanCount() {
        // normal-mdpi is 320 px wide, and 320 / 160 = 2, the same as the default.
        assertEquals(2, spanCountOnLaidOutView());
    }

    @Test
    @Config(qualifiers = "large-mdpi")
    public void zeroWidthAtAttachWaitsForLayout() {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        // The manager is set before the view has a window, so the width is still zero here and the
        // count can only widen once Host.idle runs layout.
        activity.setContentView(recyclerView);
        assertEquals(2, layoutManager.getSpanCount());
        Host.idle();
        assertEquals(3, layoutManager.getSpanCount());
    }
}
