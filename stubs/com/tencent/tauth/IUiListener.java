/*
 * Stand-in for the QQ open SDK, which no registry serves: called members only, written from
 * their callers in this project. QQ login is a sign-in service and is not rebuilt here.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();

    void onWarning(int code);
}
