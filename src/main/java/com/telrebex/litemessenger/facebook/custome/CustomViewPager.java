/*
 * A ViewPager that adds no behaviour of its own; both constructors pass straight through, and the
 * two-argument one is the one layout inflation uses.
 */
package com.telrebex.litemessenger.facebook.custome;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo viewer's pager, declared in its layout.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
