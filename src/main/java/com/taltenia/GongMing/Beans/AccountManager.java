/*
 * Keeps one account object for the whole process, created lazily under the class lock, and writes
 * the whole object back as JSON after each change it makes itself. Card events keep two counters
 * in step: the cardcnt of the matching book in booklist, found by bookid, and the user's
 * usercardcnt. clearData wipes both the fields and the stored copy, while the object stays the
 * shared instance.
 */
package com.taltenia.GongMing.Beans;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Objects;

import bramenix.kyle.library_third.context.ContextUtils;
import bramenix.kyle.library_third.gson.GsonUtils;

/**
 * The logged-in user and their books. It is also the Gson target of the login and user-info
 * answers ({user, booklist}). saveToDB stores it as JSON in SharedPreferences, and the first
 * getSharedInstance call after a start reads it back. user is null when nobody is logged in.
 */
public class AccountManager {

    private static final String SP_NAME = "account";
    private static final String SP_KEY_ACCOUNT = "account";
    private static AccountManager sharedInstance = null;

    public User user;
    public ArrayList<Book> booklist = new ArrayList<>();

    /**
     * Synchronized, so callers on several threads read the stored copy once and share one
     * instance.
     */
    public static synchronized AccountManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = readFromDB();
        }
        return sharedInstance;
    }

    private static SharedPreferences getPreferences() {
        return ContextUtils.Companion.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    // A missing or unreadable copy gives an empty account.
    private static AccountManager readFromDB() {
        AccountManager account = null;
        String json = getPreferences().getString(SP_KEY_ACCOUNT, null);
        if (json != null) {
            try {
                account = GsonUtils.INSTANCE.getGsonInstance().fromJson(json, AccountManager.class);
            } catch (Exception ignored) {}
        }
        return account != null ? account : new AccountManager();
    }

    public synchronized void saveToDB() {
        String json = GsonUtils.INSTANCE.getGsonInstance().toJson(this);
        // commit writes before returning, on the calling thread, so the stored copy is on disk
        // once saveToDB returns.
        getPreferences().edit().putString(SP_KEY_ACCOUNT, json).commit();
    }

    public boolean hasLogined() {
        return user != null && user.uid != null && user.uid.length() > 0;
    }

    public synchronized void clearData() {
        user = null;
        // A new list rather than clear(), so a list a caller got earlier keeps its books.
        booklist = new ArrayList<>();
        getPreferences().edit().remove(SP_KEY_ACCOUNT).commit();
    }

    public synchronized void deleteBook(Book book) {
        // Matches by bookid, so a Book object from elsewhere removes the stored entry with the
        // same id; no match changes neither the list nor the stored copy.
        Book mine = book == null ? null : findBook(book.getBookid());
        if (mine != null) {
            booklist.remove(mine);
            saveToDB();
        }
    }

    public synchronized void didNewTextCard(BaseTextCard card) {
        if (card == null) {
            return;
        }
        // Example: a book in booklist with cardcnt 3 goes to 4 and usercardcnt rises by one; a
        // book not in the list leaves only usercardcnt changed.
        addCardCount(card.getOriginbook(), 1);
        if (user != null) {
            user.usercardcnt++;
        }
        saveToDB();
    }

    // An edit that moves the card to another book moves one from the old book's count to the new one.
    public synchronized void didEditTextCard(BaseTextCard card) {
        if (card == null || card.getEditOldBook() == null || card.getOriginbook() == null
                || Objects.equals(card.getEditOldBook().getBookid(), card.getOriginbook().getBookid())) {
            return;
        }
        addCardCount(card.getEditOldBook(), -1);
        addCardCount(card.getOriginbook(), 1);
        saveToDB();
    }

    public synchronized void didDeleteTextCard(BaseTextCard card) {
        addCardCount(card.getOriginbook(), -1);
        if (user != null) {
            user.usercardcnt--;
        }
        saveToDB();
    }

    private void addCardCount(Book book, int n) {
        Book mine = book == null ? null : findBook(book.getBookid());
        if (mine != null) {
            mine.setCardcnt(mine.getCardcnt() + n);
        }
    }

    /**
     * A null bookid, or a book whose own bookid is null, never matches.
     */
    private Book findBook(String bookid) {
        if (bookid == null) {
            return null;
        }
        for (Book book : booklist) {
            if (bookid.equals(book.getBookid())) {
                return book;
            }
        }
        return null;
    }
}
