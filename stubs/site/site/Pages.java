// Stand-in for the app's website (renmeto.ru), written for the tests and the start command.
// Pages renders HTML and JavaScript replies from the in-memory State, in the markup that the app's
// jsoup tasks and reply parsers select.
package site;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import site.State.*;

class Pages {
    static final String B = Site.BASE;
    static final int PER_FEED = 5, PER_USERS = 3, PER_COMMENTS = 3, PER_MESSAGES = 3;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.of("Europe/Moscow"));

    /** String.format whose template writes attribute quotes as ' (they come out as "); args are inserted as is. */
    static String h(String template, Object... args) { return String.format(Locale.ROOT, template.replace('\'', '"'), args); }
    static String time(long t) { return TIME.format(Instant.ofEpochSecond(t)); }
    static String timeTag(long t) { return h("<time datetime='%s'>%s</time>", Instant.ofEpochSecond(t), time(t)); }
    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : Objects.toString(s, "").toCharArray())
            sb.append(switch (c) {
                case '&' -> "&amp;"; case '<' -> "&lt;"; case '>' -> "&gt;"; case '"' -> "&quot;"; case '\'' -> "&#39;";
                case '\\' -> "&#92;";   // JS replies must carry no backslashes but their own escapes
                case '\r' -> ""; default -> String.valueOf(c);
            });
        return sb.toString();
    }
    static String text(String s) { return esc(s).replace("\n", "<br>"); }
    /** The tags a comment keeps: those the app's comment dialog writes, and links. */
    static final Safelist COMMENT_TAGS = Safelist.none().addTags("b", "i", "u", "br").addAttributes("img", "src").addAttributes("a", "href")
            .addProtocols("img", "src", "http", "https").addProtocols("a", "href", "http", "https");
    /** A comment's stored text cleaned by jsoup: its kept tags pass as HTML, line breaks become br, the rest stays escaped. */
    static String commentText(String s) {
        return Jsoup.clean(Objects.toString(s, "").replace("\r", "").replace("\n", "<br>"), "", COMMENT_TAGS,
                new Document.OutputSettings().prettyPrint(false)).replace("\\", "&#92;");
    }
    /** HTML inside a JS double-quoted string: the app strips \n and then every backslash. */
    static String js(String html) { return html.replace("\"", "\\\"").replace("\n", "\\n"); }
    static String plural(int n, String one, String few, String many) {
        int a = n % 10, b = n % 100;
        return n + " " + (a == 1 && b != 11 ? one : a >= 2 && a <= 4 && (b < 12 || b > 14) ? few : many);
    }
    static String user(String login) {
        return login == null ? "<span class='anonymous'>Аноним</span>".replace('\'', '"') : h("<a class='user' href='%s/users/%s'>%2$s</a>", B, login);
    }

    static String page(Site.Req r, String title, String content) {
        State s = r.s;
        String menu = r.login == null ? h("<li><a href='%s/login'>Войти</a></li>", B)
                : h("<li><a class='username' href='%s/users/%s'>%2$s</a></li><li>Трекер <a href='/tracker' class='count'>%d</a></li>"
                    + "<li>Сообщения <a href='/discussions' class='count'>%d</a></li>", B, r.login, s.trackerCount(r.login), s.unreadDiscussions(r.login));
        return h("<!DOCTYPE html>\n<html><head><meta charset='utf-8'><title>%s</title></head>\n<body>\n<ul class='user_menu'>%s</ul>\n", esc(title), menu)
                + content + "\n</body></html>\n";
    }
    static String message(Site.Req r, String title, String text) { return page(r, title, h("<h1>%s</h1><p class='notice'>%s</p>", esc(title), esc(text))); }

    static <T> List<T> slice(List<T> all, int page, int per) {
        int from = Math.min(all.size(), (page - 1) * per);
        return all.subList(from, Math.min(all.size(), from + per));
    }
    /** One page of items (rendered by each), the closing markup, then div.pagination. */
    static <T> String paged(Site.Req r, List<T> all, int per, String close, java.util.function.Function<T, String> each) {
        int page = r.page(), pages = Math.max(1, (all.size() + per - 1) / per);
        StringBuilder sb = new StringBuilder();
        for (T t : slice(all, page, per)) sb.append(each.apply(t));
        sb.append(close).append("<div class=\"pagination\"><ul>");
        for (int i = 1; i <= pages; i++)
            sb.append(i == page ? h("<li class='active'><span>%d</span></li>", i) : h("<li><a href='%s'>%d</a></li>", esc(r.pageUrl(i)), i));
        if (page < pages) sb.append(h("<li class='next'><a href='%s'>Следующая →</a></li>", esc(r.pageUrl(page + 1))));
        return sb.append("</ul></div>\n").toString();
    }

    // ---- post lists (the feed markup) ----
    static String shout(Site.Req r, Post p) {
        Club c = r.s.clubs.get(p.club);
        String img = p.image ? h(" <img src='%s/system/uploads/photos/%d/1_small.png' data-big='%1$s/system/uploads/photos/%2$d/1.png'>", B, p.id)
                : p.gallery > 0 ? h(" <img src='%s'>", galleryUrl(p, 1, "thumb")) : "";
        return h("<div class='shout' id='shout_%d'>\n<div class='shout_title'><a href='%s'>%s</a></div>\n<div class='shout_info'>%s %s <a class='club' href='%s'>%s</a></div>\n"
                + "<div class='text'>%s%s</div>\n<div class='shout_footer'>%s</div>\n</div>\n",
                p.id, p.url(), esc(p.title), user(p.author), timeTag(p.created), c.url(), esc(c.name), esc(p.lead), img, counters(r, p, false));
    }
    /** Comment count, unread count, vote and favourite spans (lists and the post page). */
    static String counters(Site.Req r, Post p, boolean postPage) {
        String n = plural(p.comments.size(), "комментарий", "комментария", "комментариев");
        StringBuilder sb = new StringBuilder(postPage ? h("<span class='comments_link'>%s</span>", n) : h("<a class='comments_all' href='%s#comments'>%s</a>", p.url(), n));
        int unread = r.s.unread(r.login, p);
        if (unread > 0) sb.append(h(" <a class='unread_comment' href='%s#new'><span class='unreaded_comments_count'>%s</span></a>", p.url(), plural(unread, "новый", "новых", "новых")));
        sb.append(toggle(r, p, "vote", "voted", p.votes, "Нравится")).append(toggle(r, p, "favorite", "favorited", p.favorites, "В избранное"));
        return sb.toString();
    }
    static String toggle(Site.Req r, Post p, String cls, String on, Set<String> set, String label) {
        String link = r.login == null ? "" : h("<a href='%s/%s' data-method='post'>%s</a>", p.url(), cls, label);
        return h(" <span class='%s%s'>%s<span class='count'>%d</span></span>", cls, set.contains(r.login) ? " " + on : "", link, set.size());
    }
    static String feed(Site.Req r, String title, List<Post> posts) {
        return page(r, title, h("<h1>%s</h1>\n", esc(title)) + (posts.isEmpty() ? "<p class=\"empty\">Записей пока нет</p>\n" : "") + paged(r, posts, PER_FEED, "", p -> shout(r, p)));
    }
    static String shouts(Site.Req r, List<Post> posts) {
        StringBuilder sb = new StringBuilder();
        posts.forEach(p -> sb.append(shout(r, p)));
        return sb.toString();
    }
    static String galleryUrl(Post p, int n, String size) { return h("%s/system/uploads/gallery/%d/%d_%s.png", B, p.id, n, size); }

    // ---- clubs, users, cars, profiles ----
    static String clubs(Site.Req r) {
        StringBuilder sb = new StringBuilder();
        for (ClubType t : r.s.clubTypes) {
            sb.append(h("<div class='streams_list'><h1>%s</h1>\n", esc(t.name)));
            for (Club c : t.clubs) {
                boolean sub = c.subscribers.contains(r.login);
                List<Post> posts = r.s.newest(p -> p.club.equals(c.slug));
                sb.append(h("<div class='club%s'><a href='%s' title='%s'>%s</a><div class='messages'>%d</div><div class='subscribers'>%d</div>%s%s</div>\n",
                        sub ? " already" : "", c.url(), esc(c.description), esc(c.name), posts.size(), c.subscribers.size(),
                        timeTag(posts.isEmpty() ? c.created : posts.get(0).created),
                        r.login == null ? "" : "<div class=\"subscribe_link\">" + subscribeLink(c, sub) + "</div>"));
            }
            sb.append("</div>\n");
        }
        return page(r, "Клубы", sb.toString());
    }
    static String subscribeLink(Club c, boolean subscribed) {
        return h("<a href='%s/subscription' data-method='%s'>%s</a>", c.url(), subscribed ? "delete" : "post", subscribed ? "Отписаться" : "Подписаться");
    }
    static String users(Site.Req r, List<User> users) {
        return page(r, "Люди", "<h1>Люди</h1>\n<table class=\"users\">\n" + paged(r, users, PER_USERS, "</table>\n", u -> h(
                "<tr class='user'><td><img src='%s'></td><td><a class='user%s' href='%s'>%s</a><div class='name'>%s</div><div class='city'>%s</div></td>"
                + "<td class='rating'>%d</td><td class='rating'>%d</td></tr>\n",
                u.avatar(), u.online ? " online" : "", u.url(), u.login, esc(u.name), esc(u.city), u.rating, u.mileage)));
    }
    static String cars(Site.Req r, Brand brand) {
        StringBuilder sb = new StringBuilder(h("<h1>%s</h1>\n", brand == null ? "Автомобили" : esc(brand.name)));
        for (Car c : r.s.cars)
            if (brand == null || c.brand.equals(brand.slug))
                sb.append(h("<div class='car_item'><a href='%s'><img src='%s'></a><div class='car_title'><a href='%1$s'>%s</a></div></div>\n", c.url(), c.photo(1, "thumb"), esc(c.name)));
        sb.append("<ul class=\"brands_list\">\n");
        for (Brand b : r.s.brands)
            if (brand == null || !b.slug.equals(brand.slug)) sb.append(h("<li class='brand_item'><a href='%s/auto/%s'>%s</a></li>\n", B, b.slug, esc(b.name)));
        return page(r, brand == null ? "Автомобили" : brand.name, sb.append("</ul>").toString());
    }
    static String car(Site.Req r, Car c) {
        if (c.hidden) return message(r, c.name, "Владелец скрыл информацию об автомобиле");
        StringBuilder sb = new StringBuilder(h("<div class='car_page'><div class='car_icon' title='%s'><img src='%s'></div><h1>%1$s</h1> Владелец: %s</div>\n"
                + "<div class='car_info'>\n<p>Год выпуска: <b>%s</b></p>\n<p>Год покупки: <b>%s</b></p>\n<p>Двигатель: <b>%s</b></p>\n<p>Мощность: <b>%s</b></p>\n",
                esc(c.name), c.photo(1, "thumb"), user(c.owner), esc(c.year), esc(c.purchaseYear), esc(c.engine), esc(c.power)));
        if (c.description != null) sb.append("<p>Описание: ").append(text(c.description)).append("</p>\n");
        sb.append("<div class=\"galleria\">");
        for (int i = 1; i <= c.photos; i++) sb.append(h("<a href='%s'><img src='%s'></a>", c.photo(i, "full"), c.photo(i, "thumb")));
        String key = c.brand + "/" + c.slug;
        return page(r, c.name, sb + "</div>\n<div class=\"posts\"><h2>Записи</h2>\n" + shouts(r, r.s.newest(p -> key.equals(p.car))) + "</div>\n</div>");
    }
    static String profile(Site.Req r, User u) {
        StringBuilder sb = new StringBuilder(h("<div class='user_page'>\n<div class='user_header'><a class='avatar' title='%s' href='%s'><img src='%s'></a> "
                + "<a class='user%s' href='%2$s'>%1$s</a><div class='rating'>%d пробег</div>%s</div>\n<div class='user_profile'>\n",
                u.login, u.url(), u.avatar(), u.online ? " online" : "", u.rating,
                r.login == null || r.login.equals(u.login) ? "" : h("<div class='create_dialog'><a class='active' href='%s/dialog'>Написать сообщение</a></div>", u.url())));
        if (u.hidden) return page(r, u.login, sb + "<div class=\"notice\">Пользователь скрыл свой профиль</div>\n</div>\n</div>");
        sb.append(h("<div class='realname'>%s</div><div class='city'>%s</div><div class='bio'>%s</div>\n", esc(u.name), esc(u.city), text(u.bio)));
        StringBuilder garage = new StringBuilder();
        for (Car c : r.s.cars)
            if (c.owner.equals(u.login))
                garage.append(h("<div class='car'><div class='car_icon' title='%s'><img src='%s'></div><a href='%s'>%1$s</a></div>", esc(c.name), c.photo(1, "thumb"), c.url()));
        if (garage.length() > 0) sb.append("<div class=\"garage\"><h2>Гараж</h2>").append(garage).append("</div>\n");
        return page(r, u.login, sb + "<div class=\"posts\"><h2>Записи</h2>\n" + shouts(r, r.s.newest(p -> u.login.equals(p.author))) + "</div>\n</div>\n</div>");
    }

    // ---- comments ----
    /** li.comment with replies nested `depth` levels; new = not the viewer's and id > newAfter (their previous last-seen id). */
    static String comment(Site.Req r, Post p, Comment c, int newAfter, int depth, boolean withPost, boolean toParent) {
        boolean isNew = r.login != null && c.id > newAfter && !r.login.equals(c.author);
        StringBuilder sb = new StringBuilder(h("<li class='comment%s' data-id='%d' id='comment_%2$d'><div class='comment_header'>%s <span class='time'>%s</span> <span class='count'>%d</span>",
                isNew ? " new" : "", c.id, user(c.author), time(c.created), c.votes.size()));
        if (r.login != null) sb.append(h("<a class='vote%s' href='%s/comments/%d/vote' data-method='post'></a>", c.votes.contains(r.login) ? " voted" : "", B, c.id));
        if (toParent && c.parentId != 0) sb.append(h("<a class='to_parent' data-parent_id='%d' href='#comment_%1$d'>↑</a>", c.parentId));
        sb.append(h("</div><div class='text'>%s</div>", commentText(c.text)));
        if (withPost) sb.append(h("<div class='shout_info'><a href='%s'>%s</a></div>", p.url(), esc(p.title)));
        if (r.login != null) sb.append(h("<div class='reply_link'><a href='#comment_%d'>Ответить</a></div>", c.id));
        sb.append("<ul class=\"reply_comments\">");
        if (depth > 0)
            for (Comment reply : p.comments) if (reply.parentId == c.id) sb.append(comment(r, p, reply, newAfter, depth - 1, false, false));
        return sb.append("</ul></li>\n").toString();
    }
    /** ProfileCommentsTask markup: top-level items, each with its direct replies when withReplies. */
    static String commentList(Site.Req r, String title, List<Comment> list, boolean withReplies) {
        return page(r, title, h("<h1>%s</h1>\n<ul class='comments'>\n", esc(title)) + paged(r, list, PER_COMMENTS, "</ul>\n", c -> {
            Post p = r.s.post(c.postId);
            return comment(r, p, c, withReplies ? r.s.seen(r.login, p) : Integer.MAX_VALUE, withReplies ? 1 : 0, true, false);
        }));
    }

    // ---- the post page ----
    static String post(Site.Req r, Post p, int seenBefore, long timestamp) {
        User u = r.s.users.get(p.author);
        Club c = r.s.clubs.get(p.club);
        StringBuilder sb = new StringBuilder(u != null ? h("<div class='shout_page'>\n<a class='avatar' title='%s' href='%s'><img src='%s'></a>\n", u.login, u.url(), u.avatar())
                : h("<div class='shout_page'>\n<div class='avatar'><img src='%s/system/uploads/avatars/anonymous.png'></div>\n", B));
        sb.append(h("<div class='shout' id='shout_%d' data-timestamp='%d'>\n<div class='post_body'>%s %s\n<h1 class='shout_title'>%s</h1>\n"
                + "<div class='shout_parents'><a href='%s'>%s</a></div>\n<div class='text lead'>%s</div>\n<div class='text'>",
                p.id, timestamp, user(p.author), timeTag(p.created), esc(p.title), c.url(), esc(c.name), esc(p.lead)));
        for (String para : p.text.split("\n")) sb.append("<p>").append(esc(para)).append("</p>");
        // relative on purpose: PostTask rewrites /system/uploads/photos/ to an absolute URL
        if (p.image) sb.append(h("<p><img src='/system/uploads/photos/%d/1.png'></p>", p.id));
        if (p.spoilerTitle != null) sb.append(h("<div class='spoiler'><span class='title'>%s</span><div class='text'>%s</div></div>", esc(p.spoilerTitle), text(p.spoilerText)));
        if (p.videoId != null) sb.append(h("<div class='embed_video' data-id='%s'><img src='%s/system/uploads/video/%1$s.png'></div>", esc(p.videoId), B));
        if (p.poll != null) sb.append(poll(r, p.poll));
        if (p.gallery > 0) {
            sb.append("<div class=\"photo_gallery\">");
            for (int i = 1; i <= p.gallery; i++) sb.append(h("<a href='%s'><img src='%s'></a>", galleryUrl(p, i, "full"), galleryUrl(p, i, "thumb")));
            sb.append("</div>");
        }
        sb.append(h("</div>\n<div class='shout_footer'>%s</div>\n</div>\n</div>\n", counters(r, p, true)));
        if (r.login != null)
            sb.append(h("<form class='new_comment' action='%s/comments' method='post'><input type='hidden' name='authenticity_token' value='%s'>"
                    + "<input type='hidden' name='comment[parent_id]' value='0'><input type='hidden' name='timestamp' value='%d'><textarea name='comment[text]'></textarea></form>\n",
                    p.url(), r.csrf, timestamp));
        sb.append(h("<ul class='comments' id='shout_comments_%d'>\n", p.id));
        for (Comment cm : p.comments) if (cm.parentId == 0) sb.append(comment(r, p, cm, seenBefore, Integer.MAX_VALUE, false, false));
        return page(r, p.title, sb.append("</ul>\n</div>").toString());
    }
    static String poll(Site.Req r, Poll poll) {
        int total = poll.answers.stream().mapToInt(a -> a.voters.size()).sum();
        boolean voted = poll.answers.stream().anyMatch(a -> a.voters.contains(r.login));
        StringBuilder sb = new StringBuilder(h("<div class='poll'><div class='poll_title'>%s</div><div class='poll_total'>Всего голосов: %d</div>", esc(poll.title), total));
        if (r.login != null && !voted) {
            sb.append(h("<form action='%s/poll_responses' method='post'><div class='poll_answers'>", B));
            for (Answer a : poll.answers)
                sb.append(h("<div class='poll_answer'><label><input type='radio' name='answer_id' value='%d'> %s</label></div>", a.id, esc(a.title)));
            sb.append("</div></form>");
        }
        sb.append("<div class=\"poll_answers_result\">");
        for (Answer a : poll.answers)
            sb.append(h("<div class='poll_answer'><div class='poll_answer_body'>%s</div><div class='poll_answer_progress'><div class='poll_answer_progress_value'>%d%%</div></div>"
                    + "<div class='count'>%d</div></div>", esc(a.title), total == 0 ? 0 : Math.round(100f * a.voters.size() / total), a.voters.size()));
        return sb.append("</div></div>").toString();
    }
    /** The JS line that appends one comment to its list, as get_new and the comment POST answer. */
    static String appendComment(Site.Req r, Post p, Comment c) {
        String target = c.parentId == 0 ? "$('#shout_comments_" + p.id + "')" : "$('#comment_" + c.parentId + " .reply_comments')";
        return target + ".append(\"" + js(comment(r, p, c, Integer.MAX_VALUE, 0, false, true).trim()) + "\");\n";
    }
    /** get_new: the comments created after `after` (not the viewer's own), then the new timestamp line. */
    static String newComments(Site.Req r, Post p, long after, long timestamp) {
        StringBuilder sb = new StringBuilder();
        for (Comment c : p.comments) if (c.created > after && (r.login == null || !r.login.equals(c.author))) sb.append(appendComment(r, p, c));
        return sb.append(h("$('#shout_%d').removeData('timestamp').data('timestamp', (%d))\n", p.id, timestamp)).toString();
    }

    // ---- tracker and discussions ----
    static String tracker(Site.Req r) {
        State s = r.s;
        StringBuilder sb = new StringBuilder(h("<h1>Трекер</h1>\n<form action='%s/tracker' method='post'><input type='hidden' name='authenticity_token' value='%s'>\n"
                + "<table class='tracker_index'><tr><th></th><th>Запись</th><th>Комментарии</th><th>Обновлено</th></tr>\n", B, r.csrf));
        for (Post p : s.trackerPosts(r.login)) {
            List<Comment> fresh = s.newComments(r.login, p, s.seen(r.login, p));
            Comment to = !fresh.isEmpty() ? fresh.get(0) : p.comments.isEmpty() ? null : p.comments.get(p.comments.size() - 1);
            sb.append(h("<tr><td><input type='checkbox' name='shout_ids[]' value='%d'></td><td><a href='%s%s'>%s</a></td><td class='comments_count'>%d%s</td><td>%s</td></tr>\n",
                    p.id, p.url(), to == null ? "" : "#comment-" + to.id, esc(p.title), p.comments.size(),
                    fresh.isEmpty() ? "" : " <span class=\"new\">" + fresh.size() + "</span>", timeTag(s.lastActivity(p))));
        }
        return page(r, "Трекер", sb + "</table>\n</form>");
    }
    static String discussions(Site.Req r, String current) {
        StringBuilder sb = new StringBuilder("<h1>Сообщения</h1>\n<ul class=\"discussions\">\n");
        for (Discussion d : r.s.discussionsOf(r.login)) {
            User u = r.s.users.get(d.other(r.login));
            sb.append(h("<li class='discussion%s%s' data-id='%d' data-updated_at='%s'><a title='%s' href='%s'><img src='%s'></a> <a class='messages' href='%s/discussions/%3$d/messages'>%5$s</a> <span class='count'>%d</span></li>\n",
                    r.s.unread(r.login, d) ? " unread" : "", String.valueOf(d.id).equals(current) ? " current" : "", d.id, time(d.updated()), u.login, u.url(), u.avatar(), B, d.messages.size()));
        }
        return page(r, "Сообщения", sb + "</ul>");
    }
    static String messageItem(Message m) {
        return h("<div class='message_item' id='message_%d'>%s <span class='time'>%s</span><div class='text'>%s</div></div>", m.id, user(m.author), time(m.created), text(m.body));
    }
    /** Page 1: an html line (newest messages) and the form line; older pages: a prepend line. No trailing ';': the app cuts 2 chars. */
    static String messages(Site.Req r, Discussion d, int page) {
        int to = Math.max(0, d.messages.size() - (page - 1) * PER_MESSAGES), from = Math.max(0, to - PER_MESSAGES);
        StringBuilder html = new StringBuilder(from == 0 ? "" : h("<div class='load_prev'><a href='%s/discussions/%d/messages?page=%d'>Предыдущие сообщения</a></div>", B, d.id, page + 1));
        for (Message m : d.messages.subList(from, to)) html.append(messageItem(m));
        if (page > 1) return "$(\".load_prev\").remove();\n$(\".messages_list\").prepend(\"" + js(html.toString()) + "\")\n";
        String form = h("<form class='new_message' action='%s/discussions/%d/messages' method='post'><input type='hidden' name='authenticity_token' value='%s'>"
                + "<textarea name='message[body]'></textarea><input type='submit' name='commit' value='Написать'></form>", B, d.id, r.csrf);
        return "$(\".messages_list\").html(\"" + js(html.toString()) + "\")\n$(\".new_message_form\").html(\"" + js(form) + "\")\n";
    }
    static String loginForm(Site.Req r, String error, String login) {
        return page(r, "Вход", (error == null ? "" : h("<div class='error'>%s</div>\n", esc(error))) + h("<form action='%s/login' method='post'>"
                + "<input type='text' name='login' value='%s'><input type='password' name='password'><input type='submit' value='Войти'></form>", B, esc(login)));
    }
}
