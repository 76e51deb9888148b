/*
 * Stand-in for the Weibo SDK's WbAuthListener (sign-in service, not rebuilt): how
 * SsoHandler answers a sign-in.
 */
package com.sina.weibo.sdk.auth;

public interface WbAuthListener {

    void onSuccess(Oauth2AccessToken token);

    void cancel();

    void onFailure(WbConnectErrorMessage error);
}
