// Stand-in for the ByteDance (Douyin) convert SDK's BDConvertConfig: holds the two flags set by callers.
package com.bytedance.ads.convert.config;

public class BDConvertConfig {
    private boolean autoSendLaunchEvent;
    private boolean enableLog;

    public void setAutoSendLaunchEvent(boolean value) {
        autoSendLaunchEvent = value;
    }

    public void setEnableLog(boolean value) {
        enableLog = value;
    }

    @Override
    public String toString() {
        return "autoSendLaunchEvent=" + autoSendLaunchEvent + " enableLog=" + enableLog;
    }
}
