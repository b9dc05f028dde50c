// Stand-in for the ByteDance (Douyin) convert SDK's BDConvert: records calls, sends nothing.
package com.bytedance.ads.convert;

import android.content.Context;

import com.bytedance.ads.convert.config.BDConvertConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BDConvert {
    public static final BDConvert INSTANCE = new BDConvert();

    /** One line per call, e.g. "init autoSendLaunchEvent=true enableLog=true". */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    private BDConvert() {
    }

    public void init(Context context, BDConvertConfig config) {
        CALLS.add("init " + config);
    }
}
