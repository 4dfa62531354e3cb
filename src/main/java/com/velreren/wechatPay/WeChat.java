/*
 * Holds the shared WeChat API handle in a static field that JMWXPayEntryActivity also reads. init
 * must run before hasWeChat or pay, because both use that handle.
 */
package com.velreren.wechatPay;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChat {

    public static IWXAPI api;

    public static void init(Activity activity, String appId) {
        api = WXAPIFactory.createWXAPI(activity, appId, false);
        api.registerApp(appId);
    }

    public static boolean hasWeChat() {
        return api.isWXAppInstalled();
    }

    public static boolean pay(PayReq req) {
        return api.sendReq(req);
    }
}
