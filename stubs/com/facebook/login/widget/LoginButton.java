// Stand-in for the Facebook SDK's LoginButton (Facebook login, a sign-in service, is not rebuilt
// here): a plain button that runs the app's click listener and asks the host activity for the login
// with startActivityForResult; the result reaches the CallbackManager it was registered with.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String LOGIN_URL = "https://m.facebook.com/login.php";

    private List<String> readPermissions;
    private LoginBehavior loginBehavior;
    private OnClickListener appListener;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appListener != null) {
                    appListener.onClick(v);
                }
                // Unlike the Facebook SDK, which runs its own login activity, this stub only sends
                // a view intent for the login page, with the permissions and behavior as plain
                // text extras.
                Intent login = new Intent(Intent.ACTION_VIEW, Uri.parse(LOGIN_URL))
                        .putExtra("permissions", readPermissions == null ? "" : readPermissions.toString())
                        .putExtra("behavior", String.valueOf(loginBehavior));
                findActivity(getContext()).startActivityForResult(login, LOGIN_REQUEST_CODE);
            }
        });
    }

    private static Activity findActivity(Context context) {
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        appListener = listener;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void setLoginBehavior(LoginBehavior behavior) {
        loginBehavior = behavior;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(LOGIN_REQUEST_CODE, callback);
    }
}
