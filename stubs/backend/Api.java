/*
 * Replacement for the app's backend server (and for the WeChat and Weibo HTTP APIs it signs in through), for this
 * machine only: the endpoints. Each call works on the Store and answers with the JSON the app reads; a refused call
 * throws Fail, which the server sends as a non-2xx status with {"errormsg": ...}.
 */
package backend;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import backend.Store.Book;
import backend.Store.Card;
import backend.Store.Comment;
import backend.Store.Entry;
import backend.Store.Feed;
import backend.Store.Follow;
import backend.Store.Notice;
import backend.Store.User;

class Api {

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final int PAGE = 20;
    private static final long DAY = 24 * 3600 * 1000L;
    private static final SecureRandom random = new SecureRandom();

    private final Store store;

    // The request being handled (calls run one at a time, under the store's lock).
    Map<String, String> p;
    byte[] pic;
    String sid;
    String base;
    Long viewer;
    /** Set when the answer must carry the session cookie. */
    String newSid;

    Api(Store store) {
        this.store = store;
        for (Card c : store.cards) {
            if (c.rec == 1 && store.feeds.stream().noneMatch(f -> f.cardid == c.id && "rec".equals(f.kind))) {
                addFeed("rec", c, c.creator, c.bookid);
            }
        }
    }

    Object call(String path) {
        viewer = sid == null ? null : store.sessions.get(sid);
        if (viewer != null && store.user(viewer) == null) {
            viewer = null;
        }
        newSid = null;
        switch (path) {
            case "/BrameNixGZH/checkcode":
                if (!store.inviteCodes.contains(need("code").trim())) {
                    throw new Fail(403, "邀请码验证失败");
                }
                return map();
            case "/sns/oauth2/access_token":
                return wechatToken();
            case "/sns/userinfo":
                return wechatUser();
            case "/2/users/show.json":
                // Only access_token and uid are read, and the token is never looked up; real Weibo
                // answers with the account's own name and gender, while here the name is built
                // from the uid and the gender is always m.
                need("access_token");
                String wbuid = need("uid");
                return map("id", wbuid, "name", "微博用户" + wbuid, "gender", "m");
        }
        if (!path.startsWith("/bramenix/")) {
            throw new Fail(404, "没有这个接口");
        }
        String name = path.substring("/bramenix/".length());
        if (name.endsWith("_np")) {
            // "no picture": X_np is X, and a pic part sent to it is ignored
            name = name.substring(0, name.length() - 3);
            pic = null;
        }
        switch (name) {
            case "yiyanregister": return register();
            case "yiyanlogin": return mailLogin();
            case "loginfromotherplatform": return platformLogin();
            case "yiyanchecksession": return mailCheckSession();
            case "checksession": return checkSession();
            case "checkb": return map("b", bit(me().b) + "");
            case "getcmd": return new LinkedHashMap<>(store.cmd);
            case "getsplashscreen": return splash();
            case "getalltextcard": return allCards();
            case "getoriginaltextcard": return cardList(cardPage(filter(publicCards(), c -> c.original)));
            case "getcommercialtagtextcarad": return commercialCards();
            case "gettextcardbyuser": return bookCards(ownerBooks(id("uid")));
            case "gettextcardsinbook": return bookCards(Set.of(book(id("bookid")).bookid));
            case "getfeeds": return feeds();
            case "getnewfeedscount": return map("feedcount", feed(me().uid).stream().filter(f -> f.id > num("mtid", 0)).count() + "");
            case "search": return search();
            case "getrecentauthorlist": return recentAuthors();
            case "gettextcard": return cardJson(visibleCard(), null, null);
            case "checkliked": return map("l", bit(liked(visibleCard(), me().uid)) + "");
            case "newlike": return like();
            case "cancellike": return cancelLike();
            case "dislikecard": return dislike();
            case "deletecard": return deleteCard();
            case "newtextcard": return newCard();
            case "getcommentbycard": return cardComments();
            case "getcommentbycard_jc": return justComments();
            case "newcomment": return newComment();
            case "deletecomment": return deleteComment();
            case "likecomment": return likeComment();
            case "getcommentbyuser": return userComments();
            case "newbook": return newBook();
            case "deletebook": return deleteBook();
            case "collectcard": return collect();
            case "getuserinfoandbooklist": return account(user(id("uid")));
            case "follow": return follow();
            case "getfollowers": return userList(user(id("uid")).uid, true);
            case "getwriters": return userList(user(id("uid")).uid, false);
            case "updateuserinfo": return updateUser();
            case "getnoticecount": return noticeCount();
            case "getnoticelist": return noticeList();
            default: throw new Fail(404, "没有这个接口");
        }
    }

