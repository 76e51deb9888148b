package com.taltenia.GongMing.Beans;

public class NoticeDBItem {
    public Long dbid;
    public String json;

    /**
     * A notiid that is null or not a whole decimal number leaves dbid null, but the JSON is still
     * stored.
     */
    public NoticeDBItem(Notice data) {
        try {
            this.dbid = Long.parseLong(data.getNotiid());
        } catch (Exception ignored) {}
        this.json = data.toJsonString();
    }

    public NoticeDBItem(Long dbid, String json) {
        this.dbid = dbid;
        this.json = json;
    }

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
