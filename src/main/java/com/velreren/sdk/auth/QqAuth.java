/*
 * Runs QQ login through the Tencent SDK for the AuthBase framework. onCreate builds the static
 * Tencent instance from the configured appId, and login opens the SDK login screen with a fresh
 * BaseUiListener. The host must forward onActivityResult so the SDK can deliver the login result
 * to that listener. On success the listener stores openid, token and expiry on the Tencent
 * instance and requests the user profile, which loginComplete turns into user id, head url and
 * nickname before reporting 200. The listeners' error, cancel and warning callbacks report 500.
 */
package com.velreren.sdk.auth;

import android.app.Activity;
import android.content.Intent;

import com.velreren.utils.DLog;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QqAuth extends AuthBase {

    private static final String TAG = QqAuth.class.getName();
    private BaseUiListener mIUiListener;
    /**
     * Static and public, so one instance is shared by all QqAuth objects; it is null until
     * onCreate and replaced on each onCreate.
     */
    public static Tencent mTencent = null;

    /**
     * Set by BaseUiListener from the login response; mOpenId later becomes mUserId in
     * loginComplete.
     */
    private String mOpenId;
    private String mAccessToken;
    private String mExpires;

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);

        String APP_ID = getConfigString("appId");
        DLog.e(TAG, "qq appid:" + APP_ID);
        Tencent.setIsPermissionGranted(true);
        mTencent = Tencent.createInstance(APP_ID, mActivity.getApplicationContext());
        // A null instance is only logged; the status still becomes InitSuccess below.
        if (mTencent == null) {
            DLog.e(TAG, "Tencent instance create fail!");
        } else {
            DLog.e(TAG, "Tencent instance create success !");
        }

        mAuthStatus = AuthStatus.InitSuccess;
    }

    @Override
    public void login(int compair) {
        // Unlike WechatAuth.login there is no mAuthStatus check, so every call starts a new login.
        super.login(compair);
        DLog.e(TAG, "开始调起登录");
        // A new listener per call; onActivityResult forwards to whichever listener the latest
        // login call stored here.
        mIUiListener = new BaseUiListener();
        mTencent.login(mActivity, "all", mIUiListener);
    }

    @Override
    public void onDestroy(Activity mActivity) {
        super.onDestroy(mActivity);
    }

    public void loginComplete(Object loginInfo) {
        DLog.e(TAG, "处理登录信息loginComplete: ");
        try {
            // The cast expects the JSONObject from the profile request; the argument is not
            // checked first.
            JSONObject jsonObject = (JSONObject) loginInfo;

            String nickname = jsonObject.getString("nickname");
            // gender and city are required too: a missing key throws and sets LoginFail, although
            // only nickname and figureurl_qq are kept.
            String gender = jsonObject.getString("gender");
            String city = jsonObject.getString("city");
            String headUrl = jsonObject.getString("figureurl_qq");

            mAuthStatus = AuthStatus.LoginSuccess;

            // The user id comes from the earlier login response, not the profile, so
            // BaseUiListener.onComplete must have run first.
            mUserId = mOpenId;
            mHeadUrl = headUrl;
            mNickname = nickname;

            onLoginResult(200, "登陆成功");

        } catch (JSONException e) {
            e.printStackTrace();
            mAuthStatus = AuthStatus.LoginFail;
            onLoginResult(500, "解析信息错误");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only login results reach the SDK listener; every other request code goes straight to the
        // superclass.
        if (requestCode == Constants.REQUEST_LOGIN) {
            Tencent.onActivityResultData(requestCode, resultCode, data, mIUiListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 授权监听listener
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            // Empty or null responses report 500 but leave mAuthStatus unchanged.
            if (response == null) {
                onLoginResult(500, "登录信息获取失败");
                DLog.e(TAG, "返回为空,登录失败");
                return;
            }
            JSONObject jo = (JSONObject) response;
            if (jo.length() == 0) {
                onLoginResult(500, "登录数据获取失败");
                DLog.e(TAG, "返回数据为空,登录失败");
                return;
            }
            DLog.e(TAG, "登录成功_response");
            try {
                mOpenId = jo.getString("openid");
                mAccessToken = jo.getString("access_token");
                mExpires = jo.getString("expires_in");
                // openid and token must be set on mTencent before getQQToken so the UserInfo
                // request carries them.
                mTencent.setOpenId(mOpenId);
                mTencent.setAccessToken(mAccessToken, mExpires);
                QQToken qqToken = mTencent.getQQToken();
                UserInfo info = new UserInfo(mActivity, qqToken);
                // The profile reply arrives in this anonymous listener, and its success path goes
                // to loginComplete.
                info.getUserInfo(new IUiListener() {

                    @Override
                    public void onComplete(Object response) {
                        DLog.e(TAG, "登录成功：" + response.toString());
                        loginComplete(response);
                    }

                    @Override
                    public void onError(UiError e) {
                        onLoginResult(500, "登录错误");
                        DLog.e(TAG, "登录失败" + e.toString());
                    }

                    @Override
                    public void onCancel() {
                        onLoginResult(500, "登录错误");
                        DLog.e(TAG, "登录取消");
                    }

                    @Override
                    public void onWarning(int code) {
                        onLoginResult(500, "登录提醒");
                        DLog.e(TAG, "登录警告" + code);
                    }
                });

            } catch (JSONException e) {
                // A missing openid, access_token or expires_in key is only printed; no login
                // result is reported on this path.
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError e) {
            onLoginResult(500, "授权错误");
            DLog.e(TAG, "授权错误");
        }

        @Override
        public void onCancel() {
            onLoginResult(500, "授权取消");
            DLog.e(TAG, "授权取消");
        }

        @Override
        public void onWarning(int code) {
            // A warning is treated as a failed login and reported with code 500.
            onLoginResult(500, "授权提醒");
            DLog.e(TAG, "授权提醒");
        }

    }
}
