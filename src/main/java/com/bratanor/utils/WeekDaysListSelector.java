/*
 * Tags each TextView with its list index, from 0, and sets this object as its click listener, so
 * onClick can read the index from the tag.
 */
package com.bratanor.utils;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class WeekDaysListSelector implements View.OnClickListener {
    ArrayList<TextView> mList;

    public WeekDaysListSelector(ArrayList<TextView> list) {
        mList = list;

        int num = 0;
        for (TextView tv: mList) {
            tv.setTag(num++);
            tv.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
    }
}
