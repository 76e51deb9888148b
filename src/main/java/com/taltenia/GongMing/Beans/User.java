/*
 * Holds a user's profile, login platform and follow and blacklist state, serialized with Gson,
 * where the boolean fields use BooleanTypeAdapter. fillData merges a fetched copy into this
 * instance. It keeps current strings and account type when the incoming ones are absent, but
 * copies the follow and fan counts and the edi, hasfollowed and b flags unconditionally. Two
 * methods build hashed check-session request parameters: one from the platform uid and account
 * type, the other from mail and the current time. checkBlack queues an async request whose
 * response later rewrites b on this same object.
 */
package com.taltenia.GongMing.Beans;

import com.google.gson.annotations.JsonAdapter;
import com.taltenia.GongMing.Utils.DateTimeUtils;
import com.taltenia.GongMing.Utils.StringUtils;
import com.taltenia.GongMing.network.YYHttpRequestUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import bramenix.kyle.library_third.gson.BooleanTypeAdapter;
import bramenix.kyle.library_third.task.NormalTask;
import bramenix.kyle.library_third.task.TaskDispatcher;

public class User {
    public String dbid;
    public String uid;
    public String account;
    public String username;
    public String gender;
    public String smallavatar;
    public String largeavatar;

    public int fanscnt;
    public int followcnt;
    public int usercardcnt;
    @JsonAdapter(BooleanTypeAdapter.class)
    public boolean edi;

    public String commercialtags;
    public int actype;

    public String accesstoken;
    public String expirationdate;

    public String platuid;

    @JsonAdapter(BooleanTypeAdapter.class)
    public boolean hasfollowed;

    // 黑名单标记，由 checkBlack 更新
    @JsonAdapter(BooleanTypeAdapter.class)
    public boolean b;

    // 用来做 关注时间的排序
    public java.util.Date followdatetime;

    /**
     * Codes stored in actype; fillData treats an actype of 0 or below as unset.
     */
    public static int AC_BRAMENIX = 1;
    public static int AC_WECHAT= 2;
    public static int AC_WEIBO = 3;
    public static int AC_QQ = 4;

    /**
     * The blacklisted argument is stored in field b.
     */
    public User(String dbid, String uid, String account, String username, String gender, String smallavatar,
                String largeavatar, int fanscnt, int followcnt, int usercardcnt, boolean edi,
                String commercialtags, int actype, String accesstoken, String expirationdate,
                String platuid, boolean hasfollowed, boolean blacklisted, Date followdatetime) {
        super();
        this.dbid = dbid;
        this.uid = uid;
        this.account = account;
        this.username = username;
        this.gender = gender;
        this.smallavatar = smallavatar;
        this.largeavatar = largeavatar;
        this.fanscnt = fanscnt;
        this.followcnt = followcnt;
        this.usercardcnt = usercardcnt;
        this.edi = edi;
        this.commercialtags = commercialtags;
        this.actype = actype;
        this.accesstoken = accesstoken;
        this.expirationdate = expirationdate;
        this.platuid = platuid;
        this.hasfollowed = hasfollowed;
        this.b = blacklisted;
        this.followdatetime = followdatetime;
    }
    public User() {
        super();
    }

    /**
     * Case-insensitive: only "m" or "M" gives M, while null, empty or any other value gives F.
     */
    public void setGenderWithString(String genderstr) {
        if (genderstr != null && genderstr.toUpperCase().equals("M")) {
            this.gender = "M";
        } else {
            this.gender = "F";
        }
    }

    public String getDbid() {
        return dbid;
    }

