/*
 * Helpers for WeChat Pay requests: random nonces, the Wi-Fi IPv4 address as text, MD5 signatures
 * over sorted parameters, flat XML encoding and decoding, a raw POST and a timestamp in seconds.
 * Both sign helpers share one scheme, so a signature can be rebuilt from the same name/value pairs
 * and key.
 */
package com.velreren.wechatPay;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Xml;

import com.velreren.sdk.utils.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;

public class Util {

    /**
     * A random UUID with hyphens removed: 32 lowercase hex characters.
     */
    public static String genNonceStr() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getIPAds(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /**
     * Same algorithm as genAppSign; the two names only separate the call sites.
     */
    public static String genPackageSign(List<NameValuePair> params, String partnerKey) {
        return sign(params, partnerKey);
    }

    public static String genAppSign(List<NameValuePair> params, String partnerKey) {
        return sign(params, partnerKey);
    }

    /**
     * Copies before sorting so the caller's list keeps its order; String.compareTo orders by char
     * code, so uppercase names sort before lowercase ones.
     */
    private static String sign(List<NameValuePair> params, String partnerKey) {
        List<NameValuePair> sorted = new ArrayList<NameValuePair>(params);
        Collections.sort(sorted, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair a, NameValuePair b) {
                return a.getName().compareTo(b.getName());
            }
        });
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : sorted) {
            // Values go in raw, and an empty value still yields "name=&". Example: b=2 and a=1
            // with key k become "a=1&b=2&key=k".
            sb.append(p.getName()).append('=').append(p.getValue()).append('&');
        }
        sb.append("key=").append(partnerKey);
        try {
            // The result is 32 uppercase hex digits; & 0xFF maps negative bytes to 0..255 before
            // formatting.
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            // Checked exceptions from the digest lookup or the encoding are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps the caller's order and writes names and values without escaping, inside one root
     * element named "xml".
     */
    public static String toXml(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder("<xml>");
        for (NameValuePair p : params) {
            sb.append('<').append(p.getName()).append('>').append(p.getValue())
                    .append("</").append(p.getName()).append('>');
        }
        return sb.append("</xml>").toString();
    }

    public static byte[] httpPost(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                // The body is sent as ISO-8859-1 bytes with no explicit content type.
                out.write(body.getBytes("ISO-8859-1"));
            }
            try (InputStream in = conn.getInputStream()) {
                // Returns the raw response bytes and leaves decoding to the caller; disconnect
                // runs after both streams are closed.
                return NetworkUtil.readAll(in);
            }
        } finally {
            conn.disconnect();
        }
    }

    public static Map<String, String> decodeXml(String content) throws Exception {
        Map<String, String> xml = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(content));
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            // Each start tag other than the root becomes a key mapped to its text, so nesting is
            // flattened and a repeated name keeps its last value.
            if (event == XmlPullParser.START_TAG && !"xml".equals(parser.getName())) {
                xml.put(parser.getName(), parser.nextText());
            }
            event = parser.next();
        }
        return xml;
    }

    public static long genTimeStamp() {
        // Unix time in whole seconds.
        return System.currentTimeMillis() / 1000;
    }
}
