/*
 * Builds a signed order string from a price in cents and the order fields, runs the Alipay PayTask
 * on a background thread, and maps the returned status code to the PayBase success, cancel or
 * failure callbacks. Signing settings are read from the configuration once, on the first pay call,
 * through initParams guarded by isInit. Failure texts come from a map keyed by status code that is
 * filled on first lookup. pay returns true as soon as the thread starts, before any result exists.
 */
package com.velreren.sdk.pay;

import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.velreren.alipay.PayResult;
import com.velreren.alipay.SignUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AliPay extends PayBase
{	
	@Override
	public boolean pay(final int payType, final int uid, final int jfid, final int price, final String subject, final String body, final String out_trade_no)
	{
		// Loads the signing settings into SignUtils before the order string is built; the price is
		// then converted from cents to yuan, e.g. 1999 becomes "19.99" and 100 becomes "1.0".
		initParams();
		
		
        //支付宝计价单位精确到元；
    	String price_single = String.valueOf(price / 100.00D);
    	
    	//订单url
        String orderInfo = SignUtils.getOrderInfo(subject, body, price_single, out_trade_no);

        // 对签名进行URL编码
        String sign = SignUtils.signOrder(orderInfo);
        // If UTF-8 encoding fails, the unencoded signature is kept and still appended to payInfo.
        try {
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        // 完整的符合支付宝参数规范的订单命令串
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + SignUtils.getSignType();
        
        
        // PayTask.pay waits for the payment outcome, which is why this work is handed to a
        // separate thread.
        Runnable payRunnable = new Runnable() {
    		@Override
    		public void run() {
    			// 构造PayTask 对象
    			PayTask alipay = new PayTask(mActivity);
    			// 调用支付接口，获取支付结果
    			String result = alipay.pay(payInfo, true);
    			
		        PayResult pay_result = new PayResult(result);
		        String resultStatus = pay_result.getResultStatus();
		        
		        // The message is looked up for every status but used only on the failure branch,
		        // e.g. "4000" yields the order-failed text and an unlisted code yields the
		        // fallback text.
		        String errMsg = getErrorMsgByCode(resultStatus);
		        
		        // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
		        if (resultStatus.equals("9000"))
		        {
		        	onPaySuccessed(out_trade_no);
		        } else
		        {
		        	// Only "6001" counts as cancellation; every other non-9000 code, including
		        	// "8000" and "6004", is reported as a failure.
		        	if (resultStatus.equals("6001"))
		        	{
		        		// 用户取消支付
		        		onPayCanceled(out_trade_no, "取消支付");
		        	} else
		        	{
			        	onPayFailed(out_trade_no, errMsg);
		        	}
		        }
    		}
    	};
    	
    	// 在后台线程中调用
    	Thread payThread = new Thread(payRunnable);
    	payThread.start();
		
		// The outcome arrives later through the callbacks, which run on the worker thread.
		return true;
	}
    
    /**
     * get the sdk version. 获取SDK版本号
     * 
     */
    public void getSDKVersion() {
        // Shows the SDK version as a short toast; nothing is returned.
        PayTask payTask = new PayTask(mActivity);
        String version = payTask.getVersion();
        Toast.makeText(mActivity, version, Toast.LENGTH_SHORT).show();
    }
    
    private void initParams() {
    	// Configuration is read only on the first call, so later configuration changes do not
    	// reach SignUtils.
    	if (isInit) {
    		return ;
    	}
    	
    	isInit = true;
    	// optString yields an empty string for a missing key, so absent entries reach
    	// SignUtils.init as empty strings.
    	JSONObject config = getConfig();
    	SignUtils.init(config.optString("partner"), config.optString("sellerId"),
    			config.optString("notifyUrl"), config.optString("privateKey"));
    }
    
    private Map<String, String> getErrorMsgMap() {
    	if (mErrorMsgMap.size() == 0) {
    		mErrorMsgMap.put("9000", "支付成功");
    		mErrorMsgMap.put("8000", "正在支付中，请稍微");
    		mErrorMsgMap.put("4000", "订单支付失败");
    		mErrorMsgMap.put("5000", "支付失败，重复请求");
    		mErrorMsgMap.put("6001", "支付失败，用户中途取消");
    		mErrorMsgMap.put("6002", "支付失败，网络连接出错");
    		mErrorMsgMap.put("6004", "支付结果未知，请查询商户订单列表中订单的支付状态");
    	}
    	
    	return mErrorMsgMap;
    }
    
    private String getErrorMsgByCode(String code) {
    	String errMsg = getErrorMsgMap().get(code);
    	
    	// A null or empty entry falls back to a text that ends with the raw code, e.g. code
    	// "7000".
    	if (null == errMsg || errMsg.length() <= 0) {
    		errMsg = "未知异常错误代码为" + code;
    	}
    	
    	return errMsg;
    }
    
    Map<String, String> mErrorMsgMap = new HashMap<String, String>();
    
    boolean isInit = false;
}
