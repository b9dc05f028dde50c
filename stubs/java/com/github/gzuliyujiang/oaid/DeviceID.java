// Stand-in for the OAID library's DeviceID: records calls and always answers that no OAID is available.
package com.github.gzuliyujiang.oaid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceID {
    /** One line per call: "getOAID". */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    /** Calls getter.onOAIDGetError at once, on the calling thread. */
    public static void getOAID(Context context, IGetter getter) {
        CALLS.add("getOAID");
        if (getter != null) {
            getter.onOAIDGetError(new Exception("OAID not available (stand-in)"));
        }
    }
}
