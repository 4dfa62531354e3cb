/*
 * Stand-in for the Tencent push SDK, which no registry serves: called members only, written from
 * their callers in this project. The push server is not rebuilt; this keeps on the device what
 * it is given and answers the callbacks from that.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {
    static final String PREFS = "xg_push";
    static final String KEY_TOKEN = "token";

    public static void enableDebug(Context context, boolean debug) {
    }

    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, "");
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