    public void setDbid(String dbid) {
        this.dbid = dbid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSmallavatar() {
        return smallavatar;
    }

    public void setSmallavatar(String smallavatar) {
        this.smallavatar = smallavatar;
    }

    public String getLargeavatar() {
        return largeavatar;
    }

    public void setLargeavatar(String largeavatar) {
        this.largeavatar = largeavatar;
    }

    public int getFanscnt() {
        return fanscnt;
    }

    public void setFanscnt(int fanscnt) {
        this.fanscnt = fanscnt;
    }

    public int getFollowcnt() {
        return followcnt;
    }

    public void setFollowcnt(int followcnt) {
        this.followcnt = followcnt;
    }

    public int getUsercardcnt() {
        return usercardcnt;
    }

    public void setUsercardcnt(int usercardcnt) {
        this.usercardcnt = usercardcnt;
    }

    public String getCommercialtags() {
        return commercialtags;
    }

    public void setCommercialtags(String commercialtags) {
        this.commercialtags = commercialtags;
    }

    public int getActype() {
        return actype;
    }

    public void setActype(int actype) {
        this.actype = actype;
    }

    public String getAccesstoken() {
        return accesstoken;
    }

    public void setAccesstoken(String accesstoken) {
        this.accesstoken = accesstoken;
    }

    public String getExpirationdate() {
        return expirationdate;
    }

    public void setExpirationdate(String expirationdate) {
        this.expirationdate = expirationdate;
    }

    public String getPlatuid() {
        return platuid;
    }

    public void setPlatuid(String platuid) {
        this.platuid = platuid;
    }

    public boolean getHasfollowed() {
        return hasfollowed;
    }

    public void setHasfollowed(boolean hasfollowed) {
        this.hasfollowed = hasfollowed;
    }

    public boolean getB() {
        return b;
    }

    public void setB(boolean b) {
        this.b = b;
    }

    /**
     * Null strings and an actype of 0 or less in thedata leave the current values, while counts
     * and flags are copied even when zero or false. dbid, account, accesstoken, expirationdate,
     * platuid, usercardcnt, mail and followdatetime are left untouched. A null thedata throws
     * NullPointerException.
     */
    public void fillData(User thedata) {
        if (thedata.uid != null) {
            this.uid = thedata.uid;
        }
        if (thedata.username != null) {
            this.username = thedata.username;
        }
        if (thedata.actype > 0) {
            this.actype = thedata.actype;
        }
        if (thedata.smallavatar != null) {
            this.smallavatar = thedata.smallavatar;
        }
        if (thedata.largeavatar != null) {
            this.largeavatar = thedata.largeavatar;
        }
        if (thedata.gender != null) {
            this.gender = thedata.gender;
        }
        this.followcnt = thedata.followcnt;
        this.fanscnt = thedata.fanscnt;
        this.hasfollowed = thedata.hasfollowed;

        this.edi = thedata.edi;
        if (thedata.commercialtags != null) {
            this.commercialtags = thedata.commercialtags;
        }
        this.b = thedata.b;
    }

    /**
     * Hashes platuid together with the account type text through StringUtils.md5. Key a is omitted
     * when the hash is null, while t is always sent, e.g. "2" for actype 2.
     */
    public HashMap<String, ?> getCheckSessionParams() {
        String platuid = StringUtils.md5(this.platuid, this.actype + "");
        HashMap<String, Object> params = new HashMap<String, Object>();
        {
            if (platuid != null) {
                params.put("a", platuid);
            }
            params.put("t", this.actype + "");
        };
        return params;
    }
    /**
     * Key e carries mail and key a a hash of the current time plus a constant string; either key
     * is left out when its value is null.
     */
    public HashMap<String, ?> getBramenixCheckSessionParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        {
            if (this.mail != null) {
                params.put("e", this.mail);
            }
            // The hash follows the time of each call, so calls made at different times can send
            // different a values.
            String cu = DateTimeUtils.getCurrentTime();
            String platuid = StringUtils.md5(cu + "SESSION_SALT_PLACEHOLDER", null);
            if (platuid != null) {
                params.put("a", platuid);
            }
        };
        return params;
    }

    public boolean getEdi() {
        return edi;
    }
    public void setEdi(boolean edi) {
        this.edi = edi;
    }

    // 是否是 自己的 数据
    public boolean isMySelf() {
        // user 为 null 时，表示 没有登陆
        if (AccountManager.getSharedInstance().user == null) {
            return false;
        }
        // A null this.uid just yields false, but the logged-in user's uid must be non-null or this
        // throws.
        return AccountManager.getSharedInstance().user.uid.equals(this.uid);
    }

    public boolean isYY() {
        if (this.uid == null) {
            return false;
        }
        // Only the exact uid string "9999" matches; a null uid returns false before the
        // comparison.
        return this.uid.equals( "9999");
    }

    //用来做 关注时间的排序
    public Date getFollowdatetime() {
        return followdatetime;
    }
    public void setFollowdatetime(Date date) {
        this.followdatetime = date;
    }

    /**
     * Neither constructor nor fillData sets mail; getBramenixCheckSessionParams sends it as key e
     * when non-null.
     */
    public String mail;

    /**
     * Returns immediately after queuing the work on the async loop; b changes only when the
     * response callback runs later.
     */
    public void checkBlack() {
        TaskDispatcher.getSharedInstance().addToAsyncWorkingLoop(new NormalTask() {
            @Override
            public void doTask() {
                String url = YYHttpRequestUtils.INSTANCE.getUrl_CheckBlack();
                // The request carries an empty parameter map, so only the server response decides
                // the flag.
                YYHttpRequestUtils.INSTANCE.getRequestForRspMap(url, YYHttpRequestUtils.INSTANCE.getBASE_URL(), new HashMap<>(),
                        new Function1<HashMap<String, Object>, Unit>() {
                            @Override
                            public Unit invoke(HashMap<String, Object> data) {
                                // A null response leaves b as it was.
                                if (data == null) {
                                    return null;
                                }
                                // A missing key leaves b unchanged. Otherwise b becomes true only
                                // when the value converts to integer 1; any other value, or one
                                // that falls back to 0, sets false.
                                if (data.get("b") != null) {
                                    int b = StringUtils.getIntValue(data.get("b"), 0);
                                    User.this.b = (b == 1);
                                }
                                return null;
                            }
                        }, new Function2<IOException, String, Unit>() {
                            @Override
                            public Unit invoke(IOException e, String failedMessage) {
                                return null;
                            }
                        });
            }
        });
    }
}
