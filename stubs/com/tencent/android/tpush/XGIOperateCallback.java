/*
 * Stand-in for the Tencent push SDK, which no registry serves: called members only, written from
 * their callers in this project. The push server is not rebuilt; this keeps on the device what
 * it is given and answers the callbacks from that.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
