/* Part of the PersistentCookieJar stand-in (see PersistentCookieJar): the in-memory cookie store. */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/**
 * The library's CookieCache extends Iterable<Cookie> and has no all() or removeAll; this stub
 * lists and removes cookies through these methods instead.
 */
public interface CookieCache {

    /** Adds the cookies, each replacing a cached one with the same name, domain and path. */
    void addAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);

    List<Cookie> all();

    void clear();
}
