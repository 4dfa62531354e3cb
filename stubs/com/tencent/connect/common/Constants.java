/*
 * Stand-in for the QQ open SDK, which no registry serves: called members only, written from
 * their callers in this project. QQ login is a sign-in service and is not rebuilt here.
 */
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 11101;
}
