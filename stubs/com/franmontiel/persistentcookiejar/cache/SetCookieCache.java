/* Part of the PersistentCookieJar stand-in (see PersistentCookieJar): cookies kept by identity. */
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements CookieCache {

    /**
     * Keeps insertion order, so all() is ordered; the library's SetCookieCache uses an unordered
     * HashSet.
     */
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    static String identity(Cookie cookie) {
        return (cookie.secure() ? "https://" : "http://") + cookie.domain() + cookie.path() + "|" + cookie.name()
                + (cookie.hostOnly() ? "|host" : "");
    }

    @Override
    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.put(identity(cookie), cookie);
        }
    }

    @Override
    public void removeAll(Collection<Cookie> oldCookies) {
        for (Cookie cookie : oldCookies) {
            cookies.remove(identity(cookie));
        }
    }

    @Override
    public List<Cookie> all() {
        return new ArrayList<>(cookies.values());
    }

    @Override
    public void clear() {
        cookies.clear();
    }
}
