// Stand-in for the Umeng common SDK's UMConfigure: records calls, sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    /** One line per call, e.g. "init key=K channel=android deviceType=1". */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    public static void setLogEnabled(boolean enabled) {
        CALLS.add("setLogEnabled " + enabled);
    }

    public static void preInit(Context context, String appKey, String channel) {
        CALLS.add("preInit key=" + appKey + " channel=" + channel);
    }

    /**
     * Ignores context and pushSecret, which Umeng's init uses to start its SDK; pushSecret is not
     * recorded.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        CALLS.add("init key=" + appKey + " channel=" + channel + " deviceType=" + deviceType);
    }
}
