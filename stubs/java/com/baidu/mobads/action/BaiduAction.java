// Stand-in for the Baidu action (attribution) SDK's BaiduAction: records calls, sends nothing.
package com.baidu.mobads.action;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduAction {
    /** One line per call, e.g. "init siteId=22855 appKey=K", "setOaid X". */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    public static void setPrintLog(boolean enabled) {
        CALLS.add("setPrintLog " + enabled);
    }

    public static void init(Context context, int siteId, String appKey) {
        CALLS.add("init siteId=" + siteId + " appKey=" + appKey);
    }

    public static void setOaid(String oaid) {
        CALLS.add("setOaid " + oaid);
    }

    public static void setActivateInterval(Context context, int days) {
        CALLS.add("setActivateInterval " + days);
    }

    public static void setPrivacyStatus(int status) {
        CALLS.add("setPrivacyStatus " + status);
    }
}
