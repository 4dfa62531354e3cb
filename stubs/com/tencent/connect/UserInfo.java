/*
 * Stand-in for the QQ open SDK, which no registry serves: called members only, written from
 * their callers in this project. QQ login is a sign-in service and is not rebuilt here.
 */
package com.tencent.connect;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UserInfo {
    private static final String URL_USER_INFO = "https://graph.qq.com/user/get_user_info";
    private final QQToken mToken;

    /**
     * The context is neither kept nor used; only the token goes into the request.
     */
    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    /** GETs the user's profile off the main thread and answers on the main thread. */
    public void getUserInfo(final IUiListener listener) {
        final String url = Uri.parse(URL_USER_INFO).buildUpon()
                .appendQueryParameter("access_token", mToken.getAccessToken())
                .appendQueryParameter("oauth_consumer_key", mToken.getAppId())
                .appendQueryParameter("openid", mToken.getOpenId()).build().toString();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                Runnable answer;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) != -1; ) {
                            out.write(buf, 0, n);
                        }
                    }
                    final JSONObject json = new JSONObject(out.toString("UTF-8"));
                    final int ret = json.optInt("ret", -1);
                    answer = () -> {
                        if (ret == 0) {
                            listener.onComplete(json);
                        } else {
                            listener.onError(new UiError(ret, json.optString("msg"), json.toString()));
                        }
                    };
                } catch (final Exception e) {
                    answer = () -> listener.onError(new UiError(-2, "get_user_info failed", e.toString()));
                }
                main.post(answer);
            }
        }.start();
    }
}
