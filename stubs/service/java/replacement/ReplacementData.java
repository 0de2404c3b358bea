// Stand-in replacement for the service's server, used by tests and the start: the in-memory data,
// seeded from seed.json, and the JSON replies built from it.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class ReplacementData {

    static final int PAGE_SIZE = 3;

    static class UserRec {
        long pk;
        String username;
        String password;
        String fullName;
        boolean isPrivate;
        String biography;
        String externalUrl;
        Set<Long> following = new LinkedHashSet<>();
        Set<Long> requested = new LinkedHashSet<>();
    }

    static class CommentRec {
        long pk;
        long user;
        String text;
        long createdAt;
    }

    static class Post {
        long pk;
        long user;
        boolean video;
        String caption;
        long place;
        long takenAt;
        Set<Long> likers = new LinkedHashSet<>();
        List<Long> usertags = new ArrayList<>();
        List<CommentRec> comments = new ArrayList<>();
    }

    static class NewsRec {
        long to;
        long from;
        String kind;
        long post;
        String text;
        long time;
    }

    final String base;
    Map<Long, UserRec> users;
    Map<Long, Post> posts;
    Map<Long, JsonObject> places;
    Map<String, Long> tags;
    List<NewsRec> news;
    long nextId;

    ReplacementData(String base) {
        this.base = base;
        seed();
    }

    /**
     * Drops all changes and loads the seed file again; times are counted back from now.
     */
    void seed() {
        JsonObject root;
        try (InputStream in = ReplacementData.class.getResourceAsStream("/replacement/seed.json")) {
            root = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        long now = now();
        users = new LinkedHashMap<>();
        posts = new LinkedHashMap<>();
        places = new LinkedHashMap<>();
        tags = new LinkedHashMap<>();
        news = new ArrayList<>();
        nextId = 6000;

        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            UserRec u = new UserRec();
            u.pk = o.get("pk").getAsLong();
            u.username = o.get("username").getAsString();
            u.password = o.get("password").getAsString();
            u.fullName = o.get("full_name").getAsString();
            u.isPrivate = o.get("is_private").getAsBoolean();
            u.biography = o.get("biography").getAsString();
            u.externalUrl = o.get("external_url").getAsString();
            users.put(u.pk, u);
        }
        for (JsonElement e : root.getAsJsonArray("follows")) {
            JsonArray pair = e.getAsJsonArray();
            users.get(pair.get(0).getAsLong()).following.add(pair.get(1).getAsLong());
        }
        for (JsonElement e : root.getAsJsonArray("places")) {
            JsonObject o = e.getAsJsonObject();
            places.put(o.get("id").getAsLong(), o);
        }
        for (JsonElement e : root.getAsJsonArray("tags")) {
            JsonObject o = e.getAsJsonObject();
            tags.put(o.get("name").getAsString(), o.get("id").getAsLong());
        }
        for (JsonElement e : root.getAsJsonArray("posts")) {
            JsonObject o = e.getAsJsonObject();
            Post p = new Post();
            p.pk = o.get("pk").getAsLong();
            p.user = o.get("user").getAsLong();
            p.video = o.get("video").getAsBoolean();
            p.caption = o.get("caption").getAsString();
            p.place = o.get("place").getAsLong();
            p.takenAt = now - o.get("ago").getAsLong();
            for (JsonElement l : o.getAsJsonArray("likes")) {
                p.likers.add(l.getAsLong());
            }
            for (JsonElement t : o.getAsJsonArray("usertags")) {
                p.usertags.add(t.getAsLong());
            }
            for (JsonElement c : o.getAsJsonArray("comments")) {
                JsonObject co = c.getAsJsonObject();
                CommentRec cr = new CommentRec();
                cr.pk = co.get("pk").getAsLong();
                cr.user = co.get("user").getAsLong();
                cr.text = co.get("text").getAsString();
                cr.createdAt = now - co.get("ago").getAsLong();
                p.comments.add(cr);
            }
            posts.put(p.pk, p);
        }
        for (JsonElement e : root.getAsJsonArray("news")) {
            JsonObject o = e.getAsJsonObject();
            NewsRec n = new NewsRec();
            n.to = o.get("to").getAsLong();
            n.from = o.get("from").getAsLong();
            n.kind = o.get("kind").getAsString();
            n.post = o.get("post").getAsLong();
            n.text = o.has("text") ? o.get("text").getAsString() : null;
            n.time = now - o.get("ago").getAsLong();
            news.add(n);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- lookups and rules

    UserRec userByName(String username) {
        for (UserRec u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Media ids are "<pk>_<owner pk>"; a bare pk is taken too.
     */
    Post post(String mediaId) {
        String pk = mediaId.contains("_") ? mediaId.substring(0, mediaId.indexOf('_')) : mediaId;
        try {
            return posts.get(Long.parseLong(pk));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Post postByCode(String code) {
        for (Post p : posts.values()) {
            if (code(p).equals(code)) {
                return p;
            }
        }
        return null;
    }

    static String code(Post p) {
        return "C" + Long.toString(p.pk, 36).toUpperCase(Locale.US);
    }

    static String mediaId(Post p) {
        return p.pk + "_" + p.user;
    }

    /**
     * Viewer 0 is nobody: it sees public posts only.
     */
    boolean canSee(long viewer, long owner) {
        UserRec o = users.get(owner);
        return !o.isPrivate || viewer == owner || (viewer != 0 && users.get(viewer).following.contains(owner));
    }

    List<Post> visible(long viewer) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) {
            if (canSee(viewer, p.user)) {
                list.add(p);
            }
        }
        // Newest first: larger pk is newer.
        Collections.sort(list, new Comparator<Post>() {
            @Override
            public int compare(Post a, Post b) {
                return Long.compare(b.pk, a.pk);
            }
        });
        return list;
    }

    static boolean hasTag(Post p, String tag) {
        for (String word : p.caption.toLowerCase(Locale.US).split("[^#\\p{L}\\p{N}_]+")) {
            if (word.equals("#" + tag.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    void addNews(long to, long from, String kind, long post, String text) {
        if (to == from) {
            return;
        }
        NewsRec n = new NewsRec();
        n.to = to;
        n.from = from;
        n.kind = kind;
        n.post = post;
        n.text = text;
        n.time = now();
        news.add(n);
    }

    List<NewsRec> newsFor(long viewer) {
        List<NewsRec> list = new ArrayList<>();
        for (NewsRec n : news) {
            if (n.to == viewer) {
                list.add(n);
            }
        }
        Collections.sort(list, new Comparator<NewsRec>() {
            @Override
            public int compare(NewsRec a, NewsRec b) {
                return Long.compare(b.time, a.time);
            }
        });
        return list;
    }

    static String newsText(UserRec from, NewsRec n) {
        if ("like".equals(n.kind)) {
            return from.username + " liked your post.";
        } else if ("comment".equals(n.kind)) {
            return from.username + " commented: " + n.text;
        } else if ("mention".equals(n.kind)) {
            return from.username + " mentioned you in a comment: " + n.text;
        }
        return from.username + " started following you.";
    }

    // ---- JSON

    String image(String key, int size) {
        return base + "img/" + key + "/" + size + ".png";
    }

    JsonObject friendship(long viewer, UserRec u) {
        UserRec v = users.get(viewer);
        JsonObject o = new JsonObject();
        o.addProperty("following", v != null && v.following.contains(u.pk));
        o.addProperty("followed_by", v != null && u.following.contains(viewer));
        o.addProperty("outgoing_request", v != null && v.requested.contains(u.pk));
        o.addProperty("incoming_request", v != null && u.requested.contains(viewer));
        o.addProperty("blocking", false);
        o.addProperty("is_private", u.isPrivate);
        return o;
    }

    JsonObject user(long viewer, UserRec u) {
        JsonObject o = new JsonObject();
        o.addProperty("pk", u.pk);
        o.addProperty("username", u.username);
        o.addProperty("full_name", u.fullName);
        o.addProperty("profile_pic_url", image("u" + u.pk, 150));
        o.addProperty("is_private", u.isPrivate);
        o.addProperty("is_verified", false);
        o.addProperty("has_anonymous_profile_picture", false);
        if (viewer != 0) {
            o.add("friendship_status", friendship(viewer, u));
        }
        return o;
    }

    /**
     * The user with counts and profile fields, as users/{id}/info/ and current_user give it.
     */
    JsonObject fullUser(long viewer, UserRec u) {
        JsonObject o = user(viewer, u);
        int media = 0;
        int tagged = 0;
        for (Post p : posts.values()) {
            if (p.user == u.pk) {
                media++;
            }
            if (p.usertags.contains(u.pk)) {
                tagged++;
            }
        }
        o.addProperty("media_count", media);
        o.addProperty("usertags_count", tagged);
        o.addProperty("geo_media_count", 0);
        o.addProperty("following_count", u.following.size());
        o.addProperty("follower_count", followers(u.pk).size());
        o.addProperty("biography", u.biography);
        o.addProperty("external_url", u.externalUrl);
        o.addProperty("is_business", false);
        o.addProperty("is_favorite", false);
        JsonObject hd = new JsonObject();
        hd.addProperty("url", image("u" + u.pk, 320));
        hd.addProperty("width", 320);
        hd.addProperty("height", 320);
        o.add("hd_profile_pic_url_info", hd);
        JsonArray versions = new JsonArray();
        versions.add(hd);
        o.add("hd_profile_pic_versions", versions);
        return o;
    }

    List<UserRec> followers(long pk) {
        List<UserRec> list = new ArrayList<>();
        for (UserRec u : users.values()) {
            if (u.following.contains(pk)) {
                list.add(u);
            }
        }
        return list;
    }

    JsonObject comment(long viewer, Post p, CommentRec c) {
        JsonObject o = new JsonObject();
        o.addProperty("pk", c.pk);
        o.addProperty("user_id", c.user);
        o.addProperty("text", c.text);
        o.addProperty("type", 0);
        o.addProperty("created_at", c.createdAt);
        o.addProperty("created_at_utc", c.createdAt);
        o.addProperty("content_type", "comment");
        o.addProperty("status", "Active");
        o.addProperty("bit_flags", 0);
        o.addProperty("media_id", p.pk);
        o.add("user", user(viewer, users.get(c.user)));
        return o;
    }

    JsonObject location(JsonObject place) {
        JsonObject o = new JsonObject();
        o.addProperty("pk", place.get("id").getAsString());
        o.addProperty("id", place.get("id").getAsString());
        o.addProperty("name", place.get("name").getAsString());
        o.addProperty("address", place.get("address").getAsString());
        o.addProperty("city", place.get("city").getAsString());
        o.addProperty("lat", place.get("lat").getAsDouble());
        o.addProperty("lng", place.get("lng").getAsDouble());
        o.addProperty("external_source", "facebook_places");
        o.addProperty("facebook_places_id", place.get("id").getAsLong());
        return o;
    }

    JsonObject media(long viewer, Post p) {
        JsonObject o = new JsonObject();
        o.addProperty("type", 1);
        o.addProperty("pk", p.pk);
        o.addProperty("id", mediaId(p));
        o.addProperty("code", code(p));
        o.addProperty("client_cache_key", code(p));
        o.addProperty("taken_at", p.takenAt);
        o.addProperty("device_timestamp", p.takenAt);
        o.addProperty("media_type", p.video ? 2 : 1);
        o.addProperty("filter_type", 0);
        o.addProperty("original_width", 640);
        o.addProperty("original_height", 640);
        o.addProperty("organic_tracking_token", "");
        o.add("user", user(viewer, users.get(p.user)));

        JsonArray candidates = new JsonArray();
        int[] sizes = {640, 320};
        for (int size : sizes) {
            JsonObject img = new JsonObject();
            img.addProperty("url", image("m" + p.pk, size));
            img.addProperty("width", size);
            img.addProperty("height", size);
            candidates.add(img);
        }
        JsonObject versions = new JsonObject();
        versions.add("candidates", candidates);
        o.add("image_versions2", versions);
        if (p.video) {
            JsonObject video = new JsonObject();
            video.addProperty("url", base + "video/" + p.pk + ".mp4");
            video.addProperty("width", 640);
            video.addProperty("height", 640);
            video.addProperty("type", 101);
            JsonArray videos = new JsonArray();
            videos.add(video);
            o.add("video_versions", videos);
        }

        if (p.place != 0) {
            JsonObject place = places.get(p.place);
            o.add("location", location(place));
            o.addProperty("lat", place.get("lat").getAsDouble());
            o.addProperty("lng", place.get("lng").getAsDouble());
        }

        JsonArray in = new JsonArray();
        for (Long tagged : p.usertags) {
            JsonObject t = new JsonObject();
            JsonArray position = new JsonArray();
            position.add(0.5);
            position.add(0.5);
            t.add("position", position);
            t.add("user", user(viewer, users.get(tagged)));
            in.add(t);
        }
        JsonObject usertags = new JsonObject();
        usertags.add("in", in);
        o.add("usertags", usertags);
        o.addProperty("photo_of_you", p.usertags.contains(viewer));

        o.addProperty("like_count", p.likers.size());
        o.addProperty("has_liked", p.likers.contains(viewer));

        JsonObject caption = new JsonObject();
        caption.addProperty("pk", p.pk * 100);
        caption.addProperty("user_id", p.user);
        caption.addProperty("text", p.caption);
        caption.addProperty("type", 1);
        caption.addProperty("created_at", p.takenAt);
        caption.addProperty("created_at_utc", p.takenAt);
        caption.addProperty("content_type", "comment");
        caption.addProperty("status", "Active");
        caption.addProperty("bit_flags", 0);
        caption.addProperty("media_id", p.pk);
        caption.add("user", user(viewer, users.get(p.user)));
        o.add("caption", caption);
        o.addProperty("caption_is_edited", false);

        int preview = 2;
        JsonArray comments = new JsonArray();
        for (int i = Math.max(0, p.comments.size() - preview); i < p.comments.size(); i++) {
            comments.add(comment(viewer, p, p.comments.get(i)));
        }
        o.addProperty("comment_count", p.comments.size());
        o.addProperty("max_num_visible_preview_comments", preview);
        o.add("comments", comments);
        o.addProperty("has_more_comments", p.comments.size() > preview);
        return o;
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        return o;
    }

    /**
     * One page of a newest-first list: the posts older than maxId (a post pk or a media id), PAGE_SIZE at most.
     * next_max_id is set, on the reply and on each item, only while more posts follow.
     */
    JsonObject feedPage(long viewer, List<Post> list, String maxId) {
        long max = Long.MAX_VALUE;
        if (maxId != null && maxId.length() > 0) {
            try {
                max = Long.parseLong(maxId.contains("_") ? maxId.substring(0, maxId.indexOf('_')) : maxId);
            } catch (NumberFormatException e) {
                max = Long.MAX_VALUE;
            }
        }
        List<Post> page = new ArrayList<>();
        boolean more = false;
        for (Post p : list) {
            if (p.pk < max) {
                if (page.size() == PAGE_SIZE) {
                    more = true;
                    break;
                }
                page.add(p);
            }
        }
        JsonObject o = ok();
        JsonArray items = new JsonArray();
        for (Post p : page) {
            JsonObject m = media(viewer, p);
            if (more) {
                m.addProperty("next_max_id", page.get(page.size() - 1).pk);
            }
            items.add(m);
        }
        o.add("items", items);
        o.addProperty("num_results", page.size());
        o.addProperty("more_available", more);
        o.addProperty("auto_load_more_enabled", true);
        if (more) {
            o.addProperty("next_max_id", String.valueOf(page.get(page.size() - 1).pk));
        }
        return o;
    }

    /**
     * One page of a user list; maxId is the offset of the page.
     */
    JsonObject usersPage(long viewer, List<UserRec> list, String maxId) {
        int from = 0;
        if (maxId != null && maxId.length() > 0) {
            try {
                from = Integer.parseInt(maxId);
            } catch (NumberFormatException e) {
                from = 0;
            }
        }
        int to = Math.min(list.size(), from + PAGE_SIZE);
        JsonArray array = new JsonArray();
        for (int i = from; i < to; i++) {
            array.add(user(viewer, list.get(i)));
        }
        JsonObject o = ok();
        o.add("users", array);
        o.addProperty("num_results", array.size());
        o.addProperty("more_available", to < list.size());
        if (to < list.size()) {
            o.addProperty("next_max_id", String.valueOf(to));
        }
        return o;
    }

    JsonObject story(NewsRec n) {
        UserRec from = users.get(n.from);
        JsonObject args = new JsonObject();
        args.addProperty("text", newsText(from, n));
        args.addProperty("profile_id", from.pk);
        args.addProperty("profile_image", image("u" + from.pk, 150));
        args.addProperty("timestamp", n.time);
        JsonObject link = new JsonObject();
        link.addProperty("start", 0);
        link.addProperty("end", from.username.length());
        link.addProperty("type", "user");
        link.addProperty("id", String.valueOf(from.pk));
        JsonArray links = new JsonArray();
        links.add(link);
        args.add("links", links);
        Post p = posts.get(n.post);
        if (p != null) {
            JsonObject m = new JsonObject();
            m.addProperty("id", mediaId(p));
            m.addProperty("image", image("m" + p.pk, 150));
            JsonArray media = new JsonArray();
            media.add(m);
            args.add("media", media);
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", p != null ? 1 : 3);
        o.add("args", args);
        return o;
    }
}
