/*
 * Dialog button listener that calls MainActivity.upgrade_remove_ads on click, whichever button
 * fired it.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.content.DialogInterface;

class RemoveAdsClickListener implements DialogInterface.OnClickListener {

    final MainActivity mainActivity;

    RemoveAdsClickListener(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mainActivity.upgrade_remove_ads();
    }

}
