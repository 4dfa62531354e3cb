/*
 * Reads app and merchant settings in onCreate. pay then starts a worker thread that posts a signed
 * XML order to the WeChat Pay unified-order endpoint, takes its prepay_id, and builds and signs a
 * PayReq for the WeChat client. The final result arrives later through onRespWechat, which maps
 * errCode to the PayBase callbacks. mOrderId links the two steps: it is set when a payment starts
 * and cleared after any reported outcome, and responses that arrive while it is null are ignored.
 * onCreate must run before pay, since it sets the credentials and calls WeChat.init.
 */
package com.velreren.sdk.pay;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.velreren.wechatPay.Util;
import com.velreren.wechatPay.WeChat;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WechatPay extends PayBase {
	@Override
	public Map<String, Boolean> getPermissions() {
		Map<String, Boolean> permissions = new HashMap<String, Boolean>();
		permissions.put("android.permission.ACCESS_WIFI_STATE", true);
		return permissions;
	}
	
	@Override
	public void onCreate(Activity activity)
	{
		super.onCreate(activity);
		
		// These values are used by every later pay call; a key missing from the configuration
		// leaves the matching request field as whatever getConfigString returns.
		mAppId = getConfigString("appId");
		mPartnerId = getConfigString("partnerId");
		mPartnerKey = getConfigString("partnerKey");
		mNotifyUrl = getConfigString("notifyUrl");
		WeChat.init(mActivity, mAppId);
	}
	
	@Override
	public boolean pay(final int payType, final int uid, final int jfid, final int price, final String goodsName, String goodsParam, final String orderId) {
		Log.i("WechatPay", "pay：payType=" + payType + ", uid=" + uid + ", jfid=" + jfid + ", price=" + price + ", goodsName=" + goodsName + ", orderId=" + orderId);
		
        // 检查是否安装微信  
        if (WeChat.hasWeChat()) {
        	// Network and signing work happens on this thread, so pay returns true without waiting
        	// for the order request.
        	new Thread() {
                @Override  
                public void run() {
                    try {
                    	// Set before any network call so that both failure paths and onRespWechat
                    	// report this order.
                    	mOrderId = orderId;
                    	
                        // This nonce is reused for the client-side PayReq signature; the
                        // unified-order request generates a separate one for itself.
                        String nonceStr = Util.genNonceStr();
                        List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
                        packageParams.add(new BasicNameValuePair("appid", mAppId));
                        packageParams.add(new BasicNameValuePair("body", goodsName));
                        packageParams.add(new BasicNameValuePair("mch_id", mPartnerId));
                        packageParams.add(new BasicNameValuePair("nonce_str", Util.genNonceStr()));
                        packageParams.add(new BasicNameValuePair("notify_url", mNotifyUrl));
                        packageParams.add(new BasicNameValuePair("out_trade_no", orderId));
                        packageParams.add(new BasicNameValuePair("spbill_create_ip", Util.getIPAds(mApp)));
                        // The price goes out unchanged in cents, e.g. 1999 is sent as "1999",
                        // unlike the yuan conversion in AliPay.
                        packageParams.add(new BasicNameValuePair("total_fee", String.valueOf(price)));
                        packageParams.add(new BasicNameValuePair("trade_type", "APP"));
                        // The signature covers every parameter added so far and is appended last,
                        // so any new field must be added before this line to be signed.
                        String packageSign = Util.genPackageSign(packageParams, mPartnerKey);
                        packageParams.add(new BasicNameValuePair("sign", packageSign));
                        String xml = new String(Util.toXml(packageParams).toString().getBytes(), "ISO8859-1");
                        byte[] buf = Util.httpPost("https://api.mch.weixin.qq.com/pay/unifiedorder", xml);
                        String content = new String(buf);
                        Map<String, String> xmlMap = Util.decodeXml(content);
                        // If the response has no prepay_id, this is null and the request is still
                        // built and sent.
                        String prepayId = xmlMap.get("prepay_id");
                        
                        PayReq req = new PayReq();
                        req.appId = mAppId;
                        req.partnerId = mPartnerId;
                        req.prepayId = prepayId;
                        req.packageValue = "Sign=WXPay";
                        req.nonceStr = nonceStr;
                        req.timeStamp = String.valueOf(Util.genTimeStamp());
                        // A second signature is computed with lowercase keys over the six fields
                        // the client receives.
                        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
                        signParams.add(new BasicNameValuePair("appid", req.appId));
                        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
                        signParams.add(new BasicNameValuePair("package", req.packageValue));
                        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
                        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
                        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
                        req.sign = Util.genAppSign(signParams, mPartnerKey);

                        // When WeChat.pay returns false, failure is reported immediately and
                        // mOrderId is cleared so that a later response is ignored.
                        if(!WeChat.pay(req)) {
                        	onPayFailed(mOrderId, "异常1");
                        	mOrderId = null;
                        }
                    } catch (Exception e) {
                    	e.printStackTrace();
                    	onPayFailed(mOrderId, "异常2");
                    	mOrderId = null;
                    }
                }  
            }.start();
        } else {
        	mActivity.runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(mActivity, "支付失败，请先安装微信后再试", Toast.LENGTH_SHORT).show();
        		}
        	});
        	
        	return false;
        }
        
        return true;
	}
	
	public void onRespWechat(BaseResp resp)
	{
		// Ignores responses when no payment started by pay is pending.
		if (mOrderId == null) {
			return ;
		}
		
		/** errCode含义：
	     *       BaseResp.ErrCode.ERR_OK;     成功
	     *       BaseResp.ErrCode.ERR_USER_CANCEL;     取消
	     *       其他;     失败
	     */
		
		Log.i("WechatPay", "errCode:" + resp.errCode + ", errMsg:" + resp.errStr);
		
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			onPaySuccessed(mOrderId);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			onPayCanceled(mOrderId, "用户取消");
			break;
		default:
			onPayFailed(mOrderId, "支付失败");
			break;
		}

		// Cleared after reporting so that a repeated response for the same order is ignored.
		mOrderId = null;
	}	
	
	private String mAppId = null;
	private String mPartnerId = null;
	private String mPartnerKey = null;
	private String mNotifyUrl = null;
	/**
	 * Shared by the worker thread in pay and the response handler; it holds the order awaiting a
	 * WeChat response.
	 */
	private String mOrderId = null;
}
