/*
 * Implements the PushBase push operations on top of the Tencent XG push SDK: device registration,
 * notification settings, account binding, tags, attributes and local notifications. Most account,
 * tag and attribute methods take a session number and build an XGIOperateCallback that logs the
 * result and reports it back through onCallback, or onQueryTags for tag queries, with OK or ERROR
 * plus a text detail. Those methods return true as soon as the SDK request is issued, so the
 * boolean only means "sent", never "succeeded". Every method after onCreate uses the inherited
 * mActivity as its context, so it must be set before they run. Space-separated strings from the
 * caller are turned into sets for the SDK.
 */
package com.velreren.sdk.push;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TpnsPush extends PushBase {

    /**
     * Log tag shared by every Log call in this class and its anonymous callbacks.
     */
    String TAG = "TpnsPush";
    /**
     * Status code passed to onCallback and onQueryTags when the SDK reports success.
     */
    int OK = 200;
    /**
     * Status code passed to onCallback and onQueryTags when the SDK reports failure.
     */
    int ERROR = 500;

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        //android启动信信鸽日志
        XGPushConfig.enableDebug(activity, true);
        // Registration is given the application context rather than the activity. Its outcome is
        // only logged and is never forwarded to the base class; callers fetch the token later
        // through getToken.
        XGPushManager.registerPush(activity.getApplicationContext(),
                new XGIOperateCallback() {
                    @Override
                    public void onSuccess(Object data, int flag) {
                        Log.w(TAG, "registerPush onSuccess, token:" + data);
                    }

                    @Override
                    public void onFail(Object data, int errCode, String msg) {
                        Log.w(TAG, "registerPush onFail, token:" + data + ", errCode:" + errCode + ",msg:" + msg);
                    }
        });

    }

    @Override
    public boolean isNotificationEnabled(){
        // Asks the SDK whether notifications are currently enabled for this app.
        return XGPushManager.isNotificationOpened(mActivity);
    }

    @Override
    public boolean openNotificationSetting(){
        // The settings screen to open depends on the API level, so the action and extras are
        // chosen per branch below.
        Intent intent = new Intent();
        // From Android O on, the per-app notification screen reads the package from the standard
        // Settings.EXTRA_APP_PACKAGE extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, mActivity.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pre-O releases read the package and uid from these extras
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", mActivity.getPackageName());
            intent.putExtra("app_uid", mActivity.getApplicationInfo().uid);
        } else {
            // Below Lollipop there is no per-app notification screen, so this falls back to the
            // app details page, which is identified by a "package:" URI instead of extras.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
        }
        // NEW_TASK lets the settings screen start as its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
        // Returns true once startActivity has been called; whether the user changed anything is
        // not tracked.
        return true;
    }

    @Override
    public String getToken(){
        // Reads the token the SDK stores for this device instead of keeping the one logged by the
        // registration callback in onCreate.
        return XGPushConfig.getToken(mActivity);
    }

    @Override
    public boolean upsertAccounts(int session, String account){
        // This callback shape is repeated in each session-based method: log, then report to
        // onCallback with the same session so the caller can match the reply to its request.
        XGIOperateCallback callback =  new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(TAG, "upsertAccounts onSuccess, data:" + data + ", flag:" + flag);
                // Success detail has the form "data:<data>, flag:<flag>".
                onCallback(session, OK, "data:" + data + ", flag:" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w(TAG, "upsertAccounts onFail, data:" + data + ", code:" + errCode + ", msg:" + msg);
                // Failure detail has the form "data:<data>, code:<errCode>, msg:<msg>", carrying
                // the SDK error code as text while the status stays ERROR.
                onCallback(session, ERROR, "data:" + data + ", code:" + errCode + ", msg:" + msg);
            }
        };
        List<XGPushManager.AccountInfo> accounts = new ArrayList<>();
        // A single account is bound, tagged with the UNKNOWN account type value.
        accounts.add(new XGPushManager.AccountInfo(XGPushManager.AccountType.UNKNOWN.getValue(), account));
        // The request runs asynchronously; the true returned next comes before the callback fires.
        XGPushManager.upsertAccounts(mActivity, accounts, callback);
        return true;
    }

    @Override
    public boolean delAccounts(int session, String account){
        XGIOperateCallback callback =  new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(TAG, "delAccounts onSuccess, data:" + data + ", flag:" + flag);
                onCallback(session, OK, "data:" + data + ", flag:" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w(TAG, "delAccounts onFail, data:" + data + ", code:" + errCode + ", msg:" + msg);
                onCallback(session, ERROR, "data:" + data + ", code:" + errCode + ", msg:" + msg);
            }
        };
        // Deletion is keyed by account type: the set holds only the UNKNOWN type value, the same
        // type used by upsertAccounts.
        Set<Integer> accounts = new HashSet<>();
        accounts.add(XGPushManager.AccountType.UNKNOWN.getValue());
        XGPushManager.delAccounts(mActivity, accounts, callback);
        return true;
    }

    @Override
    public boolean clearAndAppendTags(int session, String tagsKey){
        XGIOperateCallback callback =  new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(TAG, "clearAndAppendTags onSuccess, data:" + data + ", flag:" + flag);
                onCallback(session, OK, "data:" + data + ", flag:" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w(TAG, "clearAndAppendTags onFail, data:" + data + ", code:" + errCode + ", msg:" + msg);
                onCallback(session, ERROR, "data:" + data + ", code:" + errCode + ", msg:" + msg);
            }
        };

        // Tags are split on single spaces and deduplicated by the set. For example "vip cn vip"
        // becomes {"vip", "cn"}, and "a  b" with two spaces becomes {"a", "", "b"} because split
        // keeps the empty string between them.
        String[] array = tagsKey.split(" ");
        Set<String> set = new HashSet<>(Arrays.asList(array));

        // The operation name carries the session, e.g. "clearAndAppendTags :7" for session 7.
        XGPushManager.clearAndAppendTags(mActivity, "clearAndAppendTags :" + session, set, callback);
        return true;
    }

    @Override
    public boolean appendTags(int session, String tagsKey){
        XGIOperateCallback callback =  new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(TAG, "appendTags onSuccess, data:" + data + ", flag:" + flag);
                onCallback(session, OK, "data:" + data + ", flag:" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w(TAG, "appendTags onFail, data:" + data + ", code:" + errCode + ", msg:" + msg);
                onCallback(session, ERROR, "data:" + data + ", code:" + errCode + ", msg:" + msg);
            }
        };

        String[] array = tagsKey.split(" ");
        Set<String> set = new HashSet<>(Arrays.asList(array));

        // Adds the given tags to the existing ones; the operation name carries the session as in
        // clearAndAppendTags.
        XGPushManager.appendTags(mActivity, "appendTags :" + session, set, callback);
        return true;
    }

    @Override
    public boolean delTags(int session, String tagsKey){
        XGIOperateCallback callback =  new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(TAG, "delTags onSuccess, data:" + data + ", flag:" + flag);
                onCallback(session, OK, "data:" + data + ", flag:" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w(TAG, "delTags onFail, data:" + data + ", code:" + errCode + ", msg:" + msg);
                onCallback(session, ERROR, "data:" + data + ", code:" + errCode + ", msg:" + msg);
            }
        };

        String[] array = tagsKey.split(" ");
        Set<String> set = new HashSet<>(Arrays.asList(array));

        // Removes only the listed tags; the operation name again includes the session.
        XGPushManager.delTags(mActivity, "delTags :" + session, set, callback);
        return true;
    }

    @Override
    public boolean clearTags(int session){
        XGIOperateCallback callback =  new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(TAG, "clearTags onSuccess, data:" + data + ", flag:" + flag);
                onCallback(session, OK, "data:" + data + ", flag:" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w(TAG, "clearTags onFail, data:" + data + ", code:" + errCode + ", msg:" + msg);
                onCallback(session, ERROR, "data:" + data + ", code:" + errCode + ", msg:" + msg);
            }
        };
        // Removes all tags, so no tag string is needed; the session appears only in the operation
        // name and the callback.
        XGPushManager.clearTags(mActivity, "clearTags :" + session, callback);
        return true;
    }

    @Override
    public boolean queryTags(int session){
        XGIOperateCallback callback =  new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(TAG, "queryTags onSuccess, data:" + data + ", flag:" + flag);
                // Tags are collected into one space-separated string, the same format the
                // tag-writing methods accept.
                String tags = "";
                try {
                    // The SDK reply is expected as a JSON string with a "tags" array of objects,
                    // each holding a "tag" field. For example
                    // {"tags":[{"tag":"vip"},{"tag":"cn"}]} yields "vip cn".
                    JSONObject jo = new JSONObject((String)data);
                    JSONArray array = jo.getJSONArray("tags");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject t = array.getJSONObject(i);
                        String tag = t.getString("tag");
                        // The first tag is stored alone so the joined string has no leading space.
                        if (tags.equals("")) {
                            tags = tag;
                        } else {
                            tags += " " + tag;
                        }
                    }
                } catch (JSONException e) {
                    // On a JSON error, the tags gathered before the error are kept and still
                    // reported with OK.
                    e.printStackTrace();
                }
                onQueryTags(session, OK, "", tags);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w(TAG, "queryTags onFail, data:" + data + ", code:" + errCode + ", msg:" + msg);
                // Failure carries the detail text and an empty tag list, the reverse of success,
                // which has an empty detail and the tags.
                onQueryTags(session, ERROR, "data:" + data + ", code:" + errCode + ", msg:" + msg, "");
            }
        };
        // The operation name carries the session; the parsed tags reach the caller only through
        // onQueryTags.
        XGPushManager.queryTags(mActivity, "queryTags :" + session, 0, 100, callback);
        return true;
    }

    @Override
    public boolean upsertAttributes(int session, JSONObject attrJO){
        XGIOperateCallback callback =  new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(TAG, "upsertAttributes onSuccess, data:" + data + ", flag:" + flag);
                onCallback(session, OK, "data:" + data + ", flag:" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w(TAG, "upsertAttributes onFail, data:" + data + ", code:" + errCode + ", msg:" + msg);
                onCallback(session, ERROR, "data:" + data + ", code:" + errCode + ", msg:" + msg);
            }
        };

        // Each key of attrJO is copied into a string map, with non-string values turned into text
        // by optString, e.g. {"level":5} gives "level" -> "5".
        Map<String, String> attrs = new HashMap<>();
        Iterator<String> iter = attrJO.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = attrJO.optString(key);
            if (value != null) {
                attrs.put(key, value);
            }
        }

        // Unlike the tag calls, the operation name here is fixed and does not include the session;
        // the session reaches the caller only through the callback.
        XGPushManager.upsertAttributes(mActivity, "upsertAttributes :", attrs, callback);
        return true;
    }

    @Override
    public boolean delAttributes(int session, String attrKeys){
        XGIOperateCallback callback =  new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(TAG, "delAttributes onSuccess, data:" + data + ", flag:" + flag);
                onCallback(session, OK, "data:" + data + ", flag:" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w(TAG, "delAttributes onFail, data:" + data + ", code:" + errCode + ", msg:" + msg);
                onCallback(session, ERROR, "data:" + data + ", code:" + errCode + ", msg:" + msg);
            }
        };

        // Attribute keys use the same single-space split and set dedup as tags.
        String[] array = attrKeys.split(" ");
        Set<String> set = new HashSet<>(Arrays.asList(array));

        XGPushManager.delAttributes(mActivity, "delAttributes :", set, callback);
        return true;
    }

    @Override
    public boolean clearAttributes(int session){
        XGIOperateCallback callback =  new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(TAG, "clearAttributes onSuccess, data:" + data + ", flag:" + flag);
                onCallback(session, OK, "data:" + data + ", flag:" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w(TAG, "clearAttributes onFail, data:" + data + ", code:" + errCode + ", msg:" + msg);
                onCallback(session, ERROR, "data:" + data + ", code:" + errCode + ", msg:" + msg);
            }
        };

        // Removes every attribute; the operation name is fixed, as in the other attribute calls.
        XGPushManager.clearAttributes(mActivity, "clearAttributes :", callback);
        return true;
    }

    @Override
    public boolean clearAndAppendAttributes(int session, JSONObject attrJO){
        XGIOperateCallback callback =  new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(TAG, "clearAndAppendAttributes onSuccess, data:" + data + ", flag:" + flag);
                onCallback(session, OK, "data:" + data + ", flag:" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w(TAG, "clearAndAppendAttributes onFail, data:" + data + ", code:" + errCode + ", msg:" + msg);
                onCallback(session, ERROR, "data:" + data + ", code:" + errCode + ", msg:" + msg);
            }
        };

        // Same key-to-string conversion as upsertAttributes; the SDK then replaces all attributes
        // with this map rather than merging.
        Map<String, String> attrs = new HashMap<>();
        Iterator<String> iter = attrJO.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = attrJO.optString(key);
            if (value != null) {
                attrs.put(key, value);
            }
        }
        XGPushManager.clearAndAppendAttributes(mActivity, "clearAndAppendAttributes :", attrs, callback);
        return true;
    }


    @Override
    public boolean cancelAllNotifaction(){
        // Clears shown notifications through the SDK and always returns true.
        XGPushManager.cancelAllNotifaction(mActivity);
        return true;
    }

    @Override
    public boolean addLocalPush(int time, String title, String content){
        // time is in Unix seconds; the 1000L long multiplier keeps the product in long range,
        // since 1000 * 1700000000 would overflow an int.
        Date date = new Date(1000L * time);

        // Each part is formatted in the device's default time zone: an 8-digit day, a 24-hour "HH"
        // hour and a 2-digit minute. Seconds are dropped, so the notification is scheduled to the
        // minute.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        String day = sf.format(date);
        sf = new SimpleDateFormat("HH");
        String hour = sf.format(date);
        sf = new SimpleDateFormat("mm");
        String min = sf.format(date);

        XGLocalMessage msg = new XGLocalMessage();
        // Type, builder id, action type and style id are fixed for every local push; only title,
        // content and the scheduled time come from the caller.
        msg.setType(1);
        msg.setTitle(title);
        msg.setContent(content);
        msg.setDate(day);
        msg.setHour(hour);
        msg.setMin(min);
        msg.setBuilderId(0);
        msg.setAction_type(1);
        msg.setStyle_id(1);

        // Hands the message to the SDK for scheduling and returns true without waiting for any
        // result.
        XGPushManager.addLocalNotification(mActivity, msg);
        return true;
    }

    @Override
    public boolean clearLocalPush(){
        // Removes the local notifications held by the SDK, including ones added through
        // addLocalPush.
        XGPushManager.clearLocalNotifications(mActivity);
        return true;
    }
}
