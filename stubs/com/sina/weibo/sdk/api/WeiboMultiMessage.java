/*
 * Stand-in for the Weibo SDK's WeiboMultiMessage (share service, not rebuilt): what one share
 * hands on, an image or a media object.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public ImageObject imageObject;
    public BaseMediaObject mediaObject;
}
