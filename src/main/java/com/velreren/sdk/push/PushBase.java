/*
 * Contract for a push SDK covering notification checks, the device token, accounts, tags,
 * attributes and local notifications. Operations that take a session report through onCallback or
 * onQueryTags with that same session number, so a caller can match each result to its request.
 */
package com.velreren.sdk.push;

import com.velreren.sdk.manager.SDKBase;
import com.velreren.sdk.manager.SDKManager;

import org.json.JSONObject;

public abstract class PushBase extends SDKBase {

    public abstract boolean isNotificationEnabled();

    public abstract boolean openNotificationSetting();

    public abstract String getToken();

    public abstract boolean upsertAccounts(int session, String account);

    public abstract boolean delAccounts(int session, String account);

    public abstract boolean clearAndAppendTags(int session, String tagsKey);

    public abstract boolean appendTags(int session, String tagsKey);

    public abstract boolean delTags(int session, String tagsKey);

    public abstract boolean clearTags(int session);

    public abstract boolean queryTags(int session);

    public abstract boolean upsertAttributes(int session, JSONObject attrJO);

    public abstract boolean delAttributes(int session, String attrKeys);

    public abstract boolean clearAttributes(int session);

    public abstract boolean clearAndAppendAttributes(int session, JSONObject attrJO);

    public abstract boolean cancelAllNotifaction();

    public abstract boolean addLocalPush(int time, String title, String content);

    public abstract boolean clearLocalPush();

    /**
     * Forwards to SDKManager's listener, which must be set; the session is passed through
     * unchanged.
     */
    protected void onCallback(int session, int code, String msg) {
        SDKManager.getInstance().getListener().onCallback(session, code, msg);
    }

    /**
     * tags is the tag list as one string; for example, "a b", then "c" appended, then "a" removed
     * gives "b c".
     */
    protected void onQueryTags(int session, int code, String msg, String tags) {
        SDKManager.getInstance().getListener().onQueryTags(session, code, msg, tags);
    }
}
