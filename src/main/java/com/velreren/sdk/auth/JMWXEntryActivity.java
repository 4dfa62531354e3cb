/*
 * Finishes the WeChat OpenSDK login that WechatAuth starts, by receiving WeChat's reply intent and
 * turning it into a user profile. handleIntent passes the reply to onResp, which reads the
 * one-time code on success and asks the oauth2 endpoint to exchange it for a token. Network
 * replies come back to MyHandler by message code: the token reply fills the token fields and
 * starts the profile request, and the profile reply is handed to WechatAuth.loginComplete. Every
 * failure path that still has a WechatAuth reports loginComplete(null) instead.
 */
package com.velreren.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velreren.sdk.manager.SDKManager;
import com.velreren.sdk.utils.NetworkUtil;
import com.velreren.utils.DLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class JMWXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Matched against resp.getType(); replies of any other type skip the switch, log an empty
     * result and just finish.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1;

    /**
     * Filled from the token reply in MyHandler; mOpenId and mAccessToken are then put into the
     * profile request URL.
     */
    private String mOpenId;
    private String mAccessToken;
    private String mRefreshToken;
    private String mScope;
    private MyHandler handler;

    /**
     * May return null when no SDK is registered under "WechatAuth", so each caller checks; the
     * cast throws if another type is registered under that name.
     */
    private WechatAuth getAuth() {
        return (WechatAuth) SDKManager.getInstance().getSdk("WechatAuth");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before handleIntent delivers a reply, because onResp passes it to sendWxAPI
        // as the target for the network results.
        handler = new MyHandler(this);
        WechatAuth auth = getAuth();
        // With no WechatAuth there is no iwxapi to parse the intent, so the activity closes at
        // once.
        if (auth == null) {
            finish();
            return;
        }
        // An exception here is only printed; onResp then never runs, so this path does not call
        // finish.
        try {
            Intent intent = getIntent();
            auth.iwxapi.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest delivery when this instance is reused.
        setIntent(intent);
        WechatAuth auth = getAuth();
        if (auth != null) {
            auth.iwxapi.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("3232", "onResp: " + resp);
        // result only labels the log line; success records whether the token request was started.
        String result = "";
        boolean success = true;
        switch (resp.getType()) {
            case RETURN_MSG_TYPE_LOGIN: {
                WechatAuth auth = getAuth();
                switch (resp.errCode) {
                    // Success does not report here: loginComplete is called later from MyHandler
                    // once both requests have answered.
                    case BaseResp.ErrCode.ERR_OK: {
                        result = "errcode_success";
                        if (auth != null) { //得到code再接口请求微信资料
                            // The cast holds because the type already matched the login reply; the
                            // code is the value exchanged for a token.
                            String code = ((SendAuth.Resp) resp).code;
                            NetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                                    auth.getConfigString("appId"),
                                    auth.getConfigString("appSecret"),
                                    code),
                                    JMWXEntryActivity.HANDLER_GET_TOKEN);
                        } else {
                            success = false;
                        }
                        break;
                    }
                    case BaseResp.ErrCode.ERR_USER_CANCEL: {
                        result = "errcode_cancel";
                        success = false;
                        break;
                    }
                    case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                        result = "errcode_deny";
                        success = false;
                        break;
                    }
                    case BaseResp.ErrCode.ERR_UNSUPPORT: {
                        result = "errcode_unsupported";
                        success = false;
                        break;
                    }
                    default: {
                        result = "errcode_unknown";
                        success = false;
                        break;
                    }
                }
                // Cancel, deny, unsupported and unknown codes all end here as loginComplete(null),
                // which WechatAuth records as LoginFail.
                if (auth != null && !success) {
                    auth.loginComplete(null);
                }
                break;
            }
        }
        DLog.e("WX onResp result: " + result);
        // Runs for every reply right after any request is dispatched; the results still reach
        // MyHandler and report through getAuth.
        finish();
    }

    /**
     * Codes given to sendWxAPI and switched on in handleMessage: 0x01 marks the token reply, 0x04
     * the profile reply.
     */
    private final static int HANDLER_GET_TOKEN = 0X01;
    private final static int HANDLER_GET_PROFILES = 0X04;

    /**
     * As an inner class it writes the enclosing activity's token fields and reads its handler
     * directly.
     */
    private class MyHandler extends Handler {

        private final WeakReference<JMWXEntryActivity> wxEntryActivityWeakReference;

        public MyHandler(JMWXEntryActivity activity) {
            wxEntryActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reply body is expected under the "result" key of the message data.
            Bundle data = msg.getData();
            Log.e("232", "handleMessage: " + msg.what);
            switch (msg.what) {
                case HANDLER_GET_TOKEN:
                    try {
                        // A missing openid, access_token, refresh_token or scope key throws
                        // JSONException, which ends the login as loginComplete(null).
                        JSONObject accessJson = new JSONObject(data.getString("result"));
                        mOpenId = accessJson.getString("openid");
                        mAccessToken = accessJson.getString("access_token");
                        mRefreshToken = accessJson.getString("refresh_token");
                        mScope = accessJson.getString("scope");
                        // Chained from the token reply, so the profile request only goes out once
                        // a token has been parsed.
                        NetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", mAccessToken, mOpenId), JMWXEntryActivity.HANDLER_GET_PROFILES);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        WechatAuth auth = getAuth();
                        if (auth != null) {
                            auth.loginComplete(null);
                        }
                    }
                    break;
                case HANDLER_GET_PROFILES:
                    WechatAuth auth = getAuth();
                    if (auth != null) {
                        // The raw profile JSON string is passed on unparsed;
                        // WechatAuth.loginComplete parses it and treats null or empty as failure.
                        auth.loginComplete(data.getString("result"));
                    }
                    break;
            }
        }
    }
}
