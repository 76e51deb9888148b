/*
 * Replacement for the app's backend server (and for the WeChat and Weibo HTTP APIs it signs in through), for this
 * machine only: the HTTP side. It listens on 127.0.0.1 and serves /bramenix/<endpoint>, the pictures under
 * /bramenix/img/, /BrameNixGZH/checkcode, /sns/oauth2/access_token, /sns/userinfo and /2/users/show.json.
 * Usage: BackendServer <port> <dataFile>
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static final Gson gson = new Gson();
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");

    private final HttpServer server;
    private final Store store;
    private final Api api;

    private BackendServer(HttpServer server, Store store) {
        this.server = server;
        this.store = store;
        this.api = new Api(store);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: BackendServer <port> <dataFile>");
            System.exit(2);
        }
        BackendServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("backend listening on http://127.0.0.1:" + s.port() + "/");
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public static BackendServer start(int port, File dataFile) throws IOException {
        Store store = Store.load(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer s = new BackendServer(server, store);
        server.createContext("/", s::handle);
        server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** For tests only: a code that checkcode accepts. */
    public void addInviteCode(String code) {
        synchronized (store) {
            store.inviteCodes.add(code);
            saveQuietly();
        }
    }

    /** For tests only: a value that getcmd hands out. */
    public void setCmd(String key, Object value) {
        synchronized (store) {
            store.cmd.put(key, value);
            saveQuietly();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        Object body;
        try {
            if (path.startsWith("/bramenix/img/")) {
                servePicture(ex, path.substring("/bramenix/img/".length()));
                return;
            }
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] data = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] pic = null;
            if (type != null && type.startsWith("multipart/form-data")) {
                pic = parseMultipart(data, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), params);
            } else {
                parseForm(new String(data, StandardCharsets.UTF_8), params);
            }
            synchronized (store) {
                api.p = params;
                api.pic = pic;
                api.sid = cookie(ex, "sid");
                String host = ex.getRequestHeaders().getFirst("Host");
                api.base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
                try {
                    body = api.call(path);
                } finally {
                    store.save();
                }
                if (api.newSid != null) {
                    ex.getResponseHeaders().add("Set-Cookie", "sid=" + api.newSid + "; Path=/; Max-Age=31536000; HttpOnly");
                }
            }
        } catch (Api.Fail f) {
            status = f.status;
            body = Api.map("errormsg", f.getMessage());
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            status = 500;
            body = Api.map("errormsg", "服务器出错，请重试");
        }
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void servePicture(HttpExchange ex, String name) throws IOException {
        File file = new File(store.picDir, name);
        if (!name.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9]+") || !file.isFile()) {
            throw new Api.Fail(404, "图片不存在");
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type != null ? type : "image/jpeg", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
    }

    /** Puts the text parts into params (as UTF-8) and returns the file part, if any. */
    private static byte[] parseMultipart(byte[] data, String boundary, Map<String, String> params) {
        // ISO-8859-1 maps each byte to one char, so the parts can be cut as text and turned back into bytes.
        String body = new String(data, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        byte[] file = null;
        int at = body.indexOf(delimiter);
        while (at >= 0 && !body.startsWith("--", at + delimiter.length())) {
            int start = body.indexOf("\r\n", at) + 2;
            int end = body.indexOf("\r\n" + delimiter, start);
            int split = body.indexOf("\r\n\r\n", start);
            if (start < 2 || end < 0 || split < 0 || split > end) {
                break;
            }
            String headers = body.substring(start, split);
            byte[] content = body.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(headers);
            if (headers.contains("filename=")) {
                file = content;
            } else if (name.find()) {
                params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = end + 2;
        }
        return file;
    }

    private void saveQuietly() {
        try {
            store.save();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
