/*
 * Stand-in for the Weibo SDK's WbConnectErrorMessage (sign-in service, not rebuilt): the
 * failure a sign-in answers with when no token came back.
 */
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {
}
