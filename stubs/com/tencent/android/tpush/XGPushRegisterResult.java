/*
 * Stand-in for XG push's XGPushRegisterResult (push service, not rebuilt): a registration's
 * result, handed to XGPushBaseReceiver; the app reads none of its members.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
