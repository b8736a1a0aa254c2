// Stand-in for the app's website (renmeto.ru and the uploads.ru image host), written for the tests
// and the start command. Site is the HTTP server (JDK com.sun.net.httpserver) and the routing;
// pages come from Pages, data from State.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import site.State.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Site {
    public static final String BASE = "http://renmeto.ru", UPLOADS = "http://uploads.ru", COOKIE = "_atatabra_session";
    static final String HTML = "text/html; charset=utf-8", JS = "text/javascript; charset=utf-8", JSON = "application/json; charset=utf-8";
    private static HttpServer server;
    private static volatile State state = new State();
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /** Binds port 80 (or -Dsite.port) on all addresses; idempotent; daemon threads only. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(Integer.getInteger("site.port", 80)), 50);
            s.setExecutor(Executors.newFixedThreadPool(8, run -> { Thread t = new Thread(run, "site-http"); t.setDaemon(true); return t; }));
            s.createContext("/", Site::handle);
            Thread starter = new Thread(s::start, "site-start");   // the dispatcher thread inherits daemon status from here
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-in site could not start", e);
        }
    }
    /** Closes the port, as a site that can't be reached; start() opens it again. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }
    /**
     * Posts, users, sessions, subscriptions and uploads all live in the one in-memory State, so
     * reset() or a restart of the process drops every change made through the site. The real site
     * keeps its data between requests and restarts.
     */
    public static synchronized void reset() { state = new State(); }
    public static State state() { return state; }
    public static String login(String login, String password) {
        State s = state;
        synchronized (s) { return s.login(login, password); }
    }
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in site listening on port " + Integer.getInteger("site.port", 80));
        new CountDownLatch(1).await();
    }

    /** One request: method, path, query + form parameters (the last value of a repeated one wins) and the viewer. */
    static class Req {
        State s;
        String method, path, host, token, login, csrf, contentType;
        byte[] body;
        final Map<String, List<String>> query = new LinkedHashMap<>(), params = new LinkedHashMap<>();
        String p(String k) { List<String> v = params.get(k); return v == null ? null : v.get(v.size() - 1); }
        String p(String k, String dflt) { return Objects.toString(p(k), dflt); }
        int page() { return Math.max(1, num(p("page"), 1)); }
        boolean tokenOk() { return csrf != null && csrf.equals(p("authenticity_token")); }
        String pageUrl(int n) {
            StringBuilder sb = new StringBuilder(BASE + path + "?");
            query.forEach((k, v) -> { if (!k.equals("page")) sb.append(URLEncoder.encode(k, UTF_8)).append('=').append(URLEncoder.encode(v.get(v.size() - 1), UTF_8)).append('&'); });
            return sb.append("page=").append(n).toString();
        }
    }
    record Res(int code, String type, byte[] body, Map<String, String> headers) {}

    static Res ok(String html) { return new Res(200, HTML, html.getBytes(UTF_8), Map.of()); }
    static Res js(String js) { return new Res(200, JS, js.getBytes(UTF_8), Map.of()); }
    static Res error(Req r, int code, String title, String text) { return new Res(code, HTML, Pages.message(r, title, text).getBytes(UTF_8), Map.of()); }
    static Res notFound(Req r) { return error(r, 404, "Страница не найдена", "Такой страницы нет"); }
    static Res forbidden(Req r) { return error(r, 403, "Доступ запрещён", "Войдите на сайт"); }
    static Res invalid(Req r) { return error(r, 422, "Ошибка", "Неверный запрос или authenticity_token"); }
    static Res redirect(String url, String cookie) {
        Map<String, String> h = new LinkedHashMap<>(Map.of("Location", url));
        if (cookie != null) h.put("Set-Cookie", cookie);
        return new Res(302, HTML, new byte[0], h);
    }
    static int num(String s, int dflt) {
        try { return s == null ? dflt : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            Res res;
            try {
                Req r = read(ex);
                synchronized (r.s) {
                    r.login = r.token == null ? null : r.s.sessions.get(r.token);
                    r.csrf = r.login == null ? null : r.s.csrf.get(r.token);
                    // Both hosts share this one server and port, where the real ones are separate
                    // services. A Host header starting with uploads.ru goes to the image host's
                    // two routes. Every other host, and a request with no Host header (read as
                    // renmeto.ru), goes to the site's routes.
                    res = r.host.startsWith("uploads.ru") ? uploads(r) : route(r);
                }
            } catch (Exception e) {
                e.printStackTrace();
                res = new Res(500, "text/plain; charset=utf-8", ("stand-in site error: " + e).getBytes(UTF_8), Map.of());
            }
            res.headers().forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            ex.getResponseHeaders().set("Content-Type", res.type());
            ex.sendResponseHeaders(res.code(), res.body().length == 0 ? -1 : res.body().length);
            if (res.body().length > 0) ex.getResponseBody().write(res.body());
        } catch (IOException e) {
            // the client went away
        }
    }

    static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.s = state;
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.host = Objects.toString(ex.getRequestHeaders().getFirst("Host"), "renmeto.ru").toLowerCase(Locale.ROOT);
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"), UTF_8);
        r.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        parse(ex.getRequestURI().getRawQuery(), r.query);
        r.query.forEach((k, v) -> r.params.put(k, new ArrayList<>(v)));
        r.body = ex.getRequestBody().readAllBytes();
        r.contentType = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        if (!r.contentType.startsWith("multipart/")) parse(new String(r.body, UTF_8), r.params);
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split("[;,]")) {
                String[] kv = part.trim().split("=", 2);
                if (kv[0].equals(COOKIE) && kv.length == 2 && !kv[1].isEmpty()) r.token = kv[1].replace("\"", "");
            }
        return r;
    }
    static void parse(String q, Map<String, List<String>> into) {
        if (q == null) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.computeIfAbsent(URLDecoder.decode(kv[0], UTF_8), x -> new ArrayList<>()).add(kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
    }

    // ---- renmeto.ru ----
    static Res route(Req r) {
        State s = r.s;
        String m = r.method;
        boolean get = m.equals("GET"), post = m.equals("POST");
        // Any GET of a .png, .jpg, .jpeg or .gif path under /system/ gets a 200 here, always typed
        // image/png and holding the disc image generated from the path, whether or not anything
        // was ever uploaded there. A site serving stored photos would send the stored file with
        // its own type and a 404 for a missing one.
        if (get && r.path.startsWith("/system/") && r.path.matches(".*\\.(png|jpe?g|gif)")) return new Res(200, "image/png", png(r.path), Map.of());
        String[] seg = Arrays.stream(r.path.split("/")).filter(x -> !x.isEmpty()).toArray(String[]::new);
        int n = seg.length;
        if (n == 0) return get ? ok(Pages.feed(r, "Все записи", s.newest(p -> true))) : notFound(r);
        switch (seg[0] + "/" + n) {
            case "login/1":
                if (get) return ok(Pages.loginForm(r, null, ""));
                if (!post) break;
                String token = s.login(r.p("login"), r.p("password"));
                if (token == null) return ok(Pages.loginForm(r, "Неверный логин или пароль", r.p("login", "")));
                return redirect(BASE + "/feed", COOKIE + "=" + token + "; path=/");
            case "feed/1":
                if (!get) break;
                if (r.login == null) return forbidden(r);
                List<String> subs = s.subscriptions(r.login);
                return ok(Pages.feed(r, "Лента", s.newest(p -> subs.contains(p.club))));
            case "search/1": {
                String q = r.p("q", "").trim().toLowerCase(Locale.ROOT);
                return ok(Pages.feed(r, "Поиск: " + q, s.newest(p -> String.join("\n", p.title, p.lead, p.text, Objects.toString(p.spoilerText, ""))
                        .toLowerCase(Locale.ROOT).contains(q))));
            }
            case "clubs/1": if (get) return ok(Pages.clubs(r)); break;
            case "clubs/2": case "clubs/3": {
                Club c = s.clubs.get(seg[1]);
                if (c == null) break;
                if (n == 2 && get) return ok(Pages.feed(r, c.name, s.newest(p -> p.club.equals(c.slug))));
                if (n == 3 && seg[2].equals("subscription") && (post || m.equals("DELETE"))) {
                    if (r.login == null) return forbidden(r);
                    if (post) c.subscribers.add(r.login); else c.subscribers.remove(r.login);
                    return js("$(\".subscribe_link\").html(\"" + Pages.js(Pages.subscribeLink(c, post)) + "\");\n");
                }
                break;
            }
            case "users/1": if (get) return ok(Pages.users(r, users(r))); break;
            case "users/2": case "users/3": {
                User u = s.users.get(seg[1]);
                if (u == null || !get) break;
                if (n == 2) return ok(Pages.profile(r, u));
                switch (seg[2]) {
                    case "shouts": return ok(Pages.feed(r, "Записи " + u.login, s.newest(p -> u.login.equals(p.author))));
                    case "comments": return ok(Pages.commentList(r, "Комментарии " + u.login, comments(s, c -> u.login.equals(c.author)), false));
                    case "dialog":
                        if (r.login == null) return forbidden(r);
                        if (r.login.equals(u.login)) return redirect(BASE + "/discussions", null);
                        return redirect(BASE + "/discussions?discussion=" + s.discussionBetween(r.login, u.login).id, null);
                    default:
                }
                break;
            }
            case "auto/1": if (get) return ok(Pages.cars(r, null)); break;
            case "auto/2": case "auto/3": case "auto/4": {
                Brand b = s.brand(seg[1]);
                Car c = b == null || n == 2 ? null : s.car(b.slug, seg[2]);
                if (!get || b == null) break;
                if (n == 2) return ok(Pages.cars(r, b));
                if (c == null) break;
                if (n == 3) return ok(Pages.car(r, c));
                if (seg[3].equals("shouts")) return ok(Pages.feed(r, c.name, s.newest(p -> !c.hidden && (c.brand + "/" + c.slug).equals(p.car))));
                break;
            }
            case "shouts/2": case "shouts/3": case "shouts/4": return shouts(r, seg);
            case "comments/3": {
                Comment c = s.comment(num(seg[1], -1));
                if (c == null || !seg[2].equals("vote") || !post) break;
                if (r.login == null) return forbidden(r);
                boolean on = toggle(c.votes, r.login);
                return js(String.format(Locale.ROOT, "$(\"#comment_%d .vote\").%s(\"voted\");\n$(\"#comment_%1$d .count\").first().text(\"%d\");\n", c.id, on ? "addClass" : "removeClass", c.votes.size()));
            }
            case "poll_responses/1": {
                if (!post) break;
                if (r.login == null) return forbidden(r);
                int id = num(r.p("answer_id"), -1);
                for (Post p : s.posts.values())
                    for (Answer a : p.poll == null || !r.tokenOk() ? List.<Answer>of() : p.poll.answers)
                        if (a.id == id) {
                            if (p.poll.answers.stream().noneMatch(x -> x.voters.contains(r.login))) a.voters.add(r.login);
                            return js("$(\"#shout_" + p.id + " .poll\").html(\"" + Pages.js(Pages.poll(r, p.poll)) + "\");\n");
                        }
                return invalid(r);
            }
            case "tracker/1": case "tracker/2": {
                if (r.login == null) return forbidden(r);
                if (n == 2 && get && seg[1].equals("replays"))
                    return ok(Pages.commentList(r, "Ответы на мои комментарии", comments(s, c -> r.login.equals(c.author)
                            && s.post(c.postId).comments.stream().anyMatch(x -> x.parentId == c.id)), true));
                if (n == 2 || !(get || post)) break;
                if (post && !r.tokenOk()) return invalid(r);
                for (String id : post ? r.params.getOrDefault("shout_ids[]", List.of()) : List.<String>of()) {
                    Post p = s.post(num(id, -1));
                    if (p != null && "true".equals(r.p("clear"))) s.markSeen(r.login, p);
                    if (p != null && "true".equals(r.p("delete"))) s.untracked.computeIfAbsent(r.login, k -> new HashSet<>()).add(p.id);
                }
                return ok(Pages.tracker(r));
            }
            case "discussions/1":
                if (!get) break;
                if (r.login == null) return forbidden(r);
                return ok(Pages.discussions(r, r.p("discussion")));
            case "discussions/2": case "discussions/3": {
                Discussion d = s.discussions.get(num(seg[1], -1));
                if (d == null) break;
                if (r.login == null || !(r.login.equals(d.a) || r.login.equals(d.b))) return forbidden(r);
                if (n == 2 && m.equals("DELETE")) {
                    s.discussions.remove(d.id);
                    return js("$(\"li.discussion[data-id=" + d.id + "]\").remove();\n");
                }
                if (n == 3 && seg[2].equals("messages") && get) {
                    String out = Pages.messages(r, d, r.page());
                    s.markRead(r.login, d);
                    return js(out);
                }
                if (n == 3 && seg[2].equals("messages") && post) {
                    String body = r.p("message[body]", "").trim();
                    if (!r.tokenOk() || body.isEmpty()) return invalid(r);
                    return js("$(\".messages_list\").append(\"" + Pages.js(Pages.messageItem(s.addMessage(d, r.login, body))) + "\")\n");
                }
                break;
            }
            default:
        }
        return notFound(r);
    }

    /** /shouts/favorites, /shouts/ID, its vote, favorite and comments, and comments/get_new. */
    static Res shouts(Req r, String[] seg) {
        State s = r.s;
        boolean get = r.method.equals("GET"), post = r.method.equals("POST");
        if (seg.length == 2 && seg[1].equals("favorites") && get)
            return r.login == null ? forbidden(r) : ok(Pages.feed(r, "Избранное", s.newest(p -> p.favorites.contains(r.login))));
        Post p = s.post(num(seg[1], -1));
        String action = seg.length > 2 ? seg[2] : "";
        if (p == null) return notFound(r);
        if (seg.length == 2 && get) {
            String html = Pages.post(r, p, r.login == null ? Integer.MAX_VALUE : s.seen(r.login, p), s.issueTimestamp());
            if (r.login != null) s.markSeen(r.login, p);   // the visit: a second GET shows no new comments
            return ok(html);
        }
        if (seg.length == 4 && action.equals("comments") && seg[3].equals("get_new") && get) {
            long after = 0;
            try { after = Long.parseLong(r.p("timestamp", "0").trim()); } catch (NumberFormatException ignored) { }
            String out = Pages.newComments(r, p, after, s.issueTimestamp());
            if (r.login != null) s.markSeen(r.login, p);
            return js(out);
        }
        if (seg.length != 3 || !post) return notFound(r);
        if (r.login == null) return forbidden(r);
        switch (action) {
            case "vote": case "favorite": {
                boolean vote = action.equals("vote");
                Set<String> set = vote ? p.votes : p.favorites;
                boolean on = toggle(set, r.login);
                return js(String.format(Locale.ROOT, "$(\"#shout_%d .%s\").%s(\"%s\");\n$(\"#shout_%1$d .%2$s .count\").text(\"%d\");\n",
                        p.id, action, on ? "addClass" : "removeClass", vote ? "voted" : "favorited", set.size()));
            }
            case "comments": {
                String text = r.p("comment[text]", "").trim();
                Comment c = !r.tokenOk() || text.isEmpty() ? null : s.addComment(p.id, num(r.p("comment[parent_id]"), 0), r.login, text);
                return c == null ? invalid(r) : js(Pages.appendComment(r, p, c));
            }
            default: return notFound(r);
        }
    }

    static boolean toggle(Set<String> set, String login) { return set.remove(login) ? false : set.add(login); }
    /** Comments matching filter across all posts, newest first. */
    static List<Comment> comments(State s, java.util.function.Predicate<Comment> filter) {
        return s.posts.values().stream().flatMap(p -> p.comments.stream()).filter(filter)
                .sorted(Comparator.comparingLong((Comment c) -> -c.created).thenComparingInt(c -> -c.id)).collect(Collectors.toList());
    }
    /** /users: ?q= matches login, name or city; ?order=rating (default, desc) | name (asc) | online (online first). */
    static List<User> users(Req r) {
        String q = r.p("q", "").trim().toLowerCase(Locale.ROOT);
        Comparator<User> byRating = Comparator.comparingInt(u -> -u.rating);
        Comparator<User> order = switch (r.p("order", "rating")) {
            case "name" -> Comparator.comparing(u -> u.login.toLowerCase(Locale.ROOT));
            case "online" -> Comparator.comparing((User u) -> !u.online).thenComparing(byRating);
            default -> byRating;
        };
        return r.s.users.values().stream().filter(u -> String.join("\n", u.login, u.name, u.city).toLowerCase(Locale.ROOT).contains(q))
                .sorted(order).collect(Collectors.toList());
    }

    // ---- uploads.ru: POST /api (multipart "upload"), GET /t/NAME ----
    static Res uploads(Req r) {
        Matcher get = Pattern.compile("/t/([^/]+)").matcher(r.path);
        if (r.method.equals("GET") && get.matches() && r.s.uploads.containsKey(get.group(1))) {
            Upload up = r.s.uploads.get(get.group(1));
            return new Res(200, up.contentType, up.bytes, Map.of());
        }
        if (!r.method.equals("POST") || !r.path.equals("/api")) return new Res(404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8), Map.of());
        Upload up = multipartFile(r, "upload");
        if (up == null || up.bytes.length == 0) return new Res(400, JSON, "{\"status_code\":400,\"status_txt\":\"no upload\"}".getBytes(UTF_8), Map.of());
        String ext = Objects.toString(up.originalName, "").toLowerCase(Locale.ROOT).replaceAll("^.*?(\\.(png|jpe?g|gif))?$", "$1");
        up.name = "u" + r.s.nextId++ + (!ext.isEmpty() ? ext : up.contentType.contains("png") ? ".png" : up.contentType.contains("gif") ? ".gif" : ".jpg");
        r.s.uploads.put(up.name, up);
        return new Res(200, JSON, String.format(Locale.ROOT, "{\"status_code\":200,\"data\":{\"thumb_url\":\"%s/t/%s\"}}",
                UPLOADS, up.name).getBytes(UTF_8), Map.of());
    }
    /** The named file part of a multipart/form-data body; other parts go into r.params. */
    static Upload multipartFile(Req r, String field) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.contentType);
        if (!boundary.find()) return null;
        Upload found = null;
        for (String part : new String(r.body, ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || split < 0) continue;
            String head = new String(part.substring(0, split).getBytes(ISO_8859_1), UTF_8);
            byte[] data = part.substring(split + 4).replaceFirst("\r\n$", "").getBytes(ISO_8859_1);
            Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head),
                    type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
            if (!name.find()) continue;
            if (name.group(1).equals(field)) {
                found = new Upload();
                found.bytes = data;
                found.originalName = file.find() ? file.group(1) : null;
                found.contentType = type.find() ? type.group(1) : "application/octet-stream";
            } else {
                r.params.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(data, UTF_8));
            }
        }
        return found;
    }

    /** A generated 48x48 PNG (a disc on a background, colours derived from the path). */
    static byte[] png(String path) {
        return images.computeIfAbsent(path, k -> {
            int bg = 0x404040 | (k.hashCode() & 0xbfbfbf), fg = ~bg & 0xffffff;
            BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, (x - 24) * (x - 24) + (y - 24) * (y - 24) < 144 ? fg : bg);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
            return out.toByteArray();
        });
    }
}
