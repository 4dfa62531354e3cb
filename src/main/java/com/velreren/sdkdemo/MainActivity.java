/*
 * Demo host activity that wires the SDK layer into an Activity lifecycle: it registers itself as
 * the listener, starts SDKManager, and forwards activity results and destruction. Each listener
 * callback only writes its arguments to the error log.
 */
package com.velreren.sdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velreren.sdk.manager.SDKManager;
import com.velreren.utils.DLog;

public class MainActivity extends Activity implements SDKManager.Listener {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is set before init so any callback fired while SDKs are being created has a
        // receiver.
        SDKManager.getInstance().setListener(this);
        SDKManager.getInstance().init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login flows that start an activity for result, such as QQ login in the tests, reach
        // their SDK only through this forwarding.
        SDKManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // SDKs are notified first, while the activity is still alive; the activity is torn down
        // after.
        SDKManager.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onLoginResult(int code, String msg, String userId, String nickname, String headUrl) {
        DLog.e(TAG, "onLoginResult " + code + " " + msg + " " + userId + " " + nickname + " " + headUrl);
    }

    @Override
    public void onPaySuccessed(String orderId) {
        DLog.e(TAG, "onPaySuccessed " + orderId);
    }

    @Override
    public void onPayCanceled(String orderId, String msg) {
        DLog.e(TAG, "onPayCanceled " + orderId + " " + msg);
    }

    @Override
    public void onPayFailed(String orderId, String msg) {
        DLog.e(TAG, "onPayFailed " + orderId + " " + msg);
    }

    @Override
    public void onCallback(int session, int code, String msg) {
        DLog.e(TAG, "onCallback " + session + " " + code + " " + msg);
    }

    @Override
    public void onQueryTags(int session, int code, String msg, String tags) {
        DLog.e(TAG, "onQueryTags " + session + " " + code + " " + msg + " " + tags);
    }
}
