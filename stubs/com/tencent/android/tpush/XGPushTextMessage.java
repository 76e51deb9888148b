/*
 * Stand-in for XG push's XGPushTextMessage (push service, not rebuilt): a text message, handed
 * to XGPushBaseReceiver; the app reads none of its members.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {
}
