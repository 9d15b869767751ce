/*
 * Dialog button listener whose click does nothing, so pressing its button runs no app code here.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {

    final MainActivity mainActivity;

    EmptyClickListener(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }

}
