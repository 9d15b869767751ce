// Stand-in for the Facebook SDK's AccessToken (Facebook login is not rebuilt here): it carries the
// id of the user who logged in, and the current one is kept for the process.
package com.facebook;

public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
