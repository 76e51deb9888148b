package com.taltenia.GongMing.UI.Component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltenia.GongMing.Beans.BaseTextCard;
import com.taltenia.GongMing.Beans.YYCardHtmlManager;
import com.taltenia.GongMing.R;
import com.taltenia.GongMing.Utils.UIUtils;
import com.taltenia.GongMing.Utils.YYAnimationUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import bramenix.kyle.library_third.GlideApp;

public class TextCardView extends LinearLayout {

    public ImageView rectImageView;
    public RoundImageView roundImageView;
    public WebView webView;
    public View view;
    public ViewGroup webViewWrapperView;
    public BaseTextCard textCard;
    public TextView jumpButton;
    public String toDoInjectJs;
    private String injectedJs;
    private boolean isDetailMode;
    public int webViewProgress;

    private static final float DetailRectImageHeightRatio = 0.5625f; //9:16
    private static final float RoundImageAreaHeightRatio = 0.50f;
    private static final float RectImageAreaHeightRatio = 0.56f;
    /**
     * Kept as a float and cast to int where it is applied as a margin.
     */
    private static final float RoundImageTopMargin = UIUtils.dip2Px(10);
    private static final int DetailRoundImageTopMargin = UIUtils.dip2Px(48);
    private static final int DetailRoundImageWidth = UIUtils.dip2Px(144);

    private static final int DetailRectImageTopMargin = UIUtils.dip2Px(10);
    /**
     * Load progress at or above which the page counts as ready for script calls; onProgressChanged
     * and injectJS both test against it.
     */
    private static final int WebFinishProgress = 80;

    public TextCardView(Context context) {
        super(context);
        commonInit(context);
    }

