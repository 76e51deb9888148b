/*
 * Wraps a Notice as a greenDAO entity row. The notice id becomes the primary key when it parses as
 * a number, and the whole notice is stored as its JSON string.
 */
package com.taltenia.GongMing.Beans;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Keep;

@Entity
public class NoticeDBItem {
    @Id
    public Long dbid;
    public String json;

    @Keep
    public NoticeDBItem(Notice data) {
        try {
            // An id that fails to parse leaves dbid null instead of failing the constructor.
            this.dbid = Long.parseLong(data.getNotiid());
        } catch (Exception ignored) {}
        this.json = data.toJsonString();
    }

    @Keep
    public NoticeDBItem(Long dbid, String json) {
        this.dbid = dbid;
        this.json = json;
    }

    @Keep
    public NoticeDBItem() {
        super();
    }

    public Long getDbid() {
        return dbid;
    }

    public void setDbid(Long dbid) {
        this.dbid = dbid;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
