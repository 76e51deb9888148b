/*
 * Describes a content tag, built either from an id, name and type or from a configuration map. Its
 * float ids are compared with a tolerance, and constants name the reserved ids, the action types
 * and the tag types.
 */
package com.taltenia.GongMing.Beans;

import com.google.gson.annotations.JsonAdapter;
import com.taltenia.GongMing.Utils.StringUtils;

import java.util.ArrayList;
import java.util.Map;

import bramenix.kyle.library_third.gson.BooleanTypeAdapter;

public class YanTag {

    public float tagid;
    public String tagname;
    public int tagtype;     // 0 公共 TAG；1 商业 TAG；2 PM编辑；
    @JsonAdapter(BooleanTypeAdapter.class)
    public boolean showtime;
    @JsonAdapter(BooleanTypeAdapter.class)
    public boolean showtwotab;

    public int actiontype;      // 1 卡片列表  2 热门人士列表  3 详情卡片列表

    public ArrayList<String> tabtitles;
    public ArrayList<String> listparams;

    public YanTag(float tagid, String tagname, int tagtype) {
        super();
        this.tagid = tagid;
        this.tagname = tagname;
        this.tagtype = tagtype;
    }

    /**
     * A null or empty map leaves every field at its default, tagid 0. Otherwise -1 is the fallback
     * for tagid, the same as the all tag id, and 0, the public type, is the fallback for tagtype.
     */
    public YanTag(Map data) {
        super();
        if (data == null) {
            return;
        }
        if (data.size() <= 0) {
            return;
        }
        this.tagid = StringUtils.getFloatValue(data.get("tagid"), -1);
        this.tagname = StringUtils.getNotNULLStr(data.get("tagname"));
        this.tagtype = StringUtils.getIntValue(data.get("tagtype"), 0);
    }

    /**
     * Negative ids mark the all and original tags that TextCategoryManager adds in front of
     * configured tags.
     */
    public static final float TagId_ALL = -1;
    public static final float TagId_Origin = -2;
    public static final float TagId_RecentDislike = 100;    // 容错差评
    public static final float TagId_Contribute = 99;        // 我的投稿
    public static final float TagId_AdminFeed = 110;        // 运营推荐

    public static final float TagId_RecentHot = 0.1f;   // 最近热门

    public static final float TagId_FindMore_RecentAuthor = 10000;  // 发现更多 - 热门用户
    public static final float TagId_FindMore_HotText = 10010;       // 发现更多 - 热门文字
    public static final float TagId_Recommend = 20000;   // 频道 - 推荐
    public static final float TagId_Topic = 30000;       // 频道 - 专题

    public static final int ActionType_CardList = 1;
    public static final int ActionType_HotUserList = 2;
    public static final int ActionType_DetailCardList = 3;

    /**
     * A tolerance of 0.01 is looser than the 0.001 used in TextCategoryManager lookups, yet still
     * keeps TagId_RecentHot 0.1 apart from id 0.
     */
    private boolean floatEqual(float num1, float num2) {
        return Math.abs(num1 - num2) < 0.01;
    }
    // 是否是 原创 的tag
    public boolean isOriginTag() {
        return floatEqual(this.tagid, TagId_Origin);
    }
    // 是否是 全部 的 tag
    public boolean isGetAllCardTag() {
        return floatEqual(this.tagid, TagId_ALL);
    }

    // 是否是 发现更多 的关注用户
    public boolean isFindMoreUserTag() {
        return floatEqual(this.tagid, TagId_FindMore_RecentAuthor);
    }

    /**
     * Values stored in tagtype; TextCategoryManager puts only TagType_Public tags into its
     * new-card list.
     */
    public static final int TagType_Public = 0;
    public static final int TagType_Commercial = 1;
    public static final int TagType_Editor = 2;
}
