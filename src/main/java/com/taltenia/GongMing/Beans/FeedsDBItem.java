/*
 * Marks a greenDAO entity whose primary key is feedid and whose only other column is the card's
 * JSON from toJsonString(false). The card constructor turns a card into a row; the two-argument
 * and empty constructors carry @Keep, so greenDAO's code generator leaves them as written. Getters
 * and setters expose the two columns.
 */
package com.taltenia.GongMing.Beans;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Keep;

/**
 * One cached feed card, keyed by its feedid and stored as JSON.
 */
@Entity
public class FeedsDBItem {
    @Id
    public Long feedid;
    public String json;

    /**
     * A feedid that is null or not a whole decimal number leaves feedid null, and the database
     * then gives the row the next key.
     */
    @Keep
    public FeedsDBItem(BaseTextCard card) {
        try {
            this.feedid = Long.parseLong(card.getFeedid());
        } catch (Exception ignored) {}
        this.json = card.toJsonString(false);
    }

    @Keep
    public FeedsDBItem(Long feedid, String json) {
        this.feedid = feedid;
        this.json = json;
    }

    @Keep
    public FeedsDBItem() {
        super();
    }

    public Long getFeedid() {
        return feedid;
    }

    public void setFeedid(Long feedid) {
        this.feedid = feedid;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
