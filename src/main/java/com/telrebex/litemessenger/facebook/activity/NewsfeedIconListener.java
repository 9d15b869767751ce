/*
 * Menu action-view listener that forwards a click to MainActivity.onNewsfeedIconSelected and
 * passes the view and class name unchanged to the MyMenuItemStuffListener constructor.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.view.View;

class NewsfeedIconListener extends MainActivity.MyMenuItemStuffListener {

    final MainActivity mainActivity;

    NewsfeedIconListener(final MainActivity mainActivity, final View actionView, final String className) {
        super(actionView, className);
        this.mainActivity = mainActivity;
    }

    public void onClick(View v) {
        mainActivity.onNewsfeedIconSelected();
    }
}
