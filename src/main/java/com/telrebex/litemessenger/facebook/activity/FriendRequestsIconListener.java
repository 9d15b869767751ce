/*
 * Menu action-view listener that forwards a click to MainActivity.onFriendRequestsIconSelected and
 * passes the view and class name unchanged to the MyMenuItemStuffListener constructor.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.view.View;

class FriendRequestsIconListener extends MainActivity.MyMenuItemStuffListener {

    final MainActivity mainActivity;

    FriendRequestsIconListener(final MainActivity mainActivity, final View actionView, final String className) {
        super(actionView, className);
        this.mainActivity = mainActivity;
    }

    public void onClick(View v) {
        mainActivity.onFriendRequestsIconSelected();
    }
}
