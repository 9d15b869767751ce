/*
 * Menu action-view listener that forwards a click to MainActivity.onMessageIconSelected and passes
 * the view and class name unchanged to the MyMenuItemStuffListener constructor.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.view.View;

class MessageIconListener extends MainActivity.MyMenuItemStuffListener {

    final MainActivity mainActivity;

    MessageIconListener(final MainActivity mainActivity, final View actionView, final String className) {
        super(actionView, className);
        this.mainActivity = mainActivity;
    }

    public void onClick(View v) {
        mainActivity.onMessageIconSelected();
    }
}
