/*
 * Holds one splash-screen entry, read through Gson (the Boolean adapter on the download flag shows
 * this). It holds when the image may show and how many times, and where its downloaded image
 * lives. getImageSavePath builds a local file path from an MD5 hash of the image URL. needShow and
 * isExpirated judge the entry against a date, and only isExpirated reads the clock itself.
 */
package com.taltenia.GongMing.UI.Activity.Launch;

import com.google.gson.annotations.JsonAdapter;
import com.taltenia.GongMing.Utils.FileUtils;
import com.taltenia.GongMing.Utils.StringUtils;

import java.util.Date;

import bramenix.kyle.library_third.gson.BooleanTypeAdapter;

/**
 * 欢迎界面的配置数据
 */
public class SplashItem {

    public String splashid; //开机图的唯一标识
    public Date starttime; //开机图开始时间
    public Date endtime; //开机图结束时间
    public String imageurl; //开机图的图片网址
    public String jumpurl; //点击开机图的跳转链接
    public String jumptext; //开机图的显示文字
    public int showtimes; //这张图总共要显示的次数
    public int hasshowtimes; //已经显示的次数
    @JsonAdapter(BooleanTypeAdapter.class)
    public boolean finishdownload; //标记图片文件是否已经下载完成

    /**
     * Computed once when the class loads and shared by every entry.
     */
    public static final String SaveDir = FileUtils.getImageSaveDir();

    public String getImageSavePath(){
        if(imageurl == null) {return null;}
        // Hashing the URL gives the same file name for the same URL, so a re-sent entry finds the
        // image it already downloaded.
        String filename = StringUtils.md5(imageurl, null);
        return SaveDir + filename;
    }

    public boolean needShow(Date today){
        // Both date checks are strict: a today equal to starttime or endtime fails. With showtimes
        // 3 and hasshowtimes 3 the result is false whatever the date.
        boolean result =  hasshowtimes < showtimes && today.after(starttime) && today.before(endtime);
        return result;
    }

    public boolean isExpirated(){
        Date today = new Date();
        // Only the end is checked, so an entry whose start is still in the future is not expired.
        if(today.after(endtime)){
            return true;
        }
        return false;
    }
}
