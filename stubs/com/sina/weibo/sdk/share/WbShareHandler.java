/*
 * Stand-in for the Weibo SDK's WbShareHandler, a share service that is not rebuilt: with no
 * Weibo app to hand to, shareMessage hands the content to the system's share sheet as an
 * ACTION_SEND intent (the page's text and address, or the image saved to the media store).
 * Only the members the app calls.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {

    private final Activity activity;

    public WbShareHandler(Activity activity) {
        WbSdk.checkInstalled();
        this.activity = activity;
    }

    // The Weibo app would be told about this app here; there is none.
    public void registerApp() {
    }

    // The progress shown while the Weibo app prepares a share; the share sheet shows none.
    public void setProgressColor(int color) {
    }

    /**
     * clientOnly is ignored here; in the Weibo SDK it says whether to share only through the Weibo
     * app and not also through its web page.
     */
    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        Intent send = new Intent(Intent.ACTION_SEND);
        if (message.mediaObject != null) {
            BaseMediaObject media = message.mediaObject;
            String text = media.actionUrl;
            if (media instanceof WebpageObject && ((WebpageObject) media).defaultText != null) {
                text = ((WebpageObject) media).defaultText + " " + text;
            }
            send.setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, media.title).putExtra(Intent.EXTRA_TEXT, text);
        } else if (message.imageObject != null && message.imageObject.getImage() != null) {
            String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                    message.imageObject.getImage(), null, null);
            if (uri == null) {
                return;
            }
            send.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        } else {
            return;
        }
        activity.startActivity(Intent.createChooser(send, null));
    }
}
