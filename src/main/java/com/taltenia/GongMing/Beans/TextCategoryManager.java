/*
 * Keeps one lazily created, process-wide set of tag lists, built from the CMD configuration keys
 * CMD_YanTag and CMD_FindMore. Each list falls back to built-in defaults when the configuration
 * yields no usable entries. reloadYanTagsData rebuilds all three lists. Public tags always hold
 * the all and original tags at index 0 and 1, and the new-card tags are the public-type subset of
 * them. Every index and id lookup reads publicTags. clearData drops the shared instance, so the
 * next getSharedInstance builds a new one and reloads it.
 */
package com.taltenia.GongMing.Beans;

import java.util.ArrayList;
import java.util.Map;

/**
 * 全局共享的文字分类管理；标签从 CMD 配置读取，读取不到时使用默认标签。
 */
public class TextCategoryManager {
    private static TextCategoryManager sharedManager = null;
    private ArrayList<YanTag> publicTags = new ArrayList<>();
    private ArrayList<YanTag> newTextCardTags = new ArrayList<>();
    private ArrayList<YanTag> findMoreTags = new ArrayList<>();

    /**
     * Creation is lazy and unsynchronized; the first call runs a full reload from CMD
     * configuration.
     */
    public static TextCategoryManager getSharedInstance() {
        if (sharedManager == null) {
            sharedManager = new TextCategoryManager();
        }
        return sharedManager;
    }

    private static ArrayList<YanTag> getDefaultPublicTags() {
        ArrayList<YanTag> tags = new ArrayList<>();
        tags.add(new YanTag(YanTag.TagId_ALL, "所有", YanTag.TagType_Commercial));
        tags.add(new YanTag(YanTag.TagId_Origin, "原创", YanTag.TagType_Commercial));
        tags.add(new YanTag(0, "文字", YanTag.TagType_Public));
        tags.add(new YanTag(1, "语录", YanTag.TagType_Public));
        tags.add(new YanTag(2, "歌词", YanTag.TagType_Public));
        tags.add(new YanTag(3, "电影", YanTag.TagType_Public));
        return tags;
    }

    private static ArrayList<YanTag> getDefaultFindMoreTags() {
        ArrayList<YanTag> tags = new ArrayList<>();
        tags.add(new YanTag(YanTag.TagId_FindMore_RecentAuthor, "最近获关注作者", YanTag.TagType_Public));
        tags.add(new YanTag(YanTag.TagId_FindMore_HotText, "最近热门", YanTag.TagType_Public));
        return tags;
    }

    private TextCategoryManager() {
        reloadYanTagsData();
    }

    public void reloadYanTagsData() {
        // A list returned earlier by getPublicTags is emptied here. When the defaults apply below,
        // the field is replaced by a new list rather than refilled.
        this.publicTags.clear();
        // YanTag 获取
        ArrayList yantags = CMDManager.getSharedInstance().arrayValueForCMD("CMD_YanTag", null);
        if (yantags != null) {
            for (Object data : yantags) {
                // Only non-empty map entries become tags; other element types and empty maps are
                // skipped.
                if (data instanceof Map) {
                    Map indata = (Map)data;
                    if (indata.size() > 0) {
                        YanTag yantag = new YanTag(indata);
                        this.publicTags.add(yantag);
                    }
                }
            }
        }
        // 处理默认的
        if (publicTags.size() <= 0) {
            this.publicTags = getDefaultPublicTags();
        } else {
            this.publicTags.add(0, new YanTag(YanTag.TagId_ALL, "所有", YanTag.TagType_Commercial));
            this.publicTags.add(1, new YanTag(YanTag.TagId_Origin, "原创", YanTag.TagType_Commercial));
        }

        this.newTextCardTags.clear();
        // 加入新发卡的
        for (YanTag yanTag : publicTags) {
            if (yanTag.tagtype == YanTag.TagType_Public) {
                this.newTextCardTags.add(yanTag);
            }
        }

        this.findMoreTags.clear();
        // FindMore Tag
        ArrayList findmoretags = CMDManager.getSharedInstance().arrayValueForCMD("CMD_FindMore", null);
        if (findmoretags != null) {
            for (Object data : findmoretags) {
                if (data instanceof Map) {
                    Map indata = (Map)data;
                    if (indata.size() > 0) {
                        YanTag yanTag = new YanTag(indata);
                        this.findMoreTags.add(yanTag);
                    }
                }
            }
        }
        // Same fallback rule as the public tags, using the two built-in find-more tags.
        if (findMoreTags.size() <= 0) {
            findMoreTags = getDefaultFindMoreTags();
        }
    }

    public ArrayList<YanTag> getPublicTags() {
        return publicTags;
    }

    public ArrayList<YanTag> getFindMoreTags() {
        return findMoreTags;
    }

    public ArrayList<YanTag> getNewTextCardTags() {
        return newTextCardTags;
    }

    /**
     * Returns an empty string for an out-of-range index; with the defaults, index 2 gives the name
     * of the tag with id 0.
     */
    public String getCategoryNameByIndex(int index) {
        TextCategoryManager.getSharedInstance();
        if (index >= 0 && index < this.publicTags.size()) {
            return this.publicTags.get(index).tagname;
        }
        return "";
    }

    /**
     * The float id is turned into text by concatenation, so id 2 gives "2.0" and the all tag gives
     * "-1.0". An out-of-range index gives "0".
     */
    public String getCategoryIdByIndex(int index) {
        TextCategoryManager.getSharedInstance();
        if (index >= 0 && index < this.publicTags.size()) {
            return this.publicTags.get(index).tagid + "";
        }
        return "0";
    }

    /**
     * Ids match within 0.001 to absorb float rounding; the first match in publicTags order wins,
     * and no match gives an empty string.
     */
    public String getCategoryNameById(float tagid) {
        TextCategoryManager.getSharedInstance();
        for (YanTag yanTag : this.publicTags) {
            if (Math.abs(yanTag.tagid - tagid) < 0.001) {
                return yanTag.tagname;
            }
        }
        return "";
    }

    /**
     * Uses the same tolerant id match as getCategoryNameById, but returns the tag itself, or null
     * when none matches.
     */
    public YanTag getTagById(float tagid) {
        TextCategoryManager.getSharedInstance();
        for (YanTag yanTag : this.publicTags) {
            if (Math.abs(yanTag.tagid - tagid) < 0.001) {
                return yanTag;
            }
        }
        return null;
    }

    /**
     * Returns null rather than throwing for an out-of-range index.
     */
    public YanTag getTagByIndex(int index) {
        TextCategoryManager.getSharedInstance();
        if (index >= 0 && index < this.publicTags.size()) {
            return this.publicTags.get(index);
        }
        return null;
    }

    /**
     * Lists fetched earlier stay with the old manager; only calls made through getSharedInstance
     * afterwards see the re-read configuration.
     */
    public static void clearData() {
        sharedManager = null;
    }
}
