/*
 * Common lifecycle and config holder for every SDK that SDKManager creates; the manager assigns
 * mConfig before calling onCreate.
 */
package com.velreren.sdk.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class SDKBase {

    protected Activity mActivity;
    protected Application mApp;
    /**
     * Package-private so SDKManager can replace it; the empty default makes lookups before init
     * return "".
     */
    JSONObject mConfig = new JSONObject();

    public void onCreate(Activity activity) {
        mActivity = activity;
        mApp = activity.getApplication();
    }

    public void onDestroy(Activity activity) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public JSONObject getConfig() {
        return mConfig;
    }

    /**
     * optString yields "" for a missing key.
     */
    public String getConfigString(String key) {
        return mConfig.optString(key);
    }

    /**
     * Keys are permission names that SDKManager requests when not granted; the values are ignored
     * there.
     */
    public Map<String, Boolean> getPermissions() {
        return new HashMap<String, Boolean>();
    }
}
