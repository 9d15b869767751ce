// Stand-in for the Facebook SDK's LoginBehavior (Facebook login is not rebuilt here).
package com.facebook.login;

public enum LoginBehavior {
    WEB_VIEW_ONLY
}
