/*
 * Clears MainActivity's isAlertDialogShowing flag each time the dialog this listener is attached
 * to is dismissed, however the dismissal happens.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.content.DialogInterface;

class AlertDismissListener implements DialogInterface.OnDismissListener {

    final MainActivity mainActivity;

    AlertDismissListener(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.mainActivity.isAlertDialogShowing = false;
    }
}
