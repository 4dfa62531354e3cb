/*
 * Stand-in for the Tencent push SDK, which no registry serves: called members only, written from
 * their callers in this project. The push server is not rebuilt; this keeps on the device what
 * it is given and answers the callbacks from that.
 */
package com.tencent.android.tpush;

public class XGLocalMessage {
    private int type;
    private String title;
    private String content;
    private String date;
    private String hour;
    private String min;
    private long builderId;
    private int actionType;
    private int styleId;

    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public void setBuilderId(long builderId) {
        this.builderId = builderId;
    }

    public void setAction_type(int actionType) {
        this.actionType = actionType;
    }

    public void setStyle_id(int styleId) {
        this.styleId = styleId;
    }

    @Override
    public String toString() {
        return date + hour + min + " " + title + ": " + content;
    }
}
