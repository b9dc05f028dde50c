// Stand-in for the Kuaishou monitor SDK's TurboAgent: records calls, sends nothing.
package com.kwai.monitor.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TurboAgent {
    /** One line per call, e.g. "init appId=A appName=N channel=C debug=false", "onAppActive". */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    public static void init(TurboConfig config) {
        CALLS.add("init " + config);
    }

    public static void onAppActive() {
        CALLS.add("onAppActive");
    }
}
