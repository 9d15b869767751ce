// Stand-in for the Facebook SDK's CallbackManager (Facebook login, a sign-in service, is not rebuilt
// here): it hands the login result that comes back to the host activity to the registered callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public static final String EXTRA_USER_ID = "user_id";

    private int requestCode = -1;
    private FacebookCallback<LoginResult> callback;

    public void registerLoginCallback(int requestCode, FacebookCallback<LoginResult> callback) {
        this.requestCode = requestCode;
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback == null || requestCode != this.requestCode) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_USER_ID) != null) {
            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_USER_ID))));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Login failed with result " + resultCode));
        }
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
