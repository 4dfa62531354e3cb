/*
 * Base for login SDKs: subclasses fill the user fields and status, then report through
 * onLoginResult to SDKManager's listener.
 */
package com.velreren.sdk.auth;

import com.velreren.sdk.manager.SDKBase;
import com.velreren.sdk.manager.SDKManager;
import com.velreren.utils.DLog;

public abstract class AuthBase extends SDKBase {

    public enum AuthStatus {
        InitSuccess, Logining, LoginSuccess, LoginFail
    }

    protected AuthStatus mAuthStatus;
    protected String mUserId;
    protected String mNickname;
    protected String mHeadUrl;

    /**
     * By default this only logs; subclasses override it to start a login.
     */
    public void login(int compair) {
        DLog.e(getClass().getSimpleName(), "login: " + compair);
    }

    /**
     * Sends whatever user fields are set at this moment; a listener must already be registered.
     */
    protected void onLoginResult(int code, String msg) {
        SDKManager.getInstance().getListener().onLoginResult(code, msg, mUserId, mNickname, mHeadUrl);
    }
}
