// Stand-in replacement for the service's server, used by tests and the start: a loopback HTTP
// server answering the app's API requests (<url>api/v1/...), its post page JSON (<url>p/CODE/),
// the inbox page, and placeholder images and videos, from in-memory data seeded from seed.json.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ReplacementServer implements HttpHandler {

    /** System property holding the reset of the running server, shared by all class loaders. */
    private static final String RESET_KEY = "replacement.reset";

    private static ReplacementServer shared;

    private final String url;
    private ReplacementData data;
    private Runnable reset;
    private final Map<String, Long> sessions = new HashMap<>();

    private ReplacementServer(String url) {
        this.url = url;
    }

    /**
     * Starts the server once per JVM, on a free loopback port, and sets service.url to it. A
     * second class loader (another test sandbox) gets a handle on the same running server.
     */
    public static synchronized ReplacementServer shared() {
        if (shared != null) {
            return shared;
        }
        Object running = System.getProperties().get(RESET_KEY);
        if (running instanceof Runnable && System.getProperty("service.url") != null) {
            shared = new ReplacementServer(System.getProperty("service.url"));
            shared.reset = (Runnable) running;
            return shared;
        }
        final HttpServer[] server = new HttpServer[1];
        // Started from a daemon thread, so the server's own thread is a daemon too and never keeps
        // the JVM alive.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    server[0] = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                    server[0].start();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (server[0] == null) {
            throw new IllegalStateException("replacement server did not start");
        }
        final ReplacementServer s = new ReplacementServer("http://127.0.0.1:" + server[0].getAddress().getPort() + "/");
        s.data = new ReplacementData(s.url);
        s.reset = new Runnable() {
            @Override
            public void run() {
                synchronized (s) {
                    s.data.seed();
                }
            }
        };
        server[0].createContext("/", s);
        System.getProperties().put(RESET_KEY, s.reset);
        System.setProperty("service.url", s.url);
        shared = s;
        return s;
    }

    public String url() {
        return url;
    }

    /**
     * Reseeds the data from the seed file; sessions stay valid.
     */
    public void reset() {
        reset.run();
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            Map<String, String> form = parseForm(readBody(ex.getRequestBody()));
            List<String> seg = new ArrayList<>();
            for (String s : path.split("/")) {
                if (s.length() > 0) {
                    seg.add(s);
                }
            }
            synchronized (this) {
                if (seg.size() >= 2 && seg.get(0).equals("api") && seg.get(1).equals("v1")) {
                    api(ex, seg.subList(2, seg.size()), query, form);
                } else if (seg.size() == 3 && seg.get(0).equals("img")) {
                    image(ex, seg.get(1), path);
                } else if (seg.size() == 2 && seg.get(0).equals("video")) {
                    // Every video path gets the same short fixed body, whatever its id, unlike the
                    // real server, which returns the stored video for that path.
                    send(ex, 200, "video/mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2',
                            0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'});
                } else if (seg.size() == 2 && seg.get(0).equals("p")) {
                    postPage(ex, seg.get(1));
                } else {
                    fail(ex, 404, "not found");
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            fail(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, List<String> seg, Map<String, String> query, Map<String, String> form) throws IOException {
        String route = join(seg);
        if (route.equals("si/fetch_headers")) {
            ex.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token() + "; Path=/");
            ex.sendResponseHeaders(200, -1);
            return;
        }
        JsonObject signed = signedBody(form);
        if (route.equals("accounts/login")) {
            login(ex, signed);
            return;
        }

        Long viewerPk = sessions.get(cookie(ex, "sessionid"));
        if (viewerPk == null) {
            JsonObject o = new JsonObject();
            o.addProperty("message", "login_required");
            o.addProperty("status", "fail");
            json(ex, 403, o);
            return;
        }
        long viewer = viewerPk;
        ReplacementData d = data;
        ReplacementData.UserRec me = d.users.get(viewer);

        if (route.equals("news/inbox")) {
            send(ex, 200, "text/html; charset=utf-8", inbox(viewer).getBytes("UTF-8"));
        } else if (route.equals("news")) {
            JsonArray stories = new JsonArray();
            for (ReplacementData.NewsRec n : d.newsFor(viewer)) {
                stories.add(d.story(n));
            }
            JsonObject o = ReplacementData.ok();
            o.add("stories", stories);
            json(ex, 200, o);
        } else if (route.equals("accounts/current_user")) {
            JsonObject o = ReplacementData.ok();
            o.add("user", d.fullUser(viewer, me));
            json(ex, 200, o);
        } else if (route.equals("users/search")) {
            String q = searchText(query.get("q"));
            JsonArray users = new JsonArray();
            for (ReplacementData.UserRec u : d.users.values()) {
                if (u.username.toLowerCase(Locale.US).contains(q) || u.fullName.toLowerCase(Locale.US).contains(q)) {
                    users.add(d.user(viewer, u));
                }
            }
            JsonObject o = ReplacementData.ok();
            o.add("users", users);
            o.addProperty("num_results", users.size());
            o.addProperty("has_more", false);
            json(ex, 200, o);
        } else if (route.equals("tags/search")) {
            String q = searchText(query.get("q"));
            JsonArray results = new JsonArray();
            for (Map.Entry<String, Long> tag : d.tags.entrySet()) {
                if (tag.getKey().contains(q)) {
                    int count = 0;
                    for (ReplacementData.Post p : d.posts.values()) {
                        if (ReplacementData.hasTag(p, tag.getKey())) {
                            count++;
                        }
                    }
                    JsonObject t = new JsonObject();
                    t.addProperty("id", tag.getValue());
                    t.addProperty("name", tag.getKey());
                    t.addProperty("media_count", count);
                    results.add(t);
                }
            }
            JsonObject o = ReplacementData.ok();
            o.add("results", results);
            o.addProperty("num_results", results.size());
            json(ex, 200, o);
        } else if (route.equals("feed/timeline")) {
            List<ReplacementData.Post> list = new ArrayList<>();
            for (ReplacementData.Post p : d.visible(viewer)) {
                if (p.user == viewer || me.following.contains(p.user)) {
                    list.add(p);
                }
            }
            json(ex, 200, d.feedPage(viewer, list, query.get("max_id")));
        } else if (route.equals("feed/popular")) {
            List<ReplacementData.Post> list = new ArrayList<>();
            for (ReplacementData.Post p : d.visible(viewer)) {
                if (!d.users.get(p.user).isPrivate) {
                    list.add(p);
                }
            }
            json(ex, 200, d.feedPage(viewer, list, query.get("max_id")));
        } else if (route.equals("feed/liked")) {
            List<ReplacementData.Post> list = new ArrayList<>();
            for (ReplacementData.Post p : d.visible(viewer)) {
                if (p.likers.contains(viewer)) {
                    list.add(p);
                }
            }
            json(ex, 200, d.feedPage(viewer, list, query.get("max_id")));
        } else if (seg.size() == 3 && route.startsWith("feed/tag/")) {
            List<ReplacementData.Post> list = new ArrayList<>();
            for (ReplacementData.Post p : d.visible(viewer)) {
                if (ReplacementData.hasTag(p, seg.get(2))) {
                    list.add(p);
                }
            }
            json(ex, 200, d.feedPage(viewer, list, query.get("max_id")));
        } else if (seg.size() == 3 && route.startsWith("feed/location/")) {
            List<ReplacementData.Post> list = new ArrayList<>();
            for (ReplacementData.Post p : d.visible(viewer)) {
                if (String.valueOf(p.place).equals(seg.get(2))) {
                    list.add(p);
                }
            }
            json(ex, 200, d.feedPage(viewer, list, query.get("max_id")));
        } else if (seg.size() == 3 && route.startsWith("feed/user/")) {
            ReplacementData.UserRec u = userById(seg.get(2));
            if (u == null) {
                fail(ex, 404, "User not found");
                return;
            }
            if (!d.canSee(viewer, u.pk)) {
                fail(ex, 400, "Not authorized to view user");
                return;
            }
            List<ReplacementData.Post> list = new ArrayList<>();
            for (ReplacementData.Post p : d.visible(viewer)) {
                if (p.user == u.pk) {
                    list.add(p);
                }
            }
            json(ex, 200, d.feedPage(viewer, list, query.get("max_id")));
        } else if (seg.size() == 3 && seg.get(0).equals("users") && seg.get(2).equals("info")) {
            ReplacementData.UserRec u = userById(seg.get(1));
            if (u == null) {
                fail(ex, 404, "User not found");
                return;
            }
            JsonObject o = ReplacementData.ok();
            o.add("user", d.fullUser(viewer, u));
            json(ex, 200, o);
        } else if (seg.size() == 3 && seg.get(0).equals("friendships")
                && (seg.get(2).equals("followers") || seg.get(2).equals("following"))) {
            ReplacementData.UserRec u = userById(seg.get(1));
            if (u == null) {
                fail(ex, 404, "User not found");
                return;
            }
            List<ReplacementData.UserRec> list = new ArrayList<>();
            if (d.canSee(viewer, u.pk)) {
                if (seg.get(2).equals("followers")) {
                    list = d.followers(u.pk);
                } else {
                    for (Long pk : u.following) {
                        list.add(d.users.get(pk));
                    }
                }
            }
            json(ex, 200, d.usersPage(viewer, list, query.get("max_id")));
        } else if (seg.size() == 3 && seg.get(0).equals("friendships")) {
            friendship(ex, seg.get(1), seg.get(2), viewer, me);
        } else if (seg.size() >= 3 && seg.get(0).equals("media")) {
            media(ex, seg, signed, viewer);
        } else {
            fail(ex, 404, "not found");
        }
    }

    private void loginFailed(HttpExchange ex, String type, String title, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        o.addProperty("status", "fail");
        o.addProperty("error_type", type);
        o.addProperty("error_title", title);
        json(ex, 400, o);
    }

    private void login(HttpExchange ex, JsonObject signed) throws IOException {
        String username = signed != null && signed.has("username") ? signed.get("username").getAsString() : "";
        String password = signed != null && signed.has("password") ? signed.get("password").getAsString() : "";
        ReplacementData.UserRec u = data.userByName(username);
        if (u == null) {
            loginFailed(ex, "invalid_user", "Incorrect username", "The username you entered doesn't appear to belong to an account.");
            return;
        }
        if (!u.password.equals(password)) {
            loginFailed(ex, "bad_password", "Incorrect password", "The password you entered is incorrect.");
            return;
        }
        String session = token();
        sessions.put(session, u.pk);
        ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/; HttpOnly");
        ex.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token() + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "ds_user_id=" + u.pk + "; Path=/");
        JsonObject o = ReplacementData.ok();
        o.add("logged_in_user", data.user(0, u));
        json(ex, 200, o);
    }

    private void friendship(HttpExchange ex, String verb, String id, long viewer, ReplacementData.UserRec me) throws IOException {
        ReplacementData.UserRec u = userById(id);
        if (u == null) {
            fail(ex, 404, "User not found");
            return;
        }
        if (verb.equals("show")) {
            json(ex, 200, data.friendship(viewer, u));
            return;
        }
        if (verb.equals("create") && u.pk != viewer) {
            if (!me.following.contains(u.pk)) {
                if (u.isPrivate) {
                    me.requested.add(u.pk);
                } else {
                    me.following.add(u.pk);
                    data.addNews(u.pk, viewer, "follow", 0, null);
                }
            }
        } else if (verb.equals("destroy")) {
            me.following.remove(u.pk);
            me.requested.remove(u.pk);
        } else {
            fail(ex, 400, "bad request");
            return;
        }
        JsonObject o = ReplacementData.ok();
        o.add("friendship_status", data.friendship(viewer, u));
        json(ex, 200, o);
    }

    private void media(HttpExchange ex, List<String> seg, JsonObject signed, long viewer) throws IOException {
        ReplacementData d = data;
        ReplacementData.Post p = d.post(seg.get(1));
        String verb = seg.get(2);
        if (p == null || !d.canSee(viewer, p.user)) {
            if (verb.equals("info")) {
                // An empty item list: the app reports the post as not found.
                JsonObject o = ReplacementData.ok();
                o.add("items", new JsonArray());
                json(ex, 200, o);
            } else {
                fail(ex, 404, "Media not found or unavailable");
            }
            return;
        }
        if (seg.size() == 3 && verb.equals("info")) {
            JsonArray items = new JsonArray();
            items.add(d.media(viewer, p));
            JsonObject o = ReplacementData.ok();
            o.add("items", items);
            o.addProperty("num_results", 1);
            json(ex, 200, o);
        } else if (seg.size() == 3 && verb.equals("likers")) {
            JsonArray users = new JsonArray();
            for (Long pk : p.likers) {
                users.add(d.user(viewer, d.users.get(pk)));
            }
            JsonObject o = ReplacementData.ok();
            o.add("users", users);
            o.addProperty("user_count", users.size());
            json(ex, 200, o);
        } else if (seg.size() == 3 && verb.equals("comments")) {
            JsonArray comments = new JsonArray();
            for (ReplacementData.CommentRec c : p.comments) {
                comments.add(d.comment(viewer, p, c));
            }
            JsonObject o = ReplacementData.ok();
            o.add("comments", comments);
            o.addProperty("comment_count", comments.size());
            json(ex, 200, o);
        } else if (seg.size() == 3 && (verb.equals("like") || verb.equals("unlike"))) {
            if (verb.equals("like")) {
                if (p.likers.add(viewer)) {
                    d.addNews(p.user, viewer, "like", p.pk, null);
                }
            } else {
                p.likers.remove(viewer);
            }
            json(ex, 200, ReplacementData.ok());
        } else if (seg.size() == 3 && verb.equals("comment")) {
            String text = signed != null && signed.has("comment_text") ? signed.get("comment_text").getAsString().trim() : "";
            if (text.length() == 0) {
                fail(ex, 400, "Comment is empty");
                return;
            }
            ReplacementData.CommentRec c = new ReplacementData.CommentRec();
            c.pk = d.nextId++;
            c.user = viewer;
            c.text = text;
            c.createdAt = ReplacementData.now();
            p.comments.add(c);
            d.addNews(p.user, viewer, "comment", p.pk, text);
            JsonObject o = ReplacementData.ok();
            o.add("comment", d.comment(viewer, p, c));
            json(ex, 200, o);
        } else if (seg.size() == 5 && verb.equals("comment") && seg.get(4).equals("delete")) {
            ReplacementData.CommentRec found = null;
            for (ReplacementData.CommentRec c : p.comments) {
                if (String.valueOf(c.pk).equals(seg.get(3))) {
                    found = c;
                }
            }
            if (found == null) {
                fail(ex, 404, "Comment not found");
            } else if (found.user != viewer && p.user != viewer) {
                fail(ex, 400, "You cannot delete this comment");
            } else {
                p.comments.remove(found);
                json(ex, 200, ReplacementData.ok());
            }
        } else {
            fail(ex, 404, "not found");
        }
    }

    /**
     * The post page JSON: {"a": {"a": media id}}, the keys PageDataService reads. Anonymous, so
     * private posts are not found.
     */
    private void postPage(HttpExchange ex, String code) throws IOException {
        ReplacementData.Post p = data.postByCode(code);
        if (p == null || !data.canSee(0, p.user)) {
            fail(ex, 404, "not found");
            return;
        }
        JsonObject media = new JsonObject();
        media.addProperty("a", ReplacementData.mediaId(p));
        JsonObject o = new JsonObject();
        o.add("a", media);
        json(ex, 200, o);
    }

    /**
     * The inbox page: one li per news entry, with the class, thumbnail link, image, content and
     * timestamp (seconds) NotificationParser reads.
     */
    private String inbox(long viewer) {
        ReplacementData d = data;
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><title>Inbox</title></head><body><ul class=\"inbox\">");
        for (ReplacementData.NewsRec n : d.newsFor(viewer)) {
            ReplacementData.UserRec from = d.users.get(n.from);
            ReplacementData.Post p = d.posts.get(n.post);
            String link = p != null ? url + "p/" + ReplacementData.code(p) + "/" : url + from.username + "/";
            String image = p != null ? d.image("m" + p.pk, 150) : d.image("u" + from.pk, 150);
            String text = ReplacementData.newsText(from, n).substring(from.username.length());
            sb.append("<li class=\"").append(n.kind).append("-activity\">")
                    .append("<a class=\"thumbnail\" href=\"").append(link).append("\"><img src=\"").append(image).append("\"></a>")
                    .append("<div class=\"content-wrapper\"><a href=\"").append(url).append(from.username).append("/\">")
                    .append(from.username).append("</a>").append(escape(text))
                    .append("<p class=\"timestamp\" data-timestamp=\"").append(n.time).append("\">")
                    .append(n.time).append("</p></div></li>");
        }
        return sb.append("</ul></body></html>").toString();
    }

    private void image(HttpExchange ex, String key, String path) throws IOException {
        int size = 150;
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (last.endsWith(".png")) {
            try {
                size = Math.max(1, Math.min(1080, Integer.parseInt(last.substring(0, last.length() - 4))));
            } catch (NumberFormatException e) {
                size = 150;
            }
        }
        // The image bytes come from the path key and requested size alone, so every request for
        // the same key and size gets the same picture, unlike the real server, which returns the
        // stored picture for that path.
        send(ex, 200, "image/png", PlaceholderPng.get(key, size));
    }

    // ---- helpers

    private ReplacementData.UserRec userById(String id) {
        try {
            return data.users.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The query as the app sends it ("@ali", "#tea" or plain), without its prefix, lower case.
     */
    private static String searchText(String q) {
        if (q == null) {
            return "";
        }
        q = q.trim().toLowerCase(Locale.US);
        if (q.startsWith("@") || q.startsWith("#")) {
            q = q.substring(1);
        }
        return q;
    }

    /**
     * signed_body is "<signature>.<json>": the JSON after the first dot.
     */
    private static JsonObject signedBody(Map<String, String> form) {
        String body = form.get("signed_body");
        if (body == null || body.indexOf('.') < 0) {
            return null;
        }
        try {
            return new JsonParser().parse(body.substring(body.indexOf('.') + 1)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.length() == 0) {
            return map;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String join(List<String> seg) {
        StringBuilder sb = new StringBuilder();
        for (String s : seg) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void fail(HttpExchange ex, int code, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        o.addProperty("status", "fail");
        json(ex, code, o);
    }

    private static void json(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Length 0 would mean chunked to HttpServer; -1 means no body.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
