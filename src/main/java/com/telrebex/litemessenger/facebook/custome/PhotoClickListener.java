package com.telrebex.litemessenger.facebook.custome;

/**
 * Told when the photo on a viewer page is tapped.
 */
public interface PhotoClickListener {
    void onPhotoClick();
}
