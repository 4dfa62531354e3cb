/*
 * Holds the app's custom permission name strings as constants so code can refer to them by field
 * instead of retyping the literals.
 */
package com.velreren.sdkdemo;

public final class Manifest {
  public static final class permission {
    /**
     * Each value is the application id followed by ".permission." and the constant's own name.
     */
    public static final String ACCESS_DOWNLOAD_MANAGER="com.gjgsdld.sgsdld.permission.ACCESS_DOWNLOAD_MANAGER";
    public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED="com.gjgsdld.sgsdld.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";
    public static final String SEND_DOWNLOAD_COMPLETED_INTENTS="com.gjgsdld.sgsdld.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";
  }
}
