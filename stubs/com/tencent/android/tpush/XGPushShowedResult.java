/*
 * Stand-in for XG push's XGPushShowedResult (push service, not rebuilt): a shown notification,
 * handed to XGPushBaseReceiver; the app reads none of its members.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
