/*
 * Bottom navigation bar with newsfeed, message, friend, notification and menu actions.
 * onCreateView inflates the bar, makes this fragment the click listener for all five actions,
 * keeps the four tintable icons, and passes the four count TextViews to the hosting MainActivity.
 * Each click first asks AdsManager to show its click ad. For the four tab actions it then resets
 * every icon, tints the chosen one with SELECTED_COLOR and tells MainActivity which tab was
 * picked.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrebex.litemessenger.facebook.R;
import com.telrebex.litemessenger.facebook.util.AdsManager;

public class BottomFragment extends Fragment implements View.OnClickListener {

    /**
     * ARGB values whose alpha byte 0xFF makes the tint fully opaque; SELECTED_COLOR marks the
     * active tab and DEFAULT_COLOR marks all the others.
     */
    public final static int SELECTED_COLOR = 0xFF4A7FE3;
    public final static int DEFAULT_COLOR = 0xFFBABDC4;
    /**
     * These are set only in onCreateView, so clearSelect and onClick must not run before the view
     * exists.
     */
    private AppCompatImageView mNewsfeedIcon;
    private AppCompatImageView mMessageIcon;
    private AppCompatImageView mNotificationIcon;
    private AppCompatImageView mFriendIcon;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom, null);
        view.findViewById(R.id.action_newsfeed).setOnClickListener(this);
        view.findViewById(R.id.action_message).setOnClickListener(this);
        view.findViewById(R.id.action_friend).setOnClickListener(this);
        view.findViewById(R.id.action_notification).setOnClickListener(this);
        view.findViewById(R.id.action_menu).setOnClickListener(this);
        mNewsfeedIcon = (AppCompatImageView) view.findViewById(R.id.newsfeed_icon);
        mMessageIcon = (AppCompatImageView) view.findViewById(R.id.message_icon);
        mNotificationIcon = (AppCompatImageView) view.findViewById(R.id.notification_icon);
        mFriendIcon = (AppCompatImageView) view.findViewById(R.id.friend_icon);
        // This fragment does not store the count badges; only MainActivity receives them.
        TextView msgCoutTv = (TextView) view.findViewById(R.id.message_count_tv);
        TextView friendCountTv = (TextView) view.findViewById(R.id.friend_count_tv);
        TextView newsfeedCountTv = (TextView) view.findViewById(R.id.newsfeed_count_tv);
        TextView notificationCountTV = (TextView) view.findViewById(R.id.notification_count_tv);
        // getContext is null once the fragment is detached, and instanceof is then false, so the
        // hand-off is skipped instead of throwing; every callback in onClick uses the same guard.
        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).setTextViewForNotification(msgCoutTv, friendCountTv, newsfeedCountTv, notificationCountTV);
        }
        return view;
    }

    public void clearSelect() {
        mNewsfeedIcon.setColorFilter(DEFAULT_COLOR);
        mMessageIcon.setColorFilter(DEFAULT_COLOR);
        mNotificationIcon.setColorFilter(DEFAULT_COLOR);
        mFriendIcon.setColorFilter(DEFAULT_COLOR);
    }

    @Override
    public void onClick(View v) {
        // The ad hook runs before the switch, so any of the five actions triggers it, the menu
        // action included.
        AdsManager.get().showAdsClick();
        switch (v.getId()) {
            case R.id.action_newsfeed:
                // Clearing first keeps exactly one tab tinted: with message selected, a newsfeed
                // click resets message and then tints newsfeed.
                clearSelect();
                mNewsfeedIcon.setColorFilter(SELECTED_COLOR);
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).onNewsfeedIconSelected();
                }
                break;
            case R.id.action_message:
                clearSelect();
                mMessageIcon.setColorFilter(SELECTED_COLOR);
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).onMessageIconSelected();
                }
                break;
            case R.id.action_friend:
                clearSelect();
                mFriendIcon.setColorFilter(SELECTED_COLOR);
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).onFriendRequestsIconSelected();
                }
                break;
            case R.id.action_notification:
                clearSelect();
                mNotificationIcon.setColorFilter(SELECTED_COLOR);
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).onNotificationIconSelected();
                }
                break;
            // The menu action keeps the current tab tint and only notifies MainActivity.
            case R.id.action_menu:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).onMainMenuSelect();
                }
        }
    }
}
