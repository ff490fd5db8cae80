/*
 * Checkbox preference whose four constructors only forward to the support-library base class. The
 * one change is at bind time, where the title view may wrap onto several lines instead of staying
 * on one.
 */
package com.dranelix.LaguWestlifeMP3Offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		// The title is found by the platform title id, so a row layout without that id is left as
		// it is rather than failing.
		TextView title = (TextView)holder.findViewById(android.R.id.title);
		if (title != null)
			title.setSingleLine(false);
	}
}
