// Stand-in for the Tencent GDT action SDK's GDTAction: records calls, sends nothing.
package com.qq.gdt.action;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GDTAction {
    /** One line per call, e.g. "init setId=S channelType=CHANNEL_TENCENT channelId=C", "start". */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    public static void init(Context context, String actionSetId, String secretKey,
                            ChannelType channelType, String channelId) {
        CALLS.add("init setId=" + actionSetId + " channelType=" + channelType + " channelId=" + channelId);
    }

    public static void start() {
        CALLS.add("start");
    }
}
