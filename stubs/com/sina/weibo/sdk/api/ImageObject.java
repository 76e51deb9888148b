/*
 * Stand-in for the Weibo SDK's ImageObject (share service, not rebuilt): an image to share.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {

    Bitmap image;

    public void setImageObject(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImage() {
        return image;
    }
}
