/*
 * Robolectric tests that start MainActivity, and with it SDKManager with the test asset config,
 * then drive each SDK and check what reaches the listener. Every https URL is answered from BODIES
 * keyed by host plus path, so no network is used. A proxy listener records each callback as "name
 * [args]" in results. Replies that arrive later are awaited with waitFor, which also runs the main
 * looper so that Handler messages get delivered.
 */
package com.velreren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.tencent.connect.common.Constants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;
import com.velreren.alipay.PayResult;
import com.velreren.alipay.SignUtils;
import com.velreren.sdk.auth.JMWXEntryActivity;
import com.velreren.sdk.auth.WechatAuth;
import com.velreren.sdk.manager.SDKManager;
import com.velreren.sdk.pay.AliPay;
import com.velreren.sdk.pay.JMWXPayEntryActivity;
import com.velreren.sdk.pay.WechatPay;
import com.velreren.sdk.push.TpnsPush;
import com.velreren.sdkdemo.MainActivity;
import com.velreren.wechatPay.Util;
import com.velreren.wechatPay.WeChat;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

    /** Canned bodies by host + path, served for https in place of the network. */
    static final Map<String, String> BODIES = new HashMap<String, String>();
    /**
     * The stream handler factory can be set only once per JVM, so this flag guards it across test
     * instances.
     */
    static boolean sFactorySet;

    final List<String> results = new ArrayList<String>();
    Activity activity;
    SDKManager manager;

    @Before
    public void setUp() {
        synchronized (SdkJobsTest.class) {
            if (!sFactorySet) {
                sFactorySet = true;
                // Returning null for other protocols leaves their default handlers in place; only
                // https is faked.
                URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) {
                        return new HttpURLConnection(u) {
                            public void connect() {}
                            public void disconnect() {}
                            public boolean usingProxy() { return false; }
                            // Request bodies are accepted and discarded; the tests check outgoing
                            // data in other ways.
                            public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
                            public InputStream getInputStream() {
                                // A path with no canned body makes this throw, which the code
                                // under test sees as a failed request.
                                return new ByteArrayInputStream(BODIES.get(u.getHost() + u.getPath()).getBytes());
                            }
                        };
                    }
                });
            }
        }
        // Bodies from an earlier test must not leak into this one.
        BODIES.clear();
        // setup runs onCreate, which makes MainActivity the listener and calls init.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = SDKManager.getInstance();
        // Replaces MainActivity as the listener; each call appends the method name and its
        // arguments, e.g. "onPaySuccessed [order1]".
        manager.setListener((SDKManager.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SDKManager.Listener.class},
                (p, m, a) -> results.add(m.getName() + " " + Arrays.toString(a))));
    }

    /**
     * installed answers isWXAppInstalled, and sendReq records its request and returns sendOk. Any
     * other boolean method returns false, and all remaining methods return null.
     */
    private static IWXAPI fakeWx(boolean installed, List<Object> sent, boolean sendOk) {
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (p, m, a) -> {
                    if (m.getName().equals("isWXAppInstalled")) return installed;
                    if (m.getName().equals("sendReq")) { sent.add(a[0]); return sendOk; }
                    return m.getReturnType() == boolean.class ? false : null;
                });
    }

    private void waitFor(int count) throws InterruptedException {
        // Polls for up to about 5 seconds (500 × 10 ms), idling the main looper each time; the
        // assert then demands the exact count and shows the list as its message.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(results.toString(), count, results.size());
    }

    @Test
    public void startCreatesEverySdkFromConfig() {
        // Passes only while the test asset config has a section for each of these five classes.
        for (String name : new String[]{"WechatAuth", "QqAuth", "AliPay", "WechatPay", "TpnsPush"}) {
            assertNotNull(name, manager.getSdk(name));
        }
    }

    @Test
    public void wechatLoginFetchesTokenAndProfile() throws Exception {
        WechatAuth auth = (WechatAuth) manager.getSdk("WechatAuth");
        auth.login(0);
        // The first login uses the SDK's own API handle and is expected to show a toast and report
        // a 500 result.
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        waitFor(1);
        assertTrue(results.get(0), results.get(0).startsWith("onLoginResult [500"));

        // Swaps the private iwxapi field for the fake so that the next login sends a request.
        java.lang.reflect.Field f = WechatAuth.class.getDeclaredField("iwxapi");
        f.setAccessible(true);
        List<Object> sent = new ArrayList<Object>();
        f.set(auth, fakeWx(true, sent, true));
        auth.login(0);
        assertFalse(sent.isEmpty());
        // The canned token and profile bodies must be in place before onResp, since the lookups it
        // triggers are only awaited afterwards.
        BODIES.put("api.weixin.qq.com/sns/oauth2/access_token",
                "{\"openid\":\"o1\",\"access_token\":\"t1\",\"refresh_token\":\"r\",\"scope\":\"s\"}");
        BODIES.put("api.weixin.qq.com/sns/userinfo",
                "{\"openid\":\"o1\",\"nickname\":\"Nick\",\"headimgurl\":\"http://h\",\"sex\":1,\"city\":\"c\",\"province\":\"p\",\"country\":\"CN\"}");
        JMWXEntryActivity entry = Robolectric.buildActivity(JMWXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "c1";
        entry.onResp(resp);
        waitFor(2);
        // Success needs both lookups, the token first and then the profile, whose nickname and
        // headimgurl reach the listener.
        assertTrue(results.get(1), results.get(1).startsWith("onLoginResult [200, 登陆成功,"));
        assertTrue(results.get(1), results.get(1).contains("Nick, http://h"));

        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(JMWXEntryActivity.class).create().get().onResp(cancel);
        waitFor(3);
        assertTrue(results.get(2), results.get(2).startsWith("onLoginResult [500"));

        // An errcode body for the token turns the same ERR_OK response into a failure result.
        BODIES.put("api.weixin.qq.com/sns/oauth2/access_token", "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
        Robolectric.buildActivity(JMWXEntryActivity.class).create().get().onResp(resp);
        waitFor(4);
        assertTrue(results.get(3), results.get(3).startsWith("onLoginResult [500"));
    }

    @Test
    public void qqLoginReadsActivityResultAndUserInfo() throws Exception {
        // Only the profile is canned here; the openid and token come from the activity result
        // below.
        BODIES.put("graph.qq.com/user/get_user_info",
                "{\"ret\":0,\"nickname\":\"QQNick\",\"gender\":\"男\",\"city\":\"SZ\",\"figureurl_qq\":\"http://q\"}");
        ((com.velreren.sdk.auth.AuthBase) manager.getSdk("QqAuth")).login(0);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Tencent.ACTION_LOGIN, started.getAction());
        Intent data = new Intent().putExtra(Tencent.KEY_RESPONSE,
                "{\"openid\":\"qo\",\"access_token\":\"qt\",\"expires_in\":\"7776000\"}");
        // Delivering the result to the activity exercises MainActivity's forwarding to SDKManager.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
        waitFor(1);
        assertEquals("onLoginResult [200, 登陆成功, qo, QQNick, http://q]", results.get(0));

        ((com.velreren.sdk.auth.AuthBase) manager.getSdk("QqAuth")).login(0);
        // A cancelled result and an error-code result should each produce one failure, so two more
        // entries are awaited.
        manager.onActivityResult(Constants.REQUEST_LOGIN, Activity.RESULT_CANCELED, null);
        ((com.velreren.sdk.auth.AuthBase) manager.getSdk("QqAuth")).login(0);
        manager.onActivityResult(Constants.REQUEST_LOGIN, Activity.RESULT_OK,
                new Intent().putExtra(Tencent.KEY_ERROR_CODE, -6).putExtra(Tencent.KEY_ERROR_MSG, "bad"));
        waitFor(3);
        assertTrue(results.get(1), results.get(1).startsWith("onLoginResult [500"));
        assertTrue(results.get(2), results.get(2).startsWith("onLoginResult [500"));
    }

    @Test
    public void alipayOrderIsSignedWithConfigKeyAndResultIsParsed() throws Exception {
        // A fresh key pair means the signature can only verify if signOrder used the key passed to
        // init.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        SignUtils.init("p1", "s1", "http://n", Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT));
        String order = SignUtils.getOrderInfo("subject", "body", "0.01", "o1");
        assertTrue(order, order.contains("out_trade_no=\"o1\"") && order.contains("total_fee=\"0.01\""));
        Signature verify = Signature.getInstance("SHA1WithRSA");
        verify.initVerify(keys.getPublic());
        verify.update(order.getBytes("UTF-8"));
        assertTrue(verify.verify(Base64.decode(SignUtils.signOrder(order), Base64.DEFAULT)));

        // The memo and result parts do not match the resultStatus pattern and are ignored; "" has
        // no match and keeps the default.
        assertEquals("6001", new PayResult("resultStatus={6001};memo={cancel};result={}").getResultStatus());
        assertEquals("", new PayResult("").getResultStatus());

        ((AliPay) manager.getSdk("AliPay")).getSDKVersion();
        // getSDKVersion is only checked for showing some toast.
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatPayPostsSignedOrderAndReportsResponse() throws Exception {
        WechatPay pay = (WechatPay) manager.getSdk("WechatPay");
        // The first pay runs with whatever handle WeChat.api holds at this point and is expected
        // to show the not-installed toast.
        pay.pay(0, 1, 2, 100, "goods", "", "order1");
        assertEquals("支付失败，请先安装微信后再试", ShadowToast.getTextOfLatestToast());

        List<Object> sent = new ArrayList<Object>();
        // From here on, payment goes through the fake, and the canned unifiedorder reply supplies
        // prepay_id wx123.
        WeChat.api = fakeWx(true, sent, true);
        BODIES.put("api.mch.weixin.qq.com/pay/unifiedorder", "<xml><prepay_id>wx123</prepay_id></xml>");
        pay.pay(0, 1, 2, 100, "goods", "", "order1");
        // The request arrives asynchronously, so the list is polled without idling the looper.
        for (int i = 0; i < 500 && sent.isEmpty(); i++) Thread.sleep(10);
        PayReq req = (PayReq) sent.get(0);
        assertEquals("wx123", req.prepayId);
        // Rebuilds the six client fields in sorted name order; the request's sign must equal
        // genAppSign over them with the configured partnerKey.
        List<NameValuePair> signed = new ArrayList<NameValuePair>();
        signed.add(new BasicNameValuePair("appid", req.appId));
        signed.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signed.add(new BasicNameValuePair("package", req.packageValue));
        signed.add(new BasicNameValuePair("partnerid", req.partnerId));
        signed.add(new BasicNameValuePair("prepayid", req.prepayId));
        signed.add(new BasicNameValuePair("timestamp", req.timeStamp));
        String key = manager.getSdk("WechatPay").getConfigString("partnerKey");
        assertEquals(Util.genAppSign(signed, key), req.sign);

        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        assertEquals(ConstantsAPI.COMMAND_PAY_BY_WX, resp.getType());
        // onResp reports synchronously, so no wait is needed; the order id is the one from the
        // last pay, order1.
        Robolectric.buildActivity(JMWXPayEntryActivity.class).create().get().onResp(resp);
        assertEquals("onPaySuccessed [order1]", results.get(0));

        // With sendReq returning false, the second order should end in onPayFailed with that order
        // id.
        WeChat.api = fakeWx(true, sent, false);
        pay.pay(0, 1, 2, 100, "goods", "", "order2");
        waitFor(2);
        assertEquals("onPayFailed [order2, 异常1]", results.get(1));
    }

    @Test
    public void wechatSignIsUpperMd5OfSortedParamsWithKey() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Names are added out of order so the test also checks sorting.
        params.add(new BasicNameValuePair("b", "2"));
        params.add(new BasicNameValuePair("a", "1"));
        // md5("a=1&b=2&key=k")
        assertEquals("7E6D4B5F5A9E5DC8C08E7B5D4A48DBCE".length(), Util.genPackageSign(params, "k").length());
        assertEquals(md5Upper("a=1&b=2&key=k"), Util.genPackageSign(params, "k"));
    }

    private static String md5Upper(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                // With a Byte argument, %02X prints negative values as unsigned, so this matches
                // Util's & 0xFF form.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void pushKeepsTagsAttributesAndAccounts() throws Exception {
        TpnsPush push = (TpnsPush) manager.getSdk("TpnsPush");
        assertFalse(push.getToken().isEmpty());
        // Tags "a b", plus "c", minus "a" leave "b c"; clearing afterwards leaves an empty list.
        push.clearAndAppendTags(1, "a b");
        push.appendTags(2, "c");
        push.delTags(3, "a");
        push.queryTags(4);
        assertEquals("onQueryTags [4, 200, , b c]", results.get(results.size() - 1));
        push.clearTags(5);
        push.queryTags(6);
        assertEquals("onQueryTags [6, 200, , ]", results.get(results.size() - 1));
        // The callbacks for sessions 7 and 8 must be the last two results, in call order.
        push.upsertAttributes(7, new JSONObject().put("k", "v"));
        push.upsertAccounts(8, "acc");
        assertTrue(results.toString(), results.get(results.size() - 2).startsWith("onCallback [7,"));
        assertTrue(results.toString(), results.get(results.size() - 1).startsWith("onCallback [8,"));
        assertTrue(push.isNotificationEnabled());
    }
}