    // ---- accounts and sessions

    private Object register() {
        String mail = need("ac").trim().toLowerCase();
        String password = need("p");
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(400, "邮箱格式不正确");
        }
        if (mailUser(mail) != null) {
            throw new Fail(409, "该邮箱已注册");
        }
        User u = newUser(1, mail.substring(0, mail.indexOf('@')));
        u.mail = mail;
        u.salt = token();
        u.pwhash = hash(u.salt + password);
        return login(u);
    }

    private Object mailLogin() {
        User u = mailUser(need("ac").trim().toLowerCase());
        String password = need("p");
        if (u == null || !u.pwhash.equals(hash(u.salt + password))) {
            throw new Fail(403, "邮箱或密码错误");
        }
        return login(u);
    }

    private Object platformLogin() {
        int actype = (int) num("actype", 0);
        String platuid = need("platuid");
        if (actype < 2 || actype > 4) {
            throw new Fail(400, "不支持的登录方式");
        }
        User u = null;
        for (User x : store.users) {
            if (x.actype == actype && platuid.equals(x.platuid)) {
                u = x;
            }
        }
        if (u == null) {
            u = newUser(actype, p.get("username"));
            u.platuid = platuid;
            u.gender = "M".equals(p.get("gender")) ? "M" : "F";
            u.smallavatar = blankToNull(p.get("smallavatar"));
            u.largeavatar = blankToNull(p.get("largeavatar"));
        }
        u.ac = p.get("ac");
        return login(u);
    }

    private Object mailCheckSession() {
        if (viewer == null || (p.get("e") != null && !p.get("e").equalsIgnoreCase(store.user(viewer).mail))) {
            throw new Fail(401, "请先登录");
        }
        newSid = sid;
        return map();
    }

    /** A valid cookie, or else the platform hash sent at login ("a") with the account type ("t"). */
    private Object checkSession() {
        if (viewer != null) {
            newSid = sid;
            return map();
        }
        String a = p.get("a");
        for (User u : store.users) {
            if (a != null && a.equals(u.ac) && String.valueOf(u.actype).equals(p.get("t"))) {
                return login(u);
            }
        }
        throw new Fail(401, "请先登录");
    }

    private User newUser(int actype, String username) {
        User u = new User();
        u.uid = store.next("user");
        u.actype = actype;
        u.username = username == null || username.isBlank() ? "用户" + u.uid : username.trim();
        u.created = now();
        store.users.add(u);
        return u;
    }

    private User mailUser(String mail) {
        for (User u : store.users) {
            if (u.actype == 1 && mail.equals(u.mail)) {
                return u;
            }
        }
        return null;
    }

    private Object login(User u) {
        newSid = token();
        store.sessions.put(newSid, u.uid);
        viewer = u.uid;
        return account(u);
    }

    private Map<String, Object> account(User u) {
        List<Object> books = new ArrayList<>();
        for (Book b : store.books) {
            if (b.owner == u.uid) {
                books.add(bookJson(b));
            }
        }
        return map("user", userJson(u), "booklist", books);
    }

    private User me() {
        if (viewer == null) {
            throw new Fail(401, "请先登录");
        }
        return store.user(viewer);
    }

    private Object updateUser() {
        User u = me();
        String name = p.get("username");
        if (name != null && !name.isBlank()) {
            u.username = name.trim();
        }
        if ("1".equals(p.get("sin"))) {
            u.smallavatar = null;
            u.largeavatar = null;
        }
        if (pic != null) {
            u.smallavatar = u.largeavatar = savePic();
        }
        return map("smallavatar", url(u.smallavatar), "largeavatar", url(u.largeavatar));
    }

    // ---- WeChat and Weibo stand-ins: the code names the WeChat user, the token stands for it

    private Object wechatToken() {
        // Unlike the real WeChat token call, which also needs appid, secret and grant_type and
        // checks the code with WeChat, this stub reads only the code and never checks it, so any
        // code gets a token. The answer also has no refresh_token, which WeChat returns.
        String openid = "wx_" + need("code");
        String token = token();
        store.wechatTokens.put(token, openid);
        return map("access_token", token, "expires_in", 7200, "openid", openid, "scope", "snsapi_userinfo");
    }

    private Object wechatUser() {
        String openid = store.wechatTokens.get(need("access_token"));
        if (openid == null || !openid.equals(p.get("openid"))) {
            throw new Fail(401, "access_token 无效");
        }
        // The real WeChat user info answer also has fields such as province, city, country and
        // privilege, which this answer leaves out; here the nickname is built from the openid and
        // headimgurl is always empty.
        return map("openid", openid, "unionid", openid, "nickname", "微信用户" + openid.substring(3), "sex", 1,
                "headimgurl", "");
    }

    // ---- cards

    private boolean canSee(Card c) {
        if (viewer != null && c.creator == viewer) {
            return true;
        }
        User creator = store.user(c.creator);
        return c.priv == 0 && !c.b && (creator == null || !creator.b);
    }

    private boolean disliked(Card c) {
        return viewer != null && store.dislikes.stream().anyMatch(d -> d.uid == viewer && d.cardid == c.id);
    }

    /** Public cards this viewer may see and hasn't disliked, newest first. */
    private List<Card> publicCards() {
        List<Card> list = filter(store.cards, c -> c.priv == 0 && canSee(c) && !disliked(c));
        list.sort(Comparator.comparingLong((Card c) -> c.id).reversed());
        return list;
    }

    private Object allCards() {
        float category = (float) dec("category", Float.NaN);
        List<Card> list = publicCards();
        if (near(category, 10010) || near(category, 0.1f)) {
            long since = now() - 7 * DAY;
            list = filter(list, c -> c.created >= since);
            list.sort(Comparator.comparingLong((Card c) -> commentCount(c) + collectCount(c)).reversed()
                    .thenComparing(Comparator.comparingLong((Card c) -> c.id).reversed()));
        } else if (!Float.isNaN(category) && !near(category, -1)) {
            list = filter(list, c -> near(c.category, category));
        }
        return cardList(cardPage(list));
    }

    private Object commercialCards() {
        float tag = (float) dec("commercialtag", Float.NaN);
        return cardList(cardPage(filter(publicCards(), c -> near(c.commercialtag, tag))));
    }

    /** The cards in these books (created or collected) that the viewer may see, newest entry first. */
    private Object bookCards(Set<Long> bookids) {
        long before = p.get("datetime") == null ? Long.MAX_VALUE : parseDate(p.get("datetime"));
        List<Entry> list = filter(store.entries, e -> bookids.contains(e.bookid) && e.time < before
                && canSee(store.card(e.cardid)));
        list.sort(Comparator.comparingLong((Entry e) -> e.time).reversed());
        List<Object> cards = new ArrayList<>();
        for (Entry e : list.subList(0, Math.min(PAGE, list.size()))) {
            cards.add(cardJson(store.card(e.cardid), e, null));
        }
        return map("textcardlist", cards);
    }

    private Set<Long> ownerBooks(long uid) {
        user(uid);
        return store.books.stream().filter(b -> b.owner == uid).map(b -> b.bookid).collect(Collectors.toSet());
    }

    /** The viewer's feed: cards created or collected by the viewer and the users followed, and recommended cards. */
    private List<Feed> feed(long uid) {
        Set<Long> actors = new HashSet<>();
        actors.add(uid);
        for (Follow f : store.follows) {
            if (f.follower == uid) {
                actors.add(f.followee);
            }
        }
        List<Feed> list = filter(store.feeds, f -> ("rec".equals(f.kind) || actors.contains(f.actor))
                && canSee(store.card(f.cardid)) && !disliked(store.card(f.cardid)));
        list.sort(Comparator.comparingLong((Feed f) -> f.id).reversed());
        Set<Long> seen = new HashSet<>();
        return filter(list, f -> seen.add(f.cardid));
    }

    private Object feeds() {
        long before = num("ltid", Long.MAX_VALUE);
        List<Object> cards = new ArrayList<>();
        for (Feed f : feed(me().uid)) {
            if (f.id < before && cards.size() < PAGE) {
                Entry entry = "collect".equals(f.kind) ? entry(f.bookid, f.cardid) : null;
                cards.add(cardJson(store.card(f.cardid), entry, f));
            }
        }
        return map("textcardlist", cards);
    }

    private Object search() {
        String users = p.get("u");
        if (users != null) {
            List<Object> list = new ArrayList<>();
            for (User u : store.users) {
                if (list.size() < PAGE && !users.isBlank() && contains(u.username, users)) {
                    list.add(userJson(u));
                }
            }
            return map("userlist", list);
        }
        String word = p.getOrDefault("c", "");
        List<Card> list = word.isBlank() ? new ArrayList<>() : filter(publicCards(),
                c -> contains(c.content, word) || contains(c.title, word) || contains(c.from, word));
        return cardList(offset(list));
    }

    /** Authors ranked by the follows they gained in the last week, then by followers, each with the newest public card. */
    private Object recentAuthors() {
        long since = now() - 7 * DAY;
        List<Card> newest = new ArrayList<>();
        Set<Long> authors = new HashSet<>();
        for (Card c : publicCards()) {
            if (authors.add(c.creator)) {
                newest.add(c);
            }
        }
        newest.sort(Comparator.comparingLong((Card c) -> follows(f -> f.followee == c.creator && f.time >= since).size())
                .thenComparingLong(c -> follows(f -> f.followee == c.creator).size()).reversed());
        return cardList(newest.subList(0, Math.min(PAGE, newest.size())));
    }

    private Card visibleCard() {
        Card c = store.card(id("cardid"));
        if (c == null || !canSee(c)) {
            throw new Fail(404, "这篇文字不存在");
        }
        return c;
    }

    private Object newCard() {
        User u = me();
        Book book = book(id("originbookid"));
        if (book.owner != u.uid) {
            throw new Fail(403, "只能放进自己的文集");
        }
        String content = need("content");
        boolean edit = p.get("textcardid") != null && !p.get("textcardid").isEmpty();
        Card c = edit ? store.card(id("textcardid")) : new Card();
        if (c == null) {
            throw new Fail(404, "这篇文字不存在");
        }
        if (edit && c.creator != u.uid) {
            throw new Fail(403, "只能编辑自己的文字");
        }
        String oldUrl = url(c.pic);
        c.pic = pic != null ? savePic() : oldUrl != null && oldUrl.equals(p.get("picpath")) ? c.pic : null;
        c.content = content;
        c.title = p.get("title");
        c.from = p.get("from");
        String type = p.getOrDefault("type", "");
        c.type = type.matches("[a-z]+_\\d+_\\d+_[0-4]_\\d+") ? type : "yyh_0_1_0_1";
        c.original = "1".equals(p.get("original")) || "true".equals(p.get("original"));
        c.category = (float) dec("category", 0);
        c.priv = (int) num("priv", 0);
        c.commercialtag = (float) dec("commercialtag", 0);
        c.b = u.b || "1".equals(p.get("b"));
        c.contribute = "1".equals(p.get("contribute"));
        if (!edit) {
            c.id = store.next("card");
            c.creator = u.uid;
            c.created = now();
            c.bookid = book.bookid;
            store.cards.add(c);
            addEntry(book, c, u.uid, true);
        } else if (c.bookid != book.bookid) {
            store.entries.removeIf(e -> e.cardid == c.id && (e.origin || e.bookid == book.bookid));
            c.bookid = book.bookid;
            addEntry(book, c, u.uid, true);
        }
        if (c.priv == 0 && store.feeds.stream().noneMatch(f -> f.cardid == c.id && "create".equals(f.kind))) {
            addFeed("create", c, u.uid, book.bookid);
        }
        return cardJson(c, null, null);
    }

    private Object deleteCard() {
        User u = me();
        Card c = store.card(id("cardid"));
        if (c == null) {
            throw new Fail(404, "这篇文字不存在");
        }
        if (c.creator == u.uid) {
            removeCard(c);
        } else if (!store.entries.removeIf(e -> e.cardid == c.id && e.uid == u.uid && !e.origin)) {
            throw new Fail(403, "只能删除自己的文字");
        } else {
            store.feeds.removeIf(f -> f.cardid == c.id && f.actor == u.uid && "collect".equals(f.kind));
        }
        return map();
    }

    private void removeCard(Card c) {
        store.cards.remove(c);
        store.entries.removeIf(e -> e.cardid == c.id);
        store.feeds.removeIf(f -> f.cardid == c.id);
        store.comments.removeIf(x -> x.cardid == c.id);
        store.notices.removeIf(n -> n.cardid == c.id);
        store.dislikes.removeIf(d -> d.cardid == c.id);
    }

    private Object dislike() {
        long uid = me().uid;
        Card c = visibleCard();
        if (!disliked(c)) {
            Store.Dislike d = new Store.Dislike();
            d.uid = uid;
            d.cardid = c.id;
            store.dislikes.add(d);
        }
        return map();
    }

    // ---- likes and comments

    private boolean liked(Card c, long uid) {
        return store.comments.stream().anyMatch(x -> x.cardid == c.id && x.uid == uid && x.type == 1);
    }

    private Object like() {
        long uid = me().uid;
        Card c = visibleCard();
        if (!liked(c, uid)) {
            addComment(c, uid, 1, "", 0);
            notify(c.creator, 6, c.id, 0, null);
        }
        return map();
    }

    private Object cancelLike() {
        long uid = me().uid;
        Card c = visibleCard();
        store.comments.removeIf(x -> x.cardid == c.id && x.uid == uid && x.type == 1);
        return map();
    }

    private Comment addComment(Card c, long uid, int type, String content, long receiver) {
        Comment x = new Comment();
        x.id = store.next("comment");
        x.cardid = c.id;
        x.uid = uid;
        x.type = type;
        x.content = content;
        x.receiver = receiver;
        x.time = now();
        store.comments.add(x);
        return x;
    }

    private List<Comment> comments(Card c, int type) {
        List<Comment> list = filter(store.comments, x -> x.cardid == c.id && (type < 0 || x.type == type));
        list.sort(Comparator.comparingLong((Comment x) -> x.id).reversed());
        return list;
    }

    /** Likes and comments together, newest first. */
    private Object cardComments() {
        Card c = visibleCard();
        return commentList(commentPage(comments(c, -1)), new ArrayList<>(), comments(c, 0).size(), false);
    }

    /** Comments only; with hot=1 ordered by likes and paged by offset, else newest first with the top three as hot. */
    private Object justComments() {
        Card c = visibleCard();
        List<Comment> all = comments(c, 0);
        List<Comment> byLikes = new ArrayList<>(all);
        byLikes.sort(Comparator.comparingInt((Comment x) -> x.likers.size()).reversed());
        if ("1".equals(p.get("hot"))) {
            return commentList(offset(byLikes, p.get("ltid")), new ArrayList<>(), all.size(), false);
        }
        List<Comment> hot = new ArrayList<>();
        if (p.get("ltid") == null) {
            hot = filter(byLikes, x -> x.likers.size() > 0);
            hot = hot.subList(0, Math.min(3, hot.size()));
        }
        return commentList(commentPage(all), hot, all.size(), false);
    }

    private Object userComments() {
        long uid = user(id("u")).uid;
        List<Comment> list = filter(store.comments, x -> x.uid == uid && canSee(store.card(x.cardid)));
        list.sort(Comparator.comparingLong((Comment x) -> x.id).reversed());
        return commentList(commentPage(list), new ArrayList<>(), list.size(), true);
    }

    private Object newComment() {
        long uid = me().uid;
        Card c = visibleCard();
        String content = need("content");
        User receiver = p.get("receiverid") == null ? null : store.user(num("receiverid", 0));
        Comment x = addComment(c, uid, 0, content, receiver == null ? 0 : receiver.uid);
        notify(c.creator, 2, c.id, 0, content);
        if (receiver != null && receiver.uid != c.creator) {
            notify(receiver.uid, 7, c.id, 0, content);
        }
        return commentJson(x, false);
    }

    private Object deleteComment() {
        long uid = me().uid;
        Comment x = store.comment(id("commentid"));
        if (x == null) {
            throw new Fail(404, "这条评论不存在");
        }
        Card c = store.card(x.cardid);
        if (x.uid != uid && (c == null || c.creator != uid)) {
            throw new Fail(403, "只能删除自己的评论");
        }
        store.comments.remove(x);
        return map();
    }

    /** result: "0" own comment, "1" already liked, "2" done. */
    private Object likeComment() {
        long uid = me().uid;
        Comment x = store.comment(id("commentid"));
        if (x == null) {
            throw new Fail(404, "这条评论不存在");
        }
        if (x.uid == uid) {
            return map("result", "0");
        }
        if ("1".equals(p.get("cancel"))) {
            x.likers.remove(uid);
        } else if (x.likers.contains(uid)) {
            return map("result", "1");
        } else {
            x.likers.add(uid);
            notify(x.uid, 8, x.cardid, 0, x.content);
        }
        return map("result", "2");
    }

    // ---- books and collects

    private Object newBook() {
        User u = me();
        String name = need("bookname").trim();
        String bookid = p.get("bookid");
        Book b = bookid == null || bookid.isEmpty() ? null : book(id("bookid"));
        if (b != null && b.owner != u.uid) {
            throw new Fail(403, "只能编辑自己的文集");
        }
        for (Book other : store.books) {
            if (other.owner == u.uid && other != b && name.equals(other.name)) {
                throw new Fail(409, "已有同名文集");
            }
        }
        if (b == null) {
            b = new Book();
            b.bookid = store.next("book");
            b.owner = u.uid;
            b.created = now();
            store.books.add(b);
        }
        b.name = name;
        if (pic != null) {
            b.pic = savePic();
        }
        return bookJson(b);
    }

    private Object deleteBook() {
        User u = me();
        Book b = book(id("bookid"));
        if (b.owner != u.uid) {
            throw new Fail(403, "只能删除自己的文集");
        }
        for (Entry e : filter(store.entries, e -> e.bookid == b.bookid && e.origin)) {
            removeCard(store.card(e.cardid));
        }
        store.entries.removeIf(e -> e.bookid == b.bookid);
        store.feeds.removeIf(f -> f.bookid == b.bookid);
        store.notices.removeIf(n -> n.bookid == b.bookid);
        store.books.remove(b);
        return map();
    }

    private Object collect() {
        User u = me();
        Card c = visibleCard();
        Book b = book(id("collectbookid"));
        if (b.owner != u.uid) {
            throw new Fail(403, "只能收藏到自己的文集");
        }
        if (entry(b.bookid, c.id) != null) {
            throw new Fail(409, "已收藏");
        }
        addEntry(b, c, u.uid, false);
        notify(c.creator, 1, c.id, b.bookid, null);
        if (c.priv == 0) {
            addFeed("collect", c, u.uid, b.bookid);
        }
        return map();
    }

    private void addEntry(Book b, Card c, long uid, boolean origin) {
        // Entry times page the user's and book's lists at second precision, so each of an owner's is later than the last.
        Set<Long> books = ownerBooks(b.owner);
        long t = now();
        for (Entry e : store.entries) {
            if (books.contains(e.bookid) && e.time >= t) {
                t = e.time + 1000;
            }
        }
        Entry e = new Entry();
        e.bookid = b.bookid;
        e.cardid = c.id;
        e.uid = uid;
        e.time = t;
        e.origin = origin;
        store.entries.add(e);
    }

    private Entry entry(long bookid, long cardid) {
        for (Entry e : store.entries) {
            if (e.bookid == bookid && e.cardid == cardid) {
                return e;
            }
        }
        return null;
    }

    private void addFeed(String kind, Card c, long actor, long bookid) {
        Feed f = new Feed();
        f.id = store.next("feed");
        f.kind = kind;
        f.cardid = c.id;
        f.actor = actor;
        f.bookid = bookid;
        f.time = now();
        store.feeds.add(f);
    }

    // ---- follows and notices

    private Object follow() {
        User u = me();
        User target = user(id("fid"));
        if (target.uid == u.uid) {
            throw new Fail(400, "不能订阅自己");
        }
        Follow f = store.follow(u.uid, target.uid);
        if ("1".equals(p.get("cancel"))) {
            store.follows.remove(f);
        } else if (f == null) {
            f = new Follow();
            f.follower = u.uid;
            f.followee = target.uid;
            f.time = now();
            store.follows.add(f);
            notify(target.uid, 5, 0, 0, null);
        }
        return map();
    }

    private List<Follow> follows(Predicate<Follow> which) {
        return filter(store.follows, which);
    }

    /** Followers (fans true) or followings of a user, by follow time, paged by the offset i. */
    private Object userList(long uid, boolean fans) {
        List<Follow> list = follows(f -> (fans ? f.followee : f.follower) == uid);
        list.sort(Comparator.comparingLong((Follow f) -> f.time).thenComparingLong(f -> fans ? f.follower : f.followee)
                .reversed());
        List<Object> users = new ArrayList<>();
        for (Follow f : offset(list, p.get("i"))) {
            Map<String, Object> u = userJson(store.user(fans ? f.follower : f.followee));
            u.put("followdatetime", date(f.time));
            users.add(u);
        }
        return map("userlist", users);
    }

    private void notify(long to, int type, long cardid, long bookid, String content) {
        if (viewer == null || to == viewer) {
            return;
        }
        Notice n = new Notice();
        n.id = store.next("notice");
        n.to = to;
        n.from = viewer;
        n.type = type;
        n.cardid = cardid;
        n.bookid = bookid;
        n.content = content;
        n.time = now();
        store.notices.add(n);
    }

    private List<Notice> myNotices() {
        long uid = me().uid;
        List<Notice> list = filter(store.notices, n -> n.to == uid);
        list.sort(Comparator.comparingLong((Notice n) -> n.id).reversed());
        return list;
    }

    private Object noticeCount() {
        List<Notice> list = myNotices();
        if (p.get("anid") != null) {
            long after = num("anid", 0);
            list = filter(list, n -> n.id > after);
        } else if (p.get("datetime") != null) {
            long after = parseDate(p.get("datetime"));
            list = filter(list, n -> n.time > after);
        }
        return map("noticount", list.size() + "");
    }

    private Object noticeList() {
        long after = num("anid", 0);
        long before = num("bnid", Long.MAX_VALUE);
        boolean comments = "1".equals(p.get("cmt"));
        List<Object> list = new ArrayList<>();
        for (Notice n : myNotices()) {
            if (n.id > after && n.id < before && list.size() < PAGE && (!comments || n.type == 2 || n.type == 7)) {
                Card c = store.card(n.cardid);
                list.add(map("notiid", n.id + "", "notitype", n.type, "textcard", c == null ? null : cardJson(c, null, null),
                        "collectbook", n.bookid == 0 ? null : bookJson(store.book(n.bookid)),
                        "creator", userJson(store.user(n.from)), "noti_datetime", date(n.time), "content", n.content));
            }
        }
        return map("noticelist", list);
    }

    private Object splash() {
        long after = num("splashid", 0);
        List<Object> list = new ArrayList<>();
        for (Store.Splash s : store.splash) {
            if (Long.parseLong(s.splashid) > after && parseDate(s.endtime) > System.currentTimeMillis()) {
                list.add(map("splashid", s.splashid, "starttime", s.starttime, "endtime", s.endtime,
                        "imageurl", url(s.imageurl), "jumpurl", s.jumpurl, "jumptext", s.jumptext,
                        "showtimes", s.showtimes, "hasshowtimes", 0));
            }
        }
        return map("splashlist", list);
    }

    // ---- JSON views: ids as digit strings, dates as "yyyy-MM-dd HH:mm:ss", flags as 0/1

    private Map<String, Object> userJson(User u) {
        boolean followed = viewer != null && store.follow(viewer, u.uid) != null;
        return map("uid", u.uid + "", "username", u.username, "gender", u.gender,
                "smallavatar", url(u.smallavatar), "largeavatar", url(u.largeavatar),
                "fanscnt", follows(f -> f.followee == u.uid).size(), "followcnt", follows(f -> f.follower == u.uid).size(),
                "usercardcnt", filter(store.cards, c -> c.creator == u.uid && canSee(c)).size(),
                "edi", bit(u.edi), "commercialtags", u.commercialtags, "actype", u.actype,
                "hasfollowed", bit(followed), "b", bit(u.b));
    }

    private Map<String, Object> bookJson(Book b) {
        if (b == null) {
            return null;
        }
        int count = filter(store.entries, e -> e.bookid == b.bookid && canSee(store.card(e.cardid))).size();
        return map("bookid", b.bookid + "", "bookname", b.name, "picpath", url(b.pic),
                "creator", userJson(store.user(b.owner)), "cardcnt", count, "followcnt", 0, "datetime", date(b.created));
    }

    /** A card; entry gives its place in a book (and the collector), feed its feedid. */
    private Map<String, Object> cardJson(Card c, Entry entry, Feed feed) {
        Map<String, Object> m = map("textcardid", c.id + "", "type", c.type, "content", c.content, "title", c.title,
                "from", c.from, "picpath", url(c.pic), "commercialtag", c.commercialtag,
                "creator", userJson(store.user(c.creator)), "datetime", date(c.created),
                "showtime", c.showtime == null ? null : date(c.showtime), "originbook", bookJson(store.book(c.bookid)),
                "commentcnt", commentCount(c), "collectcnt", collectCount(c), "rec", c.rec, "category", c.category,
                "original", bit(c.original), "priv", c.priv, "hasliked", bit(viewer != null && liked(c, viewer)),
                "jumpurl", c.jumpurl, "jumpbuttontext", c.jumpbuttontext, "moretagstring", c.moretagstring,
                "contribute", bit(c.contribute), "b", bit(c.b));
        if (feed != null) {
            m.put("feedid", feed.id + "");
        }
        if (entry != null) {
            m.put("cibdatetime", date(entry.time));
            if (!entry.origin) {
                m.put("f_c_user", userJson(store.user(entry.uid)));
                m.put("f_c_book", bookJson(store.book(entry.bookid)));
            }
        }
        return m;
    }

    private long commentCount(Card c) {
        return store.comments.stream().filter(x -> x.cardid == c.id).count();
    }

    private long collectCount(Card c) {
        return store.entries.stream().filter(e -> e.cardid == c.id && !e.origin).count();
    }

    private Map<String, Object> commentJson(Comment x, boolean withCard) {
        User receiver = x.receiver == 0 ? null : store.user(x.receiver);
        Card c = withCard ? store.card(x.cardid) : null;
        return map("commentid", x.id + "", "content", x.content, "type", x.type, "likecnt", x.likers.size(),
                "datetime", date(x.time), "creator", userJson(store.user(x.uid)),
                "receiver", receiver == null ? null : userJson(receiver), "textcard", c == null ? null : cardJson(c, null, null));
    }

    private Object cardList(List<Card> cards) {
        return map("textcardlist", cards.stream().map(c -> cardJson(c, null, null)).collect(Collectors.toList()));
    }

    private Object commentList(List<Comment> list, List<Comment> hot, int count, boolean withCard) {
        return map("commentlist", list.stream().map(x -> commentJson(x, withCard)).collect(Collectors.toList()),
                "hotlist", hot.stream().map(x -> commentJson(x, withCard)).collect(Collectors.toList()), "count", count);
    }

    // ---- helpers

    /** The PAGE items after the one whose id is after (or, when that one is gone, those with a smaller id). */
    private static <T> List<T> page(List<T> list, String after, ToLongFunction<T> id) {
        List<T> rest = list;
        if (after != null && after.matches("\\d+")) {
            long a = Long.parseLong(after);
            int i = 0;
            while (i < list.size() && id.applyAsLong(list.get(i)) != a) {
                i++;
            }
            rest = i < list.size() ? list.subList(i + 1, list.size()) : filter(list, t -> id.applyAsLong(t) < a);
        }
        return rest.subList(0, Math.min(PAGE, rest.size()));
    }

    private List<Card> cardPage(List<Card> list) {
        return page(list, p.get("i"), c -> c.id);
    }

    private List<Comment> commentPage(List<Comment> list) {
        return page(list, p.get("ltid"), x -> x.id);
    }

    private static <T> List<T> offset(List<T> list, String from) {
        int i = from != null && from.matches("\\d+") ? Math.min(Integer.parseInt(from), list.size()) : 0;
        return list.subList(i, Math.min(i + PAGE, list.size()));
    }

    private <T> List<T> offset(List<T> list) {
        return offset(list, p.get("i"));
    }

    private static <T> List<T> filter(List<T> list, Predicate<T> which) {
        return list.stream().filter(which).collect(Collectors.toCollection(ArrayList::new));
    }

    private User user(long uid) {
        User u = store.user(uid);
        if (u == null) {
            throw new Fail(404, "用户不存在");
        }
        return u;
    }

    private Book book(long id) {
        Book b = store.book(id);
        if (b == null) {
            throw new Fail(404, "文集不存在");
        }
        return b;
    }

    private String need(String key) {
        String v = p.get(key);
        if (v == null || v.isBlank()) {
            throw new Fail(400, "缺少参数 " + key);
        }
        return v;
    }

    private long id(String key) {
        try {
            return Long.parseLong(need(key).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "参数错误 " + key);
        }
    }

    private long num(String key, long fallback) {
        try {
            return Long.parseLong(p.get(key).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private double dec(String key, double fallback) {
        try {
            return Double.parseDouble(p.get(key).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean near(float a, float b) {
        return Math.abs(a - b) < 0.01;
    }

    private static boolean contains(String text, String word) {
        return text != null && text.toLowerCase().contains(word.toLowerCase());
    }

    private static int bit(boolean b) {
        return b ? 1 : 0;
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    /** Times are kept to the second, as the app sends them back. */
    private static long now() {
        return System.currentTimeMillis() / 1000 * 1000;
    }

    private static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    private static long parseDate(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s.trim()).getTime();
        } catch (ParseException e) {
            throw new Fail(400, "时间格式错误");
        }
    }

    /** A stored picture name becomes a URL on the host the request came to; other values are URLs already. */
    private String url(String pic) {
        if (pic == null || pic.isEmpty()) {
            return null;
        }
        return pic.startsWith("http://") || pic.startsWith("https://") ? pic : base + "bramenix/img/" + pic;
    }

    private String savePic() {
        String name = store.next("pic") + ".jpg";
        store.picDir.mkdirs();
        try {
            Files.write(new File(store.picDir, name).toPath(), pic);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return name;
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                m.put((String) pairs[i], pairs[i + 1]);
            }
        }
        return m;
    }

    private static String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hash(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
