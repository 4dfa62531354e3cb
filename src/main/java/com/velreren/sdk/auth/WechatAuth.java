/*
 * Sets up the WeChat OpenSDK API for the AuthBase framework and starts WeChat login. onCreate
 * creates iwxapi with the configured appId, registers it, and registers it again whenever the
 * refresh broadcast arrives. login sends a SendAuth request; the reply goes to JMWXEntryActivity,
 * which fetches the token and profile and then calls loginComplete. mAuthStatus moves from
 * InitSuccess to Logining and ends as LoginSuccess or LoginFail.
 */
package com.velreren.sdk.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.velreren.utils.DLog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatAuth extends AuthBase {

    /**
     * Protected so JMWXEntryActivity, in the same package, can pass incoming intents to its
     * handleIntent.
     */
    protected IWXAPI iwxapi;
    private BroadcastReceiver mReceiver;

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);

        final String APP_ID = getConfigString("appId");
        iwxapi = WXAPIFactory.createWXAPI(activity, APP_ID, false);
        iwxapi.registerApp(APP_ID);
        // This receiver must be removed again in onDestroy, which clears the field.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                iwxapi.registerApp(APP_ID);
            }
        };
        activity.registerReceiver(mReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));

        mAuthStatus = AuthStatus.InitSuccess;
    }

    @Override
    public void login(int compair) {
        super.login(compair);
        // A request is only sent from InitSuccess or LoginFail; while Logining a repeat call does
        // nothing, and after LoginSuccess it reports 200 again without contacting WeChat.
        if (mAuthStatus == AuthStatus.InitSuccess || mAuthStatus == AuthStatus.LoginFail) {
            mAuthStatus = AuthStatus.Logining;
            if (iwxapi.isWXAppInstalled()) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "snsapi_login";
                iwxapi.sendReq(req);
            } else {
                Toast.makeText(mActivity, "未安装微信", Toast.LENGTH_SHORT).show();
                // Setting LoginFail lets a later login call try again once WeChat is installed.
                mAuthStatus = AuthStatus.LoginFail;
                onLoginResult(500, "未安装微信");
            }
        } else if (mAuthStatus == AuthStatus.LoginSuccess) {
            onLoginResult(200, "登陆成功");
        }
    }

    public void loginComplete(String loginInfo) {
        DLog.e("loginComplete: " + loginInfo);
        // JMWXEntryActivity passes null on every failure it reports; an empty string is handled
        // the same way.
        if (loginInfo == null || loginInfo.equals("")) {
            mAuthStatus = AuthStatus.LoginFail;
            onLoginResult(500, "无信息");
            return;
        }
        try {
            JSONObject json = new JSONObject(loginInfo);

            // A missing openid, nickname, sex, city, province, country or headimgurl key throws
            // and sets LoginFail; unionid is optional and optString yields "" when absent.
            String openId = json.getString("openid");
            String nickname = json.getString("nickname");
            String gender = json.getString("sex");
            String city = json.getString("city");
            String region = json.getString("province");
            String country = json.getString("country");
            String headUrl = json.getString("headimgurl");
            String unionid = json.optString("unionid");

            mAuthStatus = AuthStatus.LoginSuccess;
            mUserId = openId;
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
    public void onDestroy(Activity mActivity) {
        super.onDestroy(mActivity);
        // Clearing the field makes a second onDestroy skip unregistering.
        if (mReceiver != null) {
            mActivity.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

}
