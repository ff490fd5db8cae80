/*
 * Checks that a CustomCheckboxPreference with a long title shows that title without a line limit.
 * It builds a one-item preference screen and creates and binds its row through
 * PreferenceGroupAdapter, as a preference fragment would, then reads the title TextView.
 */
package com.dranelix.LaguWestlifeMP3Offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void titleMayWrapOntoSeveralLines() {
        // The overlay theme supplies the attributes that the preference item layouts are inflated
        // against.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.support.v7.preference.R.style.PreferenceThemeOverlay);
        // README's example, then bound as PreferenceFragmentCompat binds its screen: through a PreferenceGroupAdapter
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download every track of the playlist for listening offline");
        screen.addPreference(preference);

        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // The view type of position 0 makes the holder inflate this preference's own layout.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        // Binding runs the preference's own binding, where the title view is filled in and
        // configured.
        adapter.onBindViewHolder(holder, 0);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertEquals("Download every track of the playlist for listening offline", title.getText().toString());
        // Integer.MAX_VALUE is the maximum-lines value that means no limit, so the long title
        // wraps instead of being cut at one line.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