    public TextCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }


    public void commonInit(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Inflated with a null root, so its layout params come from the addView call below;
        // setDetailStyle later reads and edits them.
        view = LayoutInflater.from(context).inflate(R.layout.ui_textcard, null);
        webView = view.findViewById(R.id.textCardWebView);
        roundImageView = view.findViewById(R.id.textCardRoundImageView);
        rectImageView = view.findViewById(R.id.textCardRectImageView);
        webViewWrapperView = view.findViewById(R.id.textCardWebViewWrapperView);
        jumpButton = view.findViewById(R.id.textcard_jump_button);
        addView(view, params);
        // Starts loading the HTML page; no card script can run until its progress reaches
        // WebFinishProgress.
        initWebView();
        setClipChildren(true);
        setClipToPadding(true);
    }

    /**
     * Makes the root, wrapper and WebView wrap their content height so the card grows with the
     * page. The cast requires the jump button's parent in the layout to be a RelativeLayout, or it
     * throws ClassCastException.
     */
    public void setDetailStyle() {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(layoutParams);

        layoutParams = webViewWrapperView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        webViewWrapperView.setLayoutParams(layoutParams);

        layoutParams = webView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        webView.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) jumpButton.getLayoutParams();
        lp.bottomMargin = UIUtils.dip2Px(26);
        jumpButton.setLayoutParams(lp);
    }


    public void initWebView() {
        // The clients are set before loadUrl so the progress callbacks of this load reach
        // webChromeClient.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.setScrollContainer(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        String resource = YYCardHtmlManager.INSTANCE.getHtmlFilePath();
        webView.loadUrl(resource);
        webView.requestLayout();
    }


    public void updateTopImage(boolean withAnimation) {
        fillTopImageData(withAnimation);
    }

    /**
     * textCard must be assigned first because all three calls read it, and isDetailMode steers the
     * image sizing and the button rule.
     */
    public void fillData(BaseTextCard textCard, boolean isDetailMode) {
        this.textCard = textCard;
        this.isDetailMode = isDetailMode;
        updateWebViewContent(isDetailMode);
        fillTopImageData(false);
        updateJumpButton();
    }


    /**
     * The button shows only when both the jump URL and the button text are non-empty. Outside
     * detail mode, a non-empty from value also hides it. Example: URL set, text "Open", from "x"
     * gives hidden in the list but visible in detail.
     */
    public void updateJumpButton() {
        if (!this.isDetailMode) {
            if (textCard.getJumpurl() == null || this.textCard.getJumpurl().isEmpty()
                    || textCard.getJumpbuttontext() == null || textCard.getJumpbuttontext().isEmpty()
                    || (textCard.getFrom() != null && textCard.getFrom().length() > 0)) {
                jumpButton.setVisibility(GONE);
            } else {
                jumpButton.setVisibility(VISIBLE);
                jumpButton.setText(textCard.getJumpbuttontext());
            }
        } else {
            if (textCard.getJumpurl() == null || this.textCard.getJumpurl().isEmpty()
                    || textCard.getJumpbuttontext() == null || textCard.getJumpbuttontext().isEmpty()
            ) {
                jumpButton.setVisibility(GONE);
            } else {
                jumpButton.setVisibility(VISIBLE);
                jumpButton.setText(textCard.getJumpbuttontext());
            }
        }
    }

    public void updateWebViewContent(boolean isDetail) {
        // Produces e.g. fillData('<json>') or fillData_Detail('<json>'), with the card JSON placed
        // between single quotes.
        String js = isDetail ? "fillData_Detail('" : "fillData('";
        js += textCard.toJsonString(true);
        js += "')";

        Log.v("js:", js);
        Log.v("textcard js try", textCard.getTextcardid() != null ? textCard.getTextcardid() : "");

        // Overwrites any call still pending, so only the latest card's call is ever run.
        this.toDoInjectJs = js;
        injectJS();
    }

    /**
     * Priority is the held bitmap, then a non-empty picpath loaded by Glide, else both views are
     * cleared. A top image type of 0 picks the round view and any other value picks the rect view.
     */
    private void fillTopImageData(boolean withAnimation) {
        Bitmap bitmap = textCard.getTmpImage();
        if (bitmap != null) {
            boolean isRound = textCard.getLayoutType().getMTopImageType() == 0;
            updateImageType(isRound, withAnimation);
            ImageView imageView = isRound ? roundImageView : rectImageView;
            imageView.setImageBitmap(textCard.getTmpImage());
        } else if (textCard.getPicpath() != null && textCard.getPicpath().length() > 0) {
            boolean isRound = textCard.getLayoutType().getMTopImageType() == 0;
            updateImageType(isRound, withAnimation);
            ImageView imageView = isRound ? roundImageView : rectImageView;
            GlideApp.with(this)
                    .load(textCard.getPicpath())
                    .into(imageView);
        } else {
            GlideApp.with(this).clear(roundImageView);
            GlideApp.with(this).clear(rectImageView);
            // Only the round view's drawable is reset here; neither view's visibility changes.
            roundImageView.setImageDrawable(null);
        }
    }

    /**
     * Sizes the chosen view, then shows it and hides and clears the other. A list-mode round image
     * is a square of half textCardWidth (600 gives 300 by 300). In detail mode it is a fixed 144dp
     * square, 48dp from the top.
     */
    private void updateImageType(boolean isRound, boolean withAnimation) {
        if (isRound) {
            FrameLayout.LayoutParams itemLp = (FrameLayout.LayoutParams) roundImageView.getLayoutParams();
            if (isDetailMode) {
                itemLp.topMargin = DetailRoundImageTopMargin;
                itemLp.width = DetailRoundImageWidth;
                itemLp.height = DetailRoundImageWidth;
            } else {
                itemLp.topMargin = (int)RoundImageTopMargin;
                itemLp.width = (int) (UIUtils.textCardWidth * RoundImageAreaHeightRatio);
                itemLp.height = itemLp.width;
            }
            roundImageView.setLayoutParams(itemLp);
            // The outgoing view fades from 1 to 0 over 150 ms and is hidden and cleared in the end
            // callback. Meanwhile the incoming view is made visible and fades in over the same
            // time.
            if (withAnimation) {
                YYAnimationUtilsKt.fadeAnimation(rectImageView, 1, 0, 150, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        rectImageView.setVisibility(GONE);
                        GlideApp.with(TextCardView.this).clear(rectImageView);
                        return null;
                    }
                });
                roundImageView.setVisibility(VISIBLE);
                YYAnimationUtilsKt.fadeAnimation(roundImageView, 0, 1, 150, null);
            } else {
                rectImageView.setVisibility(GONE);
                GlideApp.with(TextCardView.this).clear(rectImageView);
                roundImageView.setVisibility(VISIBLE);
            }
        } else {
            FrameLayout.LayoutParams itemLp = (FrameLayout.LayoutParams) rectImageView.getLayoutParams();
            if (isDetailMode) {
                //详情模式的矩形图片上、左、右都有margin
                itemLp.topMargin = DetailRectImageTopMargin;
                itemLp.leftMargin = DetailRectImageTopMargin;
                itemLp.rightMargin = DetailRectImageTopMargin;
                // Detail width is the screen less a margin on each side, and height is 0.5625 of
                // that. With screenWidth 1080 and a 30px margin, width is 1020 and height is
                // (int)573.75, which is 573.
                itemLp.width = UIUtils.screenWidth - DetailRectImageTopMargin * 2;
                itemLp.height = (int) (DetailRectImageHeightRatio * itemLp.width);
            } else {
                itemLp.topMargin = 0;
                itemLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // The list-mode height is 0.56 of textCardWidth; for example, 600 gives 336.
                itemLp.height = (int) (UIUtils.textCardWidth * RectImageAreaHeightRatio);
            }

            rectImageView.setLayoutParams(itemLp);
            if (withAnimation) {
                YYAnimationUtilsKt.fadeAnimation(roundImageView, 1, 0, 150, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        roundImageView.setVisibility(GONE);
                        GlideApp.with(TextCardView.this).clear(roundImageView);
                        return null;
                    }
                });
                rectImageView.setVisibility(VISIBLE);
                YYAnimationUtilsKt.fadeAnimation(rectImageView, 0, 1, 150, null);
            } else {
                roundImageView.setVisibility(GONE);
                GlideApp.with(TextCardView.this).clear(roundImageView);
                rectImageView.setVisibility(VISIBLE);
            }
        }
    }


    /**
     * Returns the rect view whenever the round one is not VISIBLE, even if the rect view is hidden
     * too.
     */
    public ImageView curTopImageView() {
        if (roundImageView.getVisibility() == VISIBLE) {
            return roundImageView;
        }
        return rectImageView;
    }


    /**
     * Called both when content changes and on each progress update. It runs the pending call only
     * at progress 80 or above, then moves it to injectedJs and clears it, so later progress
     * updates do not run it again. The script's return value is ignored.
     */
    public void injectJS() {

        // Progress callbacks can arrive before fillData has set a card; nothing is done then.
        if (textCard == null) {
            return;
        }

        if (toDoInjectJs == null) {
            Log.v("textcard js null", textCard.getTextcardid() != null ? textCard.getTextcardid() : "");
            return;
        }

        //注入Js
        if (webViewProgress >= WebFinishProgress) {
            Log.v("textcard js do", textCard.getTextcardid() != null ? textCard.getTextcardid() : "");
            webView.evaluateJavascript(toDoInjectJs, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
            injectedJs = toDoInjectJs;
            toDoInjectJs = null;
        }
    }

    /**
     * The two activity-launch methods have empty bodies, so calls through them from the parent
     * client start no activity from this card.
     */
    private WebViewClient webViewClient = new YYWebViewClient() {


        @Override
        public void startActivity(Intent intent) {

        }

        @Override
        public void startActivityIfNeeded(Intent intent, int requestCode) {

        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // The progress is stored before the check so injectJS reads the same value. Reports
            // such as 80 and then 100 both call injectJS, but the pending call is cleared after
            // the first run.
            webViewProgress = newProgress;
            if (webViewProgress >= WebFinishProgress) {
                injectJS();
            }
        }
    };

    /**
     * Returning true keeps the gesture from the child views, the WebView included. Screen
     * positions from getLocationOnScreen are compared with the event's raw coordinates.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isDetailMode) {
            ImageView imageView = curTopImageView();
            int[] location = new int[2];
            imageView.getLocationOnScreen(location);

            RectF imageRect = new RectF(location[0], location[1], location[0] + imageView.getWidth(), location[1] + imageView.getHeight());

            if (imageRect.contains(ev.getRawX(), ev.getRawY())) {
                return false; //在图片上，不拦截
            }
        }

        if (jumpButton.getVisibility() == VISIBLE) {
            int[] location = new int[2];
            jumpButton.getLocationOnScreen(location);

            RectF jumpButtonRect = new RectF(location[0], location[1], location[0] + jumpButton.getWidth(), location[1] + jumpButton.getHeight());

            if (jumpButtonRect.contains(ev.getRawX(), ev.getRawY())) {
                return false; //在按钮上，不拦截
            }
        }
        return true; //不在图片上，拦截
    }
}
