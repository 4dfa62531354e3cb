/*
 * Singleton that reads sdk_config.json from assets, creates one SDK for each class in SDK_CLASSES
 * whose simple name is a key in that JSON, and keeps them by that name. SDKs report back through
 * the single Listener, so setListener should come before init and any SDK call. The host activity
 * forwards onActivityResult and onDestroy here, and each is passed on to every created SDK in
 * SDK_CLASSES order.
 */
package com.velreren.sdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velreren.sdk.auth.QqAuth;
import com.velreren.sdk.auth.WechatAuth;
import com.velreren.sdk.pay.AliPay;
import com.velreren.sdk.pay.WechatPay;
import com.velreren.sdk.push.TpnsPush;
import com.velreren.utils.DLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class SDKManager {

    public interface Listener {
        void onLoginResult(int code, String msg, String userId, String nickname, String headUrl);

        void onPaySuccessed(String orderId);

        void onPayCanceled(String orderId, String msg);

        void onPayFailed(String orderId, String msg);

        void onCallback(int session, int code, String msg);

        void onQueryTags(int session, int code, String msg, String tags);
    }

    private static final String TAG = "SDKManager";
    private static final String CONFIG_FILE = "sdk_config.json";
    /**
     * This order fixes creation order and the order of forwarded lifecycle calls; a class not
     * listed here is never created, whatever the config holds.
     */
    private static final Class<?>[] SDK_CLASSES = {
            WechatAuth.class, QqAuth.class, AliPay.class, WechatPay.class, TpnsPush.class};
    private static SDKManager sInstance;

    /**
     * LinkedHashMap keeps insertion order, which is SDK_CLASSES order.
     */
    private final Map<String, SDKBase> mSdks = new LinkedHashMap<String, SDKBase>();
    private Listener mListener;

    public static synchronized SDKManager getInstance() {
        if (sInstance == null) {
            sInstance = new SDKManager();
        }
        return sInstance;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public Listener getListener() {
        return mListener;
    }

    public void init(Activity activity) {
        JSONObject config;
        // The \A delimiter makes next() return the whole stream as one token, and an empty file
        // gives "{}". A read or parse failure returns before clear, so SDKs from an earlier init
        // stay in place.
        try (InputStream in = activity.getAssets().open(CONFIG_FILE);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            config = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        } catch (Exception e) {
            DLog.e(TAG, "read " + CONFIG_FILE + " fail: " + e);
            return;
        }
        mSdks.clear();
        List<String> permissions = new ArrayList<String>();
        for (Class<?> cls : SDK_CLASSES) {
            JSONObject sdkConfig = config.optJSONObject(cls.getSimpleName());
            // A class without its own section in the config is skipped, so getSdk returns null for
            // it.
            if (sdkConfig == null) {
                continue;
            }
            try {
                SDKBase sdk = (SDKBase) cls.newInstance();
                // Config is set before onCreate so onCreate can read it. Registration also comes
                // first, so an SDK whose onCreate throws stays in the map.
                sdk.mConfig = sdkConfig;
                mSdks.put(cls.getSimpleName(), sdk);
                sdk.onCreate(activity);
                // Only denied permissions are collected, duplicates included, and all of them go
                // out in a single request with code 0.
                for (String permission : sdk.getPermissions().keySet()) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(permission);
                    }
                }
            } catch (Exception e) {
                DLog.e(TAG, "create " + cls.getSimpleName() + " fail: " + e);
            }
        }
        if (!permissions.isEmpty()) {
            activity.requestPermissions(permissions.toArray(new String[0]), 0);
        }
    }

    /**
     * Null when the name has no config section or its instance could not be constructed.
     */
    public SDKBase getSdk(String name) {
        return mSdks.get(name);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (SDKBase sdk : mSdks.values()) {
            sdk.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy(Activity activity) {
        for (SDKBase sdk : mSdks.values()) {
            sdk.onDestroy(activity);
        }
    }
}
