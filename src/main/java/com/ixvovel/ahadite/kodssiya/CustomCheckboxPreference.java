/*
 * Checkbox preference that behaves like CheckBoxPreference, except that after each bind its title
 * TextView may wrap onto more than one line.
 */
package com.ixvovel.ahadite.kodssiya;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The parent binds first, so the multi-line setting below is applied on top of what it
        // set.
        super.onBindViewHolder(holder);

        TextView title = (TextView) holder.findViewById(android.R.id.title);

        // A layout with no view under android.R.id.title keeps the parent's binding unchanged.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
