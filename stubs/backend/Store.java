/*
 * Replacement for the app's backend server (and for the WeChat and Weibo HTTP APIs it signs in through), for this
 * machine only: the store. Everything the server knows, kept in memory and saved as JSON to the data file; uploaded
 * pictures go to a folder next to it.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Store {

    static class User {
        long uid, created;
        int actype;
        String mail, salt, pwhash, platuid, ac;
        String username, gender, smallavatar, largeavatar, commercialtags;
        boolean b, edi;
    }

    static class Book {
        long bookid, owner, created;
        String name, pic;
    }

    /** A card in a book: the one it was created in (origin), or one it was collected into. */
    static class Entry {
        long bookid, cardid, uid, time;
        boolean origin;
    }

    static class Card {
        long id, creator, bookid, created;
        Long showtime;
        String content, title, from, type, pic, jumpurl, jumpbuttontext, moretagstring;
        float category, commercialtag;
        int priv, rec;
        boolean original, contribute, b;
    }

    /** type 0 is a comment, type 1 a like ("同感"). */
    static class Comment {
        long id, cardid, uid, receiver, time;
        int type;
        String content;
        List<Long> likers = new ArrayList<>();
    }

    static class Follow {
        long follower, followee, time;
    }

    static class Dislike {
        long uid, cardid;
    }

    static class Notice {
        long id, to, from, cardid, bookid, time;
        int type;
        String content;
    }

    /** kind: "create", "collect" or "rec". */
    static class Feed {
        long id, cardid, actor, bookid, time;
        String kind;
    }

    /** Admin data, written into the data file by hand; dates as "yyyy-MM-dd HH:mm:ss". */
    static class Splash {
        String splashid, starttime, endtime, imageurl, jumpurl, jumptext;
        int showtimes;
    }

    Map<String, Long> seq = new HashMap<>();
    Map<String, Long> sessions = new HashMap<>();
    List<User> users = new ArrayList<>();
    List<Book> books = new ArrayList<>();
    List<Entry> entries = new ArrayList<>();
    List<Card> cards = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    List<Follow> follows = new ArrayList<>();
    List<Dislike> dislikes = new ArrayList<>();
    List<Notice> notices = new ArrayList<>();
    List<Feed> feeds = new ArrayList<>();
    List<Splash> splash = new ArrayList<>();
    List<String> inviteCodes = new ArrayList<>();
    Map<String, Object> cmd = new LinkedHashMap<>();
    Map<String, String> wechatTokens = new HashMap<>();

    private transient File file;
    transient File picDir;

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    static Store load(File file) throws IOException {
        Store store = new Store();
        if (file.exists()) {
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                store = gson.fromJson(in, Store.class);
            }
        }
        store.file = file.getAbsoluteFile();
        store.picDir = new File(store.file.getParentFile(), file.getName().replaceFirst("\\.json$", "") + "-pics");
        return store;
    }

    void save() throws IOException {
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer out = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
            gson.toJson(this, out);
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** One increasing sequence per kind. uid 9999 is the official account's and is never handed out. */
    long next(String kind) {
        long n = seq.getOrDefault(kind, 0L) + 1;
        if (kind.equals("user") && n == 9999) {
            n++;
        }
        seq.put(kind, n);
        return n;
    }

    User user(long uid) {
        for (User u : users) {
            if (u.uid == uid) {
                return u;
            }
        }
        return null;
    }

    Book book(long id) {
        for (Book b : books) {
            if (b.bookid == id) {
                return b;
            }
        }
        return null;
    }

    Card card(long id) {
        for (Card c : cards) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    Comment comment(long id) {
        for (Comment c : comments) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    Follow follow(long follower, long followee) {
        for (Follow f : follows) {
            if (f.follower == follower && f.followee == followee) {
                return f;
            }
        }
        return null;
    }
}
