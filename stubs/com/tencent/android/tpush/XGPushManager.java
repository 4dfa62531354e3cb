/*
 * Stand-in for the Tencent push SDK, which no registry serves: called members only, written from
 * their callers in this project. The push server is not rebuilt; this keeps on the device what
 * it is given and answers the callbacks from that.
 */
package com.tencent.android.tpush;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XGPushManager {

    public enum AccountType {
        UNKNOWN(0);

        private final int value;

        AccountType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class AccountInfo {
        public int accountType;
        public String account;

        public AccountInfo(int accountType, String account) {
            this.accountType = accountType;
            this.account = account;
        }
    }

    private static final String KEY_TAGS = "tags";
    /**
     * Accounts and attributes are kept only in these static maps for the life of the process and
     * are never sent to a server, unlike in the Tencent SDK, so they are gone after a restart.
     */
    private static final Map<Integer, String> sAccounts = new HashMap<>();
    private static final Map<String, String> sAttributes = new HashMap<>();
    private static final List<XGLocalMessage> sLocalMessages = new ArrayList<>();

    /**
     * The token is a random 32-character hex string made on the device and saved in preferences,
     * not one issued by the push server as in the Tencent SDK, so nothing can be pushed to it.
     */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences prefs = XGPushConfig.prefs(context);
        String token = prefs.getString(XGPushConfig.KEY_TOKEN, "");
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(XGPushConfig.KEY_TOKEN, token).apply();
        }
        callback.onSuccess(token, 0);
    }

    public static boolean isNotificationOpened(Context context) {
        return notifications(context).areNotificationsEnabled();
    }

    public static void cancelAllNotifaction(Context context) {
        notifications(context).cancelAll();
    }

    public static synchronized void upsertAccounts(Context context, List<AccountInfo> accounts, XGIOperateCallback callback) {
        for (AccountInfo info : accounts) {
            sAccounts.put(info.accountType, info.account);
        }
        callback.onSuccess("upsertAccounts " + sAccounts, 0);
    }

    public static synchronized void delAccounts(Context context, Set<Integer> accountTypes, XGIOperateCallback callback) {
        sAccounts.keySet().removeAll(accountTypes);
        callback.onSuccess("delAccounts " + sAccounts, 0);
    }

    public static void clearAndAppendTags(Context context, String operateName, Set<String> tags, XGIOperateCallback callback) {
        saveTags(context, tags);
        callback.onSuccess(operateName, 0);
    }

    public static void appendTags(Context context, String operateName, Set<String> tags, XGIOperateCallback callback) {
        Set<String> all = loadTags(context);
        all.addAll(tags);
        saveTags(context, all);
        callback.onSuccess(operateName, 0);
    }

    public static void delTags(Context context, String operateName, Set<String> tags, XGIOperateCallback callback) {
        Set<String> all = loadTags(context);
        all.removeAll(tags);
        saveTags(context, all);
        callback.onSuccess(operateName, 0);
    }

    public static void clearTags(Context context, String operateName, XGIOperateCallback callback) {
        saveTags(context, new TreeSet<String>());
        callback.onSuccess(operateName, 0);
    }

    /** Answers {"tags":[{"tag":..},..]} with the kept tags from offset, at most limit of them. */
    public static void queryTags(Context context, String operateName, int offset, int limit, XGIOperateCallback callback) {
        try {
            JSONArray array = new JSONArray();
            List<String> tags = new ArrayList<>(loadTags(context));
            for (int i = offset; i < tags.size() && i < offset + limit; i++) {
                array.put(new JSONObject().put("tag", tags.get(i)));
            }
            callback.onSuccess(new JSONObject().put("tags", array).toString(), 0);
        } catch (JSONException e) {
            callback.onFail(operateName, -1, e.getMessage());
        }
    }

    public static synchronized void upsertAttributes(Context context, String operateName, Map<String, String> attributes, XGIOperateCallback callback) {
        sAttributes.putAll(attributes);
        callback.onSuccess(operateName + sAttributes, 0);
    }

    public static synchronized void delAttributes(Context context, String operateName, Set<String> keys, XGIOperateCallback callback) {
        sAttributes.keySet().removeAll(keys);
        callback.onSuccess(operateName + sAttributes, 0);
    }

    public static synchronized void clearAttributes(Context context, String operateName, XGIOperateCallback callback) {
        sAttributes.clear();
        callback.onSuccess(operateName + sAttributes, 0);
    }

    public static synchronized void clearAndAppendAttributes(Context context, String operateName, Map<String, String> attributes, XGIOperateCallback callback) {
        sAttributes.clear();
        sAttributes.putAll(attributes);
        callback.onSuccess(operateName + sAttributes, 0);
    }

    /**
     * This only stores the message and returns the list size; no notification is scheduled or
     * shown, unlike in the Tencent SDK, which posts it at the set date and time.
     */
    public static synchronized long addLocalNotification(Context context, XGLocalMessage message) {
        sLocalMessages.add(message);
        return sLocalMessages.size();
    }

    public static synchronized void clearLocalNotifications(Context context) {
        sLocalMessages.clear();
    }

    private static Set<String> loadTags(Context context) {
        return new TreeSet<>(XGPushConfig.prefs(context).getStringSet(KEY_TAGS, new TreeSet<String>()));
    }

    private static void saveTags(Context context, Collection<String> tags) {
        XGPushConfig.prefs(context).edit().putStringSet(KEY_TAGS, new TreeSet<>(tags)).apply();
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
