/*
 * Base for payment SDKs: pay starts a purchase, and subclasses report its outcome through the
 * three helpers, each forwarding the orderId to SDKManager's listener.
 */
package com.velreren.sdk.pay;

import com.velreren.sdk.manager.SDKBase;
import com.velreren.sdk.manager.SDKManager;

public abstract class PayBase extends SDKBase {

    public abstract boolean pay(int payType, int uid, int jfid, int price, String subject, String body, String orderId);

    /**
     * Requires a listener already set on SDKManager.
     */
    protected void onPaySuccessed(String orderId) {
        SDKManager.getInstance().getListener().onPaySuccessed(orderId);
    }

    protected void onPayCanceled(String orderId, String msg) {
        SDKManager.getInstance().getListener().onPayCanceled(orderId, msg);
    }

    protected void onPayFailed(String orderId, String msg) {
        SDKManager.getInstance().getListener().onPayFailed(orderId, msg);
    }
}
