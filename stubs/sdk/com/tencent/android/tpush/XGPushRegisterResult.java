// Stand-in for Tencent's push SDK type of that name; the app reads nothing from it.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
