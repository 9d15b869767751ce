/*
 * Dialog button listener that keeps an intent and, on click, passes it to
 * MainActivity.handleShareImageToWall with the flag false. A FileNotFoundException from that call
 * is caught and its stack trace is printed, so the click handler does not throw it.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.FileNotFoundException;

class ShareImageFalseListener implements DialogInterface.OnClickListener {

    final MainActivity mainActivity;
    final Intent intent;

    ShareImageFalseListener(final MainActivity mainActivity, final Intent intent) {
        this.mainActivity = mainActivity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            mainActivity.handleShareImageToWall(intent, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
