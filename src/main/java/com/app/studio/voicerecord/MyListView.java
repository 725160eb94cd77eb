package com.app.studio.voicerecord;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of recordings in child_list_file. It is inflated from XML, so it takes the
 * inflater's constructors.
 */
public class MyListView extends ListView {

    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
