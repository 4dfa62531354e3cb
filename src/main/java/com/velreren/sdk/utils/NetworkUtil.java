/*
 * HTTP GET helper that runs each request on a new thread and posts the body back through a
 * Handler, plus a stream-to-bytes reader that Util.httpPost also uses.
 */
package com.velreren.sdk.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velreren.utils.DLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {

    /**
     * The message carries what, plus a Bundle string under "result". On any failure result stays
     * "" and the message is still sent, so the handler always gets exactly one reply.
     */
    public static void sendWxAPI(final Handler handler, final String url, final int what) {
        new Thread() {
            @Override
            public void run() {
                String result = "";
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = conn.getInputStream()) {
                        // The body is decoded as UTF-8; the stream closes before the finally block
                        // disconnects.
                        result = new String(readAll(in), "UTF-8");
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    DLog.e("NetworkUtil", "sendWxAPI fail: " + e);
                }
                Message msg = handler.obtainMessage(what);
                Bundle data = new Bundle();
                data.putString("result", result);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Reads in 4096-byte chunks until end of stream; the caller owns the stream and must close it.
     */
    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
