/*
 * An AlertDialog subclass whose two protected constructors only pass the context, and optionally a
 * theme resource, to the superclass.
 */
package com.telrebex.litemessenger.facebook.fragment;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class RateDialog extends AlertDialog {

    protected RateDialog(Context context) {
        super(context);
    }

    protected RateDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
