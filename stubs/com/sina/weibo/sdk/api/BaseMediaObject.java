/*
 * Stand-in for the Weibo SDK's BaseMediaObject (share service, not rebuilt): the fields of a
 * shared media object that the app sets.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public abstract class BaseMediaObject {

    public String identify;
    public String title;
    public String actionUrl;
    Bitmap thumbImage;

    public void setThumbImage(Bitmap thumbImage) {
        this.thumbImage = thumbImage;
    }
}
