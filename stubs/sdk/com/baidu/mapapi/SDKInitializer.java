// Stand-in for the Baidu map SDK's SDKInitializer: the stand-in map has nothing to set up, so initialize is a no-op.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
