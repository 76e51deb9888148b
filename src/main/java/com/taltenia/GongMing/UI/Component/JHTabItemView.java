/*
 * A tab button that inflates ui_tabitem and shows one of two drawable resources, depending on
 * whether the tab is selected. The constructors run commonInit first, so mainImageView exists
 * before setImages or setSelected touch it. setImages stores both resource ids and then redraws
 * for the current state, so it may be called before or after setSelected. setImageSize resizes
 * only the inner image, not this container.
 */
package com.taltenia.GongMing.UI.Component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taltenia.GongMing.R;

public class JHTabItemView extends LinearLayout {

    private ImageView mainImageView;
    private View view;
    private int normalBitMap;
    private int selectedBitMap;
    /**
     * Mirrors the last value passed to setSelected, and setImages uses it to choose which image to
     * apply.
     */
    public boolean isSelected ;

    public JHTabItemView(Context context) {
        super(context);
        commonInit(context);
    }

    public JHTabItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    //初始化，引入xml的自定义view
    public void commonInit(Context context) {
        // The layout is inflated with no parent, so its root's own layout params are dropped, and
        // the params given to addView below decide its size.
        this.view= LayoutInflater.from(context).inflate(R.layout.ui_tabitem, null);
        mainImageView = view.findViewById(R.id.tabitem_mainImageView);


        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);//控制所在布局中的位置宽高
        addView(this.view,clp);
    }

    public void setImages(int normalBitMap,int selectedBitMap){
        this.normalBitMap=normalBitMap;
        this.selectedBitMap=selectedBitMap;
        // Until this runs, both resource ids are 0.
        this.setSelected(this.isSelected);
    }

    @Override
    public void setSelected(boolean selected) {
        this.isSelected = selected;
        if(selected){
            mainImageView.setImageResource(this.selectedBitMap);
        }else{
            mainImageView.setImageResource(this.normalBitMap);
        }
    }

    public void setImageSize(int width,int height){
        // Edits the image's existing params in place and sets them back, which makes the view lay
        // out again at the new width and height in pixels.
        LinearLayout.LayoutParams layoutParams=(LayoutParams) mainImageView.getLayoutParams();
        layoutParams.width=width;
        layoutParams.height=height;
        mainImageView.setLayoutParams(layoutParams);
    }
}
