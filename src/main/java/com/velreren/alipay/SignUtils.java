/*
 * Builds and RSA-signs Alipay order strings from merchant settings held in static fields. init
 * must run first, since getOrderInfo and signOrder both read the fields it sets.
 */
package com.velreren.alipay;

import android.util.Base64;

import com.velreren.utils.DLog;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class SignUtils {

    private static String sPartner;
    private static String sSellerId;
    private static String sNotifyUrl;
    private static String sPrivateKey;

    /**
     * Replaces all four settings at once; privateKey must be a Base64 PKCS#8 RSA key, the form
     * signOrder decodes.
     */
    public static void init(String partner, String sellerId, String notifyUrl, String privateKey) {
        sPartner = partner;
        sSellerId = sellerId;
        sNotifyUrl = notifyUrl;
        sPrivateKey = privateKey;
    }

    /**
     * Each value is wrapped in double quotes and joined with &, inserted exactly as given;
     * signOrder must be applied to this exact string for the signature to match.
     */
    public static String getOrderInfo(String subject, String body, String price, String outTradeNo) {
        return "partner=\"" + sPartner + "\""
                + "&seller_id=\"" + sSellerId + "\""
                + "&out_trade_no=\"" + outTradeNo + "\""
                + "&subject=\"" + subject + "\""
                + "&body=\"" + body + "\""
                + "&total_fee=\"" + price + "\""
                + "&notify_url=\"" + sNotifyUrl + "\""
                + "&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\""
                + "&_input_charset=\"utf-8\""
                + "&it_b_pay=\"30m\"";
    }

    /**
     * Decodes the key, signs the UTF-8 bytes with SHA1withRSA and returns single-line Base64; any
     * failure, such as a missing or malformed key, is logged and yields "".
     */
    public static String signOrder(String content) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(sPrivateKey, Base64.DEFAULT));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(key);
            signature.update(content.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            DLog.e("SignUtils", "signOrder fail: " + e);
            return "";
        }
    }

    /**
     * A fixed fragment naming the signature type, in the same key="value" form as the order
     * fields.
     */
    public static String getSignType() {
        return "sign_type=\"RSA\"";
    }
}
