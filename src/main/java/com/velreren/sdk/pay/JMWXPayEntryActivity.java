/*
 * Activity that the WeChat SDK opens with results. It passes each intent to the WeChat.api
 * handler, routes pay responses to the WechatPay instance held by SDKManager, and closes itself.
 */
package com.velreren.sdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velreren.sdk.manager.SDKManager;
import com.velreren.wechatPay.WeChat;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class JMWXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without WeChat.init there is no api to decode the intent, so the activity closes at
        // once.
        if (WeChat.api == null) {
            finish();
            return;
        }
        WeChat.api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the intent being handled.
        setIntent(intent);
        if (WeChat.api != null) {
            WeChat.api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WechatPay pay = (WechatPay) SDKManager.getInstance().getSdk("WechatPay");
        // Other response types, or a missing WechatPay instance, are dropped; the activity
        // finishes either way.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && pay != null) {
            pay.onRespWechat(resp);
        }
        finish();
    }
}
