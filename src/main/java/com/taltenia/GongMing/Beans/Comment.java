/*
 * Holds one comment's fields as public values. Gson skips transient fields by default, so if these
 * objects pass through Gson the four flags are neither written nor read and start false.
 */
package com.taltenia.GongMing.Beans;

import java.util.Date;

/**
 * A comment on a card: type 0 is a comment, type 1 a "同感" like. The transient fields are kept
 * on the client only.
 */
public class Comment {
    public String commentid;
    public String content;
    public User creator;
    // 被回复的人
    public User receiver;
    public Integer type;
    public Integer likecnt;
    public Date datetime;
    public BaseTextCard textcard;

    // 是否已经赞过
    public transient boolean hasZaned;
    // 列表中的热门评论、评论数行、查看全部热门行
    public transient boolean isHotItem;
    public transient boolean isCommentCountItem;
    public transient boolean isViewAllHotItem;
}
