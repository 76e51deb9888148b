/*
 * Stand-in for the Weibo SDK's WebpageObject (share service, not rebuilt): a web page to
 * share, with the text that goes with it.
 */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {

    public String defaultText;
}
